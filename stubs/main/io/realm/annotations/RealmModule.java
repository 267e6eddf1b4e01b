// Stand-in for io.realm.annotations.RealmModule (see io.realm.Realm): names a module's classes; unused at run time.
package io.realm.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    Class<?>[] classes() default {};
}
