/*
 * Asks an activity's user for write access to external storage at run time. The single static
 * method checks the current grant first and only requests it when it is missing, so calling it
 * again once access is granted does nothing.
 */
package com.welnora.generator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class CheckWritePermission {

	/**
	 * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
	 * receives this same value with the user's answer.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final String[] PERMISSIONS_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	// Asks for the storage permission where Android grants it at run time (6.0 and up) and it
	// is not granted yet.
	@TargetApi(Build.VERSION_CODES.M)
	public static void verifyStoragePermissions(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}
}
