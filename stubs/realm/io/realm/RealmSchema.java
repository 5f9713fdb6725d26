/*
 * Stand-in for Realm's Java API (io.realm.RealmSchema): the classes held in the in-memory store,
 * for this project's build and tests.
 */
package io.realm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object schemas of the store, by class name; a class is added when its first object is
 * created.
 */
public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new ConcurrentHashMap<>();

    /**
     * @return the schema of the named class, or null when the store has no such class.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    void add(String className) {
        classes.computeIfAbsent(className, name -> new RealmObjectSchema());
    }
}
