// Part of stubs/realm: the in-memory replacement of the io.realm API the app calls. Also the list type
// that Gson fills when it parses the models.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
        super();
    }

    /** A query over the objects of this list. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        // Works on any list here; Realm's RealmList.where() throws on a list that isn't managed.
        return new RealmQuery<>(Store.INSTANCE, () -> new ArrayList<>((ArrayList<Object>) (ArrayList<?>) this));
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
