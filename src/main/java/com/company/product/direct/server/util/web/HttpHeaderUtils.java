package com.company.product.direct.server.util.web;

/**
 * Adds the security headers of the router's responses.
 */
public final class HttpHeaderUtils {

    private HttpHeaderUtils() {
    }

    /**
     * Adds {@code Content-Security-Policy: default-src 'none'}.
     *
     * @param response Where the header is added.
     */
    public static void addStrictContentSecurityPolicyHeader(AddHeaderAware response) {
        // This uses addHeader, not setHeader, so a second call adds a second header instead of
        // replacing the first.
        response.addHeader("Content-Security-Policy", "default-src 'none'");
    }

    /**
     * Adds {@code Strict-Transport-Security: max-age=31536000; includeSubDomains}.
     *
     * @param response Where the header is added.
     */
    public static void addStrictTransportSecurityHeader(AddHeaderAware response) {
        // 31536000 seconds is 365 days. Browsers ignore this header on responses received over
        // plain HTTP.
        response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
    }

    /**
     * Adds {@code X-XSS-Protection: 1; mode=block} and {@code X-Content-Type-Options: nosniff}.
     *
     * @param response Where the headers are added.
     */
    public static void addXssProtectionHeaders(AddHeaderAware response) {
        response.addHeader("X-XSS-Protection", "1; mode=block");
        response.addHeader("X-Content-Type-Options", "nosniff");
    }
}
