/*
 * Stand-in for Realm's Java API (io.realm.RealmObject): the base class of the entities kept in
 * the in-memory store, for this project's build and tests.
 */
package io.realm;

import java.lang.reflect.Field;

/**
 * Base class of every stored entity.
 */
public abstract class RealmObject {

    /**
     * Reads the named field, declared in this object's class or a superclass.
     */
    Object fieldValue(String fieldName) {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(this);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in "
                + getClass().getSimpleName());
    }
}
