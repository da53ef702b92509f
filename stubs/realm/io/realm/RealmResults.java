// Part of stubs/realm: the in-memory replacement of the io.realm API the app calls. Results are live:
// each commit runs the query again; an iteration keeps the rows it started with.
package io.realm;

import android.os.Handler;

import java.text.Collator;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private static final Collator COLLATOR = Collator.getInstance(Locale.ROOT);

    private final Store store;
    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private volatile List<E> rows;
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    RealmResults(Store store, RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
        this.store = store;
        this.query = query;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
        refresh();
        store.register(this);
    }

    void refresh() {
        List<E> found = query.evaluate();
        if (sortFields.length > 0) found.sort(comparator());
        rows = found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<E> comparator() {
        return (a, b) -> {
            for (int i = 0; i < sortFields.length; i++) {
                Object x = Store.get(Store.meta(a.getClass()).field(sortFields[i]), a);
                Object y = Store.get(Store.meta(b.getClass()).field(sortFields[i]), b);
                int c;
                if (x == null || y == null) c = x == null ? (y == null ? 0 : -1) : 1;
                else if (x instanceof String) c = COLLATOR.compare(x, y);
                else c = ((Comparable) x).compareTo(y);
                if (sortOrders[i] == Sort.DESCENDING) c = -c;
                if (c != 0) return c;
            }
            return 0;
        };
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows.iterator();
    }

    /**
     * Always true here; Realm's results turn invalid once their Realm is closed.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    /** Sorted by the fields in turn; null comes before any value in ascending order. */
    public RealmResults<E> sort(String[] fields, Sort[] orders) {
        return new RealmResults<>(store, query, fields, orders);
    }

    public boolean deleteAllFromRealm() {
        store.checkWrite();
        List<E> current = new ArrayList<>(rows);
        for (E row : current) ((RealmObject) row).deleteFromRealm();
        return !current.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(new Object[]{listener, Store.handlerOfThisThread()});
    }

    void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        for (Object[] entry : listeners) if (entry[0] == listener) listeners.remove(entry);
    }

    @SuppressWarnings("unchecked")
    void notifyListeners() {
        for (Object[] entry : listeners) {
            RealmChangeListener<RealmResults<E>> listener = (RealmChangeListener<RealmResults<E>>) entry[0];
            Handler handler = (Handler) entry[1];
            // A listener kept with no handler is called directly on the notifying thread; Realm
            // itself refuses to register listeners on a thread without a Looper, throwing
            // IllegalStateException.
            if (handler == null) listener.onChange(this);
            else handler.post(() -> {
                if (listeners.contains(entry)) listener.onChange(this);
            });
        }
    }
}
