package com.bribetor.log;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.bribetor.dialog.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class LogUtils {

	/**
	 * The last lines of the device log for the tag, at the level and above, with every other tag
	 * silenced; an error comes back as its text.
	 */
	public static String getLogs(String tag, String level, int lines) {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-s", tag + ":" + level });
			LinkedList<String> result = new LinkedList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					result.add(line);
					if (result.size() > lines) {
						result.removeFirst();
					}
				}
			}
			return TextUtils.join("\n", result);
		} catch (Exception e) {
			return "Error reading logs: " + e;
		}
	}

	/**
	 * Writes the logs to the file in the public Documents folder and shows its path, or the error.
	 */
	public static void saveLogsAndShowResult(Activity activity, String tag, String fileName, String logs) {
		String result;
		try {
			File logDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			logDir.mkdirs();
			File logFile = new File(logDir, fileName);
			try (FileOutputStream fos = new FileOutputStream(logFile)) {
				fos.write(logs.getBytes());
			}
			result = "Logs saved to " + logFile.getAbsolutePath();
		} catch (Exception e) {
			result = "Error saving logs: " + e.getMessage();
		}
		Dialogs.displayAlert(tag, result, activity, activity.getApplicationInfo().icon);
	}
}
