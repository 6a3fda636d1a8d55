package com.company.product.direct.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Static HTTP helpers of the router.
 */
public final class ExtDirectHttpUtils {

    private ExtDirectHttpUtils() {
    }

    /**
     * Finds the client's public address in an {@code X-Forwarded-For} value. Only IPv4 and
     * IPv6 literals count; no name is looked up.
     *
     * @param forwardedFor The header's value: addresses separated by commas.
     * @return The first address that is not private, loopback, link-local or unique-local,
     *         or null when there is none.
     */
    public static String findNonPrivateIpAddress(String forwardedFor) {
        // A null value throws NullPointerException. An empty value gives one empty candidate,
        // which is skipped, so the result is null.
        for (String candidate : forwardedFor.split(",")) {
            String address = candidate.trim();

            // The literal check runs first, so getByName never looks up a host name over DNS.
            if (!InetAddressUtils.isIPv4Address(address) && !InetAddressUtils.isIPv6Address(address)) {
                continue;
            }

            try {
                InetAddress inet = InetAddress.getByName(address);
                // InetAddress has no check for unique-local addresses (fc00::/7), so the first
                // byte is masked with 0xfe and compared with 0xfc.
                boolean uniqueLocal = inet.getAddress().length == 16 && (inet.getAddress()[0] & 0xfe) == 0xfc;

                if (!inet.isSiteLocalAddress() && !inet.isLoopbackAddress() && !inet.isLinkLocalAddress()
                        && !inet.isAnyLocalAddress() && !uniqueLocal) {
                    return address;
                }
            } catch (UnknownHostException e) {
                // Not an address after all: skipped.
            }
        }

        return null;
    }
}
