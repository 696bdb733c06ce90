/*
 * Stand-in for Realm Java (io.realm), which cannot run on the JVM: the base of the model classes.
 * Models stay plain objects; the store reads and writes their fields by reflection.
 */
package io.realm;

public abstract class RealmObject {
}
