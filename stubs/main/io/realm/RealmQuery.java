// Stand-in for io.realm.RealmQuery (see Realm): filters a snapshot of one class's stored objects.
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> results = new RealmResults<>();

    RealmQuery(List<E> stored) {
        results.addAll(stored);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        results.removeIf(o -> !Objects.equals(Realm.value(o, f -> f.getName().equals(field)), value));
        return this;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }

    public RealmResults<E> findAll() {
        return results;
    }
}
