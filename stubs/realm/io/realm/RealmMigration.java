/*
 * Stand-in for Realm's Java API (io.realm.RealmMigration), for this project's build and tests.
 * Realm passes a DynamicRealm here; this in-memory stand-in passes the Realm itself, which has
 * the getSchema() the app's migration calls.
 */
package io.realm;

/**
 * Brings a store from oldVersion up to newVersion of the schema.
 */
public interface RealmMigration {
    void migrate(Realm realm, long oldVersion, long newVersion);
}
