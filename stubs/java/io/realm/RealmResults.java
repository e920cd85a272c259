// Stand-in for the Realm Java API: the result of a query, a snapshot taken when the query ran, so
// deleting its objects while iterating it is safe.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * This returns nothing, where Realm's version returns a boolean.
     */
    public void deleteAllFromRealm() {
        for (E item : items)
            ((RealmObject) item).deleteFromRealm();
    }
}
