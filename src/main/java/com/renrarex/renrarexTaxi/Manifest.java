/*
 * Holds the permission name that guards the app's broadcasts.
 */
package com.renrarex.renrarexTaxi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renrarex.renrarexTaxi.permission.C2D_MESSAGE";
    }
}
