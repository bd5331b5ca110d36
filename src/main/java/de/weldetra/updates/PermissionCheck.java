package de.weldetra.updates;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime storage permissions.
 */
public class PermissionCheck {

	private static final int REQUEST_CODE_STORAGE = 1;

	/**
	 * Asks for the read and write storage permissions when either is missing; returns whether both
	 * are granted.
	 */
	public static boolean readAndWriteExternalStorage(Activity activity) {
		// Before Android 6 the manifest grants them at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		String[] permissions = { android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(permissions, REQUEST_CODE_STORAGE);
				return false;
			}
		}
		return true;
	}
}
