/*
 * Lets the user edit the app's stored settings through check boxes, spinners and a text field.
 * onCreate finds each view, fills it from the stored preference or its default and wires the
 * listeners that keep dependent views in step: the saved-only box hides the prefer-saved box, and
 * the two band boxes exclude each other and enable the band amount spinner. Nothing is written
 * until Save, which stores every value and closes the screen; Cancel closes without writing, and
 * Set defaults only changes the views. Each time the screen resumes it may show a help dialog
 * until the user ticks "don't show again" and presses Ok.
 */
package com.bribetor.bestwifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bribetor.misc.PreferencesUtils;
import com.bribetor.misc.SpinnerUtils;

/**
 * A screen for setting config options by users.
 */
public class Config extends Activity {

	/**
	 * Each view field is looked up once in onCreate and read again only by setDefaults,
	 * saveConfigAndExit and the listeners.
	 */
	private CheckBox cbVerboseLogging;

	private CheckBox cbScanAfterBoot;

	private Spinner spPostBootDelay;

	private CheckBox cbSwitchWifiOn;

	private CheckBox cbScanOnAppOpen;

	private CheckBox cbSwitchOnScan;

	private CheckBox cbSavedNetworksOnly;

	/**
	 * Hidden whenever cbSavedNetworksOnly is checked, but its checked state is saved in either
	 * case.
	 */
	private CheckBox cbPreferSavedNetworks;

	private CheckBox cbShowOnlySavedNetworks;

	/**
	 * This box and cbPrefer2_4GhzNetworks are kept exclusive by their listeners: checking one
	 * unchecks the other.
	 */
	private CheckBox cbPrefer5GhzNetworks;

	private CheckBox cbPrefer2_4GhzNetworks;

	private Spinner spSwitchWhenCurrentLevelBelow;

	private Spinner spMinLevelIncrease;

	/**
	 * Enabled only while one of the two band boxes is checked; its value is still saved when
	 * disabled.
	 */
	private Spinner spBandPreferAmount;

	private Spinner spBackgroundScanInterval;

	private CheckBox cbActiveWidget;

	private Spinner spActiveWidgetRefreshIntervalInterval;

	private CheckBox cbWidgetShowsRefreshTime;

	private CheckBox cbBackgroundScan;

	private CheckBox cbStrictSchedule;

	private CheckBox cbAlwaysProcessScanResults;

	private CheckBox cbAutoCloseApp;

	private Spinner spAutoCloseAppDelay;

	private CheckBox cbNotifyBackgroundSwitch;

	private Spinner spNotifyBackgroundSwitchShownFor;

	private Spinner spNotifyBackgroundSwitchQuietPeriod;

	private EditText textBlacklist;

	/**
	 * Kept so a resume while the dialog is still open does not show a second one.
	 */
	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any findViewById below, which would otherwise return null.
		setContentView(R.layout.activity_config);

		cbVerboseLogging = findViewById(R.id.cbVerboseLogging);
		cbVerboseLogging.setChecked(PreferencesUtils.loadPreference(this, Constants.VERBOSE_LOGGING, Constants.DEFAULT_VERBOSE_LOGGING));

		cbScanAfterBoot = findViewById(R.id.cbScanAfterBoot);
		cbScanAfterBoot.setChecked(PreferencesUtils.loadPreference(this, Constants.SCAN_AFTER_BOOT, Constants.DEFAULT_SCAN_AFTER_BOOT));

		spPostBootDelay = findViewById(R.id.spPostBootDelay);
		// The adapter is set before the stored value is selected, since a spinner can only select
		// among items it already holds.
		spPostBootDelay.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(10, 300, 10)));
		SpinnerUtils.setSpinnerValue(spPostBootDelay, PreferencesUtils.loadPreference(this, Constants.POST_BOOT_DELAY, Constants.DEFAULT_POST_BOOT_DELAY));

		cbSwitchWifiOn = findViewById(R.id.cbSwitchWifiOn);
		cbSwitchWifiOn.setChecked(PreferencesUtils.loadPreference(this, Constants.SWITCH_WIFI_ON, Constants.DEFAULT_SWITCH_WIFI_ON));

		cbScanOnAppOpen = findViewById(R.id.cbScanOnAppOpen);
		cbScanOnAppOpen.setChecked(PreferencesUtils.loadPreference(this, Constants.SCAN_ON_APP_OPEN, Constants.DEFAULT_SCAN_ON_OPEN));
		
		cbSwitchOnScan = findViewById(R.id.cbSwitchOnScan);
		cbSwitchOnScan.setChecked(PreferencesUtils.loadPreference(this, Constants.SWITCH_ON_SCAN, Constants.DEFAULT_SWITCH_ON_SCAN));
		
		cbSavedNetworksOnly = findViewById(R.id.cbSavedNetworksOnly);
		cbSavedNetworksOnly.setChecked(PreferencesUtils.loadPreference(this, Constants.SAVED_NETWORKS_ONLY, Constants.DEFAULT_SAVED_NETWORKS_ONLY));
		// Attached after setChecked, so loading the stored value does not fire it; the lambda
		// reads cbPreferSavedNetworks, which is only assigned below, so it must not fire any
		// earlier.
		cbSavedNetworksOnly.setOnCheckedChangeListener((buttonView, isChecked) -> {
			cbPreferSavedNetworks.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		});
		
		cbPreferSavedNetworks = findViewById(R.id.cbPreferSavedNetworks);
		cbPreferSavedNetworks.setChecked(PreferencesUtils.loadPreference(this, Constants.PREFER_SAVED_NETWORKS, Constants.DEFAULT_PREFER_SAVED_NETWORKS));
		// Set by hand because the listener above did not run for the loaded value.
		cbPreferSavedNetworks.setVisibility(cbSavedNetworksOnly.isChecked() ? View.GONE : View.VISIBLE);

		cbShowOnlySavedNetworks = findViewById(R.id.cbShowOnlySavedNetworks);
		cbShowOnlySavedNetworks.setChecked(PreferencesUtils.loadPreference(this, Constants.SHOW_ONLY_SAVED_NETWORKS, Constants.DEFAULT_SHOW_ONLY_SAVED_NETWORKS));

		cbPrefer5GhzNetworks = findViewById(R.id.cbPrefer5GhzNetworks);
		cbPrefer5GhzNetworks.setChecked(PreferencesUtils.loadPreference(this, Constants.PREFER_5GZ_NETWORKS, Constants.DEFAULT_PREFER_5GZ_NETWORKS));
		// When checking this box unchecks the 2.4 GHz one, that box's listener fires too; it gets
		// false, so it changes nothing else and only recalculates the enabled state.
		cbPrefer5GhzNetworks.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				cbPrefer2_4GhzNetworks.setChecked(false);
			}
			enableBandPreferAmount();
		});

		cbPrefer2_4GhzNetworks = findViewById(R.id.cbPrefer2_4GhzNetworks);
		// Loaded before its listener is attached, so if both band preferences are stored as true,
		// both boxes start checked.
		cbPrefer2_4GhzNetworks.setChecked(PreferencesUtils.loadPreference(this, Constants.PREFER_2_4GZ_NETWORKS, Constants.DEFAULT_PREFER_2_4GZ_NETWORKS));
		cbPrefer2_4GhzNetworks.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				cbPrefer5GhzNetworks.setChecked(false);
			}
			enableBandPreferAmount();
		});

		spBandPreferAmount = findViewById(R.id.spBandPreferAmount);
		spBandPreferAmount.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 10, 1)));
		SpinnerUtils.setSpinnerValue(spBandPreferAmount, PreferencesUtils.loadPreference(this, Constants.BAND_PREFER_AMOUNT, Constants.DEFAULT_BAND_PREFER_AMOUNT));

		spSwitchWhenCurrentLevelBelow = findViewById(R.id.spSwitchWhenCurrentLevelBelow);
		spSwitchWhenCurrentLevelBelow.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 11, 1)));
		SpinnerUtils.setSpinnerValue(spSwitchWhenCurrentLevelBelow, PreferencesUtils.loadPreference(this, Constants.SWITCH_WHEN_CURRENT_LEVEL_BELOW, Constants.DEFAULT_SWITCH_WHEN_CURRENT_LEVEL_BELOW));

		spMinLevelIncrease = findViewById(R.id.spMinLevelIncrease);
		spMinLevelIncrease.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(0, 10, 1)));
		SpinnerUtils.setSpinnerValue(spMinLevelIncrease, PreferencesUtils.loadPreference(this, Constants.MIN_LEVEL_INCREASE, Constants.DEFAULT_MIN_LEVEL_INCREASE));

		cbBackgroundScan = findViewById(R.id.cbBackgroundScan);
		cbBackgroundScan.setChecked(PreferencesUtils.loadPreference(this, Constants.BACKGROUND_SCAN, Constants.DEFAULT_BACKGROUND_SCAN));

		cbStrictSchedule = findViewById(R.id.cbStrictSchedule);
		cbStrictSchedule.setChecked(PreferencesUtils.loadPreference(this, Constants.STRICT_SCHEDULE, Constants.DEFAULT_STRICT_SCHEDULE));

		cbAlwaysProcessScanResults = findViewById(R.id.cbAlwaysProcessScanResults);
		cbAlwaysProcessScanResults.setChecked(PreferencesUtils.loadPreference(this, Constants.ALWAYS_PROCESS_SCAN_RESULTS, Constants.DEFAULT_ALWAYS_PROCESS_SCAN_RESULTS));

		cbActiveWidget = findViewById(R.id.cbActiveWidget);
		cbActiveWidget.setChecked(PreferencesUtils.loadPreference(this, Constants.ACTIVE_WIDGET, Constants.DEFAULT_ACTIVE_WIDGET));

		spActiveWidgetRefreshIntervalInterval = findViewById(R.id.spActiveWidgetRefreshIntervalInterval);
		spActiveWidgetRefreshIntervalInterval.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 60, 1)));
		SpinnerUtils.setSpinnerValue(spActiveWidgetRefreshIntervalInterval, PreferencesUtils.loadPreference(this, Constants.ACTIVE_WIDGET_REFRESH_INTERVAL, Constants.DEFAULT_ACTIVE_WIDGET_REFRESH_INTERVAL));

		cbWidgetShowsRefreshTime = findViewById(R.id.cbWidgetShowsRefreshTime);
		cbWidgetShowsRefreshTime.setChecked(PreferencesUtils.loadPreference(this, Constants.WIDGET_SHOW_REFRESH_TIME, Constants.DEFAULT_WIDGET_SHOW_REFRESH_TIME));

		spBackgroundScanInterval = findViewById(R.id.spBackgroundScanInterval);
		spBackgroundScanInterval.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 120, 1)));
		SpinnerUtils.setSpinnerValue(spBackgroundScanInterval, PreferencesUtils.loadPreference(this, Constants.BACKGROUND_SCAN_INTERVAL, Constants.DEFAULT_BACKGROUND_SCAN_INTERVAL));

		cbAutoCloseApp = findViewById(R.id.cbAutoCloseApp);
		cbAutoCloseApp.setChecked(PreferencesUtils.loadPreference(this, Constants.AUTO_CLOSE_APP, Constants.DEFAULT_AUTO_CLOSE_APP));

		spAutoCloseAppDelay = findViewById(R.id.spAutoCloseAppDelay);
		spAutoCloseAppDelay.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(5, 120, 5)));
		SpinnerUtils.setSpinnerValue(spAutoCloseAppDelay, PreferencesUtils.loadPreference(this, Constants.AUTO_CLOSE_APP_DELAY, Constants.DEFAULT_AUTO_CLOSE_APP_DELAY));

		cbNotifyBackgroundSwitch = findViewById(R.id.cbNotifyBackgroundSwitch);
		cbNotifyBackgroundSwitch.setChecked(PreferencesUtils.loadPreference(this, Constants.NOTIFY_BACKGROUND_SWITCH, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH));

		spNotifyBackgroundSwitchShownFor = findViewById(R.id.spNotifyBackgroundSwitchShownFor);
		spNotifyBackgroundSwitchShownFor.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(0, 120, 1)));
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchShownFor, PreferencesUtils.loadPreference(this, Constants.NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR));

		spNotifyBackgroundSwitchQuietPeriod = findViewById(R.id.spNotifyBackgroundSwitchQuietPeriod);
		spNotifyBackgroundSwitchQuietPeriod.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(0, 120, 1)));
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchQuietPeriod, PreferencesUtils.loadPreference(this, Constants.NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD));

		textBlacklist = findViewById(R.id.textBlacklist);
		// Shown as stored; saveConfigAndExit trims it before writing it back.
		textBlacklist.setText(PreferencesUtils.loadPreference(this, Constants.BLACKLIST, Constants.DEFAULT_BLACKLIST));
		
		Button buttonSave = findViewById(R.id.buttonSaveConfig);
		// Save writes every value, then closes the screen.
		buttonSave.setOnClickListener(v -> {
			saveConfigAndExit();
		});

		Button buttonCancel = findViewById(R.id.buttonCancelConfig);
		// Closes without writing, so edits made on screen, including those from Set defaults, are
		// dropped.
		buttonCancel.setOnClickListener(v -> {
			Log.i("BestWiFi", "User clicked cancel");
			finish();
		});

		Button buttonSetDefaults = findViewById(R.id.buttonSetDefault);
		buttonSetDefaults.setOnClickListener(v -> {
			Log.i("BestWiFi", "User clicked set defaults");
			setDefaults();
		});
		
		// Sets the spinner's initial enabled state, because the band listeners did not fire for
		// the loaded values.
		enableBandPreferAmount();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on each return to the screen, so the help check is repeated
		// every time.
		showLinkToHelpPage();
	}
	
	private void enableBandPreferAmount() {
		// For example, both band boxes unchecked gives a disabled spinner; either one checked
		// enables it.
		spBandPreferAmount.setEnabled(cbPrefer5GhzNetworks.isChecked() || cbPrefer2_4GhzNetworks.isChecked());
	}

	/**
	 * Only changes the views; the defaults are stored only if the user then presses Save. Each
	 * setChecked fires its listener only when the state actually changes, so checking
	 * cbSavedNetworksOnly here hides cbPreferSavedNetworks only if it was unchecked before. Check
	 * boxes get literal values, while spinners get the Constants defaults.
	 */
	private void setDefaults() {
		cbVerboseLogging.setChecked(false);
		cbScanAfterBoot.setChecked(false);
		cbSwitchWifiOn.setChecked(true);
		cbScanOnAppOpen.setChecked(true);
		cbSwitchOnScan.setChecked(true);
		// Makes cbPreferSavedNetworks hidden through the listener, although it is checked on the
		// next line.
		cbSavedNetworksOnly.setChecked(true);
		cbPreferSavedNetworks.setChecked(true);
		cbShowOnlySavedNetworks.setChecked(false);
		// Unchecking both band boxes leaves spBandPreferAmount disabled through their listeners.
		cbPrefer5GhzNetworks.setChecked(false);
		cbPrefer2_4GhzNetworks.setChecked(false);
		SpinnerUtils.setSpinnerValue(spSwitchWhenCurrentLevelBelow, Constants.DEFAULT_SWITCH_WHEN_CURRENT_LEVEL_BELOW);
		SpinnerUtils.setSpinnerValue(spMinLevelIncrease, Constants.DEFAULT_MIN_LEVEL_INCREASE);
		SpinnerUtils.setSpinnerValue(spBandPreferAmount, Constants.DEFAULT_BAND_PREFER_AMOUNT);
		cbBackgroundScan.setChecked(false);
		cbStrictSchedule.setChecked(false);
		cbAlwaysProcessScanResults.setChecked(false);
		cbActiveWidget.setChecked(false);
		SpinnerUtils.setSpinnerValue(spActiveWidgetRefreshIntervalInterval, Constants.DEFAULT_ACTIVE_WIDGET_REFRESH_INTERVAL);
		cbWidgetShowsRefreshTime.setChecked(false);
		SpinnerUtils.setSpinnerValue(spBackgroundScanInterval, Constants.DEFAULT_BACKGROUND_SCAN_INTERVAL);
		SpinnerUtils.setSpinnerValue(spPostBootDelay, Constants.DEFAULT_POST_BOOT_DELAY);
		cbAutoCloseApp.setChecked(false);
		SpinnerUtils.setSpinnerValue(spAutoCloseAppDelay, Constants.DEFAULT_AUTO_CLOSE_APP_DELAY);
		cbNotifyBackgroundSwitch.setChecked(true);
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchShownFor, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR);
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchQuietPeriod, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD);
		textBlacklist.setText("");
	}

	/**
	 * Boolean settings are stored straight from isChecked, and number settings through
	 * saveIntPreference; finish runs only after every write.
	 */
	private void saveConfigAndExit() {
		Log.i("BestWiFi", "User clicked save, saving config");
		PreferencesUtils.savePreference(this, Constants.VERBOSE_LOGGING, cbVerboseLogging.isChecked());
		PreferencesUtils.savePreference(this, Constants.SCAN_AFTER_BOOT, cbScanAfterBoot.isChecked());
		PreferencesUtils.savePreference(this, Constants.SCAN_ON_APP_OPEN, cbScanOnAppOpen.isChecked());
		PreferencesUtils.savePreference(this, Constants.SWITCH_WIFI_ON, cbSwitchWifiOn.isChecked());
		PreferencesUtils.savePreference(this, Constants.SWITCH_ON_SCAN, cbSwitchOnScan.isChecked());
		PreferencesUtils.savePreference(this, Constants.SAVED_NETWORKS_ONLY, cbSavedNetworksOnly.isChecked());
		PreferencesUtils.savePreference(this, Constants.PREFER_SAVED_NETWORKS, cbPreferSavedNetworks.isChecked());
		PreferencesUtils.savePreference(this, Constants.SHOW_ONLY_SAVED_NETWORKS, cbShowOnlySavedNetworks.isChecked());
		PreferencesUtils.savePreference(this, Constants.PREFER_5GZ_NETWORKS, cbPrefer5GhzNetworks.isChecked());
		PreferencesUtils.savePreference(this, Constants.PREFER_2_4GZ_NETWORKS, cbPrefer2_4GhzNetworks.isChecked());
		PreferencesUtils.savePreference(this, Constants.ACTIVE_WIDGET, cbActiveWidget.isChecked());
		PreferencesUtils.savePreference(this, Constants.WIDGET_SHOW_REFRESH_TIME, cbWidgetShowsRefreshTime.isChecked());
		PreferencesUtils.savePreference(this, Constants.BACKGROUND_SCAN, cbBackgroundScan.isChecked());
		PreferencesUtils.savePreference(this, Constants.STRICT_SCHEDULE, cbStrictSchedule.isChecked());
		PreferencesUtils.savePreference(this, Constants.ALWAYS_PROCESS_SCAN_RESULTS, cbAlwaysProcessScanResults.isChecked());
		PreferencesUtils.savePreference(this, Constants.AUTO_CLOSE_APP, cbAutoCloseApp.isChecked());
		PreferencesUtils.savePreference(this, Constants.NOTIFY_BACKGROUND_SWITCH, cbNotifyBackgroundSwitch.isChecked());
		// Each call passes the preference key and its default, which is stored in place of any
		// spinner text that does not parse.
		saveIntPreference(spPostBootDelay, Constants.POST_BOOT_DELAY, Constants.DEFAULT_POST_BOOT_DELAY);
		saveIntPreference(spBackgroundScanInterval, Constants.BACKGROUND_SCAN_INTERVAL, Constants.DEFAULT_BACKGROUND_SCAN_INTERVAL);
		saveIntPreference(spActiveWidgetRefreshIntervalInterval, Constants.ACTIVE_WIDGET_REFRESH_INTERVAL, Constants.DEFAULT_ACTIVE_WIDGET_REFRESH_INTERVAL);
		saveIntPreference(spNotifyBackgroundSwitchShownFor, Constants.NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_SHOWN_FOR);
		saveIntPreference(spNotifyBackgroundSwitchQuietPeriod, Constants.NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD, Constants.DEFAULT_NOTIFY_BACKGROUND_SWITCH_QUIET_PERIOD);
		saveIntPreference(spAutoCloseAppDelay, Constants.AUTO_CLOSE_APP_DELAY, Constants.DEFAULT_AUTO_CLOSE_APP_DELAY);
		saveIntPreference(spSwitchWhenCurrentLevelBelow, Constants.SWITCH_WHEN_CURRENT_LEVEL_BELOW, Constants.DEFAULT_SWITCH_WHEN_CURRENT_LEVEL_BELOW);
		saveIntPreference(spMinLevelIncrease, Constants.MIN_LEVEL_INCREASE, Constants.DEFAULT_MIN_LEVEL_INCREASE);
		saveIntPreference(spBandPreferAmount, Constants.BAND_PREFER_AMOUNT, Constants.DEFAULT_BAND_PREFER_AMOUNT);
		// Leading and trailing whitespace is dropped, so "  netA \n" is stored as "netA".
		PreferencesUtils.savePreference(this, Constants.BLACKLIST, textBlacklist.getText().toString().trim());
		finish();
	}

	/**
	 * The defaultValue parameter doubles as the result: a selected item "30" is parsed and stored
	 * as 30, while text that Integer.parseInt rejects leaves the default in place.
	 */
	private void saveIntPreference(Spinner spinner, String prefsName, int defaultValue) {
		try {
			String val = spinner.getSelectedItem().toString();
			defaultValue = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
		}
		// Runs in both cases, so a value is stored for this key on every save.
		PreferencesUtils.savePreference(this, prefsName, defaultValue);
	}

	private void showLinkToHelpPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated on every resume, even when the dialog is not shown.
		View checkboxLayout = inflater.inflate(R.layout.checkbox, null);
		// Checked once per resume. Closing the dialog without Ok stores nothing, so it shows again
		// next time; one still open from before is not shown twice.
		if (!PreferencesUtils.loadPreference(this, Constants.DONT_SHOW_HELP_PAGE, false) && (helpDialog == null || !helpDialog.isShowing())) {
			CheckBox dontShowAgain = checkboxLayout.findViewById(R.id.skip);
			builder.setView(checkboxLayout);
			builder.setTitle("BestWiFi");
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage("An explanation of all settings is on the app web page http://www.help-pages.example/help/settings.html");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the box's state on Ok, so Ok with the box unchecked stores false and
					// the dialog returns at the next resume.
					PreferencesUtils.savePreference(Config.this, Constants.DONT_SHOW_HELP_PAGE, dontShowAgain.isChecked());
				}
			});
			// show() returns the dialog, which is kept for the isShowing check above.
			helpDialog = builder.show();
		}
	}
}
