package com.bribetor.bestwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in a Robolectric run, for the start command and the tests: networks in the air,
 * the user's and the device's settings, the bound service, the launched app and the radio's answer
 * to a scan. All decisions stay in the app's code.
 */
final class Host {
	private static final List<ScanResult> air = new ArrayList<>();
	private static Application airOf;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** A network in range; a saved one is also configured, and the current one is the connection. */
	static void network(String ssid, String bssid, String capabilities, int level, int frequency, boolean saved, boolean current) {
		if (airOf != app()) {
			air.clear();
			airOf = app();
		}
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.capabilities = capabilities;
		result.level = level;
		result.frequency = frequency;
		air.add(result);
		if (saved) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			wifi().addNetwork(config);
		}
		if (current) {
			connectedTo(ssid, bssid, level);
		}
	}

	static void connectedTo(String ssid, String bssid, int level) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setRssi(level);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	/** The networks of stubs/wifi-networks.txt. */
	static void networksFromFile(String file) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				String[] f = line.split("\\|");
				network(f[0].trim(), f[1].trim(), f[2].trim(), Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), "yes".equals(f[5].trim()), "yes".equals(f[6].trim()));
			}
		}
	}

	/** What the user and the device settings would do: every requested permission, location on. */
	static void allow() throws Exception {
		shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * The real service, created and started, and its binder handed out for bindService. The host's
	 * clock, which the app runs on, first shows today's time.
	 */
	static BackgroundService service() {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BackgroundService.class), service.onBind(new Intent()));
		return service;
	}

	/** The activity that the package's launch intent names. */
	static Activity launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The radio's answer to a scan: a moment later, the results and their broadcast, then the
	 * network state broadcast if the app changed the connection.
	 */
	static void scanDone() {
		String connected = wifi().getConnectionInfo().getSSID();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		inRange();
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		if (!connected.equals(wifi().getConnectionInfo().getSSID())) {
			app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			idle();
		}
	}

	/** The networks that the radio finds; from now on it answers a scan with them by itself. */
	static void inRange() {
		shadowOf(wifi()).setScanResults(new ArrayList<>(air));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
