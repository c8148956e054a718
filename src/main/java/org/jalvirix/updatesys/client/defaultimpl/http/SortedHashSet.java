/*
 * Backs the list with an ArrayList for order and index access and a HashSet for membership, and
 * every mutator keeps the two holding the same elements.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

/**
 * A list that keeps the order of insertion and holds each element once: adding an element it
 * already holds changes nothing.
 */
public class SortedHashSet<E> extends AbstractList<E> {
    private final ArrayList<E> list = new ArrayList<E>();
    private final HashSet<E>   set  = new HashSet<E>();

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean add(E e) {
        // HashSet.add returning false means a duplicate, so the list and modCount stay unchanged.
        if (!set.add(e)) {
            return false;
        }
        list.add(e);
        modCount++;
        return true;
    }

    @Override
    public void add(int index, E element) {
        // A duplicate is dropped without error, and its index is not even checked.
        if (set.add(element)) {
            list.add(index, element);
            modCount++;
        }
    }

    @Override
    public E set(int index, E element) {
        final E old = list.get(index);
        // Replacing an element with an equal one is allowed; only a different element already held
        // elsewhere is refused.
        if (!Objects.equals(old, element) && set.contains(element)) {
            throw new IllegalArgumentException("Element already in the list: " + element);
        }
        set.remove(old);
        set.add(element);
        return list.set(index, element);
    }

    @Override
    public E remove(int index) {
        final E ret = list.remove(index);
        set.remove(ret);
        modCount++;
        return ret;
    }
}
