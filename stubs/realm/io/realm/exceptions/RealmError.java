/* Stand-in for Realm Java (io.realm), which cannot run on the JVM: an unrecoverable store error. */
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
