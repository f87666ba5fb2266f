package com.bribetor.bestwifi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Robolectric's WifiManager shadow gives every signal one fixed level; this one lets Android's own
 * calculateSignalLevel run, so stronger networks get higher levels as on a device.
 */
@Implements(WifiManager.class)
public class RealSignalLevelShadow extends ShadowWifiManager {

	@Implementation
	protected static int calculateSignalLevel(int rssi, int numLevels) {
		return reflector(WifiManagerReflector.class).calculateSignalLevel(rssi, numLevels);
	}

	@ForType(WifiManager.class)
	interface WifiManagerReflector {
		@Static
		@Direct
		int calculateSignalLevel(int rssi, int numLevels);
	}
}
