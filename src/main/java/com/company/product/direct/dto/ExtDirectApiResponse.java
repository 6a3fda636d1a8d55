package com.company.product.direct.dto;

/**
 * The answer to one Ext.Direct call, written by Gson as the response JSON.
 */
public class ExtDirectApiResponse {

    /**
     * Gson writes these fields by name and by default leaves out null ones, so a successful answer
     * carries no message, where or cause.
     */
    private String type;
    private String tid;
    private String action;
    private String method;
    private Object data;
    private String message;
    private String where;
    private String cause;

    /**
     * Creates an empty response.
     */
    public ExtDirectApiResponse() {
    }

    /**
     * Creates a response to the given request, copying its type, tid, action and method.
     *
     * @param request The request answered.
     */
    public ExtDirectApiResponse(ExtDirectApiRequest request) {
        // Only the echo fields are copied; data and the error fields stay null until set. The
        // request must not be null.
        this.type = request.getType();
        this.tid = request.getTid();
        this.action = request.getAction();
        this.method = request.getMethod();
    }

    /**
     * Turns this response into an exception response.
     *
     * @return This response.
     */
    public ExtDirectApiResponse makeException() {
        // Only the type changes. Tid, action and method stay, so the client can still match the
        // error to its call, and data is kept if it was set.
        this.type = "exception";
        return this;
    }

    /**
     * @return The type of the response.
     */
    public String getType() {
        return type;
    }

    /**
     * @return The transaction id of the call answered.
     */
    public String getTid() {
        return tid;
    }

    /**
     * @return The action of the call answered.
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action The action to report.
     * @return This response.
     */
    public ExtDirectApiResponse setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * @return The method of the call answered.
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method The method to report.
     * @return This response.
     */
    public ExtDirectApiResponse setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * @return The result of the call.
     */
    public Object getData() {
        return data;
    }

    /**
     * @param data The result of the call.
     * @return This response.
     */
    public ExtDirectApiResponse setData(Object data) {
        // Gson writes an Object field by its runtime type, using any registered type adaptors.
        this.data = data;
        return this;
    }

    /**
     * @return The error message, if any.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message The error message.
     * @return This response.
     */
    public ExtDirectApiResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * @return Where the error happened, if known.
     */
    public String getWhere() {
        return where;
    }

    /**
     * @param where Where the error happened.
     * @return This response.
     */
    public ExtDirectApiResponse setWhere(String where) {
        this.where = where;
        return this;
    }

    /**
     * @return The simple class name of the error's cause, if any.
     */
    public String getCause() {
        return cause;
    }

    /**
     * @param cause The simple class name of the error's cause.
     * @return This response.
     */
    public ExtDirectApiResponse setCause(String cause) {
        this.cause = cause;
        return this;
    }
}
