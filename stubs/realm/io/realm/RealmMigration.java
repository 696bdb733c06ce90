/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM. The in-memory store always
 * starts empty at the configured version, so no migration is ever called.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
