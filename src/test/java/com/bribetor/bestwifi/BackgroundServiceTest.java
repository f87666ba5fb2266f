/*
 * Robolectric tests that drive the real BackgroundService through Host and check only what it
 * leaves behind: alarms in the shadow AlarmManager, "showToast" broadcasts, posted notifications
 * and the network last enabled on the shadow WifiManager. Settings are saved before Host.service()
 * so the service finds them when it is created. A typical analysis goes through analyse(): the
 * scan is marked due, then Host.scanDone advances the looper and delivers the scan results
 * broadcast.
 */
package com.bribetor.bestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.bribetor.misc.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

	@Before
	public void setUp() throws Exception {
		// Robolectric gives each test a new Application, and Host.network clears its list when the
		// application changes, so each test starts with only these networks.
		Host.networksFromFile(MainScreenTest.NETWORKS);
	}

	/** The scan results reaching the service when it is due to analyse them. */
	private static void analyse(BackgroundService service) {
		// The due time is set to the current clock, and scanDone advances the looper one second
		// before delivering results, so the due time has already passed when the broadcast
		// arrives.
		service.setNextScanDue(ShadowSystem.currentTimeMillis());
		Host.scanDone();
	}

	/** What the service asked the main screen to show. */
	private static List<String> toasts() {
		List<String> toasts = new ArrayList<>();
		// Toast text is taken from broadcasts carrying the action extra "showToast", not from
		// Toast objects, so the list holds every message of the test in send order.
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
			if ("showToast".equals(intent.getStringExtra("action"))) {
				toasts.add(intent.getStringExtra("showToastMsg"));
			}
		}
		return toasts;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Matches on the action of the intent saved in each alarm's PendingIntent; get() throws
		// when no alarm has that action, which fails the test.
		return alarms().getScheduledAlarms().stream().filter(alarm -> action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get();
	}

	private static List<Notification> notifications() {
		// Only notifications still posted are returned, so a cancelled one drops out of the count.
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void backgroundScanAlarmScansAndSwitches() {
		PreferencesUtils.savePreference(Host.app(), "backgroundScan", true);
		PreferencesUtils.savePreference(Host.app(), "backgroundScanInterval", 15);
		Host.service();
		long now = ShadowSystem.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm scan = alarm("backgroundScan");
		// 15 minutes is 900000 ms after the clock Host.service set.
		assertEquals(now + 15 * 60 * 1000, scan.triggerAtTime);

		Host.inRange();
		// Running the looper one second past the 15 minutes puts the clock beyond the alarm's
		// trigger time before it is fired by hand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
		alarms().fireAlarm(scan);
		Host.idle();

		// The expected SSID is quoted because Host.network saves configurations as "\"" + ssid +
		// "\"".
		assertEquals("\"HomeNet-5G\"", MainScreenTest.lastEnabledSsid());
		// The clock has moved, so an equal 15-minute offset from the new time shows the alarm was
		// set again after firing.
		assertEquals(ShadowSystem.currentTimeMillis() + 15 * 60 * 1000, alarm("backgroundScan").triggerAtTime);
	}

	@Test
	public void activeWidgetRefreshAlarmIsSetAndSetAgain() {
		PreferencesUtils.savePreference(Host.app(), "activeWidget", true);
		PreferencesUtils.savePreference(Host.app(), "activeWidgetRefreshInterval", 5);
		Host.service();
		long now = ShadowSystem.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm refresh = alarm("refreshWidget");
		// 5 minutes is 300000 ms.
		assertEquals(now + 5 * 60 * 1000, refresh.triggerAtTime);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		alarms().fireAlarm(refresh);
		Host.idle();

		// After 5 minutes on the looper the next refresh is due at now + 600000 ms, that is 5
		// minutes after the firing time.
		assertEquals(now + 10 * 60 * 1000, alarm("refreshWidget").triggerAtTime);
	}

	@Test
	public void postBootScanBroadcastScansAndSwitches() {
		Host.service();
		// The radio must hold the networks before the broadcast, since a scan is answered with
		// whatever inRange last set.
		Host.inRange();

		// The broadcast is sent directly, without any alarm, so this checks only the receiver's
		// handling.
		Host.app().sendBroadcast(new Intent("postBootScan"));
		Host.idle();

		assertEquals("\"HomeNet-5G\"", MainScreenTest.lastEnabledSsid());
	}

	@Test
	public void bootStartsServiceSchedulesPostBootScanAndLogs() throws Exception {
		PreferencesUtils.savePreference(Host.app(), "scanAfterBoot", true);
		PreferencesUtils.savePreference(Host.app(), "postBootDelay", 20);
		long now = ShadowSystem.currentTimeMillis();

		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();

		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		assertEquals("bootComplete", started.getStringExtra("serviceIntentExtra"));
		// postBootDelay is in seconds here: 20 gives 20000 ms after the boot broadcast.
		assertEquals(now + 20 * 1000, alarm("postBootScan").triggerAtTime);
		// The log lines are matched by substring from a leading space, so whatever precedes each
		// message on its line is not checked.
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "bestwifipostboot.log").toPath()));
		assertTrue(log, log.contains(" Boot completed, starting service\n"));
		assertTrue(log, log.contains(" Boot completed, scheduled scan for "));
	}

	@Test
	public void binderCallsReachTheServiceThroughProxyAndStub() throws Exception {
		BackgroundService service = Host.service();
		IBinder stub = service.onBind(new Intent());
		// A plain Binder has no local interface attached, so asInterface cannot return the stub
		// itself and has to build the proxy; each call is then marshalled into Parcels and passed
		// to the stub's transact.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
		IBackgroundService proxy = IBackgroundService.Stub.asInterface(remote);
		// Confirms the calls below really go through the proxy rather than straight to the stub.
		assertFalse(proxy instanceof IBackgroundService.Stub);

		proxy.doNothing();
		proxy.setNextScanDue(ShadowSystem.currentTimeMillis());
		// The switch can only happen if setNextScanDue reached the service through the Parcel
		// round trip.
		Host.scanDone();

		assertEquals("\"HomeNet-5G\"", MainScreenTest.lastEnabledSsid());
	}

	@Test
	public void strongCurrentNetworkIsKept() {
		Host.connectedTo("HomeNet-5G", "00:11:22:33:44:02", -56);
		analyse(Host.service());

		// A null last enabled network means no network was enabled during the analysis.
		assertNull(shadowOf(Host.wifi()).getLastEnabledNetwork());
		assertEquals(Arrays.asList("Current network \"HomeNet-5G\" has strength 9 so not switching"), toasts());
	}

	@Test
	public void blacklistedCurrentNetworkIsLeftForTheNextBest() {
		// The blacklist entry is only the tail of the current BSSID, yet the analysis leaves that
		// network for Office.
		PreferencesUtils.savePreference(Host.app(), "blacklist", "44:02");
		Host.connectedTo("HomeNet-5G", "00:11:22:33:44:02", -56);
		analyse(Host.service());

		assertEquals("\"Office\"", MainScreenTest.lastEnabledSsid());
	}

	@Test
	public void smallerGainThanMinLevelIncreaseKeepsCurrentNetwork() {
		PreferencesUtils.savePreference(Host.app(), "minLevelIncrease", 6);
		analyse(Host.service());

		assertNull(shadowOf(Host.wifi()).getLastEnabledNetwork());
		// The toast reports strength 9 both raw and adjusted, and that gain is below the 6
		// required here.
		assertEquals(Arrays.asList("Best network HomeNet-5G has strength 9 (adjusted 9) so not connecting to it"), toasts());
	}

	@Test
	public void bandBonusCountsTowardsMinLevelIncrease() {
		PreferencesUtils.savePreference(Host.app(), "minLevelIncrease", 6);
		PreferencesUtils.savePreference(Host.app(), "prefer5GhzNetworks", true);
		// Same setup as the test above plus a 5 GHz preference of 2; the refusal turns into a
		// switch, so the band bonus is counted in the gain.
		PreferencesUtils.savePreference(Host.app(), "prefer2BandAmount", 2);
		analyse(Host.service());

		assertEquals("\"HomeNet-5G\"", MainScreenTest.lastEnabledSsid());
	}

	@Test
	public void bestNetworkAlreadyCurrentIsNotReconnected() {
		// The current network's strength 9 is below 11, so the service looks further and finds the
		// current network is already the best.
		PreferencesUtils.savePreference(Host.app(), "switchWhenLevelBelow", 11);
		Host.connectedTo("HomeNet-5G", "00:11:22:33:44:02", -56);
		analyse(Host.service());

		assertNull(shadowOf(Host.wifi()).getLastEnabledNetwork());
		assertEquals(Arrays.asList("Already connected to best network"), toasts());
	}

	@Test
	public void unsavedOpenNetworkIsAddedAndConnected() {
		// With both settings off, networks with no saved configuration are candidates too.
		PreferencesUtils.savePreference(Host.app(), "savedNetworksOnly", false);
		PreferencesUtils.savePreference(Host.app(), "preferSavedNetworks", false);
		analyse(Host.service());

		WifiConfiguration added = MainScreenTest.lastEnabled();
		assertEquals("\"CoffeeShop\"", added.SSID);
		// KeyMgmt NONE on the added configuration shows it was set up as an open network.
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(Arrays.asList("Connecting to open network CoffeeShop"), toasts());
		assertEquals("Switched to strongest open network", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void quietPeriodHoldsBackTheNextNotification() {
		BackgroundService service = Host.service();
		analyse(service);
		assertEquals(1, notifications().size());
		// Six seconds on the looper remove the first notification before the second analysis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0, notifications().size());

		Host.connectedTo("HomeNet", "00:11:22:33:44:01", -82);
		analyse(service);

		// Both analyses sent a toast, but the second posted no notification.
		assertEquals(Arrays.asList("Connecting to HomeNet-5G", "Connecting to HomeNet-5G"), toasts());
		assertEquals(0, notifications().size());
	}
}
