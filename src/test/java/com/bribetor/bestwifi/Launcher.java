/*
 * Runs the app end to end in Robolectric with networks read from a text file, then prints the main
 * screen's current and best network, one line per listed network, every toast and notification,
 * and the network the app enabled. The order matters: networks and permissions first, then the
 * service so the activity can bind to it, then the launch, then the scan answer. Finally the
 * window is drawn into a bitmap and saved as a PNG.
 */
package com.bribetor.bestwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiConfiguration;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with the networks of stubs/wifi-networks.txt in the air, and
 * prints what it then shows: `mvn -q test -Dtest=Launcher`. The screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The path is relative to the working directory the test runs in.
		Host.networksFromFile("stubs/wifi-networks.txt");
		Host.allow();
		Host.service();
		Activity activity = Host.launch();
		// The launched app asks for a scan; this answers it with the loaded networks.
		Host.scanDone();

		System.out.println("Current network: " + text(activity, R.id.textCurrentNetwork));
		System.out.println("Best network:    " + text(activity, R.id.textBestNetwork));
		ListView list = activity.findViewById(R.id.lvNetworks);
		ListAdapter adapter = list.getAdapter();
		// The adapter is checked for null so the loop prints nothing when no list was set.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time.
			ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
			System.out.println("  " + text(row, R.id.ssid) + text(row, R.id.ignored) + " | " + text(row, R.id.bssid) + " | saved " + text(row, R.id.saved)
					+ " | strength " + text(row, R.id.strength) + " | " + text(row, R.id.security) + " | " + text(row, R.id.frequency) + " MHz");
		}
		for (Toast toast : shadowOf(Host.app()).getShownToasts()) {
			// The shadow keeps the toast text in a private field, read here by reflection.
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (Notification notification : shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT));
		}
		// Null when the app enabled no network during the run.
		Pair<Integer, Boolean> enabled = shadowOf(Host.wifi()).getLastEnabledNetwork();
		if (enabled != null) {
			// The pair's first value is the network id, used to look up its saved configuration.
			WifiConfiguration config = shadowOf(Host.wifi()).getWifiConfiguration(enabled.first);
			System.out.println("WifiManager: enabled network " + config.SSID + ", now connected to " + Host.wifi().getConnectionInfo().getSSID());
		}

		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode is what lets draw() put real pixels into this bitmap; its size is
		// the decor view's size after layout.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
