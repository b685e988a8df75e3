/*
 * Declares the app's own C2D_MESSAGE permission name as a string constant.
 */
package com.brabedor.marco.serialesimv2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brabedor.marco.serialesimv2.permission.C2D_MESSAGE";
    }
}
