package com.company.product.direct.dto;

/**
 * One Ext.Direct call as the client sends it, read by Gson from the request body or
 * filled from the fields of a multipart form.
 */
public class ExtDirectApiRequest {

    /**
     * Gson matches these fields to JSON keys by name, so renaming one leaves it null for every
     * call.
     */
    private String action;
    private String method;
    /**
     * The tid is kept as a string and copied unchanged into the response, which is how the client
     * pairs answers with calls.
     */
    private String tid;
    private String type;
    private String sid;
    private String client;

    /**
     * @return The name of the action (class) called.
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action The name of the action (class) called.
     * @return This request.
     */
    public ExtDirectApiRequest setAction(String action) {
        // Each setter returns this, so a request can be built in one chain from form fields.
        this.action = action;
        return this;
    }

    /**
     * @return The name of the method called.
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method The name of the method called.
     * @return This request.
     */
    public ExtDirectApiRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * @return The transaction id of the call.
     */
    public String getTid() {
        return tid;
    }

    /**
     * @param tid The transaction id of the call.
     * @return This request.
     */
    public ExtDirectApiRequest setTid(String tid) {
        this.tid = tid;
        return this;
    }

    /**
     * @return The type of the call, usually {@code rpc}.
     */
    public String getType() {
        return type;
    }

    /**
     * @param type The type of the call.
     * @return This request.
     */
    public ExtDirectApiRequest setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * @return The SID (licence key) sent with the call, if any.
     */
    public String getSid() {
        return sid;
    }

    /**
     * @param sid The SID (licence key) sent with the call.
     * @return This request.
     */
    public ExtDirectApiRequest setSid(String sid) {
        this.sid = sid;
        return this;
    }

    /**
     * @return The name of the client application, if any.
     */
    public String getClient() {
        return client;
    }

    /**
     * @param client The name of the client application.
     * @return This request.
     */
    public ExtDirectApiRequest setClient(String client) {
        this.client = client;
        return this;
    }
}
