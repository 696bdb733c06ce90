/* Stand-in for Realm Java (io.realm), which cannot run on the JVM: the classes of the store by name. */
package io.realm;

public class RealmSchema {
    RealmSchema() {}

    public RealmObjectSchema get(String className) {
        return Store.named(className) == null ? null : new RealmObjectSchema(className);
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema(className);
    }
}
