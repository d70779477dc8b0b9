/*
 * Carries messages over a BLE link by splitting each serialized message into numbered packets and
 * putting incoming packets back together into messages. On connect it sends an interface config
 * request. The response sets the packet size and the upstream ack period and moves the link to
 * CONFIGURED. Outgoing packets wait in messageList and are written one at a time; each write
 * completion, or an ack byte from the device, triggers the next one. The internal four-state
 * connection state is reported to the listener as a three-value state.
 */
package com.hp.lpp.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.BLEIFConfigRequestMessage;
import com.hp.lpp.message.BLEIFConfigResponseMessage;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.MessageFactory;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;

public class BLETransportInterface implements TransportInterface
{

	private static final String LOG_TAG = BLETransportInterface.class.getSimpleName();
	/**
	 * Also the initial maxTargetMessageSize, which sizes the buffer each outgoing message is
	 * serialized into.
	 */
	private static final int RECEIVE_BUFF_SIZE = 2413;
	private static final byte DOWNSTREAM_ACK = (byte) 0;
	private static final int ENVELOPE_SIZE = 1;
	private static final byte ACK_BYTE = (byte) 0;

	private int maxTargetMessageSize = RECEIVE_BUFF_SIZE;
	/**
	 * Whole packet size including the one-byte sequence header; stays 20 until a config response
	 * replaces it.
	 */
	private short mtu = 20;

	protected BLEcommClient bleComm;

	BluetoothDevice device;
	Context context;
	TransportInterfaceListener transportInterfaceListener;
	private ConnectionState connectionState;
	HPLPPByteBuffer receiveBuffer;
	/**
	 * Packets still to be written; null or empty means no write is pending.
	 */
	List<byte[]> messageList;

	/**
	 * Set from the config response; 0 means this side sends no acks.
	 */
	private byte upstreamAck;
	/**
	 * Sequence number of the last in-order packet received; 0 while waiting for the first packet
	 * of a message.
	 */
	private byte previousSequence;
	private byte ackPacketCounter;

	public BLETransportInterface(Context context, BluetoothDevice device, TransportInterfaceListener transportInterfaceListener)
	{
		this.device = device;
		this.context = context;
		this.receiveBuffer = new HPLPPByteBuffer(RECEIVE_BUFF_SIZE);
		this.transportInterfaceListener = transportInterfaceListener;
		this.connectionState = ConnectionState.DISCONNECTED;
		createBleCommClient();
	}

    @Override
    public int getMaxEnvelopeSize()
    {
        return ENVELOPE_SIZE;
    }

    @Override
	public ConnectedState getConnectedState()
	{
		switch (this.connectionState)
		{
			case CONNECTED:
				return ConnectedState.CONNECTING; // until IFCONFIG_RSP is received
			case CONNECTING:
				return ConnectedState.CONNECTING;
			case CONFIGURED:
				return ConnectedState.CONNECTED;
			default:
				return ConnectedState.DISCONNECTED;
		}
	}

	@Override
	public BaseMessage removeEnvelope(HPLPPByteBuffer buffer)
	{
		// On a parse failure the error goes to the listener and null is returned, so callers must
		// check for null.
		BaseMessage message = null;
		try
		{
			message = MessageFactory.getMessage(buffer);
		} catch (DeserializeParseException | BufferUnderflowException e)
		{
			this.transportInterfaceListener.onError(e);
		}
		return message;
	}

	@Override
	public void sendMessage(BaseMessage responseMessage)
	{
		// Sequence numbers restart at 1 for every message.
		byte sequenceNumber = 1;

		List<byte[]> byteArrays = new ArrayList<>();

		HPLPPByteBuffer sendBuffer = new HPLPPByteBuffer(maxTargetMessageSize);

		responseMessage.serializeMessage(sendBuffer);

		sendBuffer.flip();

		while(sendBuffer.remaining() > 0) {

			byte[] data;
			// A full packet carries mtu-1 payload bytes, and the final packet always has fewer
			// than mtu bytes left, so it always gets the 0x80 flag. Example with mtu 20 and 45
			// bytes: packets 1 and 2 take 19 bytes each, and the remaining 7 go in an 8-byte
			// packet with header 0x83.
			if(sendBuffer.remaining() < mtu) {
				data = new byte[sendBuffer.remaining() + 1];
				data[0] = (byte) (sequenceNumber | 0x80); //set last byte bit flag
			} else {
				data = new byte[mtu];
				data[0] = sequenceNumber;
			}

			for(int i = 1; i < data.length; i++) {
				data[i] = sendBuffer.readByte();
			}

			sequenceNumber++;

			byteArrays.add(data);
		}

		// Packets of an earlier message still queued go first; the pending write's completion
		// carries on with these.
		if (messageList != null && !messageList.isEmpty()) {
			messageList.addAll(byteArrays);
			return;
		}
		// Only the packet at the head is written here; the rest follow one per write completion or
		// ack.
		messageList = byteArrays;

		writeMessages();
	}

	@Override
	public void pairInterface(TransportInterfacePairingListener listener)
	{
		bleComm.pair(listener);
	}

	/**
	 * ackPacketCounter counts packets written since the last ack and goes back to 0 once the queue
	 * is drained.
	 */
	private void writeMessages()
	{
		if (!messageList.isEmpty())
		{
			byte[] data = messageList.remove(0);
			bleComm.write(data);
			if (messageList.isEmpty())
			{
				ackPacketCounter = 0;
			}
			else
			{
				ackPacketCounter++;
			}
		}
	}

	private void writeAck()
	{
		// A lone zero byte; data packets start at sequence 1, so onData can tell an ack apart by
		// its first byte.
		byte[] data = {ACK_BYTE};
		bleComm.write(data);
	}

	private void createBleCommClient()
	{

		// The constructor already set DISCONNECTED, so no status change is reported here.
		updateConnectionState(ConnectionState.DISCONNECTED);

		BluetoothCommListener listener = new BluetoothCommListener()
		{
			@Override
			public void onConnect()
			{
				updateConnectionState(ConnectionState.CONNECTED);

				BLEIFConfigRequestMessage configMessage = new BLEIFConfigRequestMessage();

				// This request is split into packets with the default mtu of 20, because no config
				// response has arrived yet.
				configMessage.setAckPeriod(DOWNSTREAM_ACK);

				sendMessage(configMessage);
			}

			@Override
			public void onDisconnect()
			{
				// Nothing half sent or half received carries over to the next connection.
				messageList = null;
				previousSequence = 0;
				receiveBuffer.clear();
				updateConnectionState(ConnectionState.DISCONNECTED);
			}

			@Override
			public void onData(byte[] data)
			{
				byte sequenceNumberByte = data[0];
				if(sequenceNumberByte == ACK_BYTE) {
					Log.d(LOG_TAG, "RECEIVED ACK FROM DEVICE");
					ackPacketCounter = 0;
					writeMessages();
				} else {
					// Only the packet following the previous one is accepted; out-of-order or
					// repeated packets are dropped without resetting reassembly. Example: previous
					// 2, header 0x83 gives sequence 3, which matches, and the set 0x80 bit ends
					// the message.
					if ((previousSequence + 1) == (sequenceNumberByte & 0x7f))
					{
						byte sequenceNumberMinusBit = (byte) (sequenceNumberByte & 0x7f);

						// The header byte is skipped, so only payload accumulates.
						receiveBuffer.writeByteArray(data, 1, data.length - 1);

						if ((sequenceNumberByte & 0x80) > 0) // off the last bit check
						{
							//ready for deserialization
							receiveBuffer.flip();
							BaseMessage receivedMessage = removeEnvelope(receiveBuffer);
							if (receivedMessage != null)
							{
								if(receivedMessage.getCommandCode() == BaseMessage.CommandCode.IF_CONFIG_RSP) {
									handleIfConfigResponse(receivedMessage);
								} else {
									handleResponse(receivedMessage);
								}
							}
							// Clearing the buffer and the sequence prepares for the next message,
							// whether or not parsing succeeded.
							receiveBuffer.clear();

							previousSequence = 0;
						}
						else
						{
							//send ack if upstreamAck is not 0 and the number of packets received is a multiple of the upstreamAcK
							if ((upstreamAck != 0) && (sequenceNumberMinusBit % upstreamAck) == 0)
							{
								writeAck();
							}
							// The 0x80 bit is clear on this path, so the raw byte equals the bare
							// sequence number.
							previousSequence = sequenceNumberByte;
						}
					}
				}
			}

			@Override
			public void onError(IOException e)
			{
				Log.d(LOG_TAG, "onError() " + e);
				transportInterfaceListener.onError(e);
			}

			@Override
			public void onCharacteristicWrite()
			{
				// Each completed write releases the next queued packet.
				writeMessages();
			}

            @Override
            public void sendAnalyticsEvent(String category, String action, String label)
            {
                transportInterfaceListener.sendAnalyticsEvent(category, action, label);
            }

		};

		bleComm = new BLEcommClient(context, device, listener, true);

	}

	private void updateConnectionState(final ConnectionState connectionState)
	{

		// Notifies only on a real change; CONNECTING and CONNECTED both map to
		// ConnectedState.CONNECTING, so the listener can receive CONNECTING twice.
		if (connectionState != this.connectionState)
		{
			this.connectionState = connectionState;
			if (transportInterfaceListener != null)
			{
				transportInterfaceListener.onStatusChanged(getConnectedState());
			}
		}

	}

	@Override
	public void connect()
	{

		// Any state other than DISCONNECTED means a connect is already in progress or done.
		if (this.connectionState != ConnectionState.DISCONNECTED)
		{
			Log.d(LOG_TAG, "BLE Already connecting or connected");
			return;
		}

		updateConnectionState(ConnectionState.CONNECTING);

		bleComm.connect();

	}

	@Override
	public void disconnect()
	{
		bleComm.disconnect();
	}

	@Override
	public boolean isConnected()
	{
		// Requires both a link-level connection and a finished config exchange.
		return (bleComm.connectionState() == BluetoothProfile.STATE_CONNECTED && connectionState == ConnectionState.CONFIGURED);
	}

	@Override
	public void setMaxTargetMessageSize(int maxSize)
	{
		// Takes effect on the next sendMessage, which sizes its serialization buffer from this
		// value.
		this.maxTargetMessageSize = maxSize;
	}

	private void handleResponse(BaseMessage message)
	{
		if (transportInterfaceListener != null)
		{
			transportInterfaceListener.onMessage(message);
		}
	}

	private void handleIfConfigResponse(BaseMessage baseMessage) {
		BLEIFConfigResponseMessage rspMessage = (BLEIFConfigResponseMessage) baseMessage;
		upstreamAck = rspMessage.getUpstreamAckPeriod();
		// Later sendMessage calls split messages using this packet size.
		mtu = rspMessage.getMtu();
		Log.d(LOG_TAG, String.format("Handling ifconfig response ack: %d mtu: %d", upstreamAck, mtu));
		updateConnectionState(ConnectionState.CONFIGURED);
	}

	enum ConnectionState
	{
		DISCONNECTED, CONNECTING, CONNECTED, CONFIGURED
	}
	
}
