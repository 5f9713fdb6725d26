/*
 * Stand-in for Realm's Java API (io.realm.RealmConfiguration): the settings of the in-memory
 * store, for this project's build and tests.
 */
package io.realm;

/**
 * Settings passed to Realm.setDefaultConfiguration.
 */
public class RealmConfiguration {

    final boolean allowWritesOnUiThread;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {

        private boolean allowWritesOnUiThread;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder allowWritesOnUiThread(boolean allow) {
            this.allowWritesOnUiThread = allow;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is accepted here, unlike Realm, which throws
            // IllegalArgumentException.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            // Null is accepted here, unlike Realm, which throws IllegalArgumentException.
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
