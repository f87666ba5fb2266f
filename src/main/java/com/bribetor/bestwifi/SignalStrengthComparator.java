/*
 * Orders scan results strongest first by their 0..10 signal level, optionally adding
 * bandPreferAmount to networks on one band, where 5 GHz means a frequency of 5000 MHz or more.
 * With prefer5GhzNetworks and an amount of 5, a level-7 result at 2437 and a level-4 result at
 * 5180 compare as 7 against 9, so the 5 GHz one sorts first.
 */
package com.bribetor.bestwifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Comparator;

public class SignalStrengthComparator implements Comparator<ScanResult> {
	private final boolean prefer5GhzNetworks;
	private final boolean prefer2_4GhzNetworks;
	private final int bandPreferAmount;
	public static final int FIVE_GHZ_THRESHOLD = 5000;
	
	public SignalStrengthComparator(boolean prefer5GhzNetworks, boolean prefer2_4GhzNetworks, int bandPreferAmount) {
		this.prefer5GhzNetworks = prefer5GhzNetworks;
		this.prefer2_4GhzNetworks = prefer2_4GhzNetworks;
		this.bandPreferAmount = bandPreferAmount;
	}
	
	@Override
	public int compare(ScanResult leftSide, ScanResult rightSide) {
		int leftStrength = WifiManager.calculateSignalLevel(leftSide.level, Constants.STRENGTH_LEVELS);
		int rightStrength = WifiManager.calculateSignalLevel(rightSide.level, Constants.STRENGTH_LEVELS);
		
		// If both flags are set only the 5 GHz preference applies.
		if (prefer5GhzNetworks) {
			if (leftSide.frequency >= FIVE_GHZ_THRESHOLD) {  // >= 5 GHz network
				leftStrength += bandPreferAmount;
			}
			if (rightSide.frequency >= FIVE_GHZ_THRESHOLD) {  // >= 5 GHz network
				rightStrength += bandPreferAmount;
			}
		} else if (prefer2_4GhzNetworks) {
			if (leftSide.frequency < FIVE_GHZ_THRESHOLD) {  // < 5 GHz network
				leftStrength += bandPreferAmount;
			}
			if (rightSide.frequency < FIVE_GHZ_THRESHOLD) {  // < 5 GHz network
				rightStrength += bandPreferAmount;
			}
			
		}
		
		return Integer.compare(rightStrength, leftStrength);  // NOTE THIS IS WHAT MAKES IT SORT IN DESC. STRENGTH ORDER
	}

}
