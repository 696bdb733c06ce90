/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM. Marks a RealmResults field that
 * the store fills, when it creates the object, with a live view of the objects whose list field
 * of this name holds it.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
