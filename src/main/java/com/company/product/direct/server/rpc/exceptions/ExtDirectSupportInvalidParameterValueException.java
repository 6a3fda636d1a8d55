package com.company.product.direct.server.rpc.exceptions;

/**
 * Thrown when a call's parameters cannot be given to the remoting method.
 */
public class ExtDirectSupportInvalidParameterValueException extends Exception {

    /**
     * @param message What is wrong.
     */
    public ExtDirectSupportInvalidParameterValueException(String message) {
        // It is checked, so every caller that converts parameters must handle or declare it.
        super(message);
    }
}
