package com.company.product.direct.server.controller;

/**
 * An error of the Ext.Direct router, carrying where it happened in its message.
 */
public class ExtDirectException extends RuntimeException {

    /**
     * @param message Where the error happened.
     * @param cause The error.
     */
    public ExtDirectException(String message, Throwable cause) {
        // It is unchecked, so it passes through lambdas and methods that declare no exceptions.
        super(message, cause);
    }
}
