// Stand-in for io.realm.RealmResults (see Realm): a plain list of the stored objects a query found.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
