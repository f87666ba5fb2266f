/*
 * Checks the network rules in Utils and SignalStrengthComparator on the stub scan results, outside
 * any screen. Before each test the networks are loaded and put in range, and the scan results are
 * sorted once; utils is given the configured networks, which it uses to tell saved networks from
 * others. findBestNetwork takes the sorted list, so its picks depend on that order, and it sets
 * the flag that isBestNetworkIsConfigured reads afterwards.
 */
package com.bribetor.bestwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
	/**
	 * Stands for a blacklist with no entries, for the tests where nothing should be skipped.
	 */
	private static final String[] NO_BLACKLIST = { "" };
	private final Utils utils = new Utils();
	private List<ScanResult> found;

	@Before
	public void setUp() throws Exception {
		Host.networksFromFile(MainScreenTest.NETWORKS);
		Host.inRange();
		found = Host.wifi().getScanResults();
		// This sort fixes the order that findBestNetwork sees in every test;
		// bandPreferenceLiftsThePreferredBand sorts again with other settings.
		found.sort(new SignalStrengthComparator(false, false, 5));
		utils.setConfiguredNetworks(Host.wifi().getConfiguredNetworks());
	}

	private ScanResult scanResult(String ssid) {
		// get() throws if the SSID is absent, so every name asked for must be in the stub file.
		return found.stream().filter(result -> result.SSID.equals(ssid)).findFirst().get();
	}

	private static String order(List<ScanResult> results) {
		return results.stream().map(result -> result.SSID).collect(Collectors.joining(","));
	}

	@Test
	public void findBestNetworkKeepsToSavedFallsBackToOpenAndSkipsBlacklist() {
		assertEquals("HomeNet-5G", utils.findBestNetwork(found, true, NO_BLACKLIST).getSSID());
		assertTrue(utils.isBestNetworkIsConfigured());
		assertEquals("CoffeeShop", utils.findBestNetwork(found, false, NO_BLACKLIST).getSSID());
		assertFalse(utils.isBestNetworkIsConfigured());
		// Entries are trimmed before matching, so " homenet-5g " skips HomeNet-5G, and only saved
		// networks count, so Office is picked.
		assertEquals("Office", utils.findBestNetwork(found, true, " homenet-5g ,coffee".split(",")).getSSID());
		Network none = utils.findBestNetwork(found, true, "homenet,office".split(","));
		// When nothing is left, the result is a placeholder with SSID "None" and frequency -1, not
		// null.
		assertEquals("None", none.getSSID());
		assertEquals(-1, none.getFrequency());
	}

	@Test
	public void savedNetworkFoundWithoutTheSavedRuleIsStillConnectedAsSaved() {
		// With CoffeeShop gone, allowing unsaved networks still picks HomeNet-5G, and it is
		// flagged as configured.
		found.remove(scanResult("CoffeeShop"));

		assertEquals("HomeNet-5G", utils.findBestNetwork(found, false, NO_BLACKLIST).getSSID());
		assertTrue(utils.isBestNetworkIsConfigured());
	}

	@Test
	public void securityIsTheMostSpecificModeInTheCapabilities() {
		assertEquals("Open", Utils.getScanResultSecurity(scanResult("CoffeeShop")));
		assertEquals("WEP", Utils.getScanResultSecurity(scanResult("OldRouter")));
		assertEquals("WPA", Utils.getScanResultSecurity(scanResult("Neighbour")));
		assertEquals("WPA2", Utils.getScanResultSecurity(scanResult("Office")));
		scanResult("Office").capabilities = "[WPA2-PSK-CCMP][WPA-EAP-CCMP][ESS]";
		// An EAP entry wins over WPA2 when both appear.
		assertEquals("WPA-EAP", Utils.getScanResultSecurity(scanResult("Office")));
	}

	@Test
	public void blacklistMatchesTrimmedLowerCaseSsidOrBssid() {
		assertTrue(Utils.isIgnored(scanResult("Office"), " office ".split(",")));
		assertTrue(Utils.isIgnored(scanResult("Office"), "x, 44:03".split(",")));
		// Blacklist entries are not lower-cased, so "OFFICE" misses; only the SSID side is
		// lower-cased before comparing.
		assertFalse(Utils.isIgnored(scanResult("Office"), "OFFICE".split(",")));
		// The -1 limit keeps the two blank entries, and blank entries match nothing.
		assertFalse(Utils.isIgnored(scanResult("Office"), ",".split(",", -1)));
		assertTrue(Utils.isIgnored(Host.wifi().getConnectionInfo(), "x,homenet".split(",")));
		assertFalse(Utils.isIgnored(Host.wifi().getConnectionInfo(), "office".split(",")));
	}

	@Test
	public void bandPreferenceLiftsThePreferredBand() {
		found.sort(new SignalStrengthComparator(true, false, 2));
		assertEquals("HomeNet-5G,CoffeeShop,Office,Neighbour,HomeNet,OldRouter", order(found));

		found.sort(new SignalStrengthComparator(false, true, 5));
		// With these settings HomeNet-5G drops to fourth, so the first flag is the one that lifts
		// it to the top, as the other two sorts show.
		assertEquals("CoffeeShop,Office,Neighbour,HomeNet-5G,HomeNet,OldRouter", order(found));

		found.sort(new SignalStrengthComparator(true, true, 5));
		assertEquals("HomeNet-5G,CoffeeShop,Office,Neighbour,HomeNet,OldRouter", order(found));
	}
}
