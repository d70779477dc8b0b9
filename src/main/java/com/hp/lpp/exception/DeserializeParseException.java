/*
 * Checked error raised when a received message payload cannot be parsed.
 */
package com.hp.lpp.exception;

public class DeserializeParseException extends HPLPPException {

    public DeserializeParseException(String message) {
        super(message);
    }
}
