package com.company.product.direct.server.rpc.exceptions;

/**
 * Thrown when no remoting method answers to an action and method name.
 */
public class ExtDirectSupportNoSuchSignatureException extends Exception {

    /**
     * @param message What is wrong.
     */
    public ExtDirectSupportNoSuchSignatureException(String message) {
        // It is checked and raised for an unknown action and for an unknown method alike.
        super(message);
    }
}
