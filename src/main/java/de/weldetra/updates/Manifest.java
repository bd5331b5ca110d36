/*
 * Holds the permission name "android.permission.RECOVERY" as a constant under Manifest.permission.
 */
package de.weldetra.updates;

@SuppressWarnings("all")
public final class Manifest {
    public static final class permission {
        public static final String RECOVERY="android.permission.RECOVERY";
    }
}
