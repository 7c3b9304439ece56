/*
 * Checked exception whose message and getErrorCode both carry the code of the refused value.
 */
package com.torrazo.unipaas.management.gui;

/**
 * A typed value was refused; the message is the error code of the reason (empty when the error
 * was already shown).
 */
public class ValidationException extends Exception {
    private final String errorCode;

    public ValidationException() {
        // Delegates to the one-argument constructor, so the message and the code always hold the
        // same value.
        this("");
    }

    public ValidationException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
