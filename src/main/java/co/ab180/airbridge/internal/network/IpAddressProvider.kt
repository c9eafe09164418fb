/*
 * Walks every network interface and its addresses and returns the last non-loopback IPv4 address
 * as text. It returns an empty string when there is none, or when listing the interfaces throws.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.internal.AirbridgeLog
import java.net.NetworkInterface
import java.util.Collections

internal object IpAddressProvider {

    fun getLocalIpAddress(): String {
        var ipv4 = ""
        try {
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(intf.inetAddresses)) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        // IPv6 text forms always contain a colon, so the absence of one marks the
                        // address as IPv4.
                        val isIPV4 = sAddr.indexOf(':') < 0

                        if (isIPV4) {
                            // Each match overwrites the previous one, so the last IPv4 address
                            // found wins.
                            ipv4 = sAddr
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AirbridgeLog.logger.error(e)
        }
        return ipv4
    }
}
