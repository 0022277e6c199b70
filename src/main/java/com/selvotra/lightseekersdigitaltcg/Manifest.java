/*
 * Holds two permission-name strings as compile-time constants, grouped under a nested class, so
 * other code can name these app permissions.
 */
package com.selvotra.lightseekersdigitaltcg;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.selvotra.lightseekers_digital_tcg.permission.C2D_MESSAGE";
        public static final java.lang.String LOCAL_NOTIFICATION="com.selvotra.lightseekers_digital_tcg.permission.LOCAL_NOTIFICATION";
    }
}
