// Stand-in for Realm's interface (stubs/realm: in-memory replacement of the io.realm API the app calls).
package io.realm;

/** Called after a transaction commits, on the looper of the thread that registered it. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
