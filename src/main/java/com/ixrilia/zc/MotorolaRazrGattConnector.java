/*
 * Connects to a bonded Bluetooth LE controller through a broadcast-driven GATT API and turns its
 * input reports into controller button events. connect() registers a broadcast receiver and looks
 * for the ZCP primary service. It then starts a GATT connect and waits on this object's monitor
 * for up to ten seconds. The receiver does the rest: it requests the service's characteristics
 * after a delay, maps their handles by UUID, enables notifications, builds a Configuration from
 * whichever input handle exists, sets CONNECTED and wakes connect(). The callback stub then
 * decodes notified or indicated bit masks into press and release events, while
 * sendDigitalOutputReport writes a one-byte mask to the output handle.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.motorola.bluetoothle.BluetoothGatt;
import com.motorola.bluetoothle.IBluetoothGattCallback;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

/**
 * Connector for Motorola Razr communications via GATT Service.
 */
class MotorolaRazrGattConnector extends EventAdapter {

	/**
	 * isConnected() counts both CONNECTING and CONNECTED as connected, so disconnect() also acts
	 * while a connect is still pending.
	 */
	enum State {
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
	}

	/* Ixrilia service and characteristic UUIDs */
	private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";
	/**
	 * Characteristic UUIDs are matched with case-sensitive equals against the broadcast's UUID
	 * strings, while the service UUID is compared ignoring case in connect().
	 */
	private static final String UUID_ZCP_INPUT = "0000de01-0000-1000-8000-00805f9b34fb";
	private static final String UUID_ZCP_OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";
	private static final String UUID_ZCP_INPUT2 = "0000de05-0000-1000-8000-00805f9b34fb";
	/**
	 * Indexes into mZcpHandles; a slot stays null when the device reports no characteristic with
	 * that UUID.
	 */
	private static final int ZCP_INPUT = 0;
	private static final int ZCP_OUTPUT = 1;
	private static final int ZCP_INPUT2 = 2;
	/**
	 * Milliseconds that connect() waits for the receiver to reach CONNECTED; the wait ends early
	 * on notifyAll().
	 */
	private static final int ZCP_CONNECT_TIMER = 10000; /* 10.0sec */

	private BluetoothDevice mDevice;
	private String mUri;
	private String mName;
	/**
	 * The constructor appends hashCode(), so log lines from several connectors can be told apart.
	 */
	private String TAG = "BLE";
	private BluetoothGatt mGattService;
	private State mGattState = State.DISCONNECTED;
	/**
	 * Mask of the buttons held as of the last report; the first report after configuration is
	 * compared against zero.
	 */
	private int mButtonBitState;
	private final String[] mZcpHandles = new String[3];
	private Controller mController;
	/**
	 * True only from a completed configuration until the next GATT_DISCONNECTED broadcast, so the
	 * disconnection event fires only for connections the controller was told about.
	 */
	private boolean mConfigCompleted;

	/**
	 * Receives every action registered in connect(). Intents without a device extra, or for
	 * another device, are ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, action);
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				// Broadcasts are system-wide, so only those whose device equals mDevice go
				// further.
				if (!device.equals(mDevice)) {
					return;
				}
				if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED".equals(action)) {
					if (mGattService != null) {
						// Acts only while connect() is still waiting; a late broadcast after a
						// timeout or disconnect is ignored.
						if (mGattState != State.CONNECTING)
							return;
						// A missing result extra defaults to false and counts as failure. On
						// success the characteristics request is posted 250 ms later on the main
						// looper, and its answer arrives as GATT_CHARACTERISTICS_GET.
						if (intent.getBooleanExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CONNECT_RESULT", false)) {
							/* Connection confirmed. */
							/* Get all characteristics from the Ixrilia profile. */
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								public void run() {
									// A disconnect within the delay has dropped the GATT object.
									BluetoothGatt gatt = mGattService;
									if (gatt != null)
										gatt.readGattCharacteristics(device, UUID_ZCP);
								}
							}, 250);
						} else {
							/* Connection failed. */
							try {
								Log.i(TAG, "Connection failed.");
								// disconnect() sets DISCONNECTING and drops mGattService without
								// notifying, so the waiting connect() times out, throws and resets
								// state to DISCONNECTED in its finally block.
								disconnect();
							} catch (Exception ex) { }
						}
					}
				} else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED".equals(action)) {
					Log.i(TAG, "Disconnected from " + mName);
					// Set for any disconnect of this device, whether or not disconnect() asked for
					// it; this is the only place DISCONNECTING ends outside connect().
					mGattState = State.DISCONNECTED;
					if(mConfigCompleted) {
						mController.fire_disconnectionEvent();
						mConfigCompleted = false;
					}
					// The receiver unregisters itself here, so each later connect() registers it
					// again.
					Application app = AndroidLibUtil.getApplication();
					if (null == app) {
						app = IxriliaActivityManager.getActivity().getApplication();
					}
					app.unregisterReceiver(mBroadcastReceiver);
				}else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET".equals(action)) {
					if (mGattService != null) {
						if (mGattState != State.CONNECTING)
							return;
						/* Get Char for ZCP service */
						String[] uuids = intent.getStringArrayExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_UUIDS");
						// The two arrays are parallel: handles[i] belongs to the characteristic
						// named by uuids[i], and the loop runs over handles.length.
						String[] handles = intent.getStringArrayExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_HANDLE");
						for (int i = 0; i < handles.length; i++) {
							// A UUID seen twice overwrites the earlier handle; UUIDs outside the
							// three known ones are only logged.
							if (UUID_ZCP_INPUT.equals(uuids[i])) {
								Log.v(TAG, "- INPUT: ["+uuids[i]+"]");
								mZcpHandles[ZCP_INPUT] = handles[i];
							}else if (UUID_ZCP_OUTPUT.equals(uuids[i])) {
								Log.v(TAG, "- OUTPUT: ["+uuids[i]+"]");
								mZcpHandles[ZCP_OUTPUT] = handles[i];
							}else if (UUID_ZCP_INPUT2.equals(uuids[i])) {
								Log.v(TAG, "- INPUT2: ["+uuids[i]+"]");
								mZcpHandles[ZCP_INPUT2] = handles[i];
							}else {
								Log.v(TAG, "- unknown: ["+uuids[i]+"]");
							}
						}

						/* Enable notification for Digital Input */
						if( mZcpHandles[ZCP_INPUT] != null ){
							// {1, 0} is 0x0001 little-endian, the Bluetooth LE client
							// configuration value that enables notifications. The write runs 250
							// ms later and re-reads mGattService, so a disconnect in between skips
							// it.
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								public void run() {
									byte[] data = new byte[2];
									data[0] = 1;
									BluetoothGatt gatt = mGattService;
									if (gatt != null)
										gatt.writeGattConfigurationDesc(device, UUID_ZCP, mZcpHandles[ZCP_INPUT], data, 2);
								}
							}, 250);
						}
						// When both input characteristics exist, notifications are enabled on
						// both, each in its own delayed write.
						if( mZcpHandles[ZCP_INPUT2] != null ){
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								public void run() {
									byte[] data = new byte[2];
									data[0] = 1;
									BluetoothGatt gatt = mGattService;
									if (gatt != null)
										gatt.writeGattConfigurationDesc(device, UUID_ZCP, mZcpHandles[ZCP_INPUT2], data, 2);
								}
							}, 250);
						}

						/* Setup configuration */
						Configuration config = new Configuration();
						// The model depends on which input handle was found, and INPUT wins when
						// both exist. A device reporting only the INPUT2 UUID gets the ten-button
						// configuration.
						if (mZcpHandles[ZCP_INPUT] != null) {
							/* JM1 (L2D0604Z) is connected. */
							Log.d(TAG, "TYPE L2D0604Z");
							config.setModelName("JM1-L2D0604Z");
							config.setPlatformId(10);
							config.setModelId(0);
							config.setFirmwareVersionMajor(1);
							config.setFirmwareVersionMinor(0);
							config.setFirmwareVersionRevision(0);
							config.setButtonCount(6);
							// Game actions rise by one per button index, starting at 188, and
							// labels are the index plus one. For ten buttons this gives 188 to 197
							// and "1" to "10".
							config.setButtonGameAction(0, 188);
							config.setButtonGameAction(1, 189);
							config.setButtonGameAction(2, 190);
							config.setButtonGameAction(3, 191);
							config.setButtonGameAction(4, 192);
							config.setButtonGameAction(5, 193);
							config.setButtonLabel(0, "1");
							config.setButtonLabel(1, "2");
							config.setButtonLabel(2, "3");
							config.setButtonLabel(3, "4");
							config.setButtonLabel(4, "5");
							config.setButtonLabel(5, "6");
						} else if (mZcpHandles[ZCP_INPUT2] != null) {
							/* JM1 (L2D1000Z) is connected. */
							Log.d(TAG, "TYPE L2D1000Z");
							config.setModelName("JM1-L2D1000Z");
							config.setPlatformId(10);
							config.setModelId(1);
							config.setFirmwareVersionMajor(1);
							config.setFirmwareVersionMinor(0);
							config.setFirmwareVersionRevision(0);
							config.setButtonCount(10);
							config.setButtonGameAction(0, 188);
							config.setButtonGameAction(1, 189);
							config.setButtonGameAction(2, 190);
							config.setButtonGameAction(3, 191);
							config.setButtonGameAction(4, 192);
							config.setButtonGameAction(5, 193);
							config.setButtonGameAction(6, 194);
							config.setButtonGameAction(7, 195);
							config.setButtonGameAction(8, 196);
							config.setButtonGameAction(9, 197);
							config.setButtonLabel(0, "1");
							config.setButtonLabel(1, "2");
							config.setButtonLabel(2, "3");
							config.setButtonLabel(3, "4");
							config.setButtonLabel(4, "5");
							config.setButtonLabel(5, "6");
							config.setButtonLabel(6, "7");
							config.setButtonLabel(7, "8");
							config.setButtonLabel(8, "9");
							config.setButtonLabel(9, "10");
						} else {
							/* Unknown platform is connected. */
							Log.d(TAG, "TYPE unknown");
							// With no input handle the state stays CONNECTING and nothing is
							// notified, so connect() times out and tears down the link in its
							// finally block.
							return;
						}
						Log.i(TAG, "Connected to " + mName);
						// The configuration is set before connect() is woken. State must become
						// CONNECTED before notifyAll(), because connect() fails for any other state.
						mController.setConfiguration(config);
						mGattState = State.CONNECTED;
						synchronized (MotorolaRazrGattConnector.this) {
							MotorolaRazrGattConnector.this.notifyAll();
						}
						// connect() can resume on its own thread once the synchronized block above
						// releases the monitor, so this event is not ordered against connect()
						// returning.
						mController.fire_connectionEvent(config);
						mButtonBitState = 0;
						mConfigCompleted = true;
					}
				}else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ".equals(action)) {
				}else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE".equals(action)) {
				}else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				}
			}
		}
	};

	/**
	 * Requires getBluetoothClass() to return null (logged as LE=true) and the device to be bonded;
	 * otherwise it throws a RuntimeException with no message.
	 */
	public MotorolaRazrGattConnector(BluetoothDevice device, String uri, String name) {
		TAG = TAG + "@" + hashCode();
		boolean canUseBLE = device.getBluetoothClass() == null;
		Log.i(TAG, "DEV-CHECK: LE=" + canUseBLE);
		if (!canUseBLE || device.getBondState() != BluetoothDevice.BOND_BONDED) {
			throw new RuntimeException();
		}
		mDevice = device;
		mUri = uri;
		mName = name;
	}

	/**
	 * The receiver runs on the main thread and needs the monitor that this method holds until
	 * wait(). Calling connect() on the main thread would therefore block the receiver until the
	 * timeout passes.
	 */
	public void connect() throws IOException {
		if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			throw new IOException("Device is not paired.");
		}
		// DISCONNECTING is rejected too; after disconnect() it lasts until the GATT_DISCONNECTED
		// broadcast, so an immediate reconnect fails with "Already connected."
		if (mGattState != State.DISCONNECTED) {
			throw new IOException("Already connected.");
		}

		// Falls back to the current activity's Application when the utility returns none; the
		// receiver's disconnect branch does the same.
		Application app = AndroidLibUtil.getApplication();
		if (null == app) {
			app = IxriliaActivityManager.getActivity().getApplication();
		}

		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED");
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED");
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET");
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ");
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE");
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE");
			filter.addAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
			// Registered before connectGatt so that no broadcast from the connect attempt is
			// missed.
			app.registerReceiver(mBroadcastReceiver, filter);
			Log.i(TAG, "Connecting to " + mName);
			// wait() releases the monitor, which lets the receiver's synchronized notifyAll run
			// while this thread waits.
			synchronized (this) {
				mGattService = new BluetoothGatt(app);
				final String[] gatt_uuids = mGattService.getGattPrimaryServices(mDevice);
				if (gatt_uuids != null) {
					for (int i = 0; i < gatt_uuids.length; i++) {
						Log.i(TAG, "SERVICE:" + gatt_uuids[i]);
						if (gatt_uuids[i].equalsIgnoreCase(UUID_ZCP)) {
							/* Connect to the Ixrilia profile. */
							mGattState = State.CONNECTING;
							// If connectGatt returns false there is no wait, and state stays
							// CONNECTING until the check below throws.
							if (mGattService.connectGatt(mDevice, UUID_ZCP, mGattServiceCallback)) {
								try {
									wait(ZCP_CONNECT_TIMER);
								} catch (InterruptedException ignore) {
									// Restores the interrupt flag; the state check below then
									// treats the wake like a timeout.
									Thread.currentThread().interrupt();
								}
							}
						}
					}
				}
				// Catches a timeout, a failed connectGatt, and a device with no ZCP service, where
				// state is still DISCONNECTED.
				if (mGattState != State.CONNECTED) {
					throw new IOException("Connection failed.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including the IOException thrown just above, becomes a new
			// IOException with the same message.
			throw new IOException("Connection failed.");
		} finally {
			// Any outcome other than CONNECTED (timeout, no ZCP service, exception) throws and drops
			// the receiver and the GATT link here, so a failed connect() leaves state DISCONNECTED
			// and connect() can be called again.
			if (mGattState != State.CONNECTED) {
				try {
					// Fails if the receiver already unregistered itself on GATT_DISCONNECTED; that
					// exception is swallowed.
					app.unregisterReceiver(mBroadcastReceiver);
				} catch (Exception ex) { }
				// disconnect() does work only if state is still CONNECTING, as after a timeout;
				// otherwise it returns at once.
				disconnect();
				mGattState = State.DISCONNECTED;
			}
		}
	}

	// close IConnector connection
	public void disconnect() {
		// DISCONNECTED and DISCONNECTING both return early, so a second call before the broadcast
		// does nothing.
		if (!isConnected()) {
			return;
		}
		Log.i(TAG, "Disconnecting from " + mName);
		synchronized (this) {
			try {
				// The disconnection event is not fired here; it waits for the GATT_DISCONNECTED
				// broadcast, which also sets DISCONNECTED.
				mGattState = State.DISCONNECTING;
				Log.i(TAG, "- invoke close.");
				mGattService.disconnectGatt(mDevice, UUID_ZCP);
			} catch (Exception ex) {
			} finally {
				// The GATT object is dropped even if disconnectGatt throws; later calls see null
				// and report not connected or do nothing.
				mGattService = null;
			}
		}
	}

	// get device's name
	public String getName() {
		return mName;
	}

	// get device's address
	public String getUri() {
		return mUri;
	}

	// this connector does not support synchronized read
	public byte[] read(byte[] buffer) throws IOException {
		// Data moves only through the GATT callback and sendDigitalOutputReport, so read() and
		// write() always throw.
		throw new IOException();
	}

	// this connector does not support synchronized blocking writes
	public void write(byte[] buffer) throws IOException {
		throw new IOException();
	}

	public boolean isConnected() {
		switch (mGattState) {
		case CONNECTING:
		case CONNECTED:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sends the digital output states to the Controller device. ZCP packet only supports digital output.
	 * 
	 * @param buttonStates
	 *            states of the first four digital outputs
	 * @return {@link Controller#HANDSHAKE_SUCCESSFUL} - if successful <br>
	 *         {@link Controller#HANDSHAKE_ERR_UNSUPPORTED_REQUEST} - if the device has no output characteristic<br>
	 *         {@link Controller#HANDSHAKE_ERR_FATAL} - if writing the report to the device fails <br>
	 *         {@link Controller#RESULT_NOT_CONNECTED} - if the device is not connected <br>
	 */
	public int sendDigitalOutputReport(boolean[] buttonStates) {
		// Shares the monitor with connect() and disconnect(), so disconnect() cannot null
		// mGattService in the middle of a write.
		synchronized (this) {
			if (mGattService == null || mGattState != State.CONNECTED) {
				return Controller.RESULT_NOT_CONNECTED;
			}
			if( mZcpHandles[ZCP_OUTPUT] == null ) {
				return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
			}

			/* Build output report */
			byte data = 0;
			// Reads indices 0 to 3, so buttonStates needs at least four entries. For example,
			// {true, false, true, false} gives bits 0 and 2, so data is 0x05.
			for(int i=0; i<4; i++ ) {
				if( buttonStates[i] ) {
					data |= (1 << i);
				}
			}
			byte[] outputReport = new byte[1];
			outputReport[0] = data;

			/* Send report */
			Log.i(TAG, "DigitalOutput:" + Integer.toHexString(outputReport[0]));
			try {
				if (mGattService.writeGattCharacteristicValue(mDevice, UUID_ZCP,
						mZcpHandles[ZCP_OUTPUT], outputReport, outputReport.length)) {
					return Controller.HANDSHAKE_SUCCESSFUL;
				} else {
					return Controller.HANDSHAKE_ERR_FATAL;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return Controller.HANDSHAKE_ERR_FATAL;
			}
		}
	}

	/**
	 * ZCP doesn't support asynchronous reading capabilities.
	 */
	public boolean supportsAsyncReading() {
		return false;
	}

	/**
	 * Since the ZCP doesn't support asynchronous reading, this throws IOException.
	 * 
	 * @param listener
	 *            the listener to register which must be nonnull.
	 * @throws IOException
	 *             as asynchronous reading is not supported
	 */
	public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
		throw new IOException();
	}

	/**
	 * Must be called before connect(), because the receiver and the callback use mController
	 * without a null check.
	 */
	void setController(Controller controller) {
		mController = controller;
	}

	/**
	 * Passed to connectGatt; its methods deliver input reports for the characteristics of the ZCP
	 * service.
	 */
	private IBluetoothGattCallback.Stub mGattServiceCallback = new IBluetoothGattCallback.Stub() {

		/* Common process for Notify & Indicate */
		private void updateDigitalInput( int buttonsBit ){
			// Compares the new mask with mButtonBitState over all 32 bits and fires one event per
			// changed bit. For example, going from 0b0011 to 0b0110 releases button 0, presses
			// button 2 and leaves button 1 alone. The zero branch releases every held bit, which
			// gives the same result.
			Log.i(TAG, "DigitalInput:" + Integer.toHexString(buttonsBit));
			if (buttonsBit == 0) {
				/* No buttons are pressed */
				for (int i = 0; i < 32; i++) {
					int mask = (1 << i);
					if ((mButtonBitState & mask) != 0) {
						mController.fire_buttonReleased(i);
					}
				}
			} else {
				/* Some buttons are pressed */
				for (int i = 0; i < 32; i++) {
					int mask = (1 << i);
					if ((buttonsBit & mask) != 0 && (mButtonBitState & mask) == 0) {
						/* The button is newly pressed. */
						mController.fire_buttonPressed(i);
					} else if ((buttonsBit & mask) == 0 && (mButtonBitState & mask) != 0) {
						/* The button is newly released. */
						mController.fire_buttonReleased(i);
					}
				}
			}
			// Stored after the events, so the next report is compared with this one.
			mButtonBitState = buttonsBit;
		}

		public void notificationGattCb(BluetoothDevice device, String service, String characteristic, byte[] value) {
			Log.i(TAG, "NotificationGatt");
			// A null handle slot never equals the characteristic string, so a missing input
			// characteristic simply never matches.
			if (characteristic.equals(mZcpHandles[ZCP_INPUT]) || characteristic.equals(mZcpHandles[ZCP_INPUT2])) {
				int bits = 0;
				// Assembles the bytes little-endian, with each byte masked to 0 to 255 first. For
				// example, {0x05, 0x01} gives 0x0105, so buttons 0, 2 and 8 are held.
				for( int i=0, shift=0; i<value.length; i++, shift+=8 ) {
					bits += ( (0x000000ff & value[i]) << shift );
				}
				updateDigitalInput(bits);
			}
		}

		public void indicationGattCb(BluetoothDevice device, String service, String characteristic, String[] valueStr) {
			Log.i(TAG, "IndicationGatt");
			if ((mZcpHandles[ZCP_INPUT] != null && mZcpHandles[ZCP_INPUT].equals(characteristic))
					|| (mZcpHandles[ZCP_INPUT2] != null && mZcpHandles[ZCP_INPUT2].equals(characteristic))) {
				int bits = 0;
				try {
					// Only the first string is parsed, as hex; "1a" gives 0x1A, which is buttons
					// 1, 3 and 4. Text that fails to parse leaves bits at 0, so every held button
					// is released.
					bits = Integer.parseInt(valueStr[0], 16);
				} catch (NumberFormatException ex) {
				}
				updateDigitalInput(bits);
			}
		}
	};
}
