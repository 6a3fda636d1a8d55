package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Static helpers of the router: its Gson, error descriptions and digests.
 */
public final class ExtDirectUtils {

    private ExtDirectUtils() {
    }

    /**
     * @param adaptors The type adaptors to register.
     * @return A Gson with each adaptor registered.
     */
    public static Gson createGson(List<RuntimeTypeAdaptor> adaptors) {
        GsonBuilder builder = new GsonBuilder();
        // Each adaptor is registered as a TypeAdapterFactory. An empty list gives a plain default
        // Gson.
        adaptors.forEach(builder::registerTypeAdapterFactory);
        return builder.create();
    }

    /**
     * @param t An error.
     * @return The error's message, or null when it has none.
     */
    public static String getDescription(Throwable t) {
        // Only the top-level message is used; causes are not consulted.
        return t == null ? null : t.getMessage();
    }

    /**
     * @param text The text to digest, as UTF-8.
     * @return The lowercase hex SHA-256 digest.
     * @throws NoSuchAlgorithmException When the platform has no SHA-256.
     */
    public static String sha256(String text) throws NoSuchAlgorithmException {
        return digest("SHA-256", text);
    }

    /**
     * @param text The text to digest, as UTF-8.
     * @return The lowercase hex MD5 digest.
     * @throws NoSuchAlgorithmException When the platform has no MD5.
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
        // HexFormat.of() gives lowercase hex with no separators. For example, 32 bytes of SHA-256
        // become 64 characters, and 16 bytes of MD5 become 32.
        return HexFormat.of().formatHex(
                MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
