/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jalretia.easecode.d4udriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalretia.easecode.d4udriver.permission.C2D_MESSAGE";
    }
}
