/*
 * Stand-in for Realm's Java API (io.realm.RealmObjectSchema): the fields added to one class of
 * the in-memory store, for this project's build and tests.
 */
package io.realm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields added by a migration, each with whether it may hold null.
 */
public class RealmObjectSchema {

    private final Map<String, Boolean> nullableByField = new ConcurrentHashMap<>();

    /**
     * Adds a field; as in Realm, boxed types start nullable and primitives required.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        nullableByField.put(fieldName, !fieldType.isPrimitive());
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        nullableByField.put(fieldName, nullable);
        return this;
    }
}
