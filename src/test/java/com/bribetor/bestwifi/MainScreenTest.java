/*
 * Drives the main screen, BestWiFiActivity, through Robolectric against the networks listed in the
 * stub file, checking what it shows, starts, binds, notifies and asks. Host helpers prepare the
 * stub networks, permissions and service before each launch, and its scanDone and idle calls let
 * the screen react to a finished scan or pending work. Preferences are saved before the screen is
 * launched, so they are in place when it starts. The private helpers read list rows straight from
 * the adapter, tap a row by SSID, press dialog buttons and look up the saved network the app last
 * enabled.
 */
package com.bribetor.bestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.misc.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Path of the stub network list; NetworkRulesTest and WidgetTest load it too, so the SSIDs
	 * asserted in all three test classes come from this one file.
	 */
	static final String NETWORKS = "stubs/wifi-networks.txt";

	/** The app opened with the networks in the air, permissions granted and location on. */
	private static BestWiFiActivity open() throws Exception {
		Host.networksFromFile(NETWORKS);
		Host.allow();
		Host.service();
		return (BestWiFiActivity) Host.launch();
	}

	private static TextView text(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** Each list row as its SSID, ignored mark and saved texts. */
	private static List<String> rows(Activity activity) {
		// Each row is built fresh by passing a null convertView to getView, so the text read back
		// reflects the adapter's current data and not a recycled row.
		ListView list = activity.findViewById(R.id.lvNetworks);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The three texts are joined with no separator, so an open network with no mark reads
			// "CoffeeShopNo ", and an ignored saved one reads "HomeNet-5G (Ignored) Yes".
			rows.add(text(row, R.id.ssid) + text(row, R.id.ignored) + text(row, R.id.saved));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(Activity activity, String ssid) {
		ListView list = activity.findViewById(R.id.lvNetworks);
		// Every row whose SSID matches is clicked, so two rows with one SSID would both be tapped,
		// and no match clicks nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.ssid).equals(ssid)) {
				list.performItemClick(row, i, i);
			}
		}
		// Idling afterwards lets any dialog, toast or connection work that the click posted run
		// before the test checks it.
		Host.idle();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.idle();
	}

	/** The saved network the app last asked WifiManager to enable. */
	static WifiConfiguration lastEnabled() {
		// Robolectric's last-enabled record is a pair whose first element is the network id;
		// looking that id up among the configured networks gives the full WifiConfiguration,
		// including its quoted SSID and preSharedKey.
		return shadowOf(Host.wifi()).getWifiConfiguration(shadowOf(Host.wifi()).getLastEnabledNetwork().first);
	}

	static String lastEnabledSsid() {
		return lastEnabled().SSID;
	}

	@Test
	public void scanOnOpenShowsBestNetworkAndFoundNetworks() throws Exception {
		// With switching after a scan turned off, the app stays on HomeNet, so the screen shows
		// the scan result without moving to the best network.
		PreferencesUtils.savePreference(Host.app(), "switchOnScan", false);
		BestWiFiActivity activity = open();
		Host.scanDone();

		// The service is both started and bound; the binding count is checked as above zero, since
		// only its presence matters here.
		assertEquals(BackgroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(Host.app()).getBoundServiceConnections().size() > 0);
		assertEquals("HomeNet-5G", text(activity, R.id.textBestNetwork).getText().toString());
		// Green for the best network; the current network is cyan here because it differs from the
		// best, and scanButtonSwitchesToBestNetworkNotifiesAndClosesApp sees green once the
		// current network is the best.
		assertEquals(Color.GREEN, text(activity, R.id.textBestNetwork).getCurrentTextColor());
		assertEquals("HomeNet", text(activity, R.id.textCurrentNetwork).getText().toString());
		assertEquals(Color.CYAN, text(activity, R.id.textCurrentNetwork).getCurrentTextColor());
		assertEquals(Arrays.asList("CoffeeShopNo ", "HomeNet-5GYes", "OfficeYes", "NeighbourNo ", "HomeNetYes", "OldRouterNo "), rows(activity));
	}

	@Test
	public void scanClicksShareOneServiceBindingThatClosingTheScreenReleases() throws Exception {
		Host.allow();
		Host.service();
		// setup() takes the screen through create, start and resume, so both clicks below reach a
		// live screen.
		ActivityController<BestWiFiActivity> screen = Robolectric.buildActivity(BestWiFiActivity.class).setup();
		screen.get().findViewById(R.id.buttonScan).performClick();
		screen.get().findViewById(R.id.buttonScan).performClick();
		// Two scan clicks still leave exactly one binding, so each scan reuses the connection and
		// does not bind again.
		assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());

		// Destroying the screen must unbind; a leaked connection would leave the count at one.
		screen.pause().stop().destroy();
		assertEquals(0, shadowOf(Host.app()).getBoundServiceConnections().size());
	}

	@Test
	public void onlySavedNetworksListedAndBlacklistedOnesMarkedAndSkipped() throws Exception {
		PreferencesUtils.savePreference(Host.app(), "switchOnScan", false);
		// Showing only saved networks drops CoffeeShop, Neighbour and OldRouter from the list.
		PreferencesUtils.savePreference(Host.app(), "showOnlySavedNetworks", true);
		// By the expected rows, this blacklist entry marks HomeNet-5G as ignored: it stays in the
		// list but is passed over, so Office becomes the best network.
		PreferencesUtils.savePreference(Host.app(), "blacklist", "44:02");
		BestWiFiActivity activity = open();
		Host.scanDone();

		assertEquals("Office", text(activity, R.id.textBestNetwork).getText().toString());
		assertEquals(Arrays.asList("HomeNet-5G (Ignored) Yes", "OfficeYes", "HomeNetYes"), rows(activity));
	}

	@Test
	public void scanButtonSwitchesToBestNetworkNotifiesAndClosesApp() throws Exception {
		// With no scan on open, the best network text stays empty until the scan button is
		// pressed.
		PreferencesUtils.savePreference(Host.app(), "scanOnAppOpen", false);
		PreferencesUtils.savePreference(Host.app(), "autoCloseApp", true);
		BestWiFiActivity activity = open();
		assertEquals("", text(activity, R.id.textBestNetwork).getText().toString());

		activity.findViewById(R.id.buttonScan).performClick();
		Host.scanDone();

		// WifiConfiguration keeps the SSID in quotes, while Utils.getCurrentNetworkSSID returns it
		// bare.
		assertEquals("\"HomeNet-5G\"", lastEnabledSsid());
		assertEquals("HomeNet-5G", Utils.getCurrentNetworkSSID(Host.wifi()));
		assertEquals(Color.GREEN, text(activity, R.id.textCurrentNetwork).getCurrentTextColor());
		assertTrue(ShadowToast.showedToast("Connecting to HomeNet-5G"));
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Switched to strongest known network", notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification's tap reopens the main screen.
		assertEquals(BestWiFiActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Moving the main looper clock ten seconds on runs the delayed work, after which the
		// notification is gone and the screen is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingSavedNetworkConnectsToIt() throws Exception {
		PreferencesUtils.savePreference(Host.app(), "switchOnScan", false);
		BestWiFiActivity activity = open();
		Host.scanDone();

		// Office is saved, so tapping it connects straight away with no dialog.
		tap(activity, "Office");

		assertEquals("\"Office\"", lastEnabledSsid());
		assertEquals("Office", Utils.getCurrentNetworkSSID(Host.wifi()));
		assertTrue(ShadowToast.showedToast("Connecting to Office"));
	}

	@Test
	public void tappingUnknownNetworkAsksByItsSecurity() throws Exception {
		PreferencesUtils.savePreference(Host.app(), "switchOnScan", false);
		BestWiFiActivity activity = open();
		Host.scanDone();

		// CoffeeShop is open: the dialog asks only for confirmation, and OK connects with no
		// password.
		tap(activity, "CoffeeShop");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect to CoffeeShop", shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("\"CoffeeShop\"", lastEnabledSsid());
		assertTrue(ShadowToast.showedToast("Connected to CoffeeShop"));

		tap(activity, "Neighbour");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("secret");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("\"Neighbour\"", lastEnabledSsid());
		assertEquals("\"secret\"", lastEnabled().preSharedKey);
		assertTrue(ShadowToast.showedToast("Successfully connected to network \"Neighbour\""));

		// WEP networks are refused with a toast naming the security mode.
		tap(activity, "OldRouter");
		assertEquals("Cannot connect to network with security WEP", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wifiOffIsSwitchedOn() throws Exception {
		// Wifi is off before launch; with the switch-on preference left unset, the app turns wifi
		// on by itself and says so.
		Host.wifi().setWifiEnabled(false);
		open();

		assertTrue(Host.wifi().isWifiEnabled());
		assertTrue(ShadowToast.showedToast("Switching on WiFi!"));
	}

	@Test
	public void wifiOffPromptWhoseOkSwitchesOnAndScans() throws Exception {
		PreferencesUtils.savePreference(Host.app(), "switchWiFiOn", false);
		Host.wifi().setWifiEnabled(false);
		BestWiFiActivity activity = open();
		// Yellow marks the current network text while wifi is off.
		assertEquals(Color.YELLOW, text(activity, R.id.textCurrentNetwork).getCurrentTextColor());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WiFi is off", shadowOf(dialog).getTitle());

		// Host.inRange runs before OK is pressed, ahead of the scan that the test expects OK to
		// trigger.
		Host.inRange();
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(Host.wifi().isWifiEnabled());
		assertEquals("HomeNet-5G", text(activity, R.id.textBestNetwork).getText().toString());
	}

	@Test
	public void missingPermissionOpensCreationScreenWhoseCancelClosesApp() throws Exception {
		Host.service();
		// Host.allow is not called, so permissions are missing and the screen starts
		// CreationScreen for a result.
		BestWiFiActivity activity = (BestWiFiActivity) Host.launch();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CreationScreen.class.getName(), intent.getComponent().getClassName());

		CreationScreen screen = Robolectric.buildActivity(CreationScreen.class, intent).setup().get();
		screen.findViewById(R.id.btnCancel).performClick();
		assertTrue(screen.isFinishing());
		// Robolectric does not carry a result back between activities, so the CreationScreen's
		// result code and intent are handed to the main screen by hand.
		shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertTrue(activity.isFinishing());
	}

	@Test
	public void creationScreenLinkOpensPageAndOkAsksForPermissions() throws Exception {
		Host.service();
		BestWiFiActivity activity = (BestWiFiActivity) Host.launch();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		CreationScreen screen = Robolectric.buildActivity(CreationScreen.class, intent).setup().get();

		TextView link = screen.findViewById(R.id.textLink);
		link.performClick();
		// The link opens the address that it shows as its text.
		assertEquals(link.getText().toString(), shadowOf(screen).getNextStartedActivity().getDataString());

		screen.findViewById(R.id.btnOK).performClick();
		shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// OK leads to one request for all four permissions, in this order.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.RECEIVE_BOOT_COMPLETED), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void locationOffPromptOpensSettingsOrClosesApp() throws Exception {
		Host.allow();
		// Location is turned off before launch, so the screen opens with the location prompt.
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		Host.service();
		BestWiFiActivity activity = (BestWiFiActivity) Host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location must be enabled for WiFi scan", shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A second launch gives a fresh prompt, this time to check that the negative button closes
		// the app.
		activity = (BestWiFiActivity) Host.launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void batteryWarningOpensOptimisationSettings() throws Exception {
		// With background scans on, a battery-optimisation warning is shown, and tapping it opens
		// the system settings page for that.
		PreferencesUtils.savePreference(Host.app(), "backgroundScan", true);
		BestWiFiActivity activity = open();
		TextView warning = text(activity, R.id.textWarnings);
		assertEquals(View.VISIBLE, warning.getVisibility());

		warning.performClick();

		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void helpAndDonateMenusOpenTheirPages() throws Exception {
		BestWiFiActivity activity = open();

		// Menu item 1 opens the help page and item 4 the donate page.
		shadowOf(activity).clickMenuItem(1);
		assertEquals("http://www.appsite.example/bestwifi/bestwifi.html", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(4);
		assertEquals("http://www.appsite.example/donate.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void whatsNewShowsOnceAndAboutShowsVersion() throws Exception {
		BestWiFiActivity activity = open();
		assertEquals("New features available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Showing the what's-new dialog records the app's version, the same number the About
		// dialog shows, so the next launch adds no dialog.
		assertEquals(8, PreferencesUtils.loadPreference(Host.app(), "version", 0));

		int shown = ShadowDialog.getShownDialogs().size();
		Host.launch();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		shadowOf(activity).clickMenuItem(5);
		assertEquals("Version 8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
