/* Stand-in for Realm Java (io.realm), which cannot run on the JVM: a stored object written by field name. */
package io.realm;

public class DynamicRealmObject {
    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public void setBoolean(String fieldName, boolean value) {
        Store.set(object, fieldName, value);
    }

    public void setInt(String fieldName, long value) {
        Store.set(object, fieldName, (int) value);
    }
}
