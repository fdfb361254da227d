/*
 * Holds a custom permission name as a constant for code to reference.
 */
package com.solsarex.trocard_kundenapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solsarex.trocard_kundenapp.permission.C2D_MESSAGE";
    }
}
