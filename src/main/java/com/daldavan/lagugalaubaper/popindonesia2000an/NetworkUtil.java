package com.daldavan.lagugalaubaper.popindonesia2000an;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {

    /**
     * Called with no Context, so this asks the machine itself: true when some network interface
     * other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces cannot be read, so no network is assumed.
        }
        return false;
    }
}
