/*
 * Reads the device's MAC address in two steps. It first asks WifiManager for the connection info.
 * When that yields nothing or only FIXED_MAC_ADDRESS, it falls back to the network interface named
 * WIFI_INTERFACE_NAME and formats that interface's hardware address bytes itself. A
 * SocketException while listing interfaces is logged and gives null.
 */
package com.evsania.hemm.app.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Reads this device's Wi-Fi MAC address.
 */
public class MacAddressUtils {

    private static final String TAG = MacAddressUtils.class.getSimpleName();

    /**
     * Since Android 6 WifiInfo answers this fixed address instead of the real one.
     */
    private static final String FIXED_MAC_ADDRESS = "02:00:00:00:00:00";

    private static final String WIFI_INTERFACE_NAME = "wlan0";

    /**
     * The MAC address as "XX:XX:XX:XX:XX:XX", or null when none can be read.
     */
    public static String recupAdresseMAC(WifiManager wifiManager) {
        String macAddress = null;

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
            }
        }

        // Fallback when the Wi-Fi service gave no address or the placeholder one.
        if (macAddress == null || FIXED_MAC_ADDRESS.equals(macAddress)) {
            macAddress = getMacAddressByInterface();
        }

        return macAddress;
    }

    private static String getMacAddressByInterface() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return null;
            }

            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // Only the interface with this name is read, case ignored; when none matches, the
                // loop ends and the method answers null.
                if (!WIFI_INTERFACE_NAME.equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }

                byte[] macBytes = networkInterface.getHardwareAddress();
                // The first matching interface settles the answer: with no hardware address the
                // result is null without looking further.
                if (macBytes == null || macBytes.length == 0) {
                    return null;
                }

                StringBuilder builder = new StringBuilder();
                for (byte b : macBytes) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // %02X gives two upper-case hex digits per byte, and a negative byte is
                    // formatted unsigned, so byte -1 prints FF rather than a sign-extended value.
                    builder.append(String.format("%02X", b));
                }
                return builder.toString();
            }
        } catch (SocketException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }
}
