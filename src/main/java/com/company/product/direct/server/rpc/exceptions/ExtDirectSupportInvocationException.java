package com.company.product.direct.server.rpc.exceptions;

/**
 * Thrown when a remoting method could not be invoked or threw; the cause is the error.
 */
public class ExtDirectSupportInvocationException extends Exception {

    /**
     * @param message Which method failed.
     * @param cause The error.
     */
    public ExtDirectSupportInvocationException(String message, Throwable cause) {
        // It is checked. The cause holds the method's own error, already unwrapped from reflection
        // by dispatch.
        super(message, cause);
    }
}
