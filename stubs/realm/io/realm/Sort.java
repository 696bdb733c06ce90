/* Stand-in for Realm Java (io.realm), which cannot run on the JVM: sort order of RealmQuery.sort. */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
