/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM. The one in-memory store of the
 * process: a table of plain model objects per class, read and written by reflection on fields.
 * One writer at a time; other threads see the tables as of the last commit.
 */
package io.realm;

import io.realm.annotations.LinkingObjects;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    /** Moves on every change; results re-run their query when it has moved. */
    static final AtomicLong version = new AtomicLong();
    private static final ReentrantLock writer = new ReentrantLock();
    private static volatile Map<Class<?>, List<RealmObject>> committed = new HashMap<>();
    private static Map<Class<?>, List<RealmObject>> working;
    private static final Map<Class<?>, Meta> metas = new ConcurrentHashMap<>();

    private Store() {}

    static List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = (writer.isHeldByCurrentThread() ? working : committed).get(clazz);
        return rows == null ? Collections.<RealmObject>emptyList() : rows;
    }

    /** The stored class of that simple name, or null when none was ever stored. */
    static Class<?> named(String className) {
        for (Class<?> c : (writer.isHeldByCurrentThread() ? working : committed).keySet())
            if (c.getSimpleName().equals(className)) return c;
        return null;
    }

    static void execute(Realm realm, Realm.Transaction transaction) {
        if (writer.isHeldByCurrentThread()) throw new IllegalStateException("The Realm is already in a write transaction");
        writer.lock();
        Map<Object, Object[]> before = new IdentityHashMap<>();
        try {
            working = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : committed.entrySet()) {
                working.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (RealmObject o : e.getValue()) save(o, before);
            }
            try {
                transaction.execute(realm);
                committed = working;
            } catch (Throwable e) {
                // Objects created inside the failed transaction go away with working, but whoever
                // still holds them can keep using them as plain objects; in Realm they become
                // invalid, and reading their fields throws IllegalStateException.
                before.forEach(Store::restore);
                throw e;
            }
        } finally {
            working = null;
            version.incrementAndGet();
            writer.unlock();
        }
    }

    static <E extends RealmObject> E create(Class<E> clazz) {
        requireTransaction();
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field f : meta(clazz).links) set(f, object, backlinks(object, f));
            working.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            version.incrementAndGet();
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz.getName(), e);
        }
    }

    static void deleteAll() {
        requireTransaction();
        working.clear();
        version.incrementAndGet();
    }

    /** Removes the objects from their tables and from every list and link of the other objects. */
    static void delete(Collection<?> objects) {
        requireTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        if (gone.isEmpty()) return;
        // The deleted objects stay plain objects whose fields still read and write as before; in
        // Realm, reading or writing a field of a deleted object throws IllegalStateException.
        for (List<RealmObject> table : working.values()) table.removeIf(gone::contains);
        for (List<RealmObject> table : working.values())
            for (RealmObject o : table)
                for (Field f : meta(o.getClass()).data) {
                    Object v = get(f, o);
                    if (v instanceof RealmList) ((RealmList<?>) v).items.removeIf(gone::contains);
                    else if (gone.contains(v)) set(f, o, null);
                }
        version.incrementAndGet();
    }

    static Object value(Object o, String name) {
        return get(field(o.getClass(), name), o);
    }

    /** The values at a dotted path; a list on the way (a link list or back-link) yields each element. */
    static List<Object> values(Object o, String path) {
        List<Object> out = Collections.singletonList(o);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object x : out) {
                if (x == null) continue;
                Object v = value(x, name);
                if (v instanceof List) next.addAll((List<?>) v); else next.add(v);
            }
            out = next;
        }
        return out;
    }

    /**
     * This write has no requireTransaction check, and models are plain objects whose setters can
     * run anywhere; Realm throws IllegalStateException when a managed object is changed outside a
     * write transaction.
     */
    static void set(Object o, String name, Object v) {
        set(field(o.getClass(), name), o, v);
    }

    private static void requireTransaction() {
        if (!writer.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    /** A live view of the objects whose list field named by @LinkingObjects holds target. */
    private static RealmResults<RealmObject> backlinks(RealmObject target, Field field) {
        Class<?> parent = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        String via = field.getAnnotation(LinkingObjects.class).value();
        return new RealmResults<>(() -> {
            List<RealmObject> parents = new ArrayList<>();
            for (RealmObject p : rows(parent)) if (((List<?>) value(p, via)).contains(target)) parents.add(p);
            return parents;
        });
    }

    private static void save(RealmObject o, Map<Object, Object[]> before) {
        List<Field> fields = meta(o.getClass()).data;
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(fields.get(i), o);
            if (values[i] instanceof RealmList) before.put(values[i], ((RealmList<?>) values[i]).items.toArray());
        }
        before.put(o, values);
    }

    @SuppressWarnings("unchecked")
    private static void restore(Object key, Object[] values) {
        if (key instanceof RealmList) {
            ((RealmList<Object>) key).items = new CopyOnWriteArrayList<>(values);
            return;
        }
        List<Field> fields = meta(key.getClass()).data;
        for (int i = 0; i < values.length; i++) set(fields.get(i), key, values[i]);
    }

    private static Field field(Class<?> clazz, String name) {
        Field f = meta(clazz).byName.get(name);
        if (f == null) throw new IllegalArgumentException("Field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
        return f;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Meta meta(Class<?> clazz) {
        return metas.computeIfAbsent(clazz, Meta::new);
    }

    /** The instance fields of a model class: data fields, and the back-link fields filled at creation. */
    private static final class Meta {
        final List<Field> data = new ArrayList<>();
        final List<Field> links = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();

        Meta(Class<?> clazz) {
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    byName.putIfAbsent(f.getName(), f);
                    (f.isAnnotationPresent(LinkingObjects.class) ? links : data).add(f);
                }
        }
    }
}
