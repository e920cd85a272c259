// Stand-in for the Realm Java API: the ordered to-many link of an entity (a plain list here; the
// store saves its elements as links to the objects of the element class).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * set() is not overridden, so it throws UnsupportedOperationException, unlike Realm's RealmList.
 */
public class RealmList<E> extends AbstractList<E> {
    private final ArrayList<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, object);
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }
}
