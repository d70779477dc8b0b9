package com.hp.lpp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.hp.lpp.exception.GattException;
import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.message.BTCIFConfigRequestMessage;
import com.hp.lpp.message.BTCIFConfigResponseMessage;
import com.hp.lpp.message.DropJobRequestMessage;
import com.hp.lpp.message.DropJobResponseMessage;
import com.hp.lpp.message.EngineMessageActionMessage;
import com.hp.lpp.message.EngineMessageActionResponse;
import com.hp.lpp.message.FeatureDiscoveryRequestMessage;
import com.hp.lpp.message.FeatureDiscoveryResponseMessage;
import com.hp.lpp.message.FileReadRequestMessage;
import com.hp.lpp.message.FileReadResponseMessage;
import com.hp.lpp.message.FileWriteRequestMessage;
import com.hp.lpp.message.FileWriteResponseMessage;
import com.hp.lpp.message.InterfaceControlRequestMessage;
import com.hp.lpp.message.InterfaceControlResponseMessage;
import com.hp.lpp.message.ListJobsRequestMessage;
import com.hp.lpp.message.ListJobsResponseMessage;
import com.hp.lpp.message.MessageQueueItem;
import com.hp.lpp.message.PrintStartRequestMessage;
import com.hp.lpp.message.PrintStartResponseMessage;
import com.hp.lpp.message.ReadJobPropertyRequestMessage;
import com.hp.lpp.message.ReadJobPropertyResponseMessage;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.ReadSystemAttributeRequestMessage;
import com.hp.lpp.message.ReadSystemAttributeResponseMessage;
import com.hp.lpp.message.ReadSystemConfigResponseMessage;
import com.hp.lpp.message.RequestListener;
import com.hp.lpp.message.SetTimeRequestMessage;
import com.hp.lpp.message.SetTimeResponseMessage;
import com.hp.lpp.message.TargetEventMessage;
import com.hp.lpp.message.TriggerActionRequestMessage;
import com.hp.lpp.message.TriggerActionResponseMessage;
import com.hp.lpp.message.UpdateApplyRequestMessage;
import com.hp.lpp.message.UpdateApplyResponseMessage;
import com.hp.lpp.message.UpdateStartRequestMessage;
import com.hp.lpp.message.UpdateStartResponseMessage;
import com.hp.lpp.message.VirtualReportRequestMessage;
import com.hp.lpp.message.VirtualReportResponseMessage;
import com.hp.lpp.message.WriteJobPropertyRequestMessage;
import com.hp.lpp.message.WriteJobPropertyResponseMessage;
import com.hp.lpp.message.WriteSystemAttributeRequestMessage;
import com.hp.lpp.message.WriteSystemAttributeResponseMessage;
import com.hp.lpp.message.WriteSystemConfigRequestMessage;
import com.hp.lpp.message.WriteSystemConfigurationResponseMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.RemoteJobsCache;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.message.model.UpdateTimingIdentifier;
import com.hp.lpp.message.model.UpdateTypeIdentifier;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.transport.Controller;
import com.hp.lpp.transport.ReconnectionController;
import com.hp.lpp.transport.TransportInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Exposes all the main LPP API commands that can be performed on a device.
 * Also provides listener for connection, onboarding, and operation status updates.
 */
public class HPLPPMessageClient {

	/**
	 * ********************************************************************************************************************************************************************************************************************
	 * INNER INTERFACES / ENUMS
	 * ********************************************************************************************************************************************************************************************************************
	 **/

	/**
	 * Callback to be invoked when an asynchronous API call is completed.
	 *
	 * @param <T> - Type of result.
	 */
	public interface HPLPPCallback<T> {
		/**
		 * This method will be invoked once the API call is completed, indicating success or failure of the call.
		 *
		 * @param t         - The result if the API call succeeded.
		 * @param throwable - The exception if the API call failed.
		 */
		void onResult(T t, Throwable throwable);
	}

	/**
	 * Exposes listener for connection, onboarding, and operation status updates.
	 */
	public interface HPLPPListener {
		/**
		 * Indicates the current connected state of the remote device
		 *
		 * @param connectedState - Updated connected state of the remote device.
		 */
		void onConnectedStateChanged(TransportInterface.ConnectedState connectedState);

		/**
		 * Indicates the current onboarding state of the remote device.
		 *
		 * @param onboardingState - Updated onboarding state of the remote device.
		 */
		void onOnboardingStateChanged(TransportInterface.OnboardingState onboardingState);

		/**
		 * Informs the listener that an update or print operation has been completed successfully.
		 *
		 * @param operation - {@link Operation} that was completed.
		 */
		void onOperationCompleted(Operation operation);

		/**
		 * Informs the listener that an update or print operation has been paused.
		 *
		 * @param operation - {@link Operation} that was paused.
		 */
		void onOperationPaused(Operation operation);

		/**
		 * Returns progress update for a specific operation.
		 *
		 * @param operation - {@link Operation} that is currently being performed.
		 * @param progress  - Current progress of the operation.
		 */
		void onOperationProgress(Operation operation, float progress);

		/**
		 * An operation encountered an error that "broke" the chain and should be handled by the user interface.
		 *
		 * @param operation - {@link Operation} that encountered the error.
		 * @param e         - Exception that was encountered during the operation.
		 */
		void onOperationError(Operation operation, Exception e);

		/**
		 * Receive analytics event data
		 *
		 * @param analyticsCategory - Category that the event falls into
		 * @param eventAction       - Action that was taken in the event
		 * @param eventLabel        - Label that gives more details about the event
		 */
		void sendAnalyticsEvent(String analyticsCategory, String eventAction, String eventLabel);

		/**
		 * A Bluetooth stack error has occurred. This is a severe error and should require a reset
		 * of the Bluetooth stack.
		 *
		 * @param e - Exception that was encountered by the Bluetooth stack.
		 */
		void onBluetoothStackError(Exception e);

		/**
		 * A target event has occurred. This could contain information such as when the user removes
		 * the cartridge or the maintenance kit is nearly empty.
		 *
		 * @param event - {@link TargetEvent} that contains information about the specific event.
		 */
		void onTargetEvent(TargetEvent event);

		/**
		 * The device has reached its max connection threshold. In order to connect to this device, another
		 * device must disconnect.
		 */
		void onConnectionFull();

		/**
		 * Notifies the listener that the Print Job has been created and provides the short-ID of the
		 * newly-created job to the client.
		 *
		 * @param jobId
		 */
		void onPrintJobCreated(Short jobId);
	}

	/**
	 * Operations reported to the {@link HPLPPListener}
	 */
	public enum Operation {
		UPDATE,
		PRINT
	}

	/**
	 * Represents the result of dropping a print job
	 */
	public enum DeletionStatus {
		SUCCESS,
		NOT_FOUND,
		NOT_ALLOWED,
		UNKNOWN_ERROR
	}


	/**
	 * ********************************************************************************************************************************************************************************************************************
	 * CLASS LEVEL VARIABLES
	 * ********************************************************************************************************************************************************************************************************************
	 **/

	// Main context used during connection setup
	private Context context;

	// Host Bluetooth address sent during the BTC reverse connect process
	private String hostMac;

	// Reconnection controller to handle setup and change on connection of BLE to BTC
	private ReconnectionController reconnectController;

	// Interface implemented by all classes consuming this library to receive all information
	private HPLPPListener listener;

	// Connection controller for Bluetooth Low Energy
	private Controller bleController;

	// Main connection controller, Bluetooth Classic unless staying on BLE
	private Controller mainController;

	// Current Bluetooth connection setup phase
	private SetupState setupState;

	// Flag set when switch between controllers is being done
	private boolean isSwitching;

	// Current Print Operation
	private HPLPPTransferInfo currentPrintTransferInfo;

	// Current Update Operation
	private HPLPPTransferInfo currentUpdateTransferInfo;

	// List of print jobs on the device
	private RemoteJobsCache remoteJobsCache;

	// Object containing all devices information
	private HPLPPBluetoothDevice mDevice;

	// Object containing the device's feature set information
	private DeviceSupportHelper supportHelper;

	/**
	 * ********************************************************************************************************************************************************************************************************************
	 * CONSTANTS
	 * ********************************************************************************************************************************************************************************************************************
	 **/

	// Logging tag for this class
	private static final String LOG_TAG = "HPLPPMessageClient";

	// Time in between initial BLE connection setup and disconnection after BTC setup information (in ms)
	private static final long BLE_DISCONNECT_DELAY = 500L;

	// Time in between sending ICR reverse connect message and moving forward with the message client (in ms)
	private static final long REVERSE_CONNECT_MESSAGE_TIMEOUT = 10000L;


	/**
	 * ********************************************************************************************************************************************************************************************************************
	 * ENUMS
	 * ********************************************************************************************************************************************************************************************************************
	 **/

	// Setup phase of the main connection: initial information is gathered before it is marked done
	private enum SetupState {
		INITIALIZING,
		DONE
	}

    /**
     * ********************************************************************************************************************************************************************************************************************
     * INITIALIZATION
     * ********************************************************************************************************************************************************************************************************************
     **/

	/**
	 * Creates a message client for the given device.
	 *
	 * @param context       - Main application context, used primarily for BluetoothGatt creation and GATT callback creation.
	 * @param device        - {@link HPLPPBluetoothDevice} containing information about the target remote device.
	 * @param supportHelper - {@link DeviceSupportHelper} used to validate commands before queueing.
	 * @param hostMac       - String representing the hostMac.
	 * @param listener      - {@link HPLPPListener} to listen for connection, onboarding, and operation status updates.
	 */
	public HPLPPMessageClient(Context context, HPLPPBluetoothDevice device, DeviceSupportHelper supportHelper, String hostMac, HPLPPListener listener) {
		this.context = context;
		this.mDevice = device;
		this.supportHelper = supportHelper;
		this.hostMac = hostMac;
		this.listener = listener;
		this.setupState = SetupState.INITIALIZING;
		// BLE is created before BTC. At least one of them must exist, or construction fails with a
		// RuntimeException. With a null hostMac, reverse connect falls back to staying on BLE.
		createDefaultBLEController();
		createDefaultBTCController();
		if (bleController == null && mainController == null) {
			throw new RuntimeException("Can't create message client with no addressing information");
		}
	}

	/**
	 * Creates a message client for the given device without a host mac.
	 *
	 * @param context       - Main application context, used primarily for BluetoothGatt creation and GATT callback creation.
	 * @param device        - {@link HPLPPBluetoothDevice} containing information about the target remote device.
	 * @param supportHelper - {@link DeviceSupportHelper} used to validate commands before queueing.
	 * @param listener      - {@link HPLPPListener} to listen for connection, onboarding, and operation status updates.
	 */
	public HPLPPMessageClient(Context context, HPLPPBluetoothDevice device, DeviceSupportHelper supportHelper, HPLPPListener listener) {
		this(context, device, supportHelper, null, listener);
	}

	/**
	 * Creates and sets up Bluetooth Low Energy controller.
	 */
	private void createDefaultBLEController() {
		if (mDevice.getLowEnergy() != null) {
			createBleController(mDevice.getLowEnergy().getDevice());
		}
	}

	/**
	 * Create BLE Controller from Bluetooth Device and sets listeners.
	 *
	 * @param bluetoothDevice
	 */
	private void createBleController(BluetoothDevice bluetoothDevice) {
		// Both controllers share messageListener, so target events arrive from whichever link is
		// active.
		setBleController(new Controller(context, bluetoothDevice, bleConnectionListener, messageListener, TransportInterface.Mode.BLE));
	}

	/**
	 * Replaces the BLE controller, disposing the previous one.
	 *
	 * @param newController - Controller that will be set
	 */
	private void setBleController(Controller newController) {
		// The previous controller is disposed before it is replaced, so passing the controller
		// already held would dispose the one being kept.
		if (this.bleController != null) {
			this.bleController.dispose();
		}
		this.bleController = newController;
	}

	/**
	 * Creates and sets up Bluetooth Classic controller.
	 */
	private void createDefaultBTCController() {
		if (mDevice.getClassic() != null) {
			createBtcController(mDevice.getClassic().getDevice());
		}
	}

	/**
	 * Create BTC Controller from Bluetooth Device and sets listeners
	 *
	 * @param bluetoothDevice
	 */
	private void createBtcController(BluetoothDevice bluetoothDevice) {
		setMainController(new Controller(context, bluetoothDevice, btcConnectionListener, messageListener, TransportInterface.Mode.BTC));
	}

	/**
	 * Replaces the main controller, disposing the previous one.
	 *
	 * @param newController
	 */
	private void setMainController(Controller newController) {
		// Passing null simply disposes the current controller, as happens when an injected socket
		// drops.
		if (this.mainController != null) {
			this.mainController.dispose();
		}
		this.mainController = newController;
	}

	/**
	 * ********************************************************************************************************************************************************************************************************************
	 * CONNECTION CONTROL
	 * ********************************************************************************************************************************************************************************************************************
	 **/

	/**
	 * Starts the connection process to the remote device.
	 *
	 * <p>
	 * Indicates the current connected state of the remote device through the {@param listener}.
	 * Indicates the current onboarding state of the remote device through the {@param listener}.
	 * </p>
	 */
	public void connect() {
		// Acts only from DISCONNECTED; calls while connecting or connected are ignored. BLE is
		// preferred because the host-limit check and the switch to BTC run over it. BTC is dialed
		// directly only when there is no BLE info.
		TransportInterface.ConnectedState mConnectedState = getConnectedState();
		if (mConnectedState != null && mConnectedState == TransportInterface.ConnectedState.DISCONNECTED) {
			if (bleController != null) {
				Log.d(LOG_TAG, "connect - Connecting BLE controller");
				bleController.connect();
			} else if (mainController != null) {
				Log.d(LOG_TAG, "connect - Connecting BTC controller");
				mainController.connect();
			}
		}
	}

	/**
	 * Disconnects from the remote device.
	 *
	 * <p>
	 * Indicates the current connected state of the remote device through the {@param listener}.
	 * Indicates the current onboarding state of the remote device through the {@param listener}.
	 * </p>
	 */
	public void disconnect() {
		// Both links are dropped. In stay-on-BLE mode they are the same controller, which then
		// receives disconnect twice.
		if (getConnectedState() != TransportInterface.ConnectedState.DISCONNECTED) {
			if (bleController != null) {
				Log.d(LOG_TAG, "connect - Disconnecting BLE controller");
				bleController.disconnect();
			}
			if (mainController != null) {
				Log.d(LOG_TAG, "connect - Disconnecting BTC controller");
				mainController.disconnect();
			}
		}
	}

	/**
	 * Get the current {@link TransportInterface.ConnectedState} for the client.
	 *
	 * @return
	 */
	public TransportInterface.ConnectedState getConnectedState() {
		// With no main controller the client is still in the BLE setup phase. That phase is
		// reported as CONNECTING while the BLE link is up, so BLE alone never yields CONNECTED
		// here.
		if (mainController == null) {
			if (bleController != null && bleController.getConnectedState() != TransportInterface.ConnectedState.DISCONNECTED) {
				return TransportInterface.ConnectedState.CONNECTING;
			}
			return TransportInterface.ConnectedState.DISCONNECTED;
		}

		// During the switch BLE is being dropped and BTC is not yet up. Reporting CONNECTING keeps
		// listeners from seeing a DISCONNECTED in between.
		if (isSwitching) {
			return TransportInterface.ConnectedState.CONNECTING;
		}

		TransportInterface.ConnectedState bleState = TransportInterface.ConnectedState.DISCONNECTED;
		if (bleController != null) {
			bleState = bleController.getConnectedState();
		}
		TransportInterface.ConnectedState mainState = mainController.getConnectedState();

		// CONNECTED needs a connected main controller and setupState DONE. In stay-on-BLE mode the
		// main controller is the BLE controller, so mainState is the BLE state.
		if (mainState != TransportInterface.ConnectedState.DISCONNECTED) {
			// BTC
			if (setupState != SetupState.DONE) {
				return TransportInterface.ConnectedState.CONNECTING;
			}
			return mainState == TransportInterface.ConnectedState.CONNECTED ?
					TransportInterface.ConnectedState.CONNECTED :
					TransportInterface.ConnectedState.CONNECTING;
		} else {
			// BLE exclusively
			return bleState != TransportInterface.ConnectedState.DISCONNECTED ?
					TransportInterface.ConnectedState.CONNECTING :
					TransportInterface.ConnectedState.DISCONNECTED;
		}
	}

    /**
     * ********************************************************************************************************************************************************************************************************************
     * ONBOARDING
     * ********************************************************************************************************************************************************************************************************************
     **/

	/**
	 * Returns current onboarding state of a client. Onboarding state refers to the state of the client pairing/downloading/readying connection over a Bluetooth Classic link.
	 *
	 * @return
	 */
	public TransportInterface.OnboardingState getOnboardingState() {
		// Derived from getConnectedState, so READY means fully CONNECTED. The order of the checks
		// below matters: PAIRING is reported ahead of GATHERING_INFO.
		TransportInterface.ConnectedState connectedState = getConnectedState();

		if (connectedState == TransportInterface.ConnectedState.CONNECTED) {
			return TransportInterface.OnboardingState.READY;
		}

		if (connectedState == TransportInterface.ConnectedState.DISCONNECTED) {
			return TransportInterface.OnboardingState.DISCONNECTED;
		}

		// otherwise, we're "connecting" - but what step?

		if (isSwitching ||
				(mainController != null && mainController.getConnectedState() == TransportInterface.ConnectedState.CONNECTING)) {
			// still transitioning to BTC, or the main controller is connecting
			return TransportInterface.OnboardingState.PAIRING;
		}

		if (setupState == SetupState.INITIALIZING &&
				mainController != null &&
				mainController.getConnectedState() == TransportInterface.ConnectedState.CONNECTED) {
			// we're connected but need initial setup
			return TransportInterface.OnboardingState.GATHERING_INFO;
		}

		return TransportInterface.OnboardingState.CONNECTING;
	}

    /**
     * ********************************************************************************************************************************************************************************************************************************
     * BL CONTROLLERS
     * ********************************************************************************************************************************************************************************************************************
     **/

	private Controller.ConnectionListener btcConnectionListener = new Controller.ConnectionListener() {
		@Override
		public void onConnectedStateChanged(TransportInterface.ConnectedState connectedState) {
			Log.d(LOG_TAG, "BTC " + connectedState);
			// The switch gap ends once the BTC controller itself reports CONNECTING. From then on
			// its own state drives getConnectedState.
			if (connectedState == TransportInterface.ConnectedState.CONNECTING) {
                /*
                only if we left the "controller is connecting but we're not 'connecting' higher" - e.g.: we've waited for a remote connection rather than initiating one
                 */
				isSwitching = false;
			}
			// Any state other than CONNECTED sends setup back to INITIALIZING. After a drop the
			// client stays CONNECTING until onConnSetupComplete runs again.
			if (connectedState != TransportInterface.ConnectedState.CONNECTED) {
				// if BTC ever disconnects, we didn't finish pairing
				setupState = SetupState.INITIALIZING;
			}
			// An injected-socket controller comes from the reconnection controller and is not
			// reused once it disconnects. setMainController(null) disposes it, and a regular BTC
			// controller is built from the classic address. If there is no classic address, the
			// field stays null.
			if (connectedState == TransportInterface.ConnectedState.DISCONNECTED &&
					mainController != null &&
					mainController.getMode() == TransportInterface.Mode.BTC_INJECTED_SOCKET) {
				// if the connection we're using died due to an active remote's disconnect, make a new connection
				setMainController(null);
				createDefaultBTCController();
			}
			if (listener != null) {
				listener.onConnectedStateChanged(getConnectedState());
				listener.onOnboardingStateChanged(getOnboardingState());
			}
		}

		@Override
		public void onConnSetupComplete(int errorCode) {
			Log.d(LOG_TAG, "BTC onConnSetupComplete");
			// Only the first completion after a (re)connect marks setup DONE and notifies.
			// Completions that arrive while already DONE are ignored.
			if (setupState == SetupState.INITIALIZING) {
				setupState = SetupState.DONE;
				if (listener != null) {
					listener.onOnboardingStateChanged(getOnboardingState());
					listener.onConnectedStateChanged(getConnectedState());
				}
			}
		}

		@Override
		public void onError(Exception e) {
			onBluetoothStackError(e);
		}

		@Override
		public void sendAnalyticsEvent(String analyticCategory, String eventAction, String eventLabel) {
			HPLPPMessageClient.this.listener.sendAnalyticsEvent(analyticCategory, eventAction, eventLabel);
		}
	};

	private Controller.ConnectionListener bleConnectionListener = new Controller.ConnectionListener() {
		@Override
		public void onConnectedStateChanged(TransportInterface.ConnectedState connectedState) {
			Log.d(LOG_TAG, "BLE " + connectedState);
			if (connectedState == TransportInterface.ConnectedState.DISCONNECTED &&
					mainController != null &&
					mainController.getMode() == TransportInterface.Mode.BLE) {
				// BLE-only remote dropped
				mainController = null;
				createDefaultBTCController();
			}

			// Disconnect shall be processed
			if (connectedState == TransportInterface.ConnectedState.DISCONNECTED && isSwitching) {
				// restart, because we have BLE broken down now
				if (mainController != null) {
					// This is the only place the BTC connect starts in the default switch. It runs
					// after BLE has gone down, and only if sendBTCListen set isSwitching before it
					// disconnected BLE. Move that flag after the disconnect and this branch never
					// runs.
					mainController.connect();
				} else {
					Log.e(LOG_TAG, "MessageClient:onConnectedStateChanged:286 Main Controller is NUll");
				}
			}
			if (listener != null) {
				listener.onConnectedStateChanged(getConnectedState());
				listener.onOnboardingStateChanged(getOnboardingState());
			}
		}

		@Override
		public void onConnSetupComplete(int errorCode) {
			Log.d(LOG_TAG, "BLE conn setup complete");
			// BLE setup completion starts the host-limit check, which leads on to startSwitch.
			doMaxThresholdCheck();
		}

		@Override
		public void onError(Exception e) {
			onBluetoothStackError(e);
		}

		@Override
		public void sendAnalyticsEvent(String analyticCategory, String eventAction, String eventLabel) {
			HPLPPMessageClient.this.listener.sendAnalyticsEvent(analyticCategory, eventAction, eventLabel);
		}
	};

	/**
	 * Each incoming connection accepted by the reconnection controller becomes the main
	 * controller, and the previous one is disposed. It is wired to the BTC listener so those
	 * connections go through the same setup-state handling.
	 */
	private ReconnectionController.Listener reconnectionListener = new ReconnectionController.Listener() {
		@Override
		public void onCreatedReconnectionController(Controller newController) {
			setMainController(newController);
		}

		@Override
		public Controller.ConnectionListener getControllerReconnectionListener() {
			return btcConnectionListener;
		}
	};

	/**
	 * ********************************************************************************************************************************************************************************************************************
	 * LISTENER METHODS
	 * ********************************************************************************************************************************************************************************************************************
	 **/

	private Controller.MessageListener messageListener = new Controller.MessageListener() {
		@Override
		public void onTargetEventMessage(TargetEventMessage message) {
			Log.d(LOG_TAG, "onTargetEventMessage - Received target event");
			// A message that cannot be parsed into a TargetEvent is dropped with a log entry.
			TargetEvent event = TargetEvent.fromTargetEventMessage(message);
			if (event != null) {
				Log.d(LOG_TAG, "onTargetEventMessage - Successfully notified listener of target event");
				listener.onTargetEvent(event);
			} else {
				Log.e(LOG_TAG, "onTargetEventMessage - Failed to parse target event");
			}
		}
	};

	/**
	 * Only GattException reaches the listener; any other error from either controller is only
	 * logged.
	 */
	private void onBluetoothStackError(Exception e) {
		Log.d(LOG_TAG, "BLE conn error");
		// we only want Bluetooth stack issues here, not permission errors or the like
		if (listener != null && e instanceof GattException) {
			listener.onBluetoothStackError(e);
		}
	}

    /**
     * ********************************************************************************************************************************************************************************************************************************
     * CONNECTION MANAGEMENT
     * ********************************************************************************************************************************************************************************************************************
     **/

	private void doMaxThresholdCheck() {
		// check max hosts
		readAvailableStatus(bleController, new StatusFields[]{StatusFields.NUMBER_OF_HOSTS}, (status, exception) -> {
			// Both reads go over bleController explicitly, because the main controller may not
			// exist yet at this point.
			if (status != null) {
				final int numberOfHosts = status.getNumberOfHosts();
				readSystemConfiguration(bleController, new SystemConfigAttribute[]{SystemConfigAttribute.HOSTS_THRESHOLD}, (systemConfig, error) -> {
					if (systemConfig != null) {
						byte hostsThreshold = systemConfig.getHostsThreshold();

						// A threshold of 0 turns the check off. Otherwise, for example, threshold
						// 2 with 2 reported hosts counts as full and BLE is dropped; with 1 host
						// the switch goes ahead.
						if (hostsThreshold != 0 && numberOfHosts >= hostsThreshold) {
							// bail out now
							listener.onConnectionFull();
							bleController.disconnect();
						} else {
							// proceed
							startSwitch();
						}
					} else {
						// As with the other failed reads of the setup, BLE is dropped.
						Log.e(LOG_TAG, "BLE read hosts threshold error ", error);
						bleController.disconnect();
					}
				});
			} else {
				Log.e(LOG_TAG, "BLE read number of hosts error ", exception);
				bleController.disconnect();
			}
		});
	}

	/**
	 * Starts the process to change connection over from BLE to BTC.
	 */
	private void startSwitch() {
		Log.d(LOG_TAG, "Connection setup complete");
		// Without a classic address from the device info, the MAC is read over BLE first. The
		// other attributes come back in the same round trip, but only the MAC (non-empty) and
		// device ID (non-null) are checked.
		if (mainController == null) {
			Log.d(LOG_TAG, "getting BTC address");
			ReadSystemAttributeRequestMessage mac_request = new ReadSystemAttributeRequestMessage();
			mac_request.addAttribute(SystemAttributeFields.BLUETOOTH_MAC_ADDRESS);
			mac_request.addAttribute(SystemAttributeFields.DEVICE_ID);
			mac_request.addAttribute(SystemAttributeFields.CUSTOM_NAME);
			mac_request.addAttribute(SystemAttributeFields.DEVICE_SUB_MODEL);
			bleController.queueMessage(mac_request.createQueueItem(new RequestListener<ReadSystemAttributeResponseMessage>() {
				@Override
				public void onResponse(ReadSystemAttributeResponseMessage mac_resp) {
					if (mac_resp.getDeviceBluetoothMacAddress() != null &&
							!mac_resp.getDeviceBluetoothMacAddress().isEmpty() &&
							mac_resp.getDeviceId() != null) {
						final BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac_resp.getDeviceBluetoothMacAddress());
						// Re-checked so that a controller set while the read was pending is never
						// replaced here.
						if (btDevice != null && mainController == null) {
							createBtcController(btDevice);
						}
					}
					// Either a newly built or an existing controller continues the switch. With
					// none, BLE is dropped.
					if (mainController != null) {
						sendBTCListen();
					} else {
						Log.e(LOG_TAG, "Can't get Bluetooth address");
						bleController.disconnect();
					}
				}

				@Override
				public void onError(Exception e) {
					Log.e(LOG_TAG, "BLE read mac error ", e);
					bleController.disconnect();
				}
			}));
		} else {
			sendBTCListen();
		}
	}

	/**
	 * Moves the connection off BLE: disconnects BLE if BTC is already up, otherwise asks the device to switch,
	 * reverse connect or stay on BLE depending on the override options.
	 */
	private void sendBTCListen() {
		// Order of precedence: an already connected BTC link comes first, then forced reverse
		// connect, then forced stay on BLE, and otherwise the default request to switch.
		if (mainController != null && mainController.getConnectedState() == TransportInterface.ConnectedState.CONNECTED) {
			// BTC link is already up
			Log.d(LOG_TAG, "BTC Already Established, disconnecting BLE");
			bleController.disconnect();
		} else if (HPLPPOverrideOptions.getInstance().isHPLPPForceReverseConnect()) {
			setupBTCReconnect();
		} else if (HPLPPOverrideOptions.getInstance().isHPLPPForceStayOnBLE()) {
			setupStayOnBLE();
		} else {

			Log.d(LOG_TAG, "SENDING ICR MESSAGE");
			InterfaceControlRequestMessage fastCon = new InterfaceControlRequestMessage(InterfaceControlRequestMessage.BTC_INTERFACE_CODE);
			fastCon.setBtcRequest(InterfaceControlRequestMessage.BTC_REQUEST_LISTEN);
			bleController.queueMessage(fastCon.createQueueItem(new RequestListener<InterfaceControlResponseMessage>() {
				@Override
				public void onResponse(InterfaceControlResponseMessage fastConResp) {
					Log.d(LOG_TAG, "ICR RESPONSE");
					// Must be set before the BLE disconnect. The BLE DISCONNECTED callback reads
					// this flag to start the BTC connect, and getConnectedState reports CONNECTING
					// until BTC takes over.
					isSwitching = true;
					bleController.disconnect();
				}

				@Override
				public void onError(Exception e) {
					// isSwitching stays false here, so when BLE goes down nothing dials BTC.
					bleController.disconnect();
				}
			}));
		}
	}

	/**
	 * Created at most once per client, and only when the device has classic information. If setup
	 * throws, the field stays null and the next reverse connect attempt tries again. Only the
	 * device's own classic address may connect in.
	 */
	private void startupReconnectController() {
		if (reconnectController == null) {
			if (mDevice.getClassic() != null) {
				ReconnectionController startupReconnectController = new ReconnectionController(context, reconnectionListener);
				try {
					startupReconnectController.setup();
				} catch (HPLPPException e) {
					Log.e(LOG_TAG, "Can't spin up reconnection controller", e);
					return;
				}
				startupReconnectController.addAllowedDevice(mDevice.getClassicAddress());
				reconnectController = startupReconnectController;
			}
		}
	}

	private void setupBTCReconnect() {
		startupReconnectController();

		// Reverse connect needs both a listening reconnection controller and this host's MAC to
		// send to the device. Without either one the client stays on BLE.
		if (reconnectController != null && hostMac != null) {
			Log.d(LOG_TAG, "sending ICR reverse connect message");
			InterfaceControlRequestMessage revConReq = new InterfaceControlRequestMessage(InterfaceControlRequestMessage.BTC_INTERFACE_CODE);
			revConReq.setBtcRequest(InterfaceControlRequestMessage.BTC_REQUEST_UUID_RECONNECT);
			revConReq.setConnectMac(hostMac);
			revConReq.setConnectUUID(reconnectController.getReconnectUUID());
			MessageQueueItem item = revConReq.createQueueItem(new RequestListener<InterfaceControlResponseMessage>() {
				@Override
				public void onResponse(InterfaceControlResponseMessage message) {
					Log.d(LOG_TAG, "interface control suceeded");
					// BLE is kept for BLE_DISCONNECT_DELAY (500 ms) after the reply and then
					// dropped. isSwitching is not set on this path, so dropping BLE does not dial
					// BTC. The device is expected to connect back to the reconnection controller
					// instead.
					new Handler().postDelayed(() -> bleController.disconnect(), BLE_DISCONNECT_DELAY);
				}

				@Override
				public void onError(Exception e) {
					Log.e(LOG_TAG, "UUID reconnect call failed", e);
					bleController.disconnect();
				}
			});
			// This reply may take up to REVERSE_CONNECT_MESSAGE_TIMEOUT (10 s) before the item
			// times out.
			item.setTimeout(REVERSE_CONNECT_MESSAGE_TIMEOUT);
			bleController.queueMessage(item);
		} else {
			Log.d(LOG_TAG, "giving up on BTC reconnect");
			setupStayOnBLE();
		}
	}

	private void setupStayOnBLE() {
		Log.d(LOG_TAG, "Setting up controllers to stay on BLE");
		// BLE must be paired at the interface level before the stay request is sent. A failed
		// pairing ends the connection, while a rejected stay request still carries on over BLE.
		bleController.interfacePair(new TransportInterface.TransportInterfacePairingListener() {
			@Override
			public void onPaired() {
				InterfaceControlRequestMessage stayOnBle = new InterfaceControlRequestMessage(InterfaceControlRequestMessage.BLE_INTERFACE_CODE);
				stayOnBle.setBleRequest(InterfaceControlRequestMessage.BLE_REQUEST_FAST);
				bleController.queueMessage(stayOnBle.createQueueItem(new RequestListener<InterfaceControlResponseMessage>() {
					@Override
					public void onResponse(InterfaceControlResponseMessage fastConResp) {
						consolidateStayOnBle();
					}

					@Override
					public void onError(Exception e) {
						Log.e(LOG_TAG, "ble fast rejected, continuing either way");
						consolidateStayOnBle();
					}
				}));
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "Pairing over BLE failed, can't continue on BLE link", e);
				bleController.disconnect();
			}
		});
	}

	/**
	 * See {@link #setupStayOnBLE()}, because we didn't bail at that point we need to turn around and mark the currently used controller into the one that'll be used for
	 * future operations.
	 */
	private void consolidateStayOnBle() {
		// From here bleController and mainController are the same object. Replacing either one
		// through its setter disposes the controller the other field still uses.
		setMainController(bleController);
		setupState = SetupState.DONE;
		// we need to emit another connection signal now
		if (listener != null) {
			listener.onConnectedStateChanged(getConnectedState());
		}
	}

    /**
     * ********************************************************************************************************************************************************************************************************************************
     * OPERATION / READING / WRITING
     * ********************************************************************************************************************************************************************************************************************
     **/

	/**
	 * Prints with {@param parameters}. A running firmware transfer is paused first.
	 *
	 * @param parameters
	 */
	public void print(HPLPPPrintParameters parameters) {
		// A running firmware transfer is paused first. The print then starts from the pause
		// callback, and only if the pause succeeded.
		if (currentUpdateTransferInfo != null && currentUpdateTransferInfo.getTransferState() == HPLPPTransferInfo.TransferState.TRANSFERRING) {
			sendFirmwarePause(parameters);
		} else {
			noFirmwareTransferPrint(parameters);
		}
	}

	/**
	 * Updates firmware with {@param parameters}.
	 *
	 * @param parameters
	 */
	public void update(HPLPPUpdateParameters parameters) {
		HPLPPTransferInfo transferInfo = new HPLPPTransferInfo(parameters.getImageData(), HPLPPTransferInfo.TransferType.FIRMWARE);
		if (parameters.getTypeIdentifier() != null) {
			transferInfo.setUpdateTypeIdentifier(parameters.getTypeIdentifier());
		}
		sendFirmwareUpdate(transferInfo);
	}

	/**
	 * Applies firmware update to printer
	 *
	 * @param parameters
	 * @param callback
	 */
	public void applyUpdate(HPLPPApplyUpdateParameters parameters, HPLPPCallback<Void> callback) {
		sendApplyFirmwareUpdate(parameters.getTimingIdentifier(), parameters.getCRC(), callback);
	}

	/**
	 * Deletes print job with {@param jobId}
	 *
	 * @param jobId
	 * @param callback
	 */
	public void dropPrintJob(short jobId, HPLPPCallback<DeletionStatus> callback) {
		DropJobRequestMessage request = new DropJobRequestMessage(jobId);
		mainController.queueMessage(new MessageQueueItem(request, new RequestListener<DropJobResponseMessage>() {
			@Override
			public void onResponse(DropJobResponseMessage message) {
				Log.d(LOG_TAG, "dropPrintJob - Successfully dropped print job");
				callback.onResult(DeletionStatus.SUCCESS, null);
			}

			@Override
			public void onError(Exception e) {
				Log.w(LOG_TAG, "dropPrintJob - Failed to drop print job with exception: " + e.getMessage());
				if (e instanceof HPLPPException) {
					byte errorCode = ((HPLPPException) e).getErrorCode();
					// Error code 5 maps to NOT_FOUND, the same code that drops a job from the
					// cache in fetchPrintJobs. Code 12 maps to NOT_ALLOWED and anything else to
					// UNKNOWN_ERROR. The exception is passed along in every case.
					if (errorCode == HPLPPException.NOT_FOUND_ERROR) {
						callback.onResult(DeletionStatus.NOT_FOUND, e);
					} else if (errorCode == HPLPPException.NOT_ALLOWED_ERROR) {
						callback.onResult(DeletionStatus.NOT_ALLOWED, e);
					} else {
						callback.onResult(DeletionStatus.UNKNOWN_ERROR, e);
					}
				} else {
					callback.onResult(DeletionStatus.UNKNOWN_ERROR, e);
				}
			}
		}));
	}

	/**
	 * Obtains properties for each print job that is on the device
	 *
	 * @param callback
	 */
	public void fetchPrintJobs(HPLPPCallback<Collection<JobProperty>> callback) {
		mainController.queueMessage(new ListJobsRequestMessage().createQueueItem(new RequestListener<ListJobsResponseMessage>() {
			@Override
			public void onResponse(ListJobsResponseMessage message) {
				Log.d(LOG_TAG, "fetchPrintJobs - Obtained print job list");
				// The cache is created on first use and kept for the client's lifetime, so later
				// calls read properties only for newly listed jobs.
				if (remoteJobsCache == null) {
					remoteJobsCache = new RemoteJobsCache();
				}
				// updateJobList runs before setJobIds. Only the jobs it reports as added are read
				// below; all others are served from the cache.
				RemoteJobsCache.UpdateResult updateResult = remoteJobsCache.updateJobList(message.getJobIds());
				remoteJobsCache.setJobIds(message.getJobIds());

				// iterate over the added jobs and fetch jobs to add them to the remote cache
				Map<Short, JobProperty> jobsToRead = new HashMap<>();
				// Keyed by job ID, so a job listed twice is read once and the pending count stays
				// correct.
				for (JobProperty jobProperty : updateResult.getAddedJobs()) {
					jobsToRead.put(jobProperty.getJobID(), jobProperty);
				}

				for (JobProperty jobToRead : jobsToRead.values()) {
					// Each read removes its job from jobsToRead. The callback fires once, when the
					// last pending read finishes, whether it succeeded or failed.
					mainController.queueMessage(buildReadAllSupportedJobPropertyCmd(jobToRead.getJobID()).createQueueItem(new RequestListener<ReadJobPropertyResponseMessage>() {
						// Captured up front because onError has no response message to take the ID
						// from.
						final short jobID = jobToRead.getJobID();

						@Override
						public void onResponse(ReadJobPropertyResponseMessage message) {
							Log.d(LOG_TAG, "fetchPrintJobs - Obtained print job properties");
							remoteJobsCache.addOrUpdateJob(message.getProperties());
							jobsToRead.remove(message.getProperties().getJobID());
							if (jobsToRead.size() == 0) {
								Log.d(LOG_TAG, "fetchPrintJobs - Successfully returned the updated print job list");
								callback.onResult(remoteJobsCache.allJobs(), null);
							}
						}

						@Override
						public void onError(Exception e) {
							Log.e(LOG_TAG, "fetchPrintJobs - Failed to obtain job properties with exception: " + e.getMessage());
							if (e instanceof HPLPPException) {
								int statusCode = ((HPLPPException) e).getErrorCode();
								// Error code 5 removes the job from the cache; other errors keep
								// what was cached. Either way the final result carries no error.
								if (statusCode == HPLPPException.NOT_FOUND_ERROR) {
									remoteJobsCache.removeJob(jobID);
								}
							}
							jobsToRead.remove(jobID);
							if (jobsToRead.size() == 0) {
								Log.d(LOG_TAG, "fetchPrintJobs - Successfully returned the updated print job list");
								callback.onResult(remoteJobsCache.allJobs(), null);
							}
						}
					}));
				}
				// With no added jobs, the cached list is returned at once.
				if (updateResult.getAddedJobs().size() == 0) {
					Log.d(LOG_TAG, "fetchPrintJobs - Successfully returned the local print job list");
					callback.onResult(remoteJobsCache.allJobs(), null);
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "fetchPrintJobs - Failed to obtain print job list with exception: " + e.getMessage());
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Pause print operation
	 *
	 * @param callback
	 */
	public void pausePrint(HPLPPCallback<Void> callback) {
		// With no print in progress the callback reports (null, null), the same as a successful
		// pause, and nothing is sent.
		if (currentPrintTransferInfo == null) {
			Log.w(LOG_TAG, "pausePrint - Aborted due to missing file handle");
			callback.onResult(null, null);
		} else {
			Log.d(LOG_TAG, "pausePrint - Found print file handle");
			sendPauseTransfer(currentPrintTransferInfo, callback);
		}
	}

	/**
	 * Pause firmware update operation
	 *
	 * @param callback
	 */
	public void pauseUpdate(HPLPPCallback<Void> callback) {
		if (currentUpdateTransferInfo == null) {
			Log.w(LOG_TAG, "pauseUpdate - Aborted due to missing file handle");
			callback.onResult(null, null);
		} else {
			Log.d(LOG_TAG, "pauseUpdate - Found update file handle");
			sendPauseTransfer(currentUpdateTransferInfo, callback);
		}
	}

	/**
	 * Pause print or update transfer operation
	 *
	 * @param callback
	 */
	@Deprecated
	public void pauseTransfer(HPLPPCallback<Void> callback) {
		// If both transfers exist, only the print is paused and the update keeps running.
		if (currentPrintTransferInfo != null) {
			pausePrint(callback);
		} else if (currentUpdateTransferInfo != null) {
			pauseUpdate(callback);
		} else {
			Log.w(LOG_TAG, "pauseTransfer - Aborted due to missing file handle");
			callback.onResult(null, null);
		}
	}

	/**
	 * Attempts to read the availability of each status
	 *
	 * @param statuses
	 * @param callback
	 */
	public void readAvailableStatus(byte[] statuses, HPLPPCallback<ReadStatusResponseMessage> callback) {
		// Each byte is mapped through StatusFields.valueOf, keeping the original order.
		StatusFields[] statusFields = new StatusFields[statuses.length];
		for (int index = 0; index < statuses.length; index++) {
			statusFields[index] = StatusFields.valueOf(statuses[index]);
		}
		readAvailableStatus(statusFields, callback);
	}

	/**
	 * Attempts to read the availability of each status
	 *
	 * @param statuses
	 * @param callback
	 */
	public void readAvailableStatus(StatusFields[] statuses, HPLPPCallback<ReadStatusResponseMessage> callback) {
		readAvailableStatus(mainController, statuses, callback);
	}

	/**
	 * Attempts to read system attributes of all specified fields on the remote device
	 *
	 * @param systemAttributeFields
	 * @param callback
	 */
	public void readSystemAttributes(byte[] systemAttributeFields, HPLPPCallback<ReadSystemAttributeResponseMessage> callback) {
		SystemAttributeFields[] attributeFields = new SystemAttributeFields[systemAttributeFields.length];
		for (int i = 0; i < systemAttributeFields.length; i++) {
			attributeFields[i] = SystemAttributeFields.valueOf(systemAttributeFields[i]);
		}
		readSystemAttributes(attributeFields, callback);
	}

	/**
	 * Attempts to read system attributes of all specified fields on the remote device
	 *
	 * @param systemAttributeFields
	 * @param callback
	 */
	public void readSystemAttributes(SystemAttributeFields[] systemAttributeFields, HPLPPCallback<ReadSystemAttributeResponseMessage> callback) {
		readSystemAttributes(mainController, systemAttributeFields, callback);
	}

	/**
	 * Attempts to write a system attribute of a specific field on the remote device
	 *
	 * @param systemAttribute
	 * @param callback
	 */
	public void writeSystemAttributes(SystemAttribute systemAttribute, HPLPPCallback<WriteSystemAttributeResponseMessage> callback) {
		// Before the switch completes there may be no main controller; this fails through the
		// callback instead of queueing.
		if (mainController == null) {
			Log.e(LOG_TAG, "writeSystemAttributes:Controller unavailable");
			callback.onResult(null, new Exception("Controller unavailable"));
			return;
		}

		WriteSystemAttributeRequestMessage request = new WriteSystemAttributeRequestMessage(systemAttribute);
		mainController.queueMessage(request.createQueueItem(new RequestListener<WriteSystemAttributeResponseMessage>() {
			@Override
			public void onResponse(WriteSystemAttributeResponseMessage message) {
				callback.onResult(message, null);
			}

			@Override
			public void onError(Exception e) {
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Attempts to read system configuration values
	 *
	 * @param systemConfigAttributes
	 * @param callback
	 */
	public void readSystemConfiguration(byte[] systemConfigAttributes, HPLPPCallback<ReadSystemConfigResponseMessage> callback) {
		SystemConfigAttribute[] configAttributes = new SystemConfigAttribute[systemConfigAttributes.length];
		for (int i = 0; i < systemConfigAttributes.length; i++) {
			configAttributes[i] = SystemConfigAttribute.valueOf(systemConfigAttributes[i]);
		}
		readSystemConfiguration(configAttributes, callback);
	}

    /**
     * Attempts to read system configuration values
     *
     * @param systemConfigAttributes
     * @param callback
     */
    public void readSystemConfiguration(SystemConfigAttribute[] systemConfigAttributes, HPLPPCallback<ReadSystemConfigResponseMessage> callback) {
        readSystemConfiguration(mainController, systemConfigAttributes, callback);
    }

	/**
	 * Attempts to write system configuration values to the remote device
	 *
	 * @param systemConfig
	 * @param callback
	 */
	public void writeSystemConfiguration(SystemConfig systemConfig, HPLPPCallback<WriteSystemConfigurationResponseMessage> callback) {
		if (mainController == null) {
			Log.e(LOG_TAG, "writeSystemConfiguration:Controller unavailable");
			callback.onResult(null, new Exception("Controller unavailable"));
			return;
		}

		WriteSystemConfigRequestMessage request = new WriteSystemConfigRequestMessage(systemConfig);
		mainController.queueMessage(request.createQueueItem(new RequestListener<WriteSystemConfigurationResponseMessage>() {
			@Override
			public void onResponse(WriteSystemConfigurationResponseMessage message) {
				callback.onResult(message, null);
			}

			@Override
			public void onError(Exception e) {
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Checks is a specific JobProperty is supported by the current connected device.
	 *
	 * @param jobProperty - A JobProperty value from the {@link JobPropertyFields} enum.
	 * @return True, if the property is supported. False, otherwise.
	 */
	public boolean supportsJobProperty(JobPropertyFields jobProperty) {
		return supportHelper.supportsJobProperty(jobProperty);
	}

	/**
	 * Checks is a specific JobProperty is supported by the current connected device.
	 *
	 * @param jobPropertyIdentifier - An id value from the {@link JobPropertyFields} enum.
	 * @return True, if the property is supported. False, otherwise.
	 */
	public boolean supportsJobProperty(byte jobPropertyIdentifier) {
		return supportHelper.supportsJobProperty(JobPropertyFields.valueOf(jobPropertyIdentifier));
	}

	/**
	 * Checks is a specific action is supported by the current connected device.
	 *
	 * @param actionIdentifier - An action identifier value from the {@link TriggerActionIdentifier} enum.
	 * @return True, if the action is supported. False, otherwise.
	 */
	public boolean supportsAction(TriggerActionIdentifier actionIdentifier) {
		return supportsAction(actionIdentifier.getValue());
	}

	/**
	 * Checks is a specific action is supported by the current connected device.
	 *
	 * @param actionIdentifier - An action identifier value from the {@link TriggerActionIdentifier} enum.
	 * @return True, if the action is supported. False, otherwise.
	 */
	public boolean supportsAction(short actionIdentifier) {
		return supportHelper.supportsAction(actionIdentifier);
	}

	/**
	 * Attempts to trigger an action on the printer.
	 *
	 * @param actionIdentifier - A value from the {@link TriggerActionIdentifier} enum.
	 * @param callback         - A callback to be invoked after the action is triggered.
	 */
	public void triggerAction(TriggerActionIdentifier actionIdentifier, HPLPPCallback<Void> callback) {
		triggerAction(actionIdentifier.getValue(), callback);
	}

	/**
	 * Attempts to trigger an action on the printer.
	 *
	 * @param actionIdentifier - An action ID value from the {@link TriggerActionIdentifier} enum.
	 * @param callback         - A callback to be invoked after the action is triggered.
	 */
	public void triggerAction(short actionIdentifier, HPLPPCallback<Void> callback) {
		// Checked against the feature table held by supportHelper. An unsupported action fails
		// through the callback without any device traffic.
		if (supportsAction(actionIdentifier)) {
			TriggerActionRequestMessage request = new TriggerActionRequestMessage(actionIdentifier);
			mainController.queueMessage(request.createQueueItem(new RequestListener<TriggerActionResponseMessage>() {
				@Override
				public void onResponse(TriggerActionResponseMessage message) {
					Log.d(LOG_TAG, "triggerAction - Successfully triggered action: " + actionIdentifier);
					callback.onResult(null, null);
				}

				@Override
				public void onError(Exception e) {
					Log.e(LOG_TAG, "triggerAction - Failed to trigger action with exception: " + e.getMessage());
					callback.onResult(null, e);
				}
			}));
		} else {
			Log.e(LOG_TAG, "triggerAction - Failed due to command not supported");
			callback.onResult(null, new Exception("Command not supported by device"));
		}
	}

	/**
	 * Fetches the feature table from the current connected device, using the cached one if its version matches
	 *
	 * @param callback - A callback to be invoked after the table is fetched.
	 */
	public void fetchFeatureTable(HPLPPCallback<FeatureTable> callback) {
		ReadSystemAttributeRequestMessage request = new ReadSystemAttributeRequestMessage();
		request.addAttribute(SystemAttributeFields.FEATURE_SET_VERSION);
		mainController.queueMessage(request.createQueueItem(new RequestListener<ReadSystemAttributeResponseMessage>() {
			@Override
			public void onResponse(ReadSystemAttributeResponseMessage responseMessage) {
				Log.d(LOG_TAG, "fetchFeatureTable - Obtained feature set version");
				// Discovery reruns when no table is cached, when the cached table has no version,
				// or when its version differs from the device's. An equal version reuses the
				// cache.
				if (supportHelper.getFeatureTable() == null ||
						supportHelper.getFeatureTable().getVersion() == null ||
						!supportHelper.getFeatureTable().getVersion().equals(responseMessage.getFeatureSetVersion())) {
					runFeatureDiscovery(callback);
				} else {
					Log.e(LOG_TAG, "fetchFeatureTable - Successfully returned cached feature table");
					callback.onResult(supportHelper.getFeatureTable(), null);
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "fetchDiscoveryTable - Failed to fetch discovery table with exception: " + e.getMessage());
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Fetches the host mac address
	 *
	 * @param callback - A callback to be invoked after the address is fetched.
	 */
	public void fetchHostMac(HPLPPCallback<String> callback) {
		// The host MAC is fetched once and then reused. A value passed to the constructor counts
		// as already fetched.
		if (hostMac != null) {
			Log.d(LOG_TAG, "fetchHostMac - Successfully returned cached host mac");
			callback.onResult(hostMac, null);
		} else {
			mainController.queueMessage(new BTCIFConfigRequestMessage().createQueueItem(new RequestListener<BTCIFConfigResponseMessage>() {
				@Override
				public void onResponse(BTCIFConfigResponseMessage message) {
					Log.e(LOG_TAG, "fetchHostMac - Successfully obtained host mac");
					hostMac = message.getHostMac();
					callback.onResult(hostMac, null);
				}

				@Override
				public void onError(Exception e) {
					Log.e(LOG_TAG, "fetchHostMac - Failed to obtain host mac with exception: " + e.getMessage());
					callback.onResult(null, e);
				}
			}));
		}
	}

	/**
	 * Sets time on the device with the users epoch time and time zone difference.
	 *
	 * @param callback - A callback to be invoked after the time is set.
	 */
	public void setTime(HPLPPCallback<Void> callback) {
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// getOffset gives milliseconds, including daylight saving at that instant, converted here
		// to the minutes that SetTimeRequestMessage sends. For example, UTC+5:30 gives 19800000 ms,
		// which becomes 330 min; zones west of UTC give negative values.
		int offsetFromUtc = tz.getOffset(now.getTime()) / 60000;
		SetTimeRequestMessage setTimeRequest = new SetTimeRequestMessage(System.currentTimeMillis(), offsetFromUtc);
		mainController.queueMessage(setTimeRequest.createQueueItem(new RequestListener<SetTimeResponseMessage>() {
			@Override
			public void onResponse(SetTimeResponseMessage message) {
				Log.d(LOG_TAG, "setTime - Successfully set time");
				callback.onResult(null, null);
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "setTime - Failed to set time with exception: " + e.getMessage());
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Sends an engine message action over the main controller.
	 *
	 * @param actionType      - The action type.
	 * @param actionParameter - The action parameter.
	 * @param callback        - A callback to be invoked after the message is sent.
	 */
	public void sendEngineMessageAction(int actionType, int actionParameter, HPLPPCallback<Void> callback) {
		EngineMessageActionMessage request = new EngineMessageActionMessage(actionType, actionParameter);
		mainController.queueMessage(request.createQueueItem(new RequestListener<EngineMessageActionResponse>() {
			@Override
			public void onResponse(EngineMessageActionResponse message) {
				Log.d(LOG_TAG, "sendEngineMessageAction - Successfully sent engine message action");
				callback.onResult(null, null);
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "sendEngineMessageAction - Failed to send engine message action with exception: " + e.getMessage());
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Fetches the contents of a virtual report.
	 *
	 * @param virtualReportIdentifier - Identifier of the virtual report.
	 * @param callback                - A callback to be invoked after the virtual report is fetched.
	 */
	public void fetchVirtualReport(short virtualReportIdentifier, HPLPPCallback<VirtualReport> callback) {
		VirtualReportRequestMessage request = new VirtualReportRequestMessage(virtualReportIdentifier);
		mainController.queueMessage(request.createQueueItem(new RequestListener<VirtualReportResponseMessage>() {
			@Override
			public void onResponse(VirtualReportResponseMessage response) {
				// One buffer per report. The file is read in chunks on the same handle, and this
				// listener re-queues itself so every chunk lands in the same buffer until
				// hasRemaining is false.
				final ByteArrayOutputStream receivedFile = new ByteArrayOutputStream();
				mainController.queueMessage(new FileReadRequestMessage(response.getFileHandle()).createQueueItem(new RequestListener<FileReadResponseMessage>() {
					@Override
					public void onResponse(FileReadResponseMessage message) {
						// A chunk with no data ends the read with an error, and anything received
						// so far is discarded.
						if (message.getData() != null) {
							try {
								receivedFile.write(message.getData());
								if (message.hasRemaining()) {
									mainController.queueMessage(new FileReadRequestMessage(response.getFileHandle()).createQueueItem(this));
								} else {
									try {
										VirtualReport virtualReport = VirtualReport.createFromData(receivedFile.toByteArray(), response.getFormat());
										callback.onResult(virtualReport, null);
									} catch (HPLPPException e) {
										callback.onResult(null, e);
									}
								}
							} catch (IOException e) {
								callback.onResult(null, e);
							}
						} else {
							callback.onResult(null, new Exception("Data not available"));
						}
					}

					@Override
					public void onError(Exception e) {
						callback.onResult(null, e);
					}
				}));
			}

			@Override
			public void onError(Exception e) {
				callback.onResult(null, e);
			}
		}));
	}


    /**
     * ********************************************************************************************************************************************************************************************************************************
     * UTILITIES
     * ********************************************************************************************************************************************************************************************************************************
     **/

	/**
	 * Builds a request that reads every job property supported by the device for a print job
	 *
	 * @param jobId - Short-ID of the print job to fetch.
	 * @return Request for all supported {@link JobProperty}s of the print job.
	 */
	private ReadJobPropertyRequestMessage buildReadAllSupportedJobPropertyCmd(short jobId) {
		// Only properties the device supports are requested, as decided by supportHelper.
		return supportHelper.buildReadJobProperties(new ReadJobPropertyRequestMessage(jobId));
	}

	private void sendApplyFirmwareUpdate(UpdateTimingIdentifier timingIdentifier, int updateCRC, final HPLPPCallback<Void> callback) {
		UpdateApplyRequestMessage applyUpdRequest = new UpdateApplyRequestMessage();
		applyUpdRequest.setCRC(updateCRC);
		applyUpdRequest.setTiming(timingIdentifier.getValue());
		MessageQueueItem item = applyUpdRequest.createQueueItem(new RequestListener<UpdateApplyResponseMessage>() {
			@Override
			public void onResponse(UpdateApplyResponseMessage message) {
				// The update transfer is forgotten only after the apply succeeds. On failure it
				// stays current.
				currentUpdateTransferInfo = null;
				callback.onResult(null, null);
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "sendApplyFirmwareUpdate:Firmware Update Apply Failed:" + e.getMessage());
				callback.onResult(null, e);
			}
		});
		mainController.queueMessage(item);
	}

	/**
	 * Starts the first step of the printing process: making the job begin
	 *
	 * @param parameters - Print options.
	 */
	private void noFirmwareTransferPrint(HPLPPPrintParameters parameters) {
		// Job properties are always filled in here, so a print always writes its properties before
		// any image data.
		final HPLPPTransferInfo info = new HPLPPTransferInfo(parameters.getImageData(), HPLPPTransferInfo.TransferType.IMAGE);
		JobProperty jobProperty = new JobProperty();
		jobProperty.setNumCopies(parameters.getNumCopies());
		jobProperty.setTimestamp(parameters.getTimestamp());
		jobProperty.setRgbColor(parameters.getJobColor());
		jobProperty.setJobDirection(parameters.getJobDirection());
		jobProperty.setLoopMode(parameters.getLoopMode());
		jobProperty.setLoops(parameters.getLoops());
		jobProperty.setIntensity(parameters.getIntensity());
		info.setJobProperty(jobProperty);

		PrintStartRequestMessage printStartRequest = new PrintStartRequestMessage();
		printStartRequest.setFileLength(info.getLength());
		MessageQueueItem messageQueueItem = printStartRequest.createQueueItem(new RequestListener<PrintStartResponseMessage>() {

			@Override
			public void onResponse(PrintStartResponseMessage message) {
				// The print becomes current only once the device has created the job. pausePrint
				// called before this point finds nothing to pause.
				currentPrintTransferInfo = info;
				currentPrintTransferInfo.setFileHandle(message.getFileHandle());
				listener.onPrintJobCreated(message.getJobID());

				if (info.getJobProperty() != null) {
					JobProperty jobProperty = info.getJobProperty();
					jobProperty.setJobID(message.getJobID());
					sendJobProperties(message, info, jobProperty);
				} else {
					sendWriteMessage(message, info);
				}
			}

			@Override
			public void onError(Exception e) {
				listener.onOperationError(Operation.PRINT, e);
			}
		});
		mainController.queueMessage(messageQueueItem);
	}

	/**
	 * Sends the job properties to the printer before the image is transferred.
	 *
	 * @param printStartResponseMessage - Print job details that were received from the printer.
	 * @param info                      - Transfer info that describes the print job.
	 * @param jobProperty               - Job properties of the print job.
	 */
	private void sendJobProperties(final PrintStartResponseMessage printStartResponseMessage, final HPLPPTransferInfo info, JobProperty jobProperty) {
		// Image data is sent only after the properties are accepted. If that write fails, the
		// current print is cleared and no data is sent.
		RequestListener<WriteJobPropertyResponseMessage> writeJobPropertyResponseRequestListener = new RequestListener<WriteJobPropertyResponseMessage>() {
			@Override
			public void onResponse(WriteJobPropertyResponseMessage message) {
				sendWriteMessage(printStartResponseMessage, info);
			}

			@Override
			public void onError(Exception e) {
				currentPrintTransferInfo = null;
				listener.onOperationError(Operation.PRINT, e);
			}
		};

		WriteJobPropertyRequestMessage writeJobPropertyMessage = new WriteJobPropertyRequestMessage(jobProperty);
		mainController.queueMessage(writeJobPropertyMessage.createQueueItem(writeJobPropertyResponseRequestListener));
	}

	/**
	 * Builds the listener that keeps sending file chunks and reports progress, completion and errors of the transfer.
	 *
	 * @param info - Transfer info that describes the file being transferred.
	 * @return The required request listener
	 */
	private RequestListener<FileWriteResponseMessage> getFileWriteResponseMessageRequestListener(final HPLPPTransferInfo info) {
		return new RequestListener<FileWriteResponseMessage>() {
			@Override
			public void onError(Exception e) {
				// A transfer already in PAUSE is not reported as an error. A paused firmware
				// transfer stays current, while a print transfer is cleared either way.
				if (info.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE && (info.getTransferState() != HPLPPTransferInfo.TransferState.PAUSE)) {
					currentUpdateTransferInfo = null;
					listener.onOperationError(Operation.UPDATE, e);
				} else if (info.getTransferType() == HPLPPTransferInfo.TransferType.IMAGE) {
					currentPrintTransferInfo = null;
					if (info.getTransferState() != HPLPPTransferInfo.TransferState.PAUSE) {
						listener.onOperationError(Operation.PRINT, e);
					}
				}
			}

			@Override
			public void onResponse(FileWriteResponseMessage message) {
				FileWriteRequestMessage fileWriteRequestMessage = new FileWriteRequestMessage();
				fileWriteRequestMessage.setFileHandle(message.getFileHandle());
				// status 1: in progress, 2: complete, 3: paused
				if (message.getStatus() == FileWriteResponseMessage.STATUS_OK) {
					// The next chunk is cut from getCurrentPosition after confirmPage has recorded
					// the device's received length.
					info.confirmPage(message.getReceivedLength());
					fileWriteRequestMessage.setFileData(info.getmImageData(), info.getCurrentPosition(), info.getPacketSize());
					if (info.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
						listener.onOperationProgress(Operation.UPDATE, info.getProgress());
					} else {
						listener.onOperationProgress(Operation.PRINT, info.getProgress());
					}
					// make sure to pass us again so we can confirm the page update
					Log.d(LOG_TAG, "STATUS: " + message.getStatus() + " " + "RECEIVED: " + message.getReceivedLength() + " " + "TOTAL: " + message.getTotalLength());
					mainController.queueMessage(fileWriteRequestMessage.createQueueItem(this));
				} else if (message.getStatus() == FileWriteResponseMessage.STATUS_COMPLETE) {

					info.setTransferState(HPLPPTransferInfo.TransferState.COMPLETE);
					if (info.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
						// The final received length is confirmed before the last progress report,
						// so that report covers the whole transfer.
						info.confirmPage(message.getReceivedLength());
						listener.onOperationProgress(Operation.UPDATE, info.getProgress());
						currentUpdateTransferInfo = null;
						listener.onOperationCompleted(Operation.UPDATE);
					} else {
						info.confirmPage(message.getReceivedLength());
						listener.onOperationProgress(Operation.PRINT, info.getProgress());
						currentPrintTransferInfo = null;
						listener.onOperationCompleted(Operation.PRINT);
					}
				} else if (message.getStatus() == FileWriteResponseMessage.STATUS_CANCELLED) {
					info.setTransferState(HPLPPTransferInfo.TransferState.PAUSE);
					if (info.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
						// If the device pauses a BACKGROUND update, the transfer stays current and
						// no error is raised. Any other paused update, and any paused print, is
						// cleared and reported as failed.
						if (info.getUpdateTypeIdentifier() == null || info.getUpdateTypeIdentifier() != UpdateTypeIdentifier.BACKGROUND) {
							currentUpdateTransferInfo = null;
							listener.onOperationError(Operation.UPDATE, new Exception("Update failed"));
						}
					} else {
						currentPrintTransferInfo = null;
						listener.onOperationError(Operation.PRINT, new Exception("Print Transfer failed"));
					}
				} else {
					// Any status other than 1, 2 or 3 fails the transfer and clears it.
					if (info.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
						currentUpdateTransferInfo = null;
						listener.onOperationError(Operation.UPDATE, new Exception("Update failed"));
					} else {
						currentPrintTransferInfo = null;
						listener.onOperationError(Operation.PRINT, new Exception("Print Transfer failed"));
					}
				}
			}
		};
	}

	/**
	 * Called once a print job has been set up with the printer. Sends page data to the printer in order to continue the print job.
	 *
	 * @param printStartResponseMessage - Print job details that were received from the printer.
	 * @param info                      - Transfer info that describes the print job.
	 */
	private void sendWriteMessage(final PrintStartResponseMessage printStartResponseMessage, final HPLPPTransferInfo info) {

		RequestListener<FileWriteResponseMessage> writeResponseRequestListener = getFileWriteResponseMessageRequestListener(info);

		FileWriteRequestMessage fileWriteRequestMessage = new FileWriteRequestMessage();
		// Chunk size is the controller's max message size minus the write header. For example, a
		// 244-byte maximum with a 7-byte header leaves 237 data bytes per chunk.
		info.setPacketSize(mainController.getTargetMaxMessageSize() - fileWriteRequestMessage.getHeaderByteSize());
		fileWriteRequestMessage.setFileHandle(printStartResponseMessage.getFileHandle());
		fileWriteRequestMessage.setFileData(info.getmImageData(), info.getCurrentPosition(), info.getPacketSize());
		mainController.queueMessage(fileWriteRequestMessage.createQueueItem(writeResponseRequestListener));
	}


	/**
	 * Starts a firmware update and begins transferring the image from the offset given by the device
	 *
	 * @param info - Transfer info that describes the update.
	 */
	private void sendFirmwareUpdate(final HPLPPTransferInfo info) {
		final UpdateStartRequestMessage updStartRequest = new UpdateStartRequestMessage();
		updStartRequest.setUpdateLength(info.getLength());
		// Only BACKGROUND is set explicitly; every other type leaves the request's default.
		if (info.getUpdateTypeIdentifier() == UpdateTypeIdentifier.BACKGROUND) {
			updStartRequest.setUpdateType(UpdateTypeIdentifier.BACKGROUND.getValue());
		}
		updStartRequest.setUpdateUID(info.calculateSHA());
		MessageQueueItem item = updStartRequest.createQueueItem(new RequestListener<UpdateStartResponseMessage>() {
			@Override
			public void onResponse(UpdateStartResponseMessage message) {
				// The update becomes current, in TRANSFERRING state, only after the device accepts
				// the start. print() checks exactly this state to decide whether to pause first.
				currentUpdateTransferInfo = info;
				currentUpdateTransferInfo.setTransferState(HPLPPTransferInfo.TransferState.TRANSFERRING);
				final FileWriteRequestMessage writeRequestMessage = new FileWriteRequestMessage();
				writeRequestMessage.setFileHandle(message.getFileHandle());
				currentUpdateTransferInfo.setFileHandle(message.getFileHandle());
				info.setPacketSize(mainController.getTargetMaxMessageSize() - writeRequestMessage.getHeaderByteSize());
				// The device chooses the start offset, so an interrupted image can resume. For
				// example, offset 4096 of a 10000-byte image leaves 5904 bytes to send.
				info.setCurrentPosition(message.getOffset());

				// If the device already holds the whole image, completion is reported without any
				// write and without a progress event.
				if (info.remaining() == 0) {
					info.setTransferState(HPLPPTransferInfo.TransferState.COMPLETE);
					listener.onOperationCompleted(Operation.UPDATE);
				} else {
					writeRequestMessage.setFileData(info.getmImageData(), info.getCurrentPosition(), info.getPacketSize());
					RequestListener<FileWriteResponseMessage> writeResponseRequestListener = getFileWriteResponseMessageRequestListener(info);
					mainController.queueMessage(writeRequestMessage.createQueueItem(writeResponseRequestListener));
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "sendFirmwareUpdate:Firmware Update Apply Failed:" + e.getMessage());
				listener.onOperationError(Operation.UPDATE, e);
			}
		});
		mainController.queueMessage(item);
	}

	/**
	 * Pauses the running firmware transfer and starts the print once it is paused.
	 *
	 * @param parameters - Print options.
	 */
	private void sendFirmwarePause(final HPLPPPrintParameters parameters) {
		Log.d(LOG_TAG, "ADDING FW PAUSE TO QUEUE");
		// pauseUpdate also reports (null, null) when no update is current, and in that case the
		// print still starts. A failed pause is reported as the print's error.
		pauseUpdate((msg, throwable) -> {
			if (throwable != null) {
				Log.d(LOG_TAG, "FIRMWARE UNSUCCESSFULLY CANCELED: " + throwable.getMessage());
				listener.onOperationError(Operation.PRINT, (Exception) throwable);
			} else {
				Log.d(LOG_TAG, "FIRMWARE SUCCESSFULLY CANCELED");
				noFirmwareTransferPrint(parameters);
			}
		});
	}

	/**
	 * Attempts to read the availability of each status
	 *
	 * @param controller - Bluetooth Controller.
	 * @param statuses   - Status information on action.
	 * @param callback   - Callback to be invoked after request is complete.
	 */
	private void readAvailableStatus(Controller controller, StatusFields[] statuses, HPLPPCallback<ReadStatusResponseMessage> callback) {
		// The private overloads take the controller explicitly so the BLE-phase checks can use
		// bleController before a main controller exists. A null controller fails through the
		// callback.
		if (controller == null) {
			Log.e(LOG_TAG, "readAvailableStatus:Controller unavailable");
			callback.onResult(null, new Exception("Controller unavailable"));
			return;
		}

		MessageQueueItem item = supportHelper.buildReadStatus(statuses).createQueueItem(new RequestListener<ReadStatusResponseMessage>() {
			@Override
			public void onResponse(ReadStatusResponseMessage message) {
				callback.onResult(message, null);
			}

			@Override
			public void onError(Exception e) {
				callback.onResult(null, e);
			}
		});
		controller.queueMessage(item);
	}

	/**
	 * Attempts to read system attributes of all specified fields on the remote device
	 *
	 * @param controller            - Bluetooth Controller.
	 * @param systemAttributeFields - Attributes
	 * @param callback              - Callback to be invoked after request is complete.
	 */
	private void readSystemAttributes(Controller controller, SystemAttributeFields[] systemAttributeFields, HPLPPCallback<ReadSystemAttributeResponseMessage> callback) {
		if (controller == null) {
			Log.e(LOG_TAG, "readSystemAttributes:Controller unavailable");
			callback.onResult(null, new Exception("Controller unavailable"));
			return;
		}
		// Read the available system attributes from the printer
		ReadSystemAttributeRequestMessage request = supportHelper.buildReadSystemAttribute(systemAttributeFields);
		MessageQueueItem item = request.createQueueItem(new RequestListener<ReadSystemAttributeResponseMessage>() {
			@Override
			public void onResponse(ReadSystemAttributeResponseMessage message) {
				callback.onResult(message, null);
			}

			@Override
			public void onError(Exception e) {
				callback.onResult(null, e);
			}
		});
		controller.queueMessage(item);
	}

	/**
	 * Attempts to read system configuration values
	 *
	 * @param controller             - Bluetooth Controller.
	 * @param systemConfigAttributes - Attributes
	 * @param callback               - Callback to be invoked after request is complete.
	 */
	private void readSystemConfiguration(Controller controller, SystemConfigAttribute[] systemConfigAttributes, HPLPPCallback<ReadSystemConfigResponseMessage> callback) {
		if (controller == null) {
			Log.e(LOG_TAG, "readSystemConfiguration:Controller unavailable");
			callback.onResult(null, new Exception("Controller unavailable"));
			return;
		}

		MessageQueueItem item = supportHelper.buildReadSystemConfig(systemConfigAttributes).createQueueItem(new RequestListener<ReadSystemConfigResponseMessage>() {
			@Override
			public void onResponse(ReadSystemConfigResponseMessage message) {
				callback.onResult(message, null);
			}

			@Override
			public void onError(Exception e) {
				callback.onResult(null, e);
			}
		});
		controller.queueMessage(item);
	}

	/**
	 * Sends an empty {@link FileWriteRequestMessage} for the transfer's file handle to pause the transmitted data.
	 *
	 * @param info     - Information about the print or update operation.
	 * @param callback - A callback to be invoked after the message is sent.
	 */
	private void sendPauseTransfer(final HPLPPTransferInfo info, final HPLPPCallback<Void> callback) {
		// The write carries only the handle and no data. Only a reply status of 3 counts as
		// paused; any other status is returned as an error.
		FileWriteRequestMessage message = new FileWriteRequestMessage();
		message.setFileHandle(info.getFileHandle());
		mainController.queueMessage(message.createQueueItem(new RequestListener<FileWriteResponseMessage>() {
			@Override
			public void onResponse(FileWriteResponseMessage responseMessage) {
				if (responseMessage.getStatus() == FileWriteResponseMessage.STATUS_CANCELLED) {
					Log.d(LOG_TAG, "pauseTransfer - Successfully cancelled transfer");
					// PAUSE is recorded before listeners run, so the transfer's own write listener
					// treats a later error on this handle as a pause, not a failure.
					info.setTransferState(HPLPPTransferInfo.TransferState.PAUSE);
					if (info.getTransferType() == HPLPPTransferInfo.TransferType.IMAGE) {
						listener.onOperationPaused(Operation.PRINT);
					} else {
						listener.onOperationPaused(Operation.UPDATE);
					}
					callback.onResult(null, null);
				} else {
					Log.e(LOG_TAG, "pauseTransfer - Failed to cancel transfer with status: " + responseMessage.getStatus());
					callback.onResult(null, new Exception("Unexpected status: " + responseMessage.getStatus()));
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "pauseTransfer - Failed to cancel transfer with exception: " + e.getMessage());
				callback.onResult(null, e);
			}
		}));
	}

	/**
	 * Sends a {@link FeatureDiscoveryRequestMessage} to the printer to fetch a feature table containing supported command information.
	 *
	 * @param callback - A callback to be invoked after the table is fetched.
	 */
	private void runFeatureDiscovery(final HPLPPCallback<FeatureTable> callback) {
		FeatureDiscoveryRequestMessage request = new FeatureDiscoveryRequestMessage();
		mainController.queueMessage(request.createQueueItem(new RequestListener<FeatureDiscoveryResponseMessage>() {
			@Override
			public void onResponse(final FeatureDiscoveryResponseMessage featureDiscoveryRsp) {
				Log.d(LOG_TAG, "runFeatureDiscovery - Obtained feature table file handle");
				final ByteArrayOutputStream receivedFile = new ByteArrayOutputStream();
				mainController.queueMessage(new FileReadRequestMessage(featureDiscoveryRsp.getFileHandle()).createQueueItem(new RequestListener<FileReadResponseMessage>() {
					@Override
					public void onResponse(FileReadResponseMessage message) {
						if (message.getData() != null) {
							try {
								receivedFile.write(message.getData());
								if (message.hasRemaining()) {
									mainController.queueMessage(new FileReadRequestMessage(featureDiscoveryRsp.getFileHandle()).createQueueItem(this));
								} else {
									Log.d(LOG_TAG, "runFeatureDiscovery - Obtained feature table data");
									try {
										FeatureTable featureTable = FeatureTable.createFromData(receivedFile.toByteArray(), featureDiscoveryRsp.getDiscoveryFormat());
										Log.d(LOG_TAG, "runFeatureDiscovery - Successfully obtained feature table");
										// The parsed table is stored in supportHelper. Later
										// support checks and the version comparison in
										// fetchFeatureTable both use it.
										supportHelper.setFeatureTable(featureTable);
										callback.onResult(featureTable, null);
									} catch (HPLPPException e) {
										Log.e(LOG_TAG, "runFeatureDiscovery - Failed to parse feature table with exception: " + e.getMessage());
										callback.onResult(null, e);
									}
								}
							} catch (IOException e) {
								Log.e(LOG_TAG, "runFeatureDiscovery - Failed to obtain feature table data with exception: " + e.getMessage());
								callback.onResult(null, e);
							}
						} else {
							callback.onResult(null, new Exception("Data not available"));
						}
					}

					@Override
					public void onError(Exception e) {
						Log.e(LOG_TAG, "runFeatureDiscovery - Failed to obtain feature table data with exception: " + e.getMessage());
						callback.onResult(null, e);
					}
				}));
			}

			@Override
			public void onError(Exception e) {
				Log.e(LOG_TAG, "runFeatureDiscovery - Failed to obtain feature table file handle with exception: " + e.getMessage());
				callback.onResult(null, e);
			}
		}));
	}

}
