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

	private CheckBox cbVerboseLogging;

	private CheckBox cbScanAfterBoot;

	private Spinner spPostBootDelay;

	private CheckBox cbSwitchWifiOn;

	private CheckBox cbScanOnAppOpen;

	private CheckBox cbSwitchOnScan;

	private CheckBox cbSavedNetworksOnly;

	private CheckBox cbPreferSavedNetworks;

	private CheckBox cbShowOnlySavedNetworks;

	private CheckBox cbPrefer5GhzNetworks;

	private CheckBox cbPrefer2_4GhzNetworks;

	private Spinner spSwitchWhenCurrentLevelBelow;

	private Spinner spMinLevelIncrease;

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

	private AlertDialog helpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_config);

		// Every control is loaded from its preference key with a default. Those defaults must
		// match setDefaults() and the fallbacks in saveConfigAndExit(), or a fresh install, "set
		// defaults" and a failed parse will disagree.
		cbVerboseLogging = (CheckBox) findViewById(R.id.cbVerboseLogging);
		cbVerboseLogging.setChecked(PreferencesUtils.loadPreference(this, "verboseLogging", false));

		cbScanAfterBoot = (CheckBox) findViewById(R.id.cbScanAfterBoot);
		cbScanAfterBoot.setChecked(PreferencesUtils.loadPreference(this, "scanAfterBoot", false));

		spPostBootDelay = (Spinner) findViewById(R.id.spPostBootDelay);
		spPostBootDelay.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(10, 300, 10)));
		SpinnerUtils.setSpinnerValue(spPostBootDelay, PreferencesUtils.loadPreference(this, "postBootDelay", 10));

		cbSwitchWifiOn = (CheckBox) findViewById(R.id.cbSwitchWifiOn);
		cbSwitchWifiOn.setChecked(PreferencesUtils.loadPreference(this, "switchWiFiOn", true));

		cbScanOnAppOpen = (CheckBox) findViewById(R.id.cbScanOnAppOpen);
		cbScanOnAppOpen.setChecked(PreferencesUtils.loadPreference(this, "scanOnAppOpen", true));
		
		cbSwitchOnScan = (CheckBox) findViewById(R.id.cbSwitchOnScan);
		cbSwitchOnScan.setChecked(PreferencesUtils.loadPreference(this, "switchOnScan", true));
		
		cbSavedNetworksOnly = (CheckBox) findViewById(R.id.cbSavedNetworksOnly);
		// setChecked runs before the listener is attached, so loading the saved value does not
		// fire the listener.
		cbSavedNetworksOnly.setChecked(PreferencesUtils.loadPreference(this, "savedNetworksOnly", true));
		// The lambda reads cbPreferSavedNetworks only when the user toggles, by which time the
		// field has been assigned below. "Prefer saved" is pointless when only saved networks are
		// allowed, so it is hidden.
		cbSavedNetworksOnly.setOnCheckedChangeListener((buttonView, isChecked) -> {
			cbPreferSavedNetworks.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		});
		
		cbPreferSavedNetworks = (CheckBox) findViewById(R.id.cbPreferSavedNetworks);
		cbPreferSavedNetworks.setChecked(PreferencesUtils.loadPreference(this, "preferSavedNetworks", true));
		// Set by hand because the listener above did not fire during loading.
		cbPreferSavedNetworks.setVisibility(cbSavedNetworksOnly.isChecked() ? View.GONE : View.VISIBLE);

		cbShowOnlySavedNetworks = (CheckBox) findViewById(R.id.cbShowOnlySavedNetworks);
		cbShowOnlySavedNetworks.setChecked(PreferencesUtils.loadPreference(this, "showOnlySavedNetworks", false));

		cbPrefer5GhzNetworks = (CheckBox) findViewById(R.id.cbPrefer5GhzNetworks);
		cbPrefer5GhzNetworks.setChecked(PreferencesUtils.loadPreference(this, "prefer5GhzNetworks", false));
		// The two band preferences are mutually exclusive. Unchecking the other box fires its own
		// listener too, so the amount spinner is re-evaluated either way.
		cbPrefer5GhzNetworks.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				cbPrefer2_4GhzNetworks.setChecked(false);
			}
			enableBandPreferAmount();
		});

		cbPrefer2_4GhzNetworks = (CheckBox) findViewById(R.id.cbPrefer2_4GhzNetworks);
		cbPrefer2_4GhzNetworks.setChecked(PreferencesUtils.loadPreference(this, "prefer2_4GhzNetworks", false));
		cbPrefer2_4GhzNetworks.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				cbPrefer5GhzNetworks.setChecked(false);
			}
			enableBandPreferAmount();
		});

		spBandPreferAmount = (Spinner) findViewById(R.id.spBandPreferAmount);
		spBandPreferAmount.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 10, 1)));
		// The key "prefer2BandAmount" is shared with saveConfigAndExit(). Changing it in one place
		// only makes the stored value unreachable.
		SpinnerUtils.setSpinnerValue(spBandPreferAmount, PreferencesUtils.loadPreference(this, "prefer2BandAmount", 5));

		spSwitchWhenCurrentLevelBelow = (Spinner) findViewById(R.id.spSwitchWhenCurrentLevelBelow);
		spSwitchWhenCurrentLevelBelow.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 11, 1)));
		SpinnerUtils.setSpinnerValue(spSwitchWhenCurrentLevelBelow, PreferencesUtils.loadPreference(this, "switchWhenLevelBelow", 8));

		spMinLevelIncrease = (Spinner) findViewById(R.id.spMinLevelIncrease);
		spMinLevelIncrease.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(0, 10, 1)));
		SpinnerUtils.setSpinnerValue(spMinLevelIncrease, PreferencesUtils.loadPreference(this, "minLevelIncrease", 1));

		cbBackgroundScan = (CheckBox) findViewById(R.id.cbBackgroundScan);
		cbBackgroundScan.setChecked(PreferencesUtils.loadPreference(this, "backgroundScan", false));

		cbStrictSchedule = (CheckBox) findViewById(R.id.cbStrictSchedule);
		cbStrictSchedule.setChecked(PreferencesUtils.loadPreference(this, "strictSchedule", false));

		cbAlwaysProcessScanResults = (CheckBox) findViewById(R.id.cbAlwaysProcessScanResults);
		cbAlwaysProcessScanResults.setChecked(PreferencesUtils.loadPreference(this, "alwaysProcessScanResults", false));

		cbActiveWidget = (CheckBox) findViewById(R.id.cbActiveWidget);
		cbActiveWidget.setChecked(PreferencesUtils.loadPreference(this, "activeWidget", false));

		spActiveWidgetRefreshIntervalInterval = (Spinner) findViewById(R.id.spActiveWidgetRefreshIntervalInterval);
		spActiveWidgetRefreshIntervalInterval.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 60, 1)));
		SpinnerUtils.setSpinnerValue(spActiveWidgetRefreshIntervalInterval, PreferencesUtils.loadPreference(this, "activeWidgetRefreshInterval", 30));

		cbWidgetShowsRefreshTime = (CheckBox) findViewById(R.id.cbWidgetShowsRefreshTime);
		cbWidgetShowsRefreshTime.setChecked(PreferencesUtils.loadPreference(this, "widgetShowRefreshTime", false));

		spBackgroundScanInterval = (Spinner) findViewById(R.id.spBackgroundScanInterval);
		spBackgroundScanInterval.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(1, 120, 1)));
		SpinnerUtils.setSpinnerValue(spBackgroundScanInterval, PreferencesUtils.loadPreference(this, "backgroundScanInterval", 30));

		cbAutoCloseApp = (CheckBox) findViewById(R.id.cbAutoCloseApp);
		cbAutoCloseApp.setChecked(PreferencesUtils.loadPreference(this, "autoCloseApp", false));

		spAutoCloseAppDelay = (Spinner) findViewById(R.id.spAutoCloseAppDelay);
		spAutoCloseAppDelay.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(5, 120, 5)));
		SpinnerUtils.setSpinnerValue(spAutoCloseAppDelay, PreferencesUtils.loadPreference(this, "autoCloseAppDelay", 10));

		cbNotifyBackgroundSwitch = (CheckBox) findViewById(R.id.cbNotifyBackgroundSwitch);
		cbNotifyBackgroundSwitch.setChecked(PreferencesUtils.loadPreference(this, "notifyBackgroundSwitch", true));

		spNotifyBackgroundSwitchShownFor = (Spinner) findViewById(R.id.spNotifyBackgroundSwitchShownFor);
		spNotifyBackgroundSwitchShownFor.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(0, 120, 1)));
		// The key "notifyBackgroundSwitchShownFot" must be spelled exactly the same here and in
		// saveConfigAndExit(). A different spelling silently falls back to 5.
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchShownFor, PreferencesUtils.loadPreference(this, "notifyBackgroundSwitchShownFot", 5));

		spNotifyBackgroundSwitchQuietPeriod = (Spinner) findViewById(R.id.spNotifyBackgroundSwitchQuietPeriod);
		spNotifyBackgroundSwitchQuietPeriod.setAdapter(
				new ArrayAdapter<String>(this, R.layout.spinner_item, SpinnerUtils.createSequenceArray(0, 120, 1)));
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchQuietPeriod, PreferencesUtils.loadPreference(this, "notifyBackgroundSwitchQuietPeriod", 30));

		textBlacklist = (EditText) findViewById(R.id.textBlacklist);
		// Loaded as stored, which is the trimmed text from the last save.
		textBlacklist.setText(PreferencesUtils.loadPreference(this, "blacklist", ""));
		
		Button buttonSave = (Button) findViewById(R.id.buttonSaveConfig);
		buttonSave.setOnClickListener(v -> {
			saveConfigAndExit();
		});

		Button buttonCancel = (Button) findViewById(R.id.buttonCancelConfig);
		buttonCancel.setOnClickListener(v -> {
			Log.i("BestWiFi", "User clicked cancel");
			finish();
		});

		Button buttonSetDefaults = (Button) findViewById(R.id.buttonSetDefault);
		buttonSetDefaults.setOnClickListener(v -> {
			Log.i("BestWiFi", "User clicked set defaults");
			setDefaults();
		});
		
		// Sets the initial enabled state, because the band listeners only fire on later changes.
		enableBandPreferAmount();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the help dialog keeps reappearing until the user ticks the box
		// and presses Ok.
		showLinkToHelpPage();
	}
	
	private void enableBandPreferAmount() {
		spBandPreferAmount.setEnabled(cbPrefer5GhzNetworks.isChecked() || cbPrefer2_4GhzNetworks.isChecked());
	}

	/**
	 * Only resets the controls; nothing is stored until Save is pressed. Cancel after this leaves
	 * the stored settings unchanged.
	 */
	private void setDefaults() {
		cbVerboseLogging.setChecked(false);
		cbScanAfterBoot.setChecked(false);
		cbSwitchWifiOn.setChecked(true);
		cbScanOnAppOpen.setChecked(true);
		cbSwitchOnScan.setChecked(true);
		// Fires the savedNetworksOnly listener, so "prefer saved" is hidden again.
		cbSavedNetworksOnly.setChecked(true);
		cbPreferSavedNetworks.setChecked(true);
		cbShowOnlySavedNetworks.setChecked(false);
		// Both unchecks fire the band listeners, which disable the amount spinner.
		cbPrefer5GhzNetworks.setChecked(false);
		cbPrefer2_4GhzNetworks.setChecked(false);
		SpinnerUtils.setSpinnerValue(spSwitchWhenCurrentLevelBelow, 8);
		SpinnerUtils.setSpinnerValue(spMinLevelIncrease, 1);
		SpinnerUtils.setSpinnerValue(spBandPreferAmount, 5);
		cbBackgroundScan.setChecked(false);
		cbStrictSchedule.setChecked(false);
		cbAlwaysProcessScanResults.setChecked(false);
		cbActiveWidget.setChecked(false);
		SpinnerUtils.setSpinnerValue(spActiveWidgetRefreshIntervalInterval, 30);
		cbWidgetShowsRefreshTime.setChecked(false);
		SpinnerUtils.setSpinnerValue(spBackgroundScanInterval, 30);
		SpinnerUtils.setSpinnerValue(spPostBootDelay, 10);
		cbAutoCloseApp.setChecked(false);
		SpinnerUtils.setSpinnerValue(spAutoCloseAppDelay, 10);
		cbNotifyBackgroundSwitch.setChecked(true);
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchShownFor, 5);
		SpinnerUtils.setSpinnerValue(spNotifyBackgroundSwitchQuietPeriod, 30);
		textBlacklist.setText("");
	}

	/**
	 * Writes every key, then closes the screen. Integer settings fall back to the given default if
	 * the selected item does not parse.
	 */
	private void saveConfigAndExit() {
		Log.i("BestWiFi", "User clicked save, saving config");
		PreferencesUtils.savePreference(this, "verboseLogging", cbVerboseLogging.isChecked());
		PreferencesUtils.savePreference(this, "scanAfterBoot", cbScanAfterBoot.isChecked());
		PreferencesUtils.savePreference(this, "scanOnAppOpen", cbScanOnAppOpen.isChecked());
		PreferencesUtils.savePreference(this, "switchWiFiOn", cbSwitchWifiOn.isChecked());
		PreferencesUtils.savePreference(this, "switchOnScan", cbSwitchOnScan.isChecked());
		PreferencesUtils.savePreference(this, "savedNetworksOnly", cbSavedNetworksOnly.isChecked());
		PreferencesUtils.savePreference(this, "preferSavedNetworks", cbPreferSavedNetworks.isChecked());
		PreferencesUtils.savePreference(this, "showOnlySavedNetworks", cbShowOnlySavedNetworks.isChecked());
		PreferencesUtils.savePreference(this, "prefer5GhzNetworks", cbPrefer5GhzNetworks.isChecked());
		PreferencesUtils.savePreference(this, "prefer2_4GhzNetworks", cbPrefer2_4GhzNetworks.isChecked());
		PreferencesUtils.savePreference(this, "activeWidget", cbActiveWidget.isChecked());
		PreferencesUtils.savePreference(this, "widgetShowRefreshTime", cbWidgetShowsRefreshTime.isChecked());
		PreferencesUtils.savePreference(this, "backgroundScan", cbBackgroundScan.isChecked());
		PreferencesUtils.savePreference(this, "strictSchedule", cbStrictSchedule.isChecked());
		PreferencesUtils.savePreference(this, "alwaysProcessScanResults", cbAlwaysProcessScanResults.isChecked());
		PreferencesUtils.savePreference(this, "autoCloseApp", cbAutoCloseApp.isChecked());
		PreferencesUtils.savePreference(this, "notifyBackgroundSwitch", cbNotifyBackgroundSwitch.isChecked());
		saveIntPreference(spPostBootDelay, "postBootDelay", 10);
		saveIntPreference(spBackgroundScanInterval, "backgroundScanInterval", 30);
		saveIntPreference(spActiveWidgetRefreshIntervalInterval, "activeWidgetRefreshInterval", 30);
		saveIntPreference(spNotifyBackgroundSwitchShownFor, "notifyBackgroundSwitchShownFot", 5);
		saveIntPreference(spNotifyBackgroundSwitchQuietPeriod, "notifyBackgroundSwitchQuietPeriod", 30);
		saveIntPreference(spAutoCloseAppDelay, "autoCloseAppDelay", 10);
		saveIntPreference(spSwitchWhenCurrentLevelBelow, "switchWhenLevelBelow", 8);
		saveIntPreference(spMinLevelIncrease, "minLevelIncrease", 1);
		saveIntPreference(spBandPreferAmount, "prefer2BandAmount", 5);
		// Trimmed before storing, so leading or trailing whitespace in the list is never saved.
		PreferencesUtils.savePreference(this, "blacklist", textBlacklist.getText().toString().trim());
		finish();
	}

	/**
	 * A NumberFormatException leaves defaultValue unchanged, so an unparsable item saves the
	 * default, e.g. 30 for backgroundScanInterval.
	 */
	private void saveIntPreference(Spinner spinner, String prefsName, int defaultValue) {
		try {
			String val = spinner.getSelectedItem().toString();
			defaultValue = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
		}
		PreferencesUtils.savePreference(this, prefsName, defaultValue);
	}

	private void showLinkToHelpPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View checkboxLayout = inflater.inflate(R.layout.checkbox, null);
		// Checked once per resume. Closing the dialog without Ok stores nothing, so it shows again
		// next time; one still open from before is not shown twice.
		if (!PreferencesUtils.loadPreference(this, "dontShowHelpPage", false) && (helpDialog == null || !helpDialog.isShowing())) {
			CheckBox dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);
			builder.setView(checkboxLayout);
			builder.setTitle("BestWiFi");
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage("An explanation of all settings is on the app web page http://www.help-pages.example/help/settings.html");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the Ok button stores the checkbox state; ticked means the dialog is
					// skipped on later resumes.
					PreferencesUtils.savePreference(Config.this, "dontShowHelpPage", dontShowAgain.isChecked());
				}
			});
			helpDialog = builder.show();
		}
	}
}
