package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the lowest level of messages that can be send or received. The
 * @see CommandCode is used to identify a message in a serialized format.
 */

public abstract class BaseMessage {

    /**
     * Interface codes written right after the command code in IF_CONFIG and IF_CTRL requests.
     */
    public static final byte BLE_INTERFACE_CODE = 0x01;
    public static final byte BTC_INTERFACE_CODE = 0x02;

    /**
     * Each constant's byte is its wire value. Codes must stay unique, because the lookup map keeps
     * only the last constant put for a byte.
     */
    public enum CommandCode {
        UNKNOWN ((byte) 0x00),
        ERROR ((byte) 0x01),
        TARGET_EVT ((byte) 0x03),
        RD_SYS_ATT_REQ ((byte) 0x04),
        RD_SYS_ATT_RSP ((byte) 0x05),
        WR_SYS_ATT_REQ ((byte) 0x06),
        WR_SYS_ATT_RSP ((byte) 0x07),
        RD_STATUS_REQ ((byte) 0x08),
        RD_STATUS_RSP ((byte) 0x09),
        IF_CONFIG_REQ ((byte) 0x0A),
        IF_CONFIG_RSP ((byte) 0x0B),
        PRINT_START_REQ ((byte) 0x0C),
        PRINT_START_RSP ((byte) 0x0D),
        FILE_WRITE_REQ ((byte) 0x0E),
        FILE_WRITE_RSP ((byte) 0x0F),
        UPD_START_REQ ((byte) 0x10),
        UPD_START_RSP ((byte) 0x11),
        UPD_APPLY_REQ ((byte) 0x12),
        UPD_APPLY_RSP ((byte) 0x13),
        IF_CTRL_REQ ((byte) 0x16),
        IF_CTRL_RSP ((byte) 0x17),
        SET_TIME_REQ ((byte) 0x18),
        SET_TIME_RSP ((byte) 0x19),
        RD_SYS_CFG_REQ ((byte) 0x1A),
        RD_SYS_CFG_RSP ((byte) 0x1B),
        CONN_SETUP_REQ ((byte) 0x24),
        CONN_SETUP_RSP ((byte) 0x25),
        RD_JOB_PROP_REQ ((byte) 0x2E),
        RD_JOB_PROP_RSP ((byte) 0x2F),
        WR_JOB_PROP_REQ ((byte) 0x30),
        WR_JOB_PROP_RSP ((byte) 0x31),
        WR_SYS_CFG_REQ ((byte)0x1C),
        WR_SYS_CFG_RSP ((byte)0x1D),
        LIST_JOBS_REQ ((byte)0x2C),
        LIST_JOBS_RSP ((byte)0x2D),
        DROP_JOB_REQ ((byte)0x32),
        DROP_JOB_RSP ((byte)0x33),
        FILE_READ_REQ ((byte)0x28),
        FILE_READ_RSP ((byte)0x29),
        FEATURE_DISCOVERY_REQ ((byte)0x2A),
        FEATURE_DISCOVERY_RSP ((byte)0x2B),
        RES_ALLOC_REQ ((byte)0x36),
        RES_ALLOC_RSP ((byte)0x37),
        TRIGGER_ACTION_REQ ((byte)0x38),
        TRIGGER_ACTION_RSP ((byte)0x39),
        RD_METRICS_DB_REQ ((byte)0x3A),
        RD_METRICS_DB_RSP ((byte)0x3B),
        VIRTUAL_REPORT_REQ ((byte)0x3C),
        VIRTUAL_REPORT_RSP ((byte)0x3D),
        ENGINE_MESSAGE_ACTION_REQ ((byte)0x3E),
        ENGINE_MESSAGE_ACTION_RSP ((byte)0x3F);

        /**
         * Raw map keyed by boxed Byte. Lookups must pass a byte, not an int, so that autoboxing
         * produces a matching Byte key.
         */
        private static Map map = new HashMap<>();
        static {
            for (CommandCode commandCode : CommandCode.values()) {
                map.put(commandCode.code, commandCode);
            }
        }
        private byte code;

        /**
         * Returns null for a byte with no constant, e.g. 0x02. This overloads the enum's built-in
         * valueOf(String).
         */
        public static CommandCode valueOf(byte code) {
            return (CommandCode) map.get(code);
        }
        CommandCode(byte code) {
            this.code = code;
        }
        public byte getValue() {return code;}}

    protected CommandCode commandCode;

    protected BaseMessage(CommandCode commandCode) {
        this.commandCode = commandCode;
    }

    public CommandCode getCommandCode() {
        return commandCode;
    }

    public byte getCommandCodeByte() {
        return commandCode.getValue();
    }

    /**
     * Default implementation, simply writes the data to identify the command
     * @param buffer Byte buffer the message is written to
     */
    public void serializeMessage(HPLPPByteBuffer buffer) {
        // Subclasses call this first, so the command code is always byte 0 of the serialized form.
        buffer.writeByte(getCommandCodeByte());
    }

    /**
     * Creates an exception based on the error response received, having a code associated for further usage
     * @param errorCode The error code received from the remote side
     * @return An exception reflecting the error received
     */
    public HPLPPException createErrorResponse(byte errorCode) {
        // Prints two unsigned hex digits, e.g. code 0x0D gives "HPLPP Error Response 0D" and
        // (byte) 0x80 gives "80".
        return new HPLPPException(String.format("HPLPP Error Response %02X", errorCode), errorCode);
    }

    /**
     * Reads the message payload; the default implementation reads nothing
     */
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {

    }

    /**
     * When fragmenting, this is used to allow the library's transport to properly manage the MTU
     * @return The number of bytes from {@link #serializeMessage(HPLPPByteBuffer)} to be ignored by Transport's MTU management
     */
    public int getHeaderByteSize() {
        // Counts only the command code byte; subclasses with more fixed header bytes add to this
        // value.
        return 1;
    }

}
