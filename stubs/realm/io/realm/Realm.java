// Part of stubs/realm: the in-memory replacement of the io.realm API the app calls (Realm's native
// engine can't load on a desktop JVM). Every instance opens the one store shared by all threads.
package io.realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {

    /** A unit of writes: executeTransaction runs it under the store's write lock. */
    public interface Transaction {
        void execute(Realm realm);
    }

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static Realm getDefaultInstance() {
        return new Realm(Store.INSTANCE);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, () -> new ArrayList<>(store.table(type)));
    }

    /** Runs the transaction; other threads' writes wait. What it throws is thrown on after the write ends. */
    public void executeTransaction(Transaction transaction) {
        store.begin();
        try {
            transaction.execute(this);
        } finally {
            store.end();
        }
    }

    /** Stores the object: the row with the same key is replaced, linked objects are stored too. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        store.checkWrite();
        return store.copyOrUpdate(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) copies.add(Store.detach(object, done));
        return copies;
    }

    public void delete(Class<? extends RealmModel> type) {
        store.checkWrite();
        store.deleteAll(type);
    }

    public void deleteAll() {
        store.checkWrite();
        store.deleteAll();
    }

    /**
     * Does nothing in this stub, so the instance stays usable; Realm's close releases the
     * instance, and later use of it throws IllegalStateException.
     */
    @Override
    public void close() {
    }
}
