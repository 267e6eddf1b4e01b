// Stand-in for io.realm.RealmList (see Realm): a plain list, serialized with the object holding it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
