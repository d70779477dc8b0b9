/*
 * Base checked exception for the library, which can carry a one-byte error code from the remote
 * side. BaseMessage.createErrorResponse builds it with a code taken from an error reply, and
 * subclasses reuse it for timeout and parse failures.
 */
package com.hp.lpp.exception;

/**
 * Class used to represent any error throw by API
 */
public class HPLPPException extends Exception {
    /**
     * Error code constants in the range 0x01 to 0x12. They are ints while getErrorCode returns a
     * byte, so a comparison widens the byte; this matches because every value fits in a positive
     * byte.
     */
    public static final int UNSPECIFIED_ERROR = 0x01;
    public static final int TRANSPORT_ERROR = 0x02;
    public static final int UNAUTHORIZED_ERROR = 0x03;
    public static final int COMMAND_NOT_SUPPORTED_ERROR = 0x04;
    public static final int NOT_FOUND_ERROR = 0x05;
    public static final int INVALID_ARGUMENTS_ERROR = 0x06;
    public static final int INVALID_LENGTH_ERROR = 0x07;
    public static final int ILLEGAL_STATE_ERROR = 0x08;
    public static final int INSUFFICIENT_RESOURCES_ERROR = 0x09;
    public static final int IF_MISMATCH_ERROR = 0x0A;
    public static final int CHECK_FAILED_ERROR = 0x0B;
    public static final int NOT_ALLOWED_ERROR = 0x0C;
    public static final int TIMEOUT_ERROR = 0x0D;
    public static final int MALFORMED_MESSAGE_ERROR = 0x0E;
    public static final int OPERATION_NOT_SUPPORTED_ERROR = 0x0F;
    public static final int OPERATION_FAILED_ERROR = 0x10;
    public static final int BATTERY_LOW_ERROR = 0x11;
    public static final int RETRY_ERROR = 0x12;

    /**
     * Stays 0 when either message-only constructor is used, and none of the constants above has
     * that value.
     */
    private byte errorCode;

    public byte getErrorCode() {
        return errorCode;
    }

    public HPLPPException(String message) {
        super(message);
    }

    public HPLPPException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The only constructor that sets the code; createErrorResponse passes the received byte here.
     */
    public HPLPPException(String message, byte errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
