/*
 * Connects the device to a WPA2 Wi-Fi network from an SSID and a passphrase, choosing the method
 * by API level. On Android 10 and later it files a network request carrying a
 * WifiNetworkSpecifier, and binds the whole process to the network once it becomes available. On
 * earlier versions it reuses or adds a saved WifiConfiguration and enables it. Neither path
 * reports success or failure back to the caller.
 */
package com.melmelor;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.util.Collections;
import java.util.List;

/**
 * 根据Android版本分别实现基于 WifiConfiguration 和 NetworkSpecifier 的Wifi连接
 */
public class WifiConnector {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public WifiConnector(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void connectWithSpecifier(String ssid, String password) {
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(ssid).setWpa2Passphrase(password);
        WifiNetworkSpecifier specifier = builder.build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier).build();

        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // After binding, all of this process's network traffic goes through this Wi-Fi
                // network, not the system default.
                connectivityManager.bindProcessToNetwork(network);
            }
        });
    }

    private void connectLegacy(String ssid, String password) {
        // The legacy API stores SSIDs and ASCII passphrases wrapped in double quotes, so MyNet is
        // matched and saved as "MyNet" with the quotes.
        String quotedSsid = "\"" + ssid + "\"";
        String quotedPassword = "\"" + password + "\"";
        int networkId = -1;

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // With Wi-Fi off the list comes back null and counts as empty.
        if (configuredNetworks == null) configuredNetworks = Collections.emptyList();
        for (WifiConfiguration configuration : configuredNetworks) {
            // When a saved entry matches, its stored key is used as it is, and the password passed
            // in is ignored.
            if (configuration.SSID.equals(quotedSsid)) {
                networkId = configuration.networkId;
                break;
            }
        }

        if (networkId == -1) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quotedSsid;
            configuration.preSharedKey = quotedPassword;

            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // addNetwork returns the new entry's id, or -1 when it fails.
            networkId = wifiManager.addNetwork(configuration);
        }

        // Passing true disables the other saved networks, so the device tries to join only this
        // one.
        wifiManager.enableNetwork(networkId, true);
    }

    public void connect(String ssid, String password) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithSpecifier(ssid, password);
        }
        else {
            connectLegacy(ssid, password);
        }
    }
}
