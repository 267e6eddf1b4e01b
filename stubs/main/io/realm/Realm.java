// Stand-in for Realm's Android database (io.realm), whose native core cannot load on this JVM: keeps each
// class's stored objects in a list and saves them all by Java serialization to the configured file in
// the files directory at the end of every transaction.
package io.realm;

import android.content.Context;
import io.realm.annotations.PrimaryKey;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Predicate;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context context;
    private final File file;
    private HashMap<String, ArrayList<RealmObject>> tables = new HashMap<>();

    @SuppressWarnings("unchecked")
    private Realm(File file) {
        this.file = file;
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            tables = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // deleteRealmIfMigrationNeeded: a file written for other classes starts over empty
        }
        for (List<RealmObject> table : tables.values()) for (RealmObject o : table) o.realm = this;
    }

    public static void init(Context c) {
        context = c;
    }

    public static Realm getInstance(RealmConfiguration config) {
        return new Realm(new File(context.getFilesDir(), config.name));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void insert(RealmObject object) {
        object.realm = this;
        table(object.getClass()).add(object);
    }

    /** Replaces the stored object whose @PrimaryKey field equals the given one's, or adds it. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        ArrayList<RealmObject> table = table(object.getClass());
        Predicate<Field> key = f -> f.isAnnotationPresent(PrimaryKey.class);
        for (int i = 0; i < table.size(); i++) {
            if (Objects.equals(value(table.get(i), key), value(object, key))) {
                object.realm = this;
                table.set(i, object);
                return object;
            }
        }
        insert(object);
        return object;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) table(clazz));
    }

    void remove(RealmObject object) {
        table(object.getClass()).remove(object);
    }

    private ArrayList<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz.getName(), k -> new ArrayList<>());
    }

    /** The value of the first field of o (its class or a superclass) that matches. */
    static Object value(Object o, Predicate<Field> match) {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!match.test(f)) continue;
                try {
                    f.setAccessible(true);
                    return f.get(o);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No such field in " + o.getClass().getName());
    }
}
