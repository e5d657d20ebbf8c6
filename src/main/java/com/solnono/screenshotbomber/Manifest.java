/*
 * Holds the string for this app's C2D_MESSAGE permission.
 */
package com.solnono.screenshotbomber;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solnono.screenshotbomber.permission.C2D_MESSAGE";
    }
}
