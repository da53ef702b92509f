// Stand-in for Realm's type (stubs/realm: in-memory replacement of the io.realm API the app calls).
package io.realm;

/** Marks a class whose instances the store can hold. */
public interface RealmModel {
}
