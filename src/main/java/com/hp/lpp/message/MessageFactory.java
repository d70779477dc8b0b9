package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * MessageFactory builds a BaseMessage object from a given byte buffer. The message object is populated by
 * deserialization of the buffer.
 * 
 */
public class MessageFactory {

	/**
	 * Use a command code to determine the type of message to be created and deserialized from the given byte buffer.
	 * 
	 * @param buf
	 *        - the byte buffer which needs to be parsed
	 * @return a BaseMessage object, or null if the buffer is null or the command code is not handled
	 * @throws DeserializeParseException
	 */
	public static BaseMessage getMessage(HPLPPByteBuffer buf) throws DeserializeParseException {
		BaseMessage msg = null;
		if (buf != null) {
			// The command code byte is consumed here, so every message's deserializeMessage starts
			// reading just past it.
			final byte commandCode = buf.readByte();

			switch (BaseMessage.CommandCode.valueOf(commandCode)) {
				case RD_SYS_ATT_RSP:
					msg = new ReadSystemAttributeResponseMessage();
					break;
				case WR_SYS_ATT_RSP:
					msg = new WriteSystemAttributeResponseMessage();
					break;
				case FILE_WRITE_RSP:
					msg = new FileWriteResponseMessage();
					break;
				case PRINT_START_RSP:
					msg = new PrintStartResponseMessage();
					break;
				case IF_CONFIG_RSP:
					// This reads one more byte, the interface type, before the deserializeMessage
					// call below. An unknown type gives null, so nothing more is read.
					msg = buildIFConfigResponseMessage(buf);
					break;
				case CONN_SETUP_RSP:
					msg = new ConnSetupResponseMessage();
					break;
				case RD_STATUS_RSP:
					msg = new ReadStatusResponseMessage();
					break;
				case RD_SYS_CFG_RSP:
					msg = new ReadSystemConfigResponseMessage();
					break;
				case ERROR:
					msg = new ErrorMessage();
					break;
				case UPD_START_RSP:
					msg = new UpdateStartResponseMessage();
					break;
				case UPD_APPLY_RSP:
					msg = new UpdateApplyResponseMessage();
					break;
				case RD_JOB_PROP_RSP:
					msg = new ReadJobPropertyResponseMessage();
					break;
				case WR_JOB_PROP_RSP:
					msg = new WriteJobPropertyResponseMessage();
					break;
				case WR_SYS_CFG_RSP:
					msg = new WriteSystemConfigurationResponseMessage();
					break;
				case IF_CTRL_RSP:
					msg = new InterfaceControlResponseMessage();
					break;
				case TARGET_EVT:
					msg = new TargetEventMessage();
					break;
				case LIST_JOBS_RSP:
					msg = new ListJobsResponseMessage();
					break;
				case DROP_JOB_RSP:
					msg = new DropJobResponseMessage();
					break;
				case FILE_READ_RSP:
					msg = new FileReadResponseMessage();
					break;
				case FEATURE_DISCOVERY_RSP:
					msg = new FeatureDiscoveryResponseMessage();
					break;
				case RD_METRICS_DB_RSP:
					msg = new ReadMetricsDatabaseResponse();
					break;
				case TRIGGER_ACTION_RSP:
					msg = new TriggerActionResponseMessage();
					break;
				case RES_ALLOC_RSP:
					// The builder already deserializes a ResAllocResponseMessage. The concrete
					// response it returns is then deserialized again below, from whatever bytes
					// that first read left.
					msg = buildResAllocResponseMessage(buf);
					break;
				case SET_TIME_RSP:
					msg = new SetTimeResponseMessage();
					break;
				case ENGINE_MESSAGE_ACTION_RSP:
					msg = new EngineMessageActionResponse();
					break;
				case VIRTUAL_REPORT_RSP:
					msg = new VirtualReportResponseMessage();
					break;
				// A command code with no case here leaves msg null. The caller gets null and the
				// rest of the buffer is left unread.
				default:
					break;
			}

			// The null check covers unhandled command codes and unknown interface types alike.
			if (msg != null) msg.deserializeMessage(buf);
		}

		return msg;
	}

	/**
	 * Create the concrete instance of the ResAllocResponseMessage.
	 * 
	 * @param buf
	 *        - the buffer to be deserialized
	 * @return a fully formed message
	 * @throws DeserializeParseException
	 */
	public static BaseMessage buildResAllocResponseMessage(HPLPPByteBuffer buf) throws DeserializeParseException {
		ResAllocResponseMessage msg = new ResAllocResponseMessage();

		msg.deserializeMessage(buf);

		return msg.createConcreteResponse();
	}

	/**
	 * Create the concrete instance of the IFConfigResponseMessage
	 * 
	 * @param buf
	 *        - the buffer to read the interface type from
	 * @return - the message for the interface type, or null if the type is unknown
	 */
	public static BaseMessage buildIFConfigResponseMessage(HPLPPByteBuffer buf) {
		BaseMessage resp = null;
		// 1 selects BLEIFConfigResponseMessage and 2 selects BTCIFConfigResponseMessage. Any other
		// value returns null, and the byte stays consumed.
		final byte interfaceType = buf.readByte();

		if (interfaceType == BaseMessage.BLE_INTERFACE_CODE) {
			resp = new BLEIFConfigResponseMessage();
		} else if (interfaceType == BaseMessage.BTC_INTERFACE_CODE) {
			resp = new BTCIFConfigResponseMessage();
		}

		return resp;
	}
}
