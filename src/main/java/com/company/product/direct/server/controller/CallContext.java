package com.company.product.direct.server.controller;

/**
 * Holds the {@link CallMetadata} of the call that the running thread is serving.
 */
public final class CallContext {

    /**
     * Only the thread serving the call sees the metadata; threads it starts do not inherit it.
     */
    private static final ThreadLocal<CallMetadata> CALL_METADATA = new ThreadLocal<>();

    private CallContext() {
    }

    /**
     * Sets the metadata of the current call; null clears it.
     *
     * @param callMetadata The metadata, or null.
     */
    public static void setCallMetadata(CallMetadata callMetadata) {
        if (callMetadata == null) {
            // remove() rather than set(null), so a pooled thread keeps no entry after the call.
            CALL_METADATA.remove();
        } else {
            CALL_METADATA.set(callMetadata);
        }
    }

    /**
     * @return The metadata of the current call, or null outside a call.
     */
    public static CallMetadata getCallMetadata() {
        return CALL_METADATA.get();
    }
}
