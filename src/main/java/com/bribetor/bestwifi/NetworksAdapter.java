/*
 * Turns a list of ScanResults into list rows for BestWiFiActivity. For each row getView asks the
 * activity's utils whether the SSID is a saved network, derives the security label, reloads the
 * blacklist preference, and fills the SSID, BSSID, saved, ignored, strength, security and
 * frequency views, colouring saved networks blue and open ones green.
 */
package com.bribetor.bestwifi;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.misc.PreferencesUtils;
import com.bribetor.misc.StringUtils;

import java.util.List;

public class NetworksAdapter extends BaseAdapter {
	private final BestWiFiActivity activity;
	private final List<ScanResult> scanResults;
	private final LayoutInflater inflater;
	
	public static final int BLUE =  0xFF0336FF;
	public static final int GREEN =  0xFF43A047;
	public static final int BLACK = 0xFF000000;

	public NetworksAdapter(BestWiFiActivity activity, List<ScanResult> results) {
		this.activity = activity;
		this.scanResults = results;
		this.inflater = (LayoutInflater) activity.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return this.scanResults.size();
	}

	/**
	 * Returns the position itself, not the ScanResult; callers must index the result list
	 * themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row keeps whatever it last showed, which is why every view below is set in
		// both branches: skipping one would leave text or colour from a previous network.
		if (view == null)
			view = this.inflater.inflate(R.layout.listrow, null);
		
		ScanResult scanResult = this.scanResults.get(position);
		boolean savedNetwork = this.activity.utils.isConfiguredNetwork(scanResult.SSID);

		String security = Utils.getScanResultSecurity(scanResult);
		boolean openNetwork = Constants.OPEN.equals(security);

		// Read again for every row; the whole value is trimmed and lowercased before splitting on
		// commas, so "Home,Cafe" becomes home and cafe.
		String blacklistString = PreferencesUtils.loadPreference(this.activity, Constants.BLACKLIST, Constants.DEFAULT_BLACKLIST).trim().toLowerCase();
		String[] blacklist = blacklistString.split(",");
		
		TextView textView = view.findViewById(R.id.ssid);
		textView.setText(scanResult.SSID);
		
		((TextView) view.findViewById(R.id.bssid)).setText("BSSID: " + scanResult.BSSID);
		
		if (savedNetwork) {
			textView.setTextColor(BLUE);
		} else {
			textView.setTextColor(BLACK);
		}
		
		textView = view.findViewById(R.id.saved);
		if (savedNetwork) {
			textView.setText("Yes");
			textView.setTextColor(BLUE);
		} else {
			textView.setText("No ");
			textView.setTextColor(BLACK);
		}
		
		textView = view.findViewById(R.id.ignored);
		if (Utils.isIgnored(scanResult, blacklist)) {
			textView.setText(" (Ignored) ");
		} else {
			textView.setText("");
		}
		
		textView = view.findViewById(R.id.strength);
		// Maps the RSSI to 0..10, the same scale SignalStrengthComparator ranks by.
		int strength = WifiManager.calculateSignalLevel(scanResult.level, Constants.STRENGTH_LEVELS);
		textView.setText(StringUtils.lpad(String.valueOf(strength), ' ', 2));
		
		textView = view.findViewById(R.id.security);
		textView.setText(security);
		if (openNetwork) {
			textView.setTextColor(GREEN);
		} else {
			textView.setTextColor(Color.RED);
		}
		
		textView = view.findViewById(R.id.frequency);
		textView.setText(scanResult.frequency + "");
		
		return view;

	}
}
