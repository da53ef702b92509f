// Stand-in for Realm's enum (stubs/realm: in-memory replacement of the io.realm API the app calls).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
