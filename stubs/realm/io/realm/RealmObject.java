// Part of stubs/realm: the in-memory replacement of the io.realm API the app calls. A stored object is
// the row itself, so every reader sees its current values.
package io.realm;

public abstract class RealmObject implements RealmModel {

    transient Store store;
    transient boolean removed;

    /** False once the stored row was deleted; an object that was never stored is valid. */
    public final boolean isValid() {
        return !removed;
    }

    public static boolean isValid(RealmModel object) {
        return !(object instanceof RealmObject) || ((RealmObject) object).isValid();
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        store.checkWrite();
        store.delete(this);
    }
}
