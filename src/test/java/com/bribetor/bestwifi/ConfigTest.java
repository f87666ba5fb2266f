/*
 * Robolectric tests of the Config screen: widgets filled from saved preferences, Save writing them
 * back, Set defaults and Cancel, the checkboxes that enable or hide other widgets, and the help
 * dialog shown on opening. Preferences are read and written through PreferencesUtils, so the
 * assertions check the same file the app uses.
 */
package com.bribetor.bestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bribetor.misc.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * setup() runs the activity through create, start and resume, which is when the help dialog
	 * appears.
	 */
	private static Config open() {
		return Robolectric.buildActivity(Config.class).setup().get();
	}

	@Test
	public void appSettingsMenuOpensConfigWhichLoadsAndSavesSettings() throws Exception {
		// Saved before the screen opens so the loaded values must show up in its widgets.
		PreferencesUtils.savePreference(Host.app(), "backgroundScanInterval", 45);
		PreferencesUtils.savePreference(Host.app(), "blacklist", "office");
		Host.allow();
		Host.service();
		BestWiFiActivity activity = (BestWiFiActivity) Host.launch();
		shadowOf(activity).clickMenuItem(0);
		// Robolectric does not start activities by itself, so the intent recorded by menu item 0
		// is built into a Config by hand.
		Config config = Robolectric.buildActivity(Config.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		Spinner interval = config.findViewById(R.id.spBackgroundScanInterval);
		assertEquals("45", interval.getSelectedItem());
		assertEquals("office", ((EditText) config.findViewById(R.id.textBlacklist)).getText().toString());
		((CheckBox) config.findViewById(R.id.cbBackgroundScan)).setChecked(true);
		// The assertion below expects index 9 of the interval spinner to save the value 10.
		interval.setSelection(9);
		((EditText) config.findViewById(R.id.textBlacklist)).setText(" office,cafe ");
		config.findViewById(R.id.buttonSaveConfig).performClick();

		assertTrue(PreferencesUtils.loadPreference(Host.app(), "backgroundScan", false));
		assertEquals(10, PreferencesUtils.loadPreference(Host.app(), "backgroundScanInterval", 0));
		assertEquals("office,cafe", PreferencesUtils.loadPreference(Host.app(), "blacklist", ""));
		// Save also finishes the screen.
		assertTrue(config.isFinishing());
	}

	@Test
	public void setDefaultsThenCancelStoresNothing() {
		PreferencesUtils.savePreference(Host.app(), "backgroundScan", true);
		PreferencesUtils.savePreference(Host.app(), "postBootDelay", 100);
		Config config = open();

		// Set defaults changes only the widgets; the preferences are checked unchanged after
		// Cancel.
		config.findViewById(R.id.buttonSetDefault).performClick();
		assertFalse(((CheckBox) config.findViewById(R.id.cbBackgroundScan)).isChecked());
		assertEquals("10", ((Spinner) config.findViewById(R.id.spPostBootDelay)).getSelectedItem());
		config.findViewById(R.id.buttonCancelConfig).performClick();

		assertTrue(PreferencesUtils.loadPreference(Host.app(), "backgroundScan", false));
		assertEquals(100, PreferencesUtils.loadPreference(Host.app(), "postBootDelay", 0));
		assertTrue(config.isFinishing());
	}

	@Test
	public void bandBoxesExcludeEachOtherAndEnableTheAmount() {
		Config config = open();
		CheckBox fiveGhz = config.findViewById(R.id.cbPrefer5GhzNetworks);
		CheckBox twoGhz = config.findViewById(R.id.cbPrefer2_4GhzNetworks);
		Spinner amount = config.findViewById(R.id.spBandPreferAmount);
		// The amount spinner is disabled while neither band box is checked.
		assertFalse(amount.isEnabled());

		fiveGhz.setChecked(true);
		assertTrue(amount.isEnabled());
		// Checking the 2.4 GHz box clears the 5 GHz box, and the amount stays enabled because one
		// box is still checked.
		twoGhz.setChecked(true);
		assertFalse(fiveGhz.isChecked());
		assertTrue(amount.isEnabled());
		twoGhz.setChecked(false);
		assertFalse(amount.isEnabled());
	}

	@Test
	public void savedOnlyHidesPreferSaved() {
		Config config = open();
		CheckBox savedOnly = config.findViewById(R.id.cbSavedNetworksOnly);
		View preferSaved = config.findViewById(R.id.cbPreferSavedNetworks);
		// Prefer-saved is hidden while saved-only is checked, which is its state on a fresh open.
		assertEquals(View.GONE, preferSaved.getVisibility());

		savedOnly.setChecked(false);
		assertEquals(View.VISIBLE, preferSaved.getVisibility());
	}

	@Test
	public void helpDialogCanBeTurnedOff() {
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
		MainScreenTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(PreferencesUtils.loadPreference(Host.app(), "dontShowHelpPage", false));

		// Counting shown dialogs before and after the second open proves no new help dialog
		// appeared once the skip box was saved.
		int shown = ShadowDialog.getShownDialogs().size();
		open();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
