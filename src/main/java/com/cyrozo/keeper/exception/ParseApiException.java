/*
 * Checked exception that passes only its message string to Exception.
 */
package com.cyrozo.keeper.exception;

public class ParseApiException extends Exception {
    public ParseApiException(String msg) {
        super(msg);
    }
}
