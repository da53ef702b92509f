// Stand-in for Realm's interface (stubs/realm: in-memory replacement of the io.realm API the app calls).
package io.realm;

import java.util.List;

/** A list of stored objects: query results or a link list. */
public interface OrderedRealmCollection<E> extends List<E> {
    boolean isValid();
}
