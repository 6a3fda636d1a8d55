package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvalidParameterValueException;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;

/**
 * Static helpers for multipart-upload validation: size caps, rejection of
 * path-like filenames and detection of implicit ({@code CallMetadata} /
 * file) parameter slots. All members are static — the class exposes no state.
 */
final class UploadValidationUtils {

    private UploadValidationUtils() {
        // utility class — no instances
    }

    /**
     * Per-file and aggregate size enforcement for uploaded files of a single
     * request.
     *
     * @param fileParam the uploaded file to check.
     * @param aggregateSoFar bytes accumulated from the files already checked
     *                       for this request.
     * @param maxPerFileBytes per-file cap (in bytes).
     * @param maxAggregateBytes per-request aggregate cap (in bytes).
     * @return the new aggregate (i.e. {@code aggregateSoFar + fileParam.getSize()})
     *         when both caps pass, or {@code aggregateSoFar} unchanged when the
     *         size is unknown.
     * @throws ExtDirectSupportInvalidParameterValueException if either cap is
     *                                                        exceeded.
     */
    static long enforceUploadSize(UploadFileInfo fileParam, long aggregateSoFar,
            long maxPerFileBytes, long maxAggregateBytes)
            throws ExtDirectSupportInvalidParameterValueException {
        long size = fileParam.getSize();
        if (size < 0) {
            // Unknown size: no contribution to the aggregate, caps skipped.
            return aggregateSoFar;
        }
        if (size > maxPerFileBytes) {
            throw new ExtDirectSupportInvalidParameterValueException(
                    "Uploaded file exceeds the per-file size cap of "
                            + maxPerFileBytes + " bytes.");
        }
        long updated = aggregateSoFar + size;
        if (updated > maxAggregateBytes) {
            throw new ExtDirectSupportInvalidParameterValueException(
                    "Aggregate upload size in this request exceeds the cap of "
                            + maxAggregateBytes + " bytes.");
        }
        return updated;
    }

    /**
     * Sanitises a client-supplied upload filename.
     *
     * <p>Returns the constant {@code "upload"} if the filename is null or
     * empty, contains a NUL byte, a path separator ({@code /} or {@code \})
     * or {@code ".."}, or cannot be parsed as a path. Otherwise returns the
     * basename of the filename, or {@code "upload"} if that basename is empty.
     */
    static String sanitiseUploadFilename(String originalFilename) {
        if (originalFilename == null || originalFilename.isEmpty()) {
            return "upload";
        }
        // Reject the most common attack shapes up front.
        if (originalFilename.indexOf('\u0000') >= 0
                || originalFilename.indexOf('/') >= 0
                || originalFilename.indexOf('\\') >= 0
                || originalFilename.contains("..")) {
            return "upload";
        }
        try {
            String basename = Paths.get(originalFilename).getFileName().toString();
            return basename.isEmpty() ? "upload" : basename;
        } catch (InvalidPathException e) {
            return "upload";
        }
    }

    /**
     * Counts the method parameter slots that are not read from the request
     * payload: every {@code CallMetadata} slot, plus {@code File} and
     * {@code File[]} slots when {@code files} is non-null.
     */
    static int countImplicitSlots(Class<?>[] signature, List<UploadFileInfo> files) {
        int count = 0;
        for (Class<?> type : signature) {
            if (isImplicitSlot(type, files)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of non-implicit slots up to and including the <em>last</em>
     * primitive-typed slot in {@code signature}, i.e. the minimum number of
     * JSON values a request must supply so every primitive slot receives a
     * value.
     *
     * <p>Implicit slots ({@code CallMetadata} and {@code File}/{@code File[]}
     * with non-null files) are skipped by the position counter, so a layout
     * like {@code (CallMetadata, CallMetadata, long, long, long, long)}
     * requires {@code 4}.
     *
     * <p>Interleaved reference / primitive layouts like
     * {@code (String, long, boolean)} require {@code 3} (the trailing
     * boolean), not the number of primitive slots.
     *
     * @param signature the controller-method parameter types
     * @param files the uploaded files supplied by the caller (used only to
     *              detect whether {@code File}-typed slots will receive an
     *              injected file rather than being read from JSON)
     * @return the minimum JSON value count, or 0 when the signature has no
     *         primitive slots.
     */
    static int countRequiredJsonValues(Class<?>[] signature, List<UploadFileInfo> files) {
        int posLast = 0; // 1-indexed position of the LAST primitive slot
        int pos = 0;     // 1-indexed position counter
        for (Class<?> type : signature) {
            if (isImplicitSlot(type, files)) {
                continue;
            }
            pos++;
            if (type.isPrimitive()) {
                posLast = pos;
            }
        }
        return posLast;
    }

    private static boolean isImplicitSlot(Class<?> type, List<UploadFileInfo> files) {
        if (CallMetadata.class.equals(type)) {
            return true;
        }
        if (files == null) {
            return false;
        }
        return File.class.equals(type) || File[].class.equals(type);
    }
}
