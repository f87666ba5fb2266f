/*
 * Shows which WiFi network the device is on, picks the best network from the latest scan and lists
 * the networks found, letting the user connect by tapping one. On each resume it checks
 * permissions and location services, starts and binds the background service, and registers for
 * WiFi and service broadcasts, then unregisters them on pause. A scan runs through initScan, then
 * bindToService, then startScan, and startScan needs the service binder set by the connection
 * callback. The scan-results broadcast then drives showBestNetwork, which sorts the results,
 * chooses a network and fills the list. The service's own broadcasts can show toasts or schedule a
 * delayed close on the shared handler, and startScan clears that handler.
 */
package com.bribetor.bestwifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.dialog.Dialogs;
import com.bribetor.location.LocationUtils;
import com.bribetor.log.LogUtils;
import com.bribetor.log.ShowLogs;
import com.bribetor.misc.PermissionUtils;
import com.bribetor.misc.PreferencesUtils;
import com.bribetor.network.NetworkUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BestWiFiActivity extends Activity {
	
	/**
	 * Registered in init for both actions below. A network change refreshes the cached saved
	 * profiles before the current network is redrawn, and a finished scan recomputes the best
	 * network.
	 */
	class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// If the network state changes (such as connecting or disconnecting)
        	if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
        		Log.i("BestWiFi", "Network state changed");
    			// The cache is refreshed first so that later isConfiguredNetwork lookups, such as
    			// list filtering and taps, see profiles saved since the last event.
    			utils.setConfiguredNetworks(wifiManager.getConfiguredNetworks());
    			showCurrentNetwork();
        	}
        	
        	// If scan has completed
        	if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
        		Log.i("BestWiFi", "Scan results available (activity)");
        		showBestNetwork();
			}
        	
        	// Runs after either action, so both labels' colours follow whichever text has just
        	// changed.
        	setColours();
        }
	}
	
	/**
	 * One instance is made by bindToService. It publishes the binder proxy into backgroundService,
	 * and startScan refuses to work without it.
	 */
	class BackgroundServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			backgroundService = IBackgroundService.Stub.asInterface(service);
			
			Log.i("BestWiFi", "onServiceConnected() connected");
			
			boolean scanOnOpen = PreferencesUtils.loadPreference(BestWiFiActivity.this, Constants.SCAN_ON_APP_OPEN, Constants.DEFAULT_SCAN_ON_OPEN);
			
			// compareAndSet runs first, so the flag is cleared on the first connection even when
			// neither condition holds. A later reconnect after the service restarts therefore
			// never starts an automatic scan.
			if (firstServiceConnection.compareAndSet(true, false) && (userClickedScanButton || scanOnOpen)) {
				Log.i("BestWiFi", "Starting scan as service connected, " + "userClickedScanButton=" + userClickedScanButton + ", scan on open is " + scanOnOpen);
				startScan();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Until the service connects again, startScan only shows the "No service connection"
			// toast.
			backgroundService = null;
			
			Log.i("BestWiFi", "onServiceDisconnected() disconnected");
		}
	}
	
	/**
	 * Handles UPDATE_GUI broadcasts from the service. The ACTION extra picks the behaviour, and
	 * any other value is ignored.
	 */
	class UpdateGuiBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getStringExtra(BackgroundService.ACTION);
			
			Log.i("BestWiFi", "Service broadcast received, action=" + action);
			
			if (BackgroundService.CLOSE_AFTER_DELAY.equals(action)) {
				closeAfterDelay();
			} else if (BackgroundService.SHOW_TOAST.equals(action)) {
				Toast.makeText(BestWiFiActivity.this, intent.getStringExtra(BackgroundService.SHOW_TOAST_MSG), Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Storage permissions are left out of the startup check because they are only requested when
     * the user saves logs, in saveLogFile.
     */
    private static final List<String> exclude = Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE); 
	/**
	 * Request code for the creation screen, matched in onActivityResult.
	 */
	private static final int CREATION_SCREEN = 200;
	
	private TextView textBestNetwork, textCurrentNetwork;
	private final WifiReceiver receiverWifi = new WifiReceiver();
	/**
	 * Cleared at the start of every scan and set by connectToUnknownNetwork, so that unforced
	 * connection toasts appear once per scan.
	 */
	private final AtomicBoolean shownScanResult = new AtomicBoolean(); 
	private Button buttonScan;
	private WifiManager wifiManager;
	private ListView lvNetworks;
	private final Handler handler = new Handler();
	/**
	 * Holds the saved network profiles used for best-network selection, list filtering and tap
	 * handling.
	 */
	final Utils utils = new Utils();
	private IBackgroundService backgroundService;
	private BackgroundServiceConnection connection;
	private TextView tvWarnings;
	private UpdateGuiBroadcastReceiver updateGuiBroadcastReceiver;
	private final IntentFilter updateGuiFilter = new IntentFilter(BackgroundService.UPDATE_GUI);
	/**
	 * Starts true and is consumed by the first onServiceConnected.
	 */
	private final AtomicBoolean firstServiceConnection = new AtomicBoolean(true);
	/**
	 * Set by the scan button and never cleared, so it only matters for the first service
	 * connection.
	 */
	private boolean userClickedScanButton = false;
	/**
	 * Only ever set to true, so the creation screen is launched at most once per activity
	 * instance, even though onResume runs again after it returns.
	 */
	private boolean showingCreationScreen;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayShowTitleEnabled(false);

		setContentView(R.layout.main);

		// Link the GUI views
		textCurrentNetwork = findViewById(R.id.textCurrentNetwork);
		textBestNetwork = findViewById(R.id.textBestNetwork);
		buttonScan = findViewById(R.id.buttonScan);
		// The button may be tapped before the service connects, in which case initScan only binds
		// and onServiceConnected starts the scan.
		buttonScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("BestWiFi", "User clicked scan button");
				// User might click scan button quickly before connected to service so set flag here
				userClickedScanButton = true;
				initScan();
			}
		});
		
		tvWarnings = findViewById(R.id.textWarnings);
		// Visible only when checkBatteryOptimisation shows the warning. Devices without this
		// settings screen get an error toast instead of a crash.
		tvWarnings.setOnClickListener(v -> {
				Toast.makeText(this, "Please set app to \"Don't optimize\"", Toast.LENGTH_SHORT).show();
	
				try {
					startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "Unable to open battery optimisation settings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		);
		
		lvNetworks = findViewById(R.id.lvNetworks);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		updateGuiBroadcastReceiver = new UpdateGuiBroadcastReceiver();
		// Called from onCreate only, so the what's-new check runs once per activity creation, not
		// on every resume.
		showWhatsNew();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// A non-null result is treated as the name of a missing permission.
			final String permissionMissing = PermissionUtils.checkHasPermissions(this, exclude);
			
			// If permissions are missing then open creation screen which will take care of requesting permissions
			if (permissionMissing != null && showingCreationScreen == false) {
				showCreationScreen();
				showingCreationScreen = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// With location off, neither the service start nor init runs, so receiverWifi stays
		// unregistered and no scan starts. The callback passed here finishes the activity when
		// LocationUtils invokes it.
		if (!LocationUtils.isLocationServicesAvailable(BestWiFiActivity.this)) {
			Log.i("BestWiFi", "Prompting user to grant location permission");
		
			LocationUtils.promptToOpenLocationSettings(BestWiFiActivity.this, R.drawable.ic_launcher, "Location must be enabled for WiFi scan", "Open location settings?", () -> {
				finish();
			});
		} else {
			// init runs on every resume with location on, so the receivers are registered again
			// and, if scan-on-open is set, a scan is requested each time the activity comes back.
			startServiceIfRequired();
			init();
		}
		
		// Checked on every resume, so the warning disappears once the user returns from the
		// battery settings screen.
		checkBatteryOptimisation();
		
		// Registered on every resume to pair with the unregister in onPause.
		registerReceiver(updateGuiBroadcastReceiver, updateGuiFilter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK moves on to the system permission request with request code 124, whose answer
		// arrives in onRequestPermissionsResult. Any other result closes the app. Results for
		// other request codes, such as the settings screen opened with MENU_CONFIG, are ignored.
		if (requestCode == CREATION_SCREEN) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					ActivityCompat.requestPermissions(BestWiFiActivity.this, PermissionUtils.getRequiredPermissions(this, exclude), 124);
				} catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Shows the creation screen, which takes care of requesting missing permissions.
	 */
	private void showCreationScreen() {
		Intent intent = new Intent(this, CreationScreen.class);
		startActivityForResult(intent, CREATION_SCREEN);
	}

	/**
	 * Compared with the stored version to decide whether the what's-new alert is shown.
	 */
	private static final int VERS_WHATS_NEW = 7;
	
	private void showWhatsNew() {
		// Not a first run of app but could be a first run of new version
		try {
			// The default equals VERS_WHATS_NEW, so with nothing stored prevVers is 7 and the
			// alert shows. It also shows when the stored value is 7. After the current versionCode
			// is saved, later launches compare against that code instead.
			final int prevVers = PreferencesUtils.loadPreference(this, Constants.VERSION, VERS_WHATS_NEW);
			
			if (prevVers == VERS_WHATS_NEW) {
				Log.i("BestWiFi", "Prev version was " + prevVers + " so showing what's new");
				Dialogs.displayAlert("New features available", "Background scan can be enabled from settings icon at top.\n\nAn explanation of config properties is available on app website (use Help menu option).", this, R.drawable.ic_launcher);
			} else {
				Log.i("BestWiFi", "Prev version was " + prevVers + " so not showing what's new");
			}
			
			final int currVers = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			PreferencesUtils.savePreference(this, Constants.VERSION, currVers);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BestWiFi", "Error getting version details", e);
		}
	}
	
	/**
	 * Shows the current network, listens for WiFi broadcasts and scans if enabled.
	 */
	private void init() {
		// A failure at any step, including receiver registration, is reported as "Error starting
		// scan".
		try {
			utils.setConfiguredNetworks(wifiManager.getConfiguredNetworks());
			showCurrentNetwork();
			
			// Listen for the broadcasts
			registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			registerReceiver(receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			
			final boolean autoStartScan = PreferencesUtils.loadPreference(this, Constants.SCAN_ON_APP_OPEN, Constants.DEFAULT_SCAN_ON_OPEN);
			
			if (autoStartScan) {
				Log.i("BestWiFi", "Scanning on open");
				initScan();
			} else {
				Log.i("BestWiFi", "Scan on open is disabled");
			}
		} catch (Exception e) {
			Log.e("BestWiFi", "Error starting scan");
			Toast.makeText(this, "Error starting scan", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Binds on the first call. If the service is already connected the scan starts here, otherwise
	 * onServiceConnected starts it, but only for the first connection.
	 */
	private void initScan() {
		bindToService();
		
		// Might take some time to connect to service
		if (backgroundService != null) {
			// As soon as service connected and initialised it will perform a scan
			Log.i("BestWiFi", "Starting scan");
			startScan();
		}
	}
	
	/**
	 * Started as well as bound, so the service can keep running after the activity unbinds.
	 */
	private void startServiceIfRequired() {
		try {
			if (!Constants.isServiceRunning(this)) {
				Log.i("BestWiFi", "Starting service");
				
				final Intent intent = new Intent(this, BackgroundService.class);
				final ComponentName startService = this.startService(intent);
				
				if (startService != null) { // Does not indicate service started or not, just placed in queue to be started
					Log.i("BestWiFi", "Service started");
				} else {
					Log.w("BestWiFi", "Failed to start service");
					Toast.makeText(this, "Failed to start service", Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.i("BestWiFi", "Service already running");
			}
		} catch (Exception e) {
			Log.e("BestWiFi", "Error starting service");
			Toast.makeText(this, "Error starting service", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Binding goes through the application context, and onDestroy unbinds through the same
	 * context, which Android requires for unbindService.
	 */
	private void bindToService() {
		try {
			// One connection for the activity, bound on the first call and released in onDestroy.
			if (connection != null) {
				return;
			}
			connection = new BackgroundServiceConnection();

			// Join to service so can get scan result.
			Intent i = new Intent();
			i.setClassName(this, BackgroundService.class.getName());
			// BIND_AUTO_CREATE creates the service if needed. When bindService returns false,
			// connection is already non-null, so later calls return early without binding again.
			if (this.getApplicationContext().bindService(i, connection, Context.BIND_AUTO_CREATE)) {
				Log.i("BestWiFi", "Connected to service: " + this.getClass().getSimpleName());
			} else {
				Log.w("BestWiFi", "Error connecting to service: " + this.getClass().getSimpleName());
			}
		} catch (Exception e) {
			Log.e("BestWiFi", "Error binding to service", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// receiverWifi is registered only when init ran, so with location off its call throws
			// and the exception is ignored; updateGuiBroadcastReceiver, always registered, goes first.
			unregisterReceiver(updateGuiBroadcastReceiver);
			unregisterReceiver(receiverWifi);
		} catch (Exception e) {
			// Ignore
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// connection is non-null only once bindToService has run.
		if (connection != null) {
			getApplicationContext().unbindService(connection);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs for both the startup request (code 124) and the storage request from saveLogFile.
		try {
			final String permissionMissing = PermissionUtils.checkHasPermissions(this, exclude);
			
			// finish() does not return from this method, so the storage branch below is still
			// checked. Storage permissions are in the excluded list, so a storage denial alone
			// does not close the app.
			if (permissionMissing != null) {
				Toast.makeText(this, "App cannot run without permission " + permissionMissing, Toast.LENGTH_LONG).show();
				finish();
			}
			
			if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_STORAGE) {
				// grantResults can be empty when the request is interrupted, hence the length
				// check before reading index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveLogsAndShowResult();
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These values are both menu item ids and the switch cases below. MENU_CONFIG is also the
	 * request code for the settings screen.
	 */
	private static final int
			MENU_CONFIG = 0,
			MENU_HELP = 1,
			MENU_SHOW_LOGS = 2,
			MENU_SAVE_LOGS = 3,
			MENU_DONATE = 4,
			MENU_ABOUT = 5;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CONFIG, 0, "App settings");
		menu.add(0, MENU_HELP, 0, "Help");
		menu.add(0, MENU_SHOW_LOGS, 0, "Show Logs");
		menu.add(0, MENU_SAVE_LOGS, 0, "Save Logs");
		menu.add(0, MENU_DONATE, 0, "Donate");
		menu.add(0, MENU_ABOUT, 0, "About");
		
		final MenuItem configMenuItem = menu.findItem(MENU_CONFIG);
		
		// Only the settings item is forced into the action bar, as an icon. The others stay in the
		// overflow menu.
		configMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		configMenuItem.setIcon(R.drawable.settings);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CONFIG: // Config
				openConfig();
				return true;
			case MENU_HELP: // Help
				openHelp();
				return true;
			case MENU_SHOW_LOGS: // Show logs
				openShowLogsPage();
				return true;
			case MENU_SAVE_LOGS: // Save logs
				saveLogFile();
				return true;
			case MENU_DONATE: // Donate
				openDonate();
				return true;
			case MENU_ABOUT: // About
				showAbout();
				return true;
		}
		
		return false;
	}

	private void showAbout() {
		try {
			final int versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			Dialogs.displayAlert("BestWiFi", "Version " + versionCode, this, R.drawable.ic_launcher);
		} catch (Exception e) {
			Log.e("BestWiFi", "Error displaying about", e);
		}
	}

	private void openConfig() {
		Intent intent = new Intent(this, Config.class);
		startActivityForResult(intent, MENU_CONFIG);
	}
	
	private void openHelp() {
		openWebPage("http://www.appsite.example/bestwifi/bestwifi.html");
	}
	
	private void openDonate() {
		openWebPage("http://www.appsite.example/donate.html");
	}
	
	private void openShowLogsPage() {
		Intent intent = new Intent(this, ShowLogs.class);
		intent.putExtra("LOG_FILE_NAME", Constants.LOG_FILE_NAME);
		intent.putExtra("TAG", Constants.TAG);
		startActivity(intent);
	}
	
	/**
	 * Without write permission, saving continues only after the user grants it, in
	 * onRequestPermissionsResult.
	 */
	private void saveLogFile() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Constants.PERMISSIONS_REQUEST_WRITE_STORAGE);
		} else {
			saveLogsAndShowResult();
		}
	}
	
	private void saveLogsAndShowResult() {
		LogUtils.saveLogsAndShowResult(this, Constants.TAG, Constants.LOG_FILE_NAME, LogUtils.getLogs(Constants.TAG, "I", 200));
	}
	
	/**
	 * When no activity can open the URL, the exception is shown as a toast instead of crashing the
	 * activity.
	 */
	private void openWebPage(String page) {
		try {
			NetworkUtils.openUrl(this, page);
		} catch (ActivityNotFoundException e) {
			Log.e("BestWiFi", "Error opening page", e);
			Toast.makeText(this, e.getClass().getName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void showCurrentNetwork() {
		// No dialog is shown from here, but WiFi may still be switched on if the switch-on
		// preference is set. The return value is ignored.
		checkWifiEnabled(false);
    	
		// Display the current network SSID
		textCurrentNetwork.setText(Utils.getCurrentNetworkSSID(wifiManager));
		setColours();
	}
	
	/**
	 * Returns true when WiFi is already on or has just been switched on by preference. It returns
	 * false otherwise, including when the dialog is shown, which is why the dialog's OK handler
	 * starts its own scan.
	 */
	private boolean checkWifiEnabled(boolean prompt) {
		if (!wifiManager.isWifiEnabled()) {
			Log.i("BestWiFi", "WiFi is off");
			
			final boolean switchWiFiOn = PreferencesUtils.loadPreference(this, Constants.SWITCH_WIFI_ON, Constants.DEFAULT_SWITCH_WIFI_ON);
			
			if (switchWiFiOn) {
				Log.i("BestWiFi", "Switching on WiFi");
				Toast.makeText(getBaseContext(), "Switching on WiFi!", Toast.LENGTH_SHORT).show();
				// setWifiEnabled returns before WiFi is actually up, so the caller's scan may
				// start while the radio is still coming on.
				wifiManager.setWifiEnabled(true);
				return true;
			} else if (prompt) {
				Log.i("BestWiFi", "Prompting user to switch on WiFi");
				
				final AlertDialog dialogSwitchOn = new AlertDialog.Builder(BestWiFiActivity.this).create();
				dialogSwitchOn.setTitle("WiFi is off");
				dialogSwitchOn.setMessage("Switch WiFi on?");
				dialogSwitchOn.setCancelable(true);
				
				dialogSwitchOn.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> {
					Log.i("BestWiFi", "User confirmed, switching WiFi on and starting scan");
					
					wifiManager.setWifiEnabled(true);
					textBestNetwork.setText("Scanning");
					setColours();
					wifiManager.startScan();
				});
				
				dialogSwitchOn.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
					Log.i("BestWiFi", "User declined");
				});
				
				dialogSwitchOn.setIcon(R.mipmap.ic_launcher);
				
				// Now show the dialog.
				dialogSwitchOn.show();
			}
		} else {
			Log.i("BestWiFi", "WiFi is on");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Starts a scan immediately through WifiManager and also tells the service a scan is due now.
	 * The result comes back through receiverWifi as a scan-results broadcast.
	 */
	private void startScan() {
		try {
			if (backgroundService != null) {
				// Indicate that a scan should be performed right now
				backgroundService.setNextScanDue(System.currentTimeMillis());
				
				// Reset this at start of every scan
				handler.removeCallbacksAndMessages(null);
				shownScanResult.set(false);
				
				// When this returns false, the label keeps its old text and no scan is requested
				// here.
				if (checkWifiEnabled(true)) {
					// Indicate to user that a scan is pending
					textBestNetwork.setText("Scanning");
					setColours();
					
					wifiManager.startScan();
				}
			} else {
				Toast.makeText(BestWiFiActivity.this, "No service connection, please restart app", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e("BestWiFi", "Error starting scan", e);
			Toast.makeText(this, "Error starting scan: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * capabilities comes from Utils.getScanResultSecurity. "Open" asks for confirmation and
	 * connects, "WPA" or "WPA2" asks for a password and saves a PSK profile, and any other value
	 * only shows a toast.
	 */
	private void promptUserToConnectToUnknownNetwork(final String ssid, final String bssid, final String capabilities) {
		if ("Open".equals(capabilities)) {
			final AlertDialog dialogConnect = new AlertDialog.Builder(BestWiFiActivity.this).create();
			dialogConnect.setTitle("Connect to " + ssid);
			dialogConnect.setMessage("Are you sure?");
			dialogConnect.setCancelable(true);
			
			dialogConnect.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> connectToUnknownNetwork(ssid, bssid, true));
			dialogConnect.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
			});
			dialogConnect.setIcon(R.mipmap.ic_launcher);
			dialogConnect.show();
		} else if ("WPA2".equals(capabilities) || "WPA".equals(capabilities)) {
			final WifiConfiguration wifiConfig = new WifiConfiguration();
			// WifiConfiguration expects a text SSID wrapped in double quotes.
			wifiConfig.SSID = "\"" + ssid + "\"";
			
			if (bssid != null) {
				wifiConfig.BSSID = bssid;
			}
			
			Dialogs.promptUserForPassword(this, "BestWiFi", "WiFi password:", password -> {
					wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					
					// The passphrase is wrapped in quotes, which WifiConfiguration reads as an
					// ASCII passphrase rather than a hex key.
					wifiConfig.preSharedKey = "\"".concat(password).concat("\"");
					wifiConfig.priority = 40;
					
					// addNetwork returns -1 when the profile cannot be added.
					final int networkId = wifiManager.addNetwork(wifiConfig);
					String result;
					
					if (networkId != -1) {
						Log.i("BestWiFi", "Saving network " + wifiConfig);
						// The device disconnects first. enableNetwork with true then disables the
						// other saved networks, so reconnect joins the new one.
						wifiManager.disconnect();
						
						if (wifiManager.enableNetwork(networkId, true)) {
							if (wifiManager.reconnect()) {
								result = "Successfully connected to network " + wifiConfig.SSID;
							} else {
								result = "Failed to connect to network " + wifiConfig.SSID;
							}
						} else {
							result = "Unable to save network " + wifiConfig.SSID;
						}
					} else {
						result = "Error saving network " + wifiConfig.SSID;
					}
					
					Log.i("BestWiFi", result);
					Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
				}
			);
		} else {
			Toast.makeText(getBaseContext(), "Cannot connect to network with security " + capabilities, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Adds an unsecured profile (KeyMgmt.NONE) for the network and enables it, then reports the
	 * result.
	 */
	private void connectToUnknownNetwork(String ssid, String bssid, boolean force) {
		Log.i("BestWiFi", "Connecting to unknown network " + ssid);
		
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		conf.BSSID = bssid;
		
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int networkId = wifiManager.addNetwork(conf);
		boolean result = wifiManager.enableNetwork(networkId, true);

		// Only show the result once per scan unless forced
		if (force || shownScanResult.compareAndSet(false, true)) {
			final String msg = result ? "Connected to " + ssid : "Failed to connect to " + ssid;
			Toast.makeText(BestWiFiActivity.this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only acts on API 24 and above. On older devices tvWarnings is left as the layout defines it.
	 */
	private void checkBatteryOptimisation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			PowerManager pwrm = (PowerManager) getSystemService(POWER_SERVICE);
			
			// The warning needs both conditions: the app is still battery-optimised, and either
			// background scanning or the active widget is enabled.
			if (!pwrm.isIgnoringBatteryOptimizations(this.getPackageName()) && (PreferencesUtils.loadPreference(this, Constants.BACKGROUND_SCAN, Constants.DEFAULT_BACKGROUND_SCAN) || PreferencesUtils.loadPreference(this, Constants.ACTIVE_WIDGET, Constants.DEFAULT_ACTIVE_WIDGET))) {
				Log.w("BestWiFi", "App is optimised, this may affect background service");
				
				tvWarnings.setVisibility(View.VISIBLE);
				tvWarnings.setText("Warning, battery optimisation enabled, click here to fix");
			} else {
				Log.i("BestWiFi", "App is not optimised");
				
				tvWarnings.setVisibility(View.GONE);
				tvWarnings.setText("");
			}
		}
	}
	
	private void closeAfterDelay() {
		// Delay is clamped so auto close cannot be switched off
		// The preference is in seconds: 10 becomes 10000 ms, which is then held between 1000 and
		// 60000 ms.
		int delay = Utils.rangeCheck(1000 * PreferencesUtils.loadPreference(this, Constants.AUTO_CLOSE_APP_DELAY, Constants.DEFAULT_AUTO_CLOSE_APP_DELAY), 1000, 60000);

		Log.i("BestWiFi", "App will be closed after " + delay + "ms");
		
		// The handler is shared with startScan, whose removeCallbacksAndMessages cancels this
		// close if a scan starts first.
		handler.postDelayed(() -> {
			Log.i("BestWiFi", "Closing app");
			finish();
		}, delay);
	}
	
	/**
	 * Sets the font colours for best network and current network.
	 */
	private void setColours() {
		// Set colour for best network
		if ("Scanning".equals(textBestNetwork.getText().toString())) {
			textBestNetwork.setTextColor(Color.CYAN);
		} else if ("None".equals(textBestNetwork.getText().toString())) {
			textBestNetwork.setTextColor(Color.RED);
		} else {
			textBestNetwork.setTextColor(Color.GREEN);
		}
		
		// Set colour for current network
		if ("None".equals(Utils.getCurrentNetworkSSID(wifiManager))) {
			textCurrentNetwork.setTextColor(Color.RED);
		} else if ("WiFi off".equals(Utils.getCurrentNetworkSSID(wifiManager))) {
			textCurrentNetwork.setTextColor(Color.YELLOW);
		} else {
			// The current network turns green only when its SSID text exactly matches the
			// best-network label.
			if (textBestNetwork.getText().toString().equals(Utils.getCurrentNetworkSSID(wifiManager))) {
				// On best network
				textCurrentNetwork.setTextColor(Color.GREEN);
			} else {
				// Not on best network so colour cyan
				textCurrentNetwork.setTextColor(Color.CYAN);
			}
		}
	}
	
	/**
	 * Finds and displays the best network from the latest scan results.
	 */
	private void showBestNetwork() {
		Log.i("BestWiFi", "Showing best network");
		
		// Roll through running networks and display the strongest available network for which there is a saved profile
		final boolean saved = PreferencesUtils.loadPreference(this, Constants.SAVED_NETWORKS_ONLY, Constants.DEFAULT_SAVED_NETWORKS_ONLY);
		final boolean preferSavedNetworks = PreferencesUtils.loadPreference(this, Constants.PREFER_SAVED_NETWORKS, Constants.DEFAULT_PREFER_SAVED_NETWORKS);
		final boolean preferFiveGhz = PreferencesUtils.loadPreference(this, Constants.PREFER_5GZ_NETWORKS, Constants.DEFAULT_PREFER_5GZ_NETWORKS);
		final boolean preferTwoPointFourGhz = PreferencesUtils.loadPreference(this, Constants.PREFER_2_4GZ_NETWORKS, Constants.DEFAULT_PREFER_2_4GZ_NETWORKS);
		final int preferredBandAmount = PreferencesUtils.loadPreference(this, Constants.BAND_PREFER_AMOUNT, Constants.DEFAULT_BAND_PREFER_AMOUNT);
		// The whole string is trimmed and lower-cased before splitting, so "Home,Cafe" becomes
		// ["home", "cafe"].
		String[] blacklist = PreferencesUtils.loadPreference(this, Constants.BLACKLIST, Constants.DEFAULT_BLACKLIST).trim().toLowerCase().split(",");

		final List<ScanResult> scanResults = wifiManager.getScanResults();
		// The list is sorted in place, so both findBestNetwork and the list view see the order
		// SignalStrengthComparator gives under the band preferences.
		Collections.sort(scanResults, new SignalStrengthComparator(preferFiveGhz, preferTwoPointFourGhz, preferredBandAmount));
		
		// The first pass is restricted to saved profiles when either saved-only or prefer-saved is
		// on.
		Network network = utils.findBestNetwork(scanResults, saved || preferSavedNetworks, blacklist);
		
		// No netwok found, try again with the all networks if the 'saved' setting is false
		if ("None".equals(network.getSSID())) {
			// For example, with saved=false and prefer-saved on and no saved network in range, the
			// second pass searches every network. With saved=true the label stays "None" and
			// setColours shows it in red.
			if (!saved) {
				Log.i("BestWiFi", "Could not find saved network, checking all networks");
				network = utils.findBestNetwork(scanResults, false, blacklist);
			}
		}
		
		Log.i("BestWiFi", "Best network=" + Utils.formatNetwork(network));
		
		textBestNetwork.setText(network.getSSID());
		updateListOfFoundNetworks(scanResults);
	}
	
	/**
	 * Updates the listview with available networks.
	 */
	private void updateListOfFoundNetworks(final List<ScanResult> networks) {
		// Filtering removes entries from the same list passed in, so the adapter and the click
		// handler below share one list and tap positions line up with its rows.
		if (PreferencesUtils.loadPreference(this, Constants.SHOW_ONLY_SAVED_NETWORKS, Constants.DEFAULT_SHOW_ONLY_SAVED_NETWORKS)) {
			// List only networks that are in list of configured networks
			Iterator<ScanResult> iter = networks.iterator();
			
			while (iter.hasNext()) {
				ScanResult scanResult = iter.next();
				
				if (!utils.isConfiguredNetwork(scanResult.SSID)) {
					iter.remove();
				}
			}
		}
		
		NetworksAdapter dataAdapter = new NetworksAdapter(this, networks);
		lvNetworks.setAdapter(dataAdapter);

		lvNetworks.setOnItemClickListener((parent, view, position, id) -> {
				try {
					ScanResult network = networks.get(position);
					final String ssid = Utils.cleanSSID(network.SSID);
					
					// Saved networks are joined through their existing profile. Others go through
					// the security-based prompt.
					if (utils.isConfiguredNetwork(ssid)) {
						Log.i("BestWiFi", "User clicked known network: " + ssid);
						
						// The first profile whose cleaned SSID matches is used. If none matches,
						// nothing happens and no toast appears.
						for (WifiConfiguration wifiConfig : utils.getConfiguredNetworks()) {
							if ((wifiConfig.SSID != null) && Utils.cleanSSID(wifiConfig.SSID).equals(ssid)) {
								// Disconnecting, then enabling with true (which disables the other
								// saved networks), then reconnecting steers the device onto the
								// chosen network.
								wifiManager.disconnect();
								wifiManager.enableNetwork(wifiConfig.networkId, true);
								wifiManager.reconnect();
								
								Toast.makeText(getBaseContext(), "Connecting to " + ssid, Toast.LENGTH_SHORT).show();
								break;
							}
						}
					} else {
						Log.i("BestWiFi", "User clicked unknown network: " + ssid);
						promptUserToConnectToUnknownNetwork(ssid, network.BSSID, Utils.getScanResultSecurity(network));
					}
				} catch (Exception e) {
					Log.e("BestWiFi", "Error connecting to network", e);
					Toast.makeText(this, e.getClass().getName() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		);
	}
}
