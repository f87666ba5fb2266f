/*
 * Handles the broadcast this receiver is registered for, which its messages treat as boot
 * completion. If background scanning or scan-after-boot is enabled it starts BackgroundService
 * with an extra marking the start as boot-triggered; separately, if scan-after-boot is enabled it
 * sets an alarm that broadcasts POST_BOOT_SCAN_INTENT after the configured delay. Each outcome is
 * appended to a log file on external storage and to logcat, and exceptions are caught and logged.
 */
package com.bribetor.bestwifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.bribetor.misc.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class StartupBroadcastReceiver extends BroadcastReceiver {
	protected static final String SERVICE_INTENT_EXTRA_DATA = "bootComplete";
		
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (PreferencesUtils.loadPreference(context, Constants.BACKGROUND_SCAN, Constants.DEFAULT_BACKGROUND_SCAN) ||
					PreferencesUtils.loadPreference(context, Constants.SCAN_AFTER_BOOT, Constants.DEFAULT_SCAN_AFTER_BOOT)) {
				writeToPostBootLog(context, "Boot completed, starting service");
				
				ComponentName service = new ComponentName( context.getPackageName(), BackgroundService.class.getName() ); 

				Intent i = new Intent().setComponent(service).putExtra(BackgroundService.SERVICE_INTENT_EXTRA, SERVICE_INTENT_EXTRA_DATA);
				
				// startService returns null when no matching service exists, which is logged as a
				// failure.
				ComponentName componentName = context.startService(i);
				
				if (componentName != null) {
					writeToPostBootLog(context, "Service started");
				} else {
					writeToPostBootLog(context, "Failed to start service");
				}
												
			} else {
				writeToPostBootLog(context, "Boot completed, not starting service");
			}
			
			// Checked on its own, so with both settings on the service is started and the alarm is
			// also set.
			if (PreferencesUtils.loadPreference(context, Constants.SCAN_AFTER_BOOT, Constants.DEFAULT_SCAN_AFTER_BOOT)) {				
				broadcastScanOnBoot(context);
				
			} else {
				writeToPostBootLog(context, "Boot completed, not initiating post-boot scan");
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error handling boot complete", e);
			writeToPostBootLog(context, "Error handling boot complete: " + e.getMessage());
		}
	}
	
	private void broadcastScanOnBoot(Context context) {
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);       

		Intent intent = new Intent();
		intent.setAction(BackgroundService.POST_BOOT_SCAN_INTENT);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
		// action, so a repeated broadcast leaves one alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		int postBootDelay = PreferencesUtils.loadPreference(context, Constants.POST_BOOT_DELAY, Constants.DEFAULT_POST_BOOT_DELAY);
		
		long scanDue = System.currentTimeMillis() + postBootDelay * 1000;
		
		alarmManager.set(AlarmManager.RTC_WAKEUP, scanDue, pendingIntent);

		writeToPostBootLog(context, "Boot completed, scheduled scan for " + new Date(scanDue));
	}
	
	private void writeToPostBootLog(Context context, String message) {
		try {			
			String logDirPath;
			
			// DIRECTORY_DOCUMENTS exists only from KitKat on; older versions write to the external
			// storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				logDirPath = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOCUMENTS).toString();
			} else {
				logDirPath = Environment.getExternalStorageDirectory().toString();
			}
			
			final File logDir = new File(logDirPath);
			logDir.mkdirs();

			final String logFileDirAndName = logDirPath + "/bestwifipostboot.log";
			// Append mode keeps earlier entries across boots; the close in finally runs even if
			// the write fails.
			final FileOutputStream fos = new FileOutputStream(logFileDirAndName, true);
			try {
				fos.write((new Date() + " " + message + "\n").getBytes());
			} finally {
				fos.close();
			}
			
			Log.i(Constants.TAG, message);
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error writing to post-boot log", e);
		}
	}

}
