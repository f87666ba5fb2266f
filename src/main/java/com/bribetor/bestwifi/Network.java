/*
 * Immutable value holding one network's SSID, BSSID and frequency, fixed in the constructor and
 * read back through getters.
 */
package com.bribetor.bestwifi;

public class Network {
	
	private final String ssid;
	private final String bssid;
	private final int frequency;
	
	public Network(String ssid, String bssid, int frequency) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.frequency = frequency;
	}
	
	public String getBSSID() {
		return this.bssid;
	}

	public String getSSID() {
		return this.ssid;
	}
	
	public int getFrequency() {
		return this.frequency;
	}
}
