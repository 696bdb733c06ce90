/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: a query over one table of the
 * in-memory store. Every condition applies first; sort, distinct and limit then apply in call order.
 * equalTo(field, null) matches the rows whose field is null. A dotted field ("link.field") matches
 * when any object along the link (or back-link) matches.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<UnaryOperator<List<E>>> descriptors = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Conditions look up their field only when the rows are read, in Store.values, so a missing
     * field throws IllegalArgumentException only then, and never on an empty table, while a value
     * of another type just fails to match; Realm throws IllegalArgumentException for both as soon
     * as the condition is added.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return where(field, v -> v instanceof String
                && ((String) v).regionMatches(casing == Case.INSENSITIVE, 0, value, 0, value.length()));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) {
        return where(field, v -> v != null && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThan(String field, int value) {
        return where(field, v -> v != null && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        Comparator<E> byFields = (a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                int r = compare(Store.value(a, fields[i]), Store.value(b, fields[i]));
                if (r != 0) return orders[i] == Sort.ASCENDING ? r : -r;
            }
            return 0;
        };
        descriptors.add(rows -> {
            rows.sort(byFields);
            return rows;
        });
        return this;
    }

    /** Keeps the first row of each value, in the order reached so far. */
    public RealmQuery<E> distinct(String field) {
        descriptors.add(rows -> {
            Set<Object> seen = new HashSet<>();
            rows.removeIf(o -> !seen.add(Store.value(o, field)));
            return rows;
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        descriptors.add(rows -> rows.size() > limit ? new ArrayList<>(rows.subList(0, (int) limit)) : rows);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this::run);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<E> run() {
        List<E> rows = new ArrayList<>();
        for (RealmObject o : Store.rows(clazz)) {
            boolean match = true;
            for (Predicate<Object> condition : conditions) match = match && condition.test(o);
            if (match) rows.add(clazz.cast(o));
        }
        for (UnaryOperator<List<E>> descriptor : descriptors) rows = descriptor.apply(rows);
        return rows;
    }

    private RealmQuery<E> where(String field, Predicate<Object> test) {
        conditions.add(o -> Store.values(o, field).stream().anyMatch(test));
        return this;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable<Object>) a).compareTo(b);
    }
}
