/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: a list field of a model.
 * clear() only unlinks; deleteAllFromRealm() deletes the objects from the store.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmList<E> extends AbstractList<E> {
    volatile List<E> items = new CopyOnWriteArrayList<>();

    public RealmList() {}

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
        Store.version.incrementAndGet();
    }

    @Override
    public void clear() {
        items.clear();
        Store.version.incrementAndGet();
    }

    public E first() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(0);
    }

    public E last() {
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(items.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        List<E> doomed = new ArrayList<>(items);
        Store.delete(doomed);
        return !doomed.isEmpty();
    }
}
