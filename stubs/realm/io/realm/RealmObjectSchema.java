/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: one class of the store by name.
 * Its columns are the model class's own fields, so addField has nothing to add.
 */
package io.realm;

import java.util.ArrayList;

public class RealmObjectSchema {
    private final String className;

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        Class<?> clazz = Store.named(className);
        if (clazz != null) for (RealmObject o : new ArrayList<>(Store.rows(clazz))) function.apply(new DynamicRealmObject(o));
        return this;
    }
}
