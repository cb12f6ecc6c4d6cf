/*
 * Tells whether the device looks online by scanning its network interfaces. A static override
 * skips the scan when it is set. The class has no instances and keeps no other state.
 */
package com.garvevik.bluejay;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityChecker {

    /**
     * When set, the answer isConnected gives without looking. Tests set it: the network of the
     * machine running them is not the device's.
     */
    static Boolean connected;

    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        if (connected != null) {
            return connected;
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can give null when the machine has no interfaces, and that case
            // reads as offline. The first interface that is up and not loopback ends the scan.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failed lookup is printed and then counts as not connected.
            e.printStackTrace();
        }
        return false;
    }
}
