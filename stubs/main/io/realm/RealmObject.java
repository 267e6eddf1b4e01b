// Stand-in for io.realm.RealmObject (see Realm): stored objects are serialized, and know their Realm.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
    transient Realm realm;

    public final void deleteFromRealm() {
        realm.remove(this);
    }
}
