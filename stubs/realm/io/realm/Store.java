// Part of stubs/realm: the in-memory replacement of the io.realm API the app calls. Realm's native
// engine can't load on a desktop JVM; this store holds the rows instead, one store for every thread.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

/** The rows of every model class, keyed by primary key (or by a field named "id"). */
final class Store {

    static final Store INSTANCE = new Store();

    private final ReentrantLock writeLock = new ReentrantLock();
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> false);
    private final Map<Class<?>, CopyOnWriteArrayList<RealmObject>> tables = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> keys = new ConcurrentHashMap<>();
    private final List<WeakReference<RealmResults<?>>> liveResults = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, Meta> metas = new ConcurrentHashMap<>();

    /** The stored fields of a model class. */
    static final class Meta {
        final Map<String, Field> fields = new LinkedHashMap<>();
        final Map<Field, Class<?>> links = new HashMap<>();
        Field key;

        Meta(Class<?> type) {
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Ignore.class)
                            || fields.containsKey(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
                    Class<?> linked = linkedClass(f);
                    if (linked != null) links.put(f, linked);
                }
            }
            if (key == null) key = fields.get("id");
        }

        private static Class<?> linkedClass(Field f) {
            if (RealmModel.class.isAssignableFrom(f.getType())) return f.getType();
            if (RealmList.class.isAssignableFrom(f.getType())) {
                Type g = f.getGenericType();
                if (g instanceof ParameterizedType) {
                    Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
                    if (arg instanceof Class && RealmModel.class.isAssignableFrom((Class<?>) arg)) return (Class<?>) arg;
                }
            }
            return null;
        }

        Field field(String name) {
            Field f = fields.get(name);
            if (f == null) throw new IllegalArgumentException("Invalid field name: '" + name + "'");
            return f;
        }
    }

    static Meta meta(Class<?> type) {
        return metas.computeIfAbsent(type, Meta::new);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A model class needs a constructor without arguments: " + type, e);
        }
    }

    List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
    }

    // ---- transactions

    void begin() {
        if (inTransaction.get()) throw new IllegalStateException("The Realm is already in a write transaction");
        writeLock.lock();
        inTransaction.set(true);
    }

    /** Ends the write; results see the new state and their listeners are called. */
    void end() {
        inTransaction.set(false);
        writeLock.unlock();
        for (WeakReference<RealmResults<?>> ref : liveResults) {
            RealmResults<?> results = ref.get();
            if (results == null) {
                liveResults.remove(ref);
            } else {
                results.refresh();
                results.notifyListeners();
            }
        }
    }

    void checkWrite() {
        if (!inTransaction.get()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void register(RealmResults<?> results) {
        liveResults.add(new WeakReference<>(results));
    }

    // ---- writes

    @SuppressWarnings("unchecked")
    <E> E copyOrUpdate(E object, IdentityHashMap<Object, Object> done) {
        if (object == null) return null;
        RealmObject source = (RealmObject) object;
        if (source.store != null) return object;
        Object copied = done.get(object);
        if (copied != null) return (E) copied;
        Class<?> type = object.getClass();
        Meta meta = meta(type);
        Map<Object, RealmObject> index = keys.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        Object key = meta.key == null ? null : get(meta.key, object);
        RealmObject target = key == null ? null : index.get(key);
        boolean isNew = target == null || target.removed;
        if (isNew) target = (RealmObject) newInstance(type);
        done.put(object, target);
        copyFields(object, target, linked -> copyOrUpdate(linked, done));
        if (isNew) {
            target.store = this;
            target.removed = false;
            table(type).add(target);
            if (key != null) index.put(key, target);
        }
        return (E) target;
    }

    void delete(RealmObject object) {
        if (object.removed) return;
        object.removed = true;
        Class<?> type = object.getClass();
        table(type).remove(object);
        Meta meta = meta(type);
        if (meta.key != null) {
            Map<Object, RealmObject> index = keys.get(type);
            Object key = get(meta.key, object);
            if (index != null && key != null && index.get(key) == object) index.remove(key);
        }
        unlink(type, identitySet(Collections.singletonList(object)));
    }

    void deleteAll(Class<?> type) {
        List<RealmObject> rows = new ArrayList<>(table(type));
        for (RealmObject row : rows) row.removed = true;
        tables.remove(type);
        keys.remove(type);
        if (!rows.isEmpty()) unlink(type, identitySet(rows));
    }

    private static Set<Object> identitySet(List<RealmObject> rows) {
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(rows);
        return set;
    }

    void deleteAll() {
        for (Class<?> type : new ArrayList<>(tables.keySet())) deleteAll(type);
    }

    /** Clears the links to deleted rows, as the engine does: single links become null, lists lose them. */
    private void unlink(Class<?> type, Set<Object> deleted) {
        for (Map.Entry<Class<?>, CopyOnWriteArrayList<RealmObject>> table : tables.entrySet()) {
            for (Map.Entry<Field, Class<?>> link : meta(table.getKey()).links.entrySet()) {
                if (!link.getValue().isAssignableFrom(type)) continue;
                Field f = link.getKey();
                for (RealmObject row : table.getValue()) {
                    Object value = get(f, row);
                    if (value instanceof RealmList) {
                        Iterator<?> it = ((RealmList<?>) value).iterator();
                        while (it.hasNext()) if (deleted.contains(it.next())) it.remove();
                    } else if (value != null && deleted.contains(value)) {
                        set(f, row, null);
                    }
                }
            }
        }
    }

    // ---- reads

    /** A detached copy: the same values, links copied too, nothing tied to the store. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E object, IdentityHashMap<Object, Object> done) {
        if (object == null) return null;
        Object copied = done.get(object);
        if (copied != null) return (E) copied;
        E target = (E) newInstance(object.getClass());
        done.put(object, target);
        copyFields(object, target, linked -> detach(linked, done));
        return target;
    }

    /** Copies the stored fields; linked objects, alone or in lists, are copied by link. */
    private static void copyFields(Object from, Object to, UnaryOperator<Object> link) {
        for (Field f : meta(from.getClass()).fields.values()) {
            Object value = get(f, from);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? link.apply(element) : element);
                }
                value = list;
            } else if (value instanceof RealmObject) {
                value = link.apply(value);
            }
            set(f, to, value);
        }
    }

    /** Runs a listener on the looper of the thread that registered it, or at once without one. */
    static Handler handlerOfThisThread() {
        Looper looper = Looper.myLooper();
        return looper == null ? null : new Handler(looper);
    }
}
