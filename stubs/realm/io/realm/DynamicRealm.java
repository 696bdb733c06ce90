/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: the store seen by class name,
 * as a migration sees it. Classes are known by their simple name once a row of them was stored.
 */
package io.realm;

import java.util.ArrayList;

public class DynamicRealm {
    DynamicRealm() {}

    public RealmSchema getSchema() {
        return new RealmSchema();
    }

    public void delete(String className) {
        Class<?> clazz = Store.named(className);
        if (clazz != null) Store.delete(new ArrayList<>(Store.rows(clazz)));
    }
}
