/*
 * Checks the home-screen widget through Robolectric's widget manager: what the widget shows in
 * each wifi state, in which colour, and that it starts and binds the background service. Each test
 * first resets the provider's static connection, then widget() creates a widget, which runs the
 * provider's update, and returns its root view as a TextView.
 */
package com.bribetor.bestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.widget.TextView;

import com.bribetor.misc.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/** Each test is a new process to the app, but Robolectric keeps the app's static fields. */
	@Before
	public void newProcess() throws Exception {
		// Reflection reaches the private static field; setting it to null makes this test's first
		// update bind again and not reuse the binding of an earlier test.
		Field connection = BestWifiWidgetProvider.class.getDeclaredField("connection");
		connection.setAccessible(true);
		connection.set(null, null);
	}

	/** As a home screen may, each update builds the widget anew from the views it was last sent. */
	private static TextView widget() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
		// Rebuilding the views on each update shows the layout as it was last sent, not one
		// patched over time.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		// The cast relies on the widget layout's root being a single TextView.
		return (TextView) shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(BestWifiWidgetProvider.class, R.layout.widget));
	}

	@Test
	public void widgetShowsCurrentNetworkStartsServiceAndOpensApp() throws Exception {
		Host.networksFromFile(MainScreenTest.NETWORKS);
		TextView widget = widget();

		assertEquals("HomeNet", widget.getText().toString());
		assertEquals(BestWifiWidgetProvider.GREEN, widget.getCurrentTextColor());
		// Showing the widget also starts and binds BackgroundService.
		assertEquals(BackgroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(Host.app()).getBoundServiceConnections().size() > 0);

		widget.performClick();
		assertEquals(BestWiFiActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void everyWidgetUpdateSharesOneServiceBinding() {
		widget();
		// Two widgets, so two provider updates, still make exactly one binding.
		widget();

		assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
	}

	@Test
	public void widgetShowsWifiOffInYellowAfterTheTime() {
		PreferencesUtils.savePreference(Host.app(), "widgetShowRefreshTime", true);
		Host.wifi().setWifiEnabled(false);
		TextView widget = widget();

		// The text is passed as the failure message so a mismatch shows it; with the refresh time
		// on, the time in hours, minutes and seconds comes first.
		assertTrue(widget.getText().toString(), widget.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d WiFi off"));
		assertEquals(BestWifiWidgetProvider.YELLOW, widget.getCurrentTextColor());
	}

	@Test
	public void widgetShowsNoConnectionInRed() {
		// Android's placeholder SSID with no BSSID and the lowest signal stands for no connection,
		// shown in red.
		Host.connectedTo("<unknown ssid>", null, -127);
		TextView widget = widget();

		assertEquals(Color.RED, widget.getCurrentTextColor());
	}
}
