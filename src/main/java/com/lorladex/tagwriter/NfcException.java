/*
 * Checked exception for NFC tag failures, with an optional underlying cause.
 */
package com.lorladex.tagwriter;

public class NfcException extends Exception {
    public NfcException(String message) {
        super(message);
    }

    public NfcException(String message, Throwable cause) {
        super(message, cause);
    }
}
