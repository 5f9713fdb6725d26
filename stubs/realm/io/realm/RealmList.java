/*
 * Stand-in for Realm's Java API (io.realm.RealmList): a list field of a stored entity, for this
 * project's build and tests.
 */
package io.realm;

import java.util.ArrayList;

/**
 * A plain list whose objects can be removed from the current store.
 */
public class RealmList<E> extends ArrayList<E> {

    /**
     * Removes this list's objects from the store and empties the list.
     *
     * @return true if there was anything to delete.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = !isEmpty();
        Realm.deleteFromCurrent(this);
        clear();
        return deleted;
    }
}
