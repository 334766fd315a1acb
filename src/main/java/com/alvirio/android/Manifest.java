/*
 * Holds the app's custom permission name for cloud-to-device messages as a string constant.
 */
package com.alvirio.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvirio.android.permission.C2D_MESSAGE";
    }
}
