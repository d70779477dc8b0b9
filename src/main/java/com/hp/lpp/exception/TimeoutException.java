/*
 * HPLPPException subclass that always carries the fixed text "Message Timeout" and no error code.
 */
package com.hp.lpp.exception;

public class TimeoutException extends HPLPPException {

    public TimeoutException() {
        super("Message Timeout");
    }

}
