/*
 * Picks a network to prefer from a Wi‑Fi scan and describes the device's current connection as
 * display strings. findBestNetwork walks the scan results in list order and takes the first one
 * that is not ignored and is either a saved network or, when configuredOnly is false, an open one.
 * It remembers that ScanResult and whether it was saved, for later reads through the getters.
 * Saved networks come from setConfiguredNetworks, so that must be called first; until then only
 * open networks can qualify. The static helpers classify security, strip quotes from SSIDs, clamp
 * values and format network info.
 */
package com.bribetor.bestwifi;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class Utils
{
    private List<WifiConfiguration> mConfiguredNetworks;
    private ScanResult mScanResultBestNetwork;
    /**
     * Volatile so a read through isBestNetworkIsConfigured on another thread sees the latest
     * value.
     */
    private volatile boolean mbBestNetworkIsConfigured;

    /**
     * Clamps value into [min, max]; e.g. rangeCheck(150, 0, 100) gives max(0,150)=150, then
     * min(100,150)=100. If min exceeds max, the result is max.
     */
    public static int rangeCheck(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

    public boolean isBestNetworkIsConfigured() {
        return mbBestNetworkIsConfigured;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return mConfiguredNetworks;
    }

    public void setConfiguredNetworks(List<WifiConfiguration> configuredNetworks) {
        mConfiguredNetworks = configuredNetworks;
    }

    public Network findBestNetwork(List<ScanResult> scanResults, boolean configuredOnly, String[] ignoreNetworkList) {
        for(ScanResult result:scanResults) {
            // No ranking is done: the first qualifying entry wins, so the caller's ordering of
            // scanResults decides which network is chosen.
            if(!isIgnored(result,ignoreNetworkList) &&
                (isConfiguredNetwork(result.SSID) || (!configuredOnly && "Open".equals(getScanResultSecurity(result))))) {
                mbBestNetworkIsConfigured = isConfiguredNetwork(result.SSID);
                String ssid = result.SSID;
                if (ssid == null || ssid.trim().length() == 0) {
                    ssid = "None";
                }
                // These fields change only when a match is found; with no match they keep the
                // values from the previous call.
                mScanResultBestNetwork = result;
                return new Network(ssid, result.BSSID, result.frequency);
            }
        }
        // A frequency of -1 together with "None" marks that no network qualified.
        return new Network("None","None",-1);
    }

    protected boolean isConfiguredNetwork(String strSSID) {
        if(mConfiguredNetworks == null) {
            return false;
        }
        for(WifiConfiguration network: mConfiguredNetworks) {
            // The saved SSID is passed through cleanSSID before comparing, but the scan SSID is
            // compared as is, case-sensitively.
            if(cleanSSID(network.SSID).equals(strSSID)) {
                return true;
            }
        }
        return false;
    }

    public ScanResult getScanResultBestNetwork() {
        return mScanResultBestNetwork;
    }

    public static String getScanResultSecurity(ScanResult scanResult) {
        final String[] securityModes = { "WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X" };
        String cap = scanResult.capabilities;

        // Check from the end so the most specific mode wins
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return "Open";
    }

    public static String cleanSSID(String ssid) {
        if(ssid == null) {
            return "";
        } else {
            // Removes every double quote in the string, not only the surrounding pair; null
            // becomes an empty string.
            return ssid.replace("\"", "").trim();
        }
    }

    public static String getCurrentNetworkSSID(WifiManager wifiManager) {
        String ssid;
        if(wifiManager.isWifiEnabled()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if(info!=null && info.getSSID() != null) {
                ssid = cleanSSID(info.getSSID());
                // While the connection is still forming, the state name is appended, giving for
                // example "Home (ASSOCIATING)".
                if (info.getSupplicantState() != SupplicantState.COMPLETED) {
                    ssid += " ("+ info.getSupplicantState().toString()+")";
                }
            } else {
                ssid = "None";
            }
        } else {
            ssid = "WiFi off";
        }
        return ssid;
    }

    public static String getCurrentNetworkBSSID(WifiManager wifiManager) {
        String bssid;
        if(wifiManager.isWifiEnabled()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if(info!=null && info.getBSSID() != null) {
                bssid = info.getBSSID();
                if (info.getSupplicantState() != SupplicantState.COMPLETED) {
                    bssid += " ("+ info.getSupplicantState().toString()+")";
                }
            } else {
                bssid = "None";
            }
        } else {
            bssid = "WiFi off";
        }
        return bssid;
    }

    public static boolean isIgnored(WifiInfo wifiInfo, String[] ignoreNetworkList) {
        for (String ignoredNetwork: ignoreNetworkList) {
            ignoredNetwork = ignoredNetwork.trim();
            // Blank entries are skipped. The SSID and BSSID are lowercased before the substring
            // test, but the entry is only trimmed, so entry "home" also matches an SSID such as
            // "MyHome5G".
            if (ignoredNetwork.length() > 0 &&
                 (wifiInfo.getSSID().toLowerCase().contains(ignoredNetwork) || wifiInfo.getBSSID().toLowerCase().contains(ignoredNetwork))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIgnored(ScanResult scanResult, String[] ignoreNetworkList) {
        for (String ignoredNetwork: ignoreNetworkList) {
            ignoredNetwork = ignoredNetwork.trim();
            // Same rule as the WifiInfo overload: substring match on the lowercased SSID or BSSID.
            if (ignoredNetwork.length() > 0 &&
                (scanResult.SSID.toLowerCase().contains(ignoredNetwork) || scanResult.BSSID.toLowerCase().contains(ignoredNetwork))) {
                return true;
            }
        }
        return false;
    }

    public static String formatWiFiInfo(WifiInfo info)
    {
        return "SSID="+info.getSSID()+" BSSID="+info.getBSSID()+" Freq="+info.getFrequency();
    }

    public static String formatNetwork(Network network)
    {
        return "SSID="+network.getSSID()+" BSSID="+network.getBSSID()+" Freq="+network.getFrequency();
    }

}
