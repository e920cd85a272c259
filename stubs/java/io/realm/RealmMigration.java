// Stand-in for the Realm Java API: a schema migration, run when a file's schema version is lower
// than the configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
