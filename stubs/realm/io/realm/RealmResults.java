/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: a live query result. It runs
 * its query again whenever the store has changed since it last looked.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long seen = -1;

    RealmResults(Supplier<List<E>> query) {
        this.query = query;
    }

    private synchronized List<E> rows() {
        long now = Store.version.get();
        if (rows == null || seen != now) {
            rows = query.get();
            seen = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public E first() {
        List<E> rows = rows();
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(0);
    }

    public E last() {
        List<E> rows = rows();
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(rows.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        List<E> doomed = rows();
        Store.delete(doomed);
        return !doomed.isEmpty();
    }
}
