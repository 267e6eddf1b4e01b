// Stand-in for io.realm.annotations.PrimaryKey (see io.realm.Realm): marks the field copyToRealmOrUpdate matches on.
package io.realm.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
