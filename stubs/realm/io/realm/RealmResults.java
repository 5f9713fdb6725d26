/*
 * Stand-in for Realm's Java API (io.realm.RealmResults): the objects a query found in the
 * in-memory store, for this project's build and tests.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The matching objects, in insertion order, as they were when the query ran.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm, List<E> found) {
        super(found);
        this.realm = realm;
    }

    /**
     * Removes these objects from the store and empties the results.
     *
     * @return true if there was anything to delete.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = !isEmpty();
        realm.objects.removeAll(this);
        clear();
        return deleted;
    }
}
