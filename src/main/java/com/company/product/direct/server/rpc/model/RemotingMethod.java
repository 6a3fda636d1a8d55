package com.company.product.direct.server.rpc.model;

import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * One remoting method of an action. Only its name and its len (the number of values a
 * client sends) are written into the API descriptor; the rest is the router's.
 */
public class RemotingMethod {

    /**
     * Parameters of exactly these types are filled by the router rather than sent by the client,
     * so they do not count towards len.
     */
    private static final List<Class<?>> IMPLICIT_PARAMETER_TYPES =
            List.of(CallMetadata.class, File.class, File[].class);

    private final String name;
    private final int len;
    /**
     * Gson skips transient fields by default, so only name and len appear in the descriptor.
     */
    private final transient Method method;
    private final transient boolean batchingAllowed;
    private final transient boolean skipResponseWrite;
    private final transient boolean deleteFile;
    private final transient boolean useMultipartResponse;

    /**
     * @param method The Java method.
     * @param annotation Its {@link RemotingApiMethod} annotation.
     */
    public RemotingMethod(Method method, RemotingApiMethod annotation) {
        this.name = method.getName();
        // Types must match exactly, so a File subclass or a List of files counts as a client
        // value. For example, (CallMetadata, String, int) gives len 2.
        this.len = (int) Arrays.stream(method.getParameterTypes())
                .filter(type -> !IMPLICIT_PARAMETER_TYPES.contains(type)).count();
        this.method = method;
        // The value is stored inverted: the annotation disables batching, while this field allows
        // it.
        this.batchingAllowed = !annotation.disableBatching();
        this.skipResponseWrite = annotation.skipResponseWrite();
        this.deleteFile = annotation.killFile();
        this.useMultipartResponse = annotation.useMultipartResponse();
    }

    /**
     * @return The Java method.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * @return Whether the method may be called inside a batch.
     */
    public boolean isBatchingAllowed() {
        return batchingAllowed;
    }

    /**
     * @return Whether nothing is written when the method returns null.
     */
    public boolean getSkipResponseWrite() {
        return skipResponseWrite;
    }

    /**
     * @return Whether a returned file is deleted after sending.
     */
    public boolean isDeleteFile() {
        return deleteFile;
    }

    /**
     * @return Whether the result is sent as a multipart body.
     */
    public boolean isUseMultipartResponse() {
        return useMultipartResponse;
    }
}
