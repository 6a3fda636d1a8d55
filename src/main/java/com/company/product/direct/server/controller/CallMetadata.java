package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the router knows of a call beside its parameters: the request, the response, the
 * client's address and the uploaded files. A remoting method receives it as a parameter.
 */
public class CallMetadata {

    private final WrappedHttpRequest request;
    private final WrappedHttpResponse response;
    private final String address;
    /**
     * Keyed by File, whose equals compares paths, so a new File for the same staged path still
     * finds its name.
     */
    private final Map<File, String> originalFileNames = new HashMap<>();
    /**
     * Null until setOriginalFiles is called, so callers must check before iterating.
     */
    private List<UploadFileInfo> originalFiles;
    private String responseCustomFileName;

    /**
     * @param request The request of the call.
     * @param response The response of the call.
     * @param address The client's address.
     */
    public CallMetadata(WrappedHttpRequest request, WrappedHttpResponse response, String address) {
        // None of the arguments is checked for null.
        this.request = request;
        this.response = response;
        this.address = address;
    }

    /**
     * @return The request of the call.
     */
    public WrappedHttpRequest getRequest() {
        return request;
    }

    /**
     * @return The response of the call.
     */
    public WrappedHttpResponse getResponse() {
        return response;
    }

    /**
     * @return The client's address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return The uploaded file parts, or null when the call is not multipart.
     */
    public List<UploadFileInfo> getOriginalFiles() {
        return originalFiles;
    }

    /**
     * @param originalFiles The uploaded file parts.
     */
    public void setOriginalFiles(List<UploadFileInfo> originalFiles) {
        this.originalFiles = originalFiles;
    }

    /**
     * Records the original name of an uploaded file under the file it was staged in.
     *
     * @param file The staged file.
     * @param originalFileName The (sanitised) original name.
     */
    public void addOriginalFileName(File file, String originalFileName) {
        // A second name for the same path replaces the first. HashMap is not synchronised, so fill
        // and read it on the thread serving the call.
        originalFileNames.put(file, originalFileName);
    }

    /**
     * @param file A staged file.
     * @return The original name of the uploaded file staged there, or null.
     */
    public String getOriginalFileName(File file) {
        return originalFileNames.get(file);
    }

    /**
     * @return The name under which a returned file is sent, or null for the file's own name.
     */
    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    /**
     * @param responseCustomFileName The name under which a returned file is sent.
     */
    public void setResponseCustomFileName(String responseCustomFileName) {
        this.responseCustomFileName = responseCustomFileName;
    }
}
