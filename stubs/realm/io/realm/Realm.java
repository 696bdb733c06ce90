/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: every instance works on the one
 * in-memory store of the process (see Store). Thread confinement is not modelled.
 */
package io.realm;

import android.content.Context;

public class Realm implements java.io.Closeable {
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {}

    public static synchronized void init(Context context) {
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Nothing to release: every instance shares the one in-memory store. */
    @Override
    public void close() {}

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm();
    }

    /** Runs the block as one write; when it throws, the store goes back to its state before, and the throwable goes on. */
    public void executeTransaction(Transaction transaction) {
        Store.execute(this, transaction);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return Store.create(clazz);
    }

    /** Deletes every object of every class. */
    public void deleteAll() {
        Store.deleteAll();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }
}
