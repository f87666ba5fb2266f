/*
 * Robolectric tests of the log screens reached from the main activity menu: ShowLogs lists the
 * app's log lines and saves them to bestwifi.log in the public Documents folder, and the save item
 * asks for storage permission before writing. Each test launches the app through Host, then
 * follows the started activity or the permission request.
 */
package com.bribetor.bestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.bribetor.log.ShowLogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	private static BestWiFiActivity open() throws Exception {
		// The service is started before the launch so the activity's bindService gets its binder.
		Host.allow();
		Host.service();
		return (BestWiFiActivity) Host.launch();
	}

	private static File saved() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "bestwifi.log");
	}

	@Test
	public void showLogsShowsTheAppsLogLinesAndSavesThem() throws Exception {
		BestWiFiActivity activity = open();
		// Menu item 2 starts ShowLogs; the recorded intent carries its extras.
		shadowOf(activity).clickMenuItem(2);
		ShowLogs logs = Robolectric.buildActivity(ShowLogs.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		String shown = ((TextView) logs.findViewById(R.id.textLogs)).getText().toString();
		assertTrue(shown, shown.contains("I/BestWiFi: Scanning on open"));
		// Every line must start with a level letter and the BestWiFi tag; lines beginning with a
		// tab continue the entry above, and the final newline is optional.
		assertTrue(shown, shown.matches("(?s)([IWEF]/BestWiFi: [^\n]*(\n\t[^\n]*)*\n?)+"));

		logs.findViewById(R.id.buttonSaveLogs).performClick();
		// The file holds exactly the shown text.
		assertEquals(shown, new String(Files.readAllBytes(saved().toPath())));
		assertEquals("Logs saved to " + saved().getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void saveLogsAsksForStorageThenWritesTheFile() throws Exception {
		BestWiFiActivity activity = open();
		shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// With storage denied, menu item 3 must request the permission and write nothing yet.
		shadowOf(activity).clickMenuItem(3);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(saved().exists());

		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivers the grant the way Android would, with request code 0.
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		assertTrue(new String(Files.readAllBytes(saved().toPath())).contains("I/BestWiFi: "));
		assertEquals("Logs saved to " + saved().getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Saving from the main screen keeps the activity open.
		assertFalse(activity.isFinishing());
	}
}
