/*
 * Keeps the app's home-screen widget current and, after each Wi-Fi scan it acts on, decides
 * whether to move the device to a stronger network. onCreate registers five receivers. Wi-Fi state
 * events and the widget-refresh alarm redraw the widget. Background-scan and post-boot broadcasts
 * start a scan through doScan. Scan-result broadcasts run the switching logic. The alarms are
 * one-shot, so receivers schedule the next one themselves. The shared nextScanDue timestamp
 * decides whether a result is acted on. Decisions go back to the GUI as package-scoped UPDATE_GUI
 * broadcasts and, optionally, a system notification.
 */
package com.bribetor.bestwifi;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bribetor.misc.PreferencesUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BackgroundService extends Service {

	/**
	 * Receivers are held as fields so onDestroy can unregister the same instances that onCreate
	 * registered.
	 */
	private final WiFiEventsBroadcastReceiver wiFiEventsBroadcastReceiver = new WiFiEventsBroadcastReceiver();
	private final WifiScanResultsReceiver wifiScanResultsReceiver = new WifiScanResultsReceiver();
	private final WidgetRefreshAlarmBroadcastReceiver widgetRefreshAlarmBroadcastReceiver = new WidgetRefreshAlarmBroadcastReceiver();
	private final BackgroundScanAlarmBroadcastReceiver backgroundScanAlarmBroadcastReceiver = new BackgroundScanAlarmBroadcastReceiver();
	private final PostBootAlarmBroadcastReceiver postBootAlarmBroadcastReceiver = new PostBootAlarmBroadcastReceiver();
	
	/**
	 * Action and extra keys of the UPDATE_GUI broadcasts: ACTION carries either CLOSE_AFTER_DELAY
	 * or SHOW_TOAST, and SHOW_TOAST_MSG carries the toast text.
	 */
	public static final String ACTION = "action";
	public static final String CLOSE_AFTER_DELAY = "closeAfterDelay";
	public static final String SHOW_TOAST = "showToast";
	public static final String SHOW_TOAST_MSG = "showToastMsg";
	public static final String UPDATE_GUI = "updateGui";
	/**
	 * Actions of the internal alarm broadcasts; the intents are limited to this package with
	 * setPackage before being wrapped in PendingIntents.
	 */
	private static final String REFRESH_WIDGET_INTENT = "refreshWidget";
	private static final String BACKGROUND_SCAN_INTENT = "backgroundScan";
	protected static final String POST_BOOT_SCAN_INTENT = "postBootScan";
	/**
	 * Extra read by onStartCommand; its value is compared with
	 * StartupBroadcastReceiver.SERVICE_INTENT_EXTRA_DATA only to log whether the start came from
	 * boot.
	 */
	protected static final String SERVICE_INTENT_EXTRA = "serviceIntentExtra";
	private ServiceStubProvider stubProvider;
	private WifiManager wifiManager;
	/**
	 * One Utils instance carries state between calls within a scan pass: the configured-network
	 * list, and the raw ScanResult and saved/open status of the last findBestNetwork choice.
	 */
	private final Utils utils = new Utils();	

	/**
	 * Epoch milliseconds of the last notification actually raised; the initial 0 makes the first
	 * quiet-period check always pass.
	 */
	private volatile long lastNotification = 0;
	/**
	 * Epoch milliseconds before which scan results are ignored unless ALWAYS_PROCESS_SCAN_RESULTS
	 * is set; 0 lets the next result through, Long.MAX_VALUE blocks all until rescheduled.
	 */
	private long nextScanDue = 0;
	
	public BackgroundService() {	
		super();
		// The stub is built here, before onCreate, so wifiManager is still null at this point.
		stubProvider = new ServiceStubProvider(this);
	}	

	/* Service lifecycle events (bound) */
	
	@Override		
	public IBinder onBind(Intent intent) {
		Log.i("BestWiFi", "Service " + getClass().getName() + " onBind called, intent=" + intent);			
		return stubProvider.getStub();
	}
	
	/* Service lifecycle events (created, destroyed) */
	
	@Override
	public void onCreate() {
		Log.i("BestWiFi", "Service created: " + getClass().getSimpleName());

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// The three Wi-Fi state actions share one receiver, which only redraws the widget and does
		// not look at the intent.
		IntentFilter wiFiEventsBroadcastReceiverIntentFilter = new IntentFilter();
		wiFiEventsBroadcastReceiverIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		wiFiEventsBroadcastReceiverIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wiFiEventsBroadcastReceiverIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wiFiEventsBroadcastReceiver,wiFiEventsBroadcastReceiverIntentFilter);
		
		// The system sends this broadcast whenever a scan finishes, so results can arrive at any
		// time; nextScanDue filters them.
		registerReceiver(wifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		registerReceiver(widgetRefreshAlarmBroadcastReceiver, new IntentFilter(REFRESH_WIDGET_INTENT));
		// The receiver is registered before the first alarm is set, and every later alarm is
		// scheduled from inside the receiver.
		scheduleNextWidgetRefreshUpdate();

		registerReceiver(backgroundScanAlarmBroadcastReceiver, new IntentFilter(BACKGROUND_SCAN_INTENT));
		// Besides setting the alarm, this call sets nextScanDue, so results arriving before the
		// first interval passes are skipped.
		scheduleNextBackgroundScanUpdate();
		
		// Nothing in this service sends POST_BOOT_SCAN_INTENT; it only listens for it.
		registerReceiver(postBootAlarmBroadcastReceiver, new IntentFilter(POST_BOOT_SCAN_INTENT));
		
		// Draws the widget at once instead of waiting for the first refresh alarm, which is at
		// least one minute away.
		updateWidget();
	}
	
	private void updateWidget(){
		BestWifiWidgetProvider.updateWidget(this.getApplicationContext());		
	}
	
	/**
	 * Only requests the scan; results come later, through WifiScanResultsReceiver. Any exception
	 * is logged and dropped, so the alarm receiver calling this always returns normally.
	 */
	private void doScan(){			
		try {
			if (wifiManager.isWifiEnabled()) {
				Log.i("BestWiFi", "Service initiating scan");
				wifiManager.startScan();				
			} else {
				Log.i("BestWiFi", "Wifi is off, not initiating scan");				
			}
		} catch (Exception e) {
			Log.e("BestWiFi", "Error initiating scan", e);
		}		
	}
	
	private void showNotification(String title, String text) {
		// Check if we've done a notification very recently, if so don't show another
		int waitBeforeNotify = Utils.rangeCheck(PreferencesUtils.loadPreference(this, Constants.NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD), 1, 600);
		
		// The quiet check runs before the enabled check, and lastNotification is only updated
		// further down, so suppressed or disabled calls never extend the quiet period.
		if (System.currentTimeMillis()-lastNotification < waitBeforeNotify*1000) {
			Log.i("BestWiFi", "Not showing notification as last one was at " + new Date(lastNotification) + " and quiet period is " + waitBeforeNotify);
			return;
		}
		
		// Check if notifications are enabled
		if(!PreferencesUtils.loadPreference(this, Constants.NOTIFY_BACKGROUND_SWITCH, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH)) {
			Log.i("BestWiFi", "Not showing notification as notifications disabled");
			return;
		}
		
		Log.i("BestWiFi", "Raising notification");
		lastNotification = System.currentTimeMillis();
		Context context = getApplication().getBaseContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		NotificationCompat.Builder notificationBuilder;
		
		// Android 8.0 and later require a channel, and the builder is bound to the channel ID;
		// older versions use the channel-less builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			
			NotificationChannel notificationChannel = new NotificationChannel("BestWiFi_channel_ID", "BestWiFi channel", NotificationManager.IMPORTANCE_HIGH);			
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.CYAN);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{ 0, 400, 200, 400 });
			notificationManager.createNotificationChannel(notificationChannel);
			notificationBuilder = new NotificationCompat.Builder(context, "BestWiFi_channel_ID");
		} else {
			notificationBuilder = new NotificationCompat.Builder(context);
		}
		
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
		        .setHintShowBackgroundOnly(true)
		        .setHintHideIcon(false)		       
		        .setContentIcon(R.drawable.ic_launcher);
		notificationBuilder.extend(wearableExtender);

		Intent notificationIntent = new Intent(context, BestWiFiActivity.class);
        // Tapping the notification opens BestWiFiActivity; setAutoCancel(false) leaves the
        // notification in place after the tap.
        PendingIntent intent = PendingIntent.getActivity(context, 1, notificationIntent, 0);
		        
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        // Builder-level light settings apply before Android 8.0; on later versions the channel
        // settings above govern lights and vibration.
        notificationBuilder.setLights(0xFFF4D742, 1000, 1000);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setOngoing(false);        
        // Every notification uses ID 0, so a new one replaces the previous one rather than
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());

        // Display time in seconds, clamped to 0..300; 0 leaves the notification until dismissed,
        // while 10 cancels ID 0 after 10000 ms.
        int showFor = Utils.rangeCheck(PreferencesUtils.loadPreference(this, Constants.NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR), 0, 300);
        if(showFor > 0) {
        	// The Handler binds to the calling thread's looper; for dynamically registered
        	// receivers that is the main thread.
        	new Handler().postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			notificationManager.cancel(0);
        		}
        	}, showFor * 1000);
        }
	}
	
	@Override
	public void onDestroy() {						
		super.onDestroy();
		Log.i("BestWiFi", "*** Service destroying: " + getClass().getSimpleName());
		
		// Unregister the broadcast receivers
		unregisterReceiver(wiFiEventsBroadcastReceiver);
		// Each of the five receivers registered in onCreate is removed here; the AlarmManager
		// alarms are left as scheduled.
		unregisterReceiver(wifiScanResultsReceiver);
		unregisterReceiver(widgetRefreshAlarmBroadcastReceiver);
		unregisterReceiver(backgroundScanAlarmBroadcastReceiver);
		unregisterReceiver(postBootAlarmBroadcastReceiver);
		
		Log.i("BestWiFi", "*** Service destroyed: " + getClass().getSimpleName());		
	}
   		
	@Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		super.onStartCommand(intent,flags, startId);
		Log.i("BestWiFi", "*** Service onStartCommand, class=" + getClass().getSimpleName() + ", intent=" + intent + ", flags=" + flags + ", startId=" + startId);
		// The intent is null when the system restarts a sticky service, hence the null check; the
		// result is only logged.
		if(intent != null && StartupBroadcastReceiver.SERVICE_INTENT_EXTRA_DATA.equals(intent.getStringExtra(SERVICE_INTENT_EXTRA))){		
			Log.i("BestWiFi", "Service started from boot");
		} else {
			Log.i("BestWiFi", "Service not started from boot");
		}
				
		updateWidget();			

		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent, which is handled above.
		return START_STICKY;
	}
		
		
	class WiFiEventsBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcast(context,intent);			
		}
	}
	
	/**
	 * Any Wi-Fi state change only triggers a widget redraw; the intent is logged but not otherwise
	 * inspected.
	 */
	protected void handleBroadcast(Context context, Intent intent){
		Log.i("BestWiFi", this.getClass().getSimpleName() + " got intent " + intent.toString());							
		updateWidget();
	}
	
	private void scheduleNextWidgetRefreshUpdate(){			
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent();		        
		alarmIntent.setAction(REFRESH_WIDGET_INTENT);
		alarmIntent.setPackage(getPackageName());
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any pending refresh alarm, so only one
		// is ever queued. The scan alarm also uses code 0, but its different action keeps the two
		// PendingIntents distinct.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT);		
		
		// Minutes, clamped to 1..60; with 15 the alarm is set for now + 900000 ms, and the largest
		// value, 3600000, fits in an int.
		int refreshInterval = Utils.rangeCheck(PreferencesUtils.loadPreference(this, Constants.ACTIVE_WIDGET_REFRESH_INTERVAL, Constants.DEFAULT_ACTIVE_WIDGET_REFRESH_INTERVAL), 1, 60);
	    long nextUpdate = System.currentTimeMillis() + 1000 * 60 * refreshInterval;
	    
	    // With STRICT_SCHEDULE on Android 6.0 or later, setAndAllowWhileIdle lets the alarm fire
	    // during Doze; plain set may be deferred by the system.
	    if(PreferencesUtils.loadPreference(this, Constants.STRICT_SCHEDULE, Constants.DEFAULT_STRICT_SCHEDULE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	Log.i("BestWiFi", "Scheduled next widget refresh at " + new Date(nextUpdate)+ " allowWhileIdle=true");
	    	alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);	    
	    } else {
	    	Log.i("BestWiFi", "Scheduled next widget refresh at " + new Date(nextUpdate)+ " allowWhileIdle=false");
	    	alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);	    
	    }	        
	}
	
	/**
	 * Schedules the next scan alarm the same way as the widget refresh, and also moves
	 * nextScanDue. The alarm is set even when background scanning is off, so the preference is
	 * checked again at each firing.
	 */
	private void scheduleNextBackgroundScanUpdate(){	
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent();		        
		alarmIntent.setAction(BACKGROUND_SCAN_INTENT);
		alarmIntent.setPackage(getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		boolean allowWhileIdle = false;
		
		int refreshInterval = Utils.rangeCheck(PreferencesUtils.loadPreference(this, Constants.BACKGROUND_SCAN_INTERVAL, Constants.DEFAULT_BACKGROUND_SCAN_INTERVAL), 1, 60);
	    long nextUpdate = System.currentTimeMillis() + 1000 * 60 * refreshInterval;	    
	    
	    if(PreferencesUtils.loadPreference(this, Constants.STRICT_SCHEDULE, Constants.DEFAULT_STRICT_SCHEDULE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	allowWhileIdle = true;	    	
	    	alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);		    	    
	    } else {	    
	    	allowWhileIdle = false;	    
	    	alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);	    
	    }
	    
	    if(PreferencesUtils.loadPreference(this, Constants.BACKGROUND_SCAN, Constants.DEFAULT_BACKGROUND_SCAN)) {
	    	// Example: interval 5 scheduled at 12:00 sets nextScanDue to 12:05; results at 12:02
	    	// are ignored, and the scan started by the 12:05 alarm is processed.
	    	this.nextScanDue = nextUpdate;
	    	Log.i("BestWiFi", "Scheduled next background scan at " + new Date(nextUpdate) + " allowWhileIdle=" + allowWhileIdle);
	    } else {
	    	Log.i("BestWiFi", "Background scan disabled but will check again at " + new Date(nextUpdate));
	    	// Long.MAX_VALUE means no result passes the time gate; only
	    	// ALWAYS_PROCESS_SCAN_RESULTS, setNextScanDue or the post-boot receiver let results
	    	// through.
	    	this.nextScanDue = Long.MAX_VALUE;	    	
	    }
	    
	}
	
	/**
	 * Lets other code move the gate directly; a value in the past makes the next scan result get
	 * processed.
	 */
	public void setNextScanDue(long nextScanDue){
		Log.i("BestWiFi", "Asked to set next scan at " + new Date(nextScanDue));
		this.nextScanDue = nextScanDue;		
	}	
	
	/**
	 * Sent after each processed scan pass; the GUI is asked to close only when the AUTO_CLOSE_APP
	 * preference is on.
	 */
	private void notifyGuiCloseAfterDelay() {
		if(PreferencesUtils.loadPreference(this, Constants.AUTO_CLOSE_APP, Constants.DEFAULT_AUTO_CLOSE_APP)) {							
			Log.i("BestWiFi", "Asking GUI to close after delay");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(UPDATE_GUI);
			broadcastIntent.putExtra(ACTION, CLOSE_AFTER_DELAY);
			broadcastIntent.setPackage(getPackageName());
			sendBroadcast(broadcastIntent);
		} else {
			Log.i("BestWiFi", "Auto-close disabled");			
		}		
		
	}	

	private void notifyGuiShowToast(String msg) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(UPDATE_GUI);
		broadcastIntent.putExtra(ACTION, SHOW_TOAST);
		broadcastIntent.putExtra(SHOW_TOAST_MSG, msg);	
		// setPackage keeps the toast broadcast inside this app.
		broadcastIntent.setPackage(getPackageName());
		Log.i("BestWiFi", "Asking GUI to show toast: " + msg);
		sendBroadcast(broadcastIntent);
	}
			
    /**
     * Core switching logic. It keeps the current network when it is strong enough, picks the best
     * candidate from sorted scan results, and connects only when the candidate beats the current
     * level by the configured margin.
     */
    class WifiScanResultsReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
  			
			if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
			{			   	

				Log.i("BestWiFi", "Scan results available (service)");				
				boolean alwaysProcessScanResults = PreferencesUtils.loadPreference(context, Constants.ALWAYS_PROCESS_SCAN_RESULTS, Constants.DEFAULT_ALWAYS_PROCESS_SCAN_RESULTS);
				
				// Results are handled when the preference forces it or the scheduled time has
				// passed; otherwise the pending alarm is left as it is.
				if (alwaysProcessScanResults || System.currentTimeMillis() > nextScanDue) {											
					try
					{
						Log.i("BestWiFi", "Service analysing scan results");
						
						// Returns inside this try still run the finally block, so the widget, the
						// GUI close request and the next scan alarm happen on every processed
						// pass.
						if(wifiManager.isWifiEnabled() == false)
						{
							Log.i("BestWiFi", "WiFi off so not switching");							
							return;										
						}
						
						// With SWITCH_ON_SCAN off, nothing below runs; only the finally block
						// acts.
						if (PreferencesUtils.loadPreference(context, Constants.SWITCH_ON_SCAN, Constants.DEFAULT_SWITCH_ON_SCAN)) {						
							WifiInfo currentNetwork = wifiManager.getConnectionInfo();
							// The blacklist preference is a comma-separated string, lower-cased
							// and split here, then passed to Utils.isIgnored and findBestNetwork.
							String[] ignoreList = PreferencesUtils.loadPreference(context, Constants.BLACKLIST, Constants.DEFAULT_BLACKLIST).trim().toLowerCase().split(",");						
							// Stays 0 when there is no connection info, the current network is
							// blacklisted, or association is not COMPLETED, so any candidate
							// clearing minLevelIncrease from 0 can win.
							int currentNetworkStrength = 0;
							if(currentNetwork != null)
							{
								boolean currentNetworkIsIgnored = Utils.isIgnored(currentNetwork,ignoreList);
								Log.i("BestWiFi", "Current network " + Utils.formatWiFiInfo(currentNetwork) + " in blacklist: " + currentNetworkIsIgnored);							
								
								if(currentNetworkIsIgnored == false)
								{						
									if(currentNetwork.getSupplicantState() == SupplicantState.COMPLETED ){															
										// calculateSignalLevel maps RSSI to a level from 0 to
										// STRENGTH_LEVELS - 1, the same scale used for the
										// candidate below.
										currentNetworkStrength = WifiManager.calculateSignalLevel(currentNetwork.getRssi(), Constants.STRENGTH_LEVELS);
										int switchWhenCurrentLevelBelow = Utils.rangeCheck(PreferencesUtils.loadPreference(context, Constants.SWITCH_WHEN_CURRENT_LEVEL_BELOW, Constants.DEFAULT_SWITCH_WHEN_CURRENT_LEVEL_BELOW),0,11);
	            		
										// Threshold clamped to 0..11. With threshold 3, a level of
										// 4 keeps the current network. With 0, a connected,
										// non-blacklisted network is never left, because every
										// level is at least 0.
										if(currentNetworkStrength >= switchWhenCurrentLevelBelow)
										{
											Log.i("BestWiFi", "Current network " + Utils.formatWiFiInfo(currentNetwork)+ " has strength " + currentNetworkStrength + " so not switching.  switchWhenCurrentLevelBelow=" + switchWhenCurrentLevelBelow);
											notifyGuiShowToast("Current network " + currentNetwork.getSSID() + " has strength " + currentNetworkStrength + " so not switching");							
												return;
										} 					
										else
										{
											Log.i("BestWiFi", "Current network " + Utils.formatWiFiInfo(currentNetwork)+ " has strength " + currentNetworkStrength + " so checking for a stronger one.  switchWhenCurrentLevelBelow=" + switchWhenCurrentLevelBelow);	
										}                
	
									} 
									else
									{
										Log.i("BestWiFi", "No current network");														
									}
								}
							}
							
		            		
							// The configured-network snapshot is stored in utils so
							// findBestNetwork and findAndConnectToNetwork below work from the same
							// list.
							utils.setConfiguredNetworks(wifiManager.getConfiguredNetworks());
							
							boolean savedNetworksOnly = PreferencesUtils.loadPreference(context, Constants.SAVED_NETWORKS_ONLY, Constants.DEFAULT_SAVED_NETWORKS_ONLY);
							boolean preferSavedNetworks = PreferencesUtils.loadPreference(context, Constants.PREFER_SAVED_NETWORKS, Constants.DEFAULT_PREFER_SAVED_NETWORKS);
							boolean prefer5GhzNetworks = PreferencesUtils.loadPreference(context, Constants.PREFER_5GZ_NETWORKS, Constants.DEFAULT_PREFER_5GZ_NETWORKS);
							boolean prefer2_4GhzNetworks = PreferencesUtils.loadPreference(context, Constants.PREFER_2_4GZ_NETWORKS, Constants.DEFAULT_PREFER_2_4GZ_NETWORKS);
							int bandPreferAmount = PreferencesUtils.loadPreference(context, Constants.BAND_PREFER_AMOUNT, Constants.DEFAULT_BAND_PREFER_AMOUNT);
							
							Log.i("BestWiFi", "savedNetworksOnly=" + savedNetworksOnly + ", preferSavedNetworks=" + preferSavedNetworks);
							Log.i("BestWiFi", "prefer5GhzNetworks=" + prefer5GhzNetworks + ", prefer2_4GhzNetworks=" + prefer2_4GhzNetworks + ", bandPreferAmount=" + bandPreferAmount);
							
							List<ScanResult> networks = wifiManager.getScanResults();
							// Sorts the scan list in place, with the band preference built into
							// the comparator, before the best network is chosen.
							Collections.sort(networks,new SignalStrengthComparator(prefer5GhzNetworks,prefer2_4GhzNetworks,bandPreferAmount));
							
							// First pass is restricted to saved networks when either saved-network
							// preference is set. Only PREFER_SAVED_NETWORKS falls back to a second
							// pass over all networks; SAVED_NETWORKS_ONLY keeps the "None" result.
							Network bestNetwork = utils.findBestNetwork(networks,savedNetworksOnly || preferSavedNetworks,ignoreList);
							if ("None".equals(bestNetwork.getSSID()) && savedNetworksOnly == false){							
								bestNetwork = utils.findBestNetwork(networks,false,ignoreList);
								Log.i("BestWiFi", "Could not connect to saved network, checking all networks");
							}

							Log.i("BestWiFi", "Best network: " + Utils.formatNetwork(bestNetwork));
							// An SSID of "None" is how findBestNetwork reports that no candidate
							// was found.
							if("None".equals(bestNetwork.getSSID())) {
								Log.i("BestWiFi", "Failed to connect to any network");
            				
								notifyGuiShowToast("Failed to connect to any network");
								return;
							}							
							
							String currentNetworkSSID = Utils.getCurrentNetworkSSID(wifiManager);			            			            
		            
							// Same SSID counts as already connected only when the candidate has no
							// BSSID or the BSSIDs match; a different access point with the same
							// SSID goes on to the strength comparison.
							if (bestNetwork.getSSID().equals(currentNetworkSSID)) {
								String currentNetworkBSSID = Utils.getCurrentNetworkBSSID(wifiManager);
								if (bestNetwork.getBSSID()==null || bestNetwork.getBSSID().equals(currentNetworkBSSID)) {
							
									Log.i("BestWiFi", "Already connected to best network, bestNetwork=" + Utils.formatNetwork(bestNetwork) + 
											", currentNetwork.SSID=" + currentNetworkSSID + ", currentNetwork.BSSID=" + currentNetworkBSSID);
									notifyGuiShowToast("Already connected to best network");
									return;
								}
							}		                        	                        
												
							// Uses the raw ScanResult that utils kept from the last
							// findBestNetwork call, so this must come after that call.
							int bestNetworkStrength = WifiManager.calculateSignalLevel(utils.getScanResultBestNetwork().level, Constants.STRENGTH_LEVELS);
						
							// The band bonus is added to the candidate only. Example: level 3, 5
							// GHz preferred with bonus 2, on a 5 GHz channel gives 5; with current
							// level 2 and minLevelIncrease 2, 5 >= 4, so it switches.
							int bestNetworkStrengthAdjusted = bestNetworkStrength + getBonusForPreferredBand(bestNetwork.getFrequency(),prefer5GhzNetworks,prefer2_4GhzNetworks,bandPreferAmount);
							int minSignalLevelIncrease = Utils.rangeCheck(PreferencesUtils.loadPreference(context, Constants.MIN_LEVEL_INCREASE, Constants.DEFAULT_MIN_LEVEL_INCREASE), 0, 11);					
													
							if (bestNetworkStrengthAdjusted >= currentNetworkStrength + minSignalLevelIncrease) {
								Log.i("BestWiFi", "Best network " + Utils.formatNetwork(bestNetwork) + " has strength " + bestNetworkStrength + " (adjusted " + bestNetworkStrengthAdjusted + ") so will attempt to connect. currentNetworkLevel=" + currentNetworkStrength + ", minLevelIncrease=" + minSignalLevelIncrease);
								// Saved networks are matched first by SSID and BSSID, then by SSID
								// alone. Otherwise an open configuration is created with a quoted
								// SSID, as WifiConfiguration expects, and no key management.
								if(utils.isBestNetworkIsConfigured())
								{
									if(!(findAndConnectToNetwork(bestNetwork,true))){
										  Log.i("BestWiFi", "Did not find " + bestNetwork.getSSID() + " with BSSID check, repeating without it");
										  if(!(findAndConnectToNetwork(bestNetwork,false))){										  	
											  String msg = "Could not find " + bestNetwork.getSSID() + " in known networks";
											  Log.w("BestWiFi", msg);
											  notifyGuiShowToast(msg);
										  }
									}
								} else {										
									Log.i("BestWiFi", "Connecting to best open network: " + Utils.formatNetwork(bestNetwork));										
									WifiConfiguration newNetwork = new WifiConfiguration();							
									newNetwork.SSID = "\"" + bestNetwork.getSSID() + "\"";
									newNetwork.BSSID = bestNetwork.getBSSID();

									newNetwork.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
									int netId = wifiManager.addNetwork(newNetwork);								
									wifiManager.enableNetwork(netId, true);
									showNotification("Switched to strongest open network",bestNetwork.getSSID());							
									notifyGuiShowToast("Connecting to open network " + bestNetwork.getSSID());
								}
							} else {
								Log.i("BestWiFi", "Best network " + Utils.formatNetwork(bestNetwork)+ " has strength " + bestNetworkStrength + " (adjusted " + bestNetworkStrengthAdjusted + ") so not connecting to it. currentNetworkLevel=" + currentNetworkStrength + ", minLevelIncrease=" + minSignalLevelIncrease);
								notifyGuiShowToast("Best network " +  bestNetwork.getSSID() + " has strength " + bestNetworkStrength + " (adjusted " + bestNetworkStrengthAdjusted + ") so not connecting to it");							
							}    
						}

						
					}
					catch(Exception e)
					{
						Log.e("BestWiFi", "Error processing scan results", e);
						notifyGuiShowToast("Error processing scan results: " + e.getMessage());
					}
					finally
					{
						updateWidget();
						notifyGuiCloseAfterDelay();
						scheduleNextBackgroundScanUpdate();
					}			
				} else {
					Log.i("BestWiFi", "Service not analysing scan results, not due for check until " + new Date(nextScanDue));
				}
			}
			else
			{
			   	Log.w("BestWiFi", "Service not analysing scan results, intent unknown");							   	
			}
		}
		
		/**
		 * Walks the stored configured-network snapshot. A match needs the cleaned SSID equal and,
		 * when checkBSSID is set, the BSSID equal unless the configuration has none. On a match it
		 * disconnects, enables that network and asks to reconnect. A refused reconnect moves on to
		 * the next match. The method returns true only when reconnect() accepted the request,
		 * which does not mean the link is already up.
		 */
		private boolean findAndConnectToNetwork(Network network,boolean checkBSSID){
			boolean connected = false;
			boolean verboseLogging = PreferencesUtils.loadPreference(BackgroundService.this, Constants.VERBOSE_LOGGING, Constants.DEFAULT_VERBOSE_LOGGING);			
			List<WifiConfiguration> configuredNetworks = utils.getConfiguredNetworks();
	    		                					                					
			for (WifiConfiguration configuredNetwork : configuredNetworks) {
				if (verboseLogging) {
					Log.i("BestWiFi", "Checking SSID *" + Utils.cleanSSID(configuredNetwork.SSID) + "* against *" + network.getSSID() + "*" + (checkBSSID ? (" and BSSID *" + Utils.cleanSSID(configuredNetwork.BSSID) + "* against *" + network.getBSSID() + "*") : "" ));															
				}
				
				if(configuredNetwork.SSID != null &&
						Utils.cleanSSID(configuredNetwork.SSID).equals(network.getSSID()) &&														
						(checkBSSID == false || configuredNetwork.BSSID == null ||  Utils.cleanSSID(configuredNetwork.BSSID).equals(network.getBSSID()))) {
										
					Log.i("BestWiFi", "Connecting to best known network: " + Utils.formatNetwork(network));
					if (verboseLogging) {
						Log.i("BestWiFi", "configuredNetwork=" + configuredNetwork);						
					}								
					
					wifiManager.disconnect(); 				            					
					wifiManager.enableNetwork(configuredNetwork.networkId, true);							
					if(wifiManager.reconnect() == false) {
						// Keep trying the remaining matching configurations
						Log.i("BestWiFi", "Error connecting to " + Utils.formatNetwork(network));						
						notifyGuiShowToast("Error connecting to " + network.getSSID());
						connected = false;
					} else { 									
						Log.i("BestWiFi", "Successfully connected to " + Utils.formatNetwork(network));
						notifyGuiShowToast("Connecting to " +  network.getSSID());
						showNotification("Switched to strongest known network",network.getSSID());
						connected = true;
						break;
					}
				}
			}
			return connected;
		}
    }
        	
    /**
     * Frequency in MHz compared with the comparator's 5 GHz threshold. With only the 5 GHz
     * preference, a channel below the threshold gets 0; with both preferences set, every frequency
     * gets the bonus.
     */
    private int getBonusForPreferredBand(int frequency, boolean prefer5Ghz,boolean prefer2_4GHz,int bonus) {
    		
    	int result = 0;
    	
    	if(prefer5Ghz && frequency >= SignalStrengthComparator.FIVE_GHZ_THRESHOLD) {
    		result = bonus;
    	} else if(prefer2_4GHz && frequency < SignalStrengthComparator.FIVE_GHZ_THRESHOLD) {
    		result = bonus;    	
    	}
    	
    	return result;
    }
    
    public void doNothing() {
    }
    
    /**
     * Reschedules whether or not the active widget is enabled, so turning the preference on takes
     * effect at the next firing.
     */
    class WidgetRefreshAlarmBroadcastReceiver extends BroadcastReceiver  {
    	@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("BestWiFi", this.getClass().getSimpleName() + " got intent " + intent.toString());
			if(PreferencesUtils.loadPreference(context, Constants.ACTIVE_WIDGET, Constants.DEFAULT_ACTIVE_WIDGET)){
				Log.i("BestWiFi", "Service is updating widget");
				updateWidget();					
			}
			else{
				Log.i("BestWiFi", "Active widget disabled");
			}					
			scheduleNextWidgetRefreshUpdate();
		}    
    }
    
    /**
     * When enabled, it only starts a scan and the next alarm is set after the results are
     * processed; when disabled, it reschedules directly, which also sets nextScanDue to
     * Long.MAX_VALUE.
     */
    class BackgroundScanAlarmBroadcastReceiver extends BroadcastReceiver {    
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.i("BestWiFi", this.getClass().getSimpleName() + " got intent " + intent.toString());						
    		if(PreferencesUtils.loadPreference(context, Constants.BACKGROUND_SCAN, Constants.DEFAULT_BACKGROUND_SCAN)) {
    			Log.i("BestWiFi", "Doing background scan");
    			doScan();    			
    		}
    		else{
    			Log.i("BestWiFi", "Background scan disabled");
    			scheduleNextBackgroundScanUpdate();    			
    		} 
    	}   	
    }
    
    
    class PostBootAlarmBroadcastReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    	    	Log.i("BestWiFi", this.getClass().getSimpleName() + " got intent " + intent.toString());

        	Log.i("BestWiFi", "Doing post-boot scan");
        	// Clearing the gate makes the results of this scan get processed even without
        	// ALWAYS_PROCESS_SCAN_RESULTS; the finally block then restores the normal interval.
        	nextScanDue = 0;
        	doScan();   			
        }
    }




	
}
