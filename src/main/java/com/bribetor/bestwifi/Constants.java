/*
 * Collects names shared across the app: display labels for WiFi states and security types,
 * preference keys each paired with a DEFAULT_ value that callers pass to
 * PreferencesUtils.loadPreference as the fallback, log file and tag names, and one lookup that
 * checks whether BackgroundService is currently running. Keeping each key next to its default
 * means every read of a setting uses the same fallback.
 */
package com.bribetor.bestwifi;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Constants {
	public static final String WIFI_OFF = "WiFi off";
	public static final String SCANNING = "Scanning";
	public static final String OPEN = "Open";  // These should match the strings referred to in "Utils.getScanResultSecurity"
	public static final String WEP = "WEP";
	public static final String WPA = "WPA";
	public static final String WPA2 = "WPA2";
	public static final String IEEE8021X = "IEEE8021X";
	public static final String WPA_EAP = "WPA-EAP";
	public static final String NONE = "None";
	
	/**
	 * Passed to WifiManager.calculateSignalLevel by both NetworksAdapter and
	 * SignalStrengthComparator, so an RSSI maps to 0..10 in both places; the comparator's band
	 * bonus is added on this same scale, so a bonus of 5 lifts a level-4 network to tie a level-9
	 * one.
	 */
	public static final int STRENGTH_LEVELS = 11;  // default range of signal levels.  Index from 0 to one less than this.
	
	public static final String APP_NAME = "BestWiFi";
	public static final String DONT_SHOW_HELP_PAGE = "dontShowHelpPage";
	public static final String APP_WEBSITE = "http://www.app-site.example/bestwifi/bestwifi.html";

	/**
	 * Each key string below is the name a setting is stored under, and the DEFAULT_ constant after
	 * it is used when nothing is stored yet; changing a key string leaves values saved under the
	 * old name unreachable.
	 */
	public static final String ACTIVE_WIDGET = "activeWidget";
	public static final boolean DEFAULT_ACTIVE_WIDGET = false;

	public static final String ACTIVE_WIDGET_REFRESH_INTERVAL = "activeWidgetRefreshInterval";
	public static final int DEFAULT_ACTIVE_WIDGET_REFRESH_INTERVAL = 30;

	public static final String VERBOSE_LOGGING = "verboseLogging";
	public static final boolean DEFAULT_VERBOSE_LOGGING = false;
	public static final String LOG_FILE_NAME = "bestwifi.log";
	
	public final static String PREFERENCES = "preferences";
    public static final String VERSION = "version";
    
	public static final String PREFER_5GZ_NETWORKS = "prefer5GhzNetworks";  
	public static final boolean DEFAULT_PREFER_5GZ_NETWORKS = false;

	public static final String PREFER_2_4GZ_NETWORKS = "prefer2_4GhzNetworks";  
	public static final boolean DEFAULT_PREFER_2_4GZ_NETWORKS = false;
	
	public static final String PREFER_SAVED_NETWORKS = "preferSavedNetworks";  
	public static final boolean DEFAULT_PREFER_SAVED_NETWORKS = true;

	public static final String SWITCH_WIFI_ON = "switchWiFiOn";
	public static final boolean DEFAULT_SWITCH_WIFI_ON = true;

	public final static String BACKGROUND_SCAN = "backgroundScan";
	public final static boolean DEFAULT_BACKGROUND_SCAN = false;
	
	public final static String BACKGROUND_SCAN_INTERVAL = "backgroundScanInterval";
	public final static int DEFAULT_BACKGROUND_SCAN_INTERVAL = 30;
	
	public final static String ALWAYS_PROCESS_SCAN_RESULTS = "alwaysProcessScanResults";
	public final static boolean DEFAULT_ALWAYS_PROCESS_SCAN_RESULTS = false;
	
	public final static String SWITCH_ON_SCAN = "switchOnScan";
	public final static boolean DEFAULT_SWITCH_ON_SCAN = true;
	
	public static final String AUTO_CLOSE_APP = "autoCloseApp";
	public static final boolean DEFAULT_AUTO_CLOSE_APP = false;
	
	public static final String AUTO_CLOSE_APP_DELAY = "autoCloseAppDelay";
	public static final int DEFAULT_AUTO_CLOSE_APP_DELAY = 10;
	
	/**
	 * NetworksAdapter reads this as a comma-separated list, trimming and lowercasing the whole
	 * value before splitting it.
	 */
	public static final String BLACKLIST = "blacklist";
	public static final String DEFAULT_BLACKLIST = "";
	
	public static final String BAND_PREFER_AMOUNT = "prefer2BandAmount";
	public static final int DEFAULT_BAND_PREFER_AMOUNT = 5;
	
	public static final String NOTIFY_BACKGROUND_SWITCH = "notifyBackgroundSwitch";
	public static final boolean	DEFAULT_NOTIFY_BACKGROUND_SWITCH = true; 

	public static final String NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR = "notifyBackgroundSwitchShownFot";
	public static final int DEFAULT_NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR = 5;
	
	public static final String NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD = "notifyBackgroundSwitchQuietPeriod";
	public static final int DEFAULT_NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD = 30;
	
	public static final String SAVED_NETWORKS_ONLY = "savedNetworksOnly";
	public static final boolean DEFAULT_SAVED_NETWORKS_ONLY = true;

	public static final String SHOW_ONLY_SAVED_NETWORKS = "showOnlySavedNetworks";
	public static final boolean DEFAULT_SHOW_ONLY_SAVED_NETWORKS = false;
	
	public static final String MIN_LEVEL_INCREASE = "minLevelIncrease";
	public static final int DEFAULT_MIN_LEVEL_INCREASE = 1;
	
	public static final String STRICT_SCHEDULE = "strictSchedule";
	public static final boolean DEFAULT_STRICT_SCHEDULE = false;
	
	public static final String SWITCH_WHEN_CURRENT_LEVEL_BELOW = "switchWhenLevelBelow";
	public static final int DEFAULT_SWITCH_WHEN_CURRENT_LEVEL_BELOW = 8;
	
	public final static String SCAN_AFTER_BOOT = "scanAfterBoot";
	public final static boolean DEFAULT_SCAN_AFTER_BOOT = false;
	
	/**
	 * Seconds: StartupBroadcastReceiver multiplies it by 1000 and adds it to the current time, so
	 * the default puts the post-boot scan 10 seconds after the broadcast is handled.
	 */
	public final static String POST_BOOT_DELAY = "postBootDelay";
	public final static int DEFAULT_POST_BOOT_DELAY = 10;
	
	public static final String SCAN_ON_APP_OPEN = "scanOnAppOpen";
	public static final boolean DEFAULT_SCAN_ON_OPEN = true;

	public static final String WIDGET_SHOW_REFRESH_TIME = "widgetShowRefreshTime";
	public static final boolean DEFAULT_WIDGET_SHOW_REFRESH_TIME = false;
	
	/**
	 * Tag passed to android.util.Log calls, as in StartupBroadcastReceiver.
	 */
	public static final String TAG = "BestWiFi";
	
	public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 0;

	/**
	 * Asks ActivityManager for running services with no practical limit and compares each one's
	 * class name with BackgroundService's fully qualified name; returns true at the first match
	 * and false when the list is empty or nothing matches.
	 */
	public static boolean isServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
	    for (int i =0; i<runningServices.size(); i++) { 	
	    	if (runningServices.get(i).service.getClassName().equals(BackgroundService.class.getName())) {
	            return true;
	        }
	    }
	    return false;
	}			
}
