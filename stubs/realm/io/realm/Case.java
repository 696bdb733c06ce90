/* Stand-in for Realm Java (io.realm), which cannot run on the JVM: case handling of string conditions. */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
