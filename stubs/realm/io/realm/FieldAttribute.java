/* Stand-in for Realm Java (io.realm), which cannot run on the JVM: attributes of a schema field. */
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
