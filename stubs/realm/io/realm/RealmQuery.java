// Part of stubs/realm: the in-memory replacement of the io.realm API the app calls. Conditions are
// joined by AND; or() starts another alternative of the current group, as in Realm's query builder. A
// field path such as "shopObjects.type" matches when any object reached through the links matches.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        boolean test(Object row) {
            for (List<Predicate<Object>> all : alternatives) {
                boolean match = true;
                for (Predicate<Object> p : all) {
                    if (!p.test(row)) {
                        match = false;
                        break;
                    }
                }
                if (match) return true;
            }
            return false;
        }
    }

    private final Store store;
    private final Supplier<List<Object>> source;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(Store store, Supplier<List<Object>> source) {
        this.store = store;
        this.source = source;
        groups.push(new Group());
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    /** The values reached from the row through the field path; link lists give each of their objects. */
    private static List<Object> values(Object row, String path) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) continue;
                Field f = Store.meta(o.getClass()).field(name);
                Object value = Store.get(f, o);
                if (value instanceof RealmList) next.addAll((RealmList<?>) value);
                else next.add(value);
            }
            current = next;
        }
        return current;
    }

    private RealmQuery<E> any(String field, Predicate<Object> test) {
        return add(row -> {
            for (Object value : values(row, field)) if (test.test(value)) return true;
            return false;
        });
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return any(field, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return any(field, v -> !same(v, value));
    }

    public RealmQuery<E> in(String field, Object[] values) {
        List<Object> list = Arrays.asList(values);
        return any(field, v -> {
            for (Object candidate : list) if (same(v, candidate)) return true;
            return false;
        });
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        boolean insensitive = casing == Case.INSENSITIVE;
        // Any character that lower-cases matches case-insensitively here; Realm's Case.INSENSITIVE
        // works only for Latin-1 characters.
        String needle = insensitive ? value.toLowerCase(Locale.ROOT) : value;
        return any(field, v -> v instanceof String
                && (insensitive ? ((String) v).toLowerCase(Locale.ROOT) : (String) v).contains(needle));
    }

    public RealmQuery<E> isNull(String field) {
        return any(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return any(field, Objects::nonNull);
    }

    public RealmQuery<E> alwaysFalse() {
        return add(row -> false);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        return add(group::test);
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        Group root = groups.peekLast();
        List<E> rows = new ArrayList<>();
        for (Object row : source.get()) {
            if (!(row instanceof RealmObject && ((RealmObject) row).removed) && root.test(row)) rows.add((E) row);
        }
        return rows;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, this, new String[0], new Sort[0]);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The largest value of the field, or null when nothing matches. */
    public Number max(String field) {
        // Values that aren't numbers are skipped here; Realm's max throws IllegalArgumentException
        // for a field that isn't numeric.
        Number max = null;
        for (E row : evaluate()) {
            for (Object value : values(row, field)) {
                if (value instanceof Number && (max == null || ((Number) value).doubleValue() > max.doubleValue())) {
                    max = (Number) value;
                }
            }
        }
        return max;
    }
}
