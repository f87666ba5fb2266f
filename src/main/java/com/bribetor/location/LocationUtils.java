package com.bribetor.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationUtils {

	/**
	 * True when the GPS or the network location provider is on; WiFi scan results need one.
	 */
	public static boolean isLocationServicesAvailable(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * OK opens the location settings; Cancel runs onCancel.
	 */
	public static void promptToOpenLocationSettings(Activity activity, int iconId, String title, String message, Runnable onCancel) {
		new AlertDialog.Builder(activity)
				.setIcon(iconId)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton("Cancel", (dialog, which) -> onCancel.run())
				.show();
	}
}
