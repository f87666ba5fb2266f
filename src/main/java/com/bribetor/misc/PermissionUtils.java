package com.bribetor.misc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on the permissions that the app's manifest requests.
 */
public class PermissionUtils {

	/**
	 * Returns the first requested permission that is neither excluded nor granted, or null when
	 * all are granted.
	 */
	public static String checkHasPermissions(Activity activity, List<String> exclude) throws PackageManager.NameNotFoundException {
		for (String permission : getRequiredPermissions(activity, exclude)) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return permission;
			}
		}
		return null;
	}

	public static String[] getRequiredPermissions(Context context, List<String> exclude) throws PackageManager.NameNotFoundException {
		String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		List<String> result = new ArrayList<>();
		if (requested != null) {
			for (String permission : requested) {
				if (!exclude.contains(permission)) {
					result.add(permission);
				}
			}
		}
		return result.toArray(new String[0]);
	}
}
