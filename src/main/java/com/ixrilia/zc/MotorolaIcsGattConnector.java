/*
 * Connects to a bonded Bluetooth LE controller through a GATT service API and turns its
 * notifications into Controller button events. connect() registers a broadcast receiver, requests
 * the service with UUID_ZCP and blocks on this object's monitor. The receiver builds a
 * BluetoothGattService from the returned handles and starts characteristic discovery once the ACL
 * link is up. The discovery callback records the characteristic handles, enables the inputs,
 * configures the Controller, sets CONNECTED and wakes connect(). After that, onValueChanged turns
 * input reports into press and release events, and sendDigitalOutputReport writes the output
 * characteristic and waits for its acknowledgement.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGattProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

class MotorolaIcsGattConnector extends EventAdapter {
    /**
     * mGattState goes from DISCONNECTED to CONNECTING in connect(), from CONNECTING to CONNECTED
     * in the discovery callback, and to DISCONNECTING in disconnect(); only connect()'s failure
     * path and the ACL disconnect broadcast set DISCONNECTED again.
     */
    enum State {
        /** Completely disconnected */
        DISCONNECTED,

        /** A GATT connection is being established */
        CONNECTING,

        /** Successfully connected to controller via GATT */
        CONNECTED,

        /** A GATT connection is being closed */
        DISCONNECTING
    }

    /**
     * The constructor appends the instance hash code so that log lines from several connectors can
     * be told apart.
     */
    private String TAG = "BLE";

    private BluetoothDevice mDevice;
    private String mUri;
    private String mName;
    private Controller mController;
    private BluetoothGattService mGattService;
    private State mGattState = State.DISCONNECTED;
    /**
     * Set only after discovery completes; it gates the disconnection event, so the Controller
     * hears of a disconnect only after it heard of a connection.
     */
    private boolean mConfigCompleted;
    /**
     * Cleared before each output write and set by onSetCharacteristicValueResult.
     */
    private boolean mWriteCompleted;
    /**
     * Bit mask of the buttons last reported as held; onValueChanged compares each new report with
     * it to find presses and releases.
     */
    private int mButtonBitState;

    /**
     * UUID_ZCP selects the GATT service requested in connect(); the other three identify the
     * characteristics matched during discovery.
     */
    private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";
    private static final String UUID_ZCP_INPUT  = "0000de01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_INPUT2 = "0000de05-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";

    /**
     * Milliseconds that connect() and sendDigitalOutputReport wait for their callbacks.
     */
    private final static int ZCP_CONNECT_TIMER = 10000;
    private final static int ZCP_OUTPUT_TIMER = 1000;

    private final static int ZCP_INPUT  = 0;
    private final static int ZCP_OUTPUT = 1;
    private final static int ZCP_INPUT2 = 2;

    /**
     * Characteristic handles indexed by ZCP_INPUT, ZCP_OUTPUT and ZCP_INPUT2, filled during
     * discovery; they are only ever assigned and not reset on disconnect, so a handle from an
     * earlier connection remains until discovery overwrites it.
     */
    private final String[] mZcpHandles = new String[3];

    /**
     * Accepts only a device that is both LE and bonded; for any other device construction fails
     * with a bare RuntimeException.
     */
    MotorolaIcsGattConnector(BluetoothDevice device, String uri, String name) {
        TAG = TAG + "@" + hashCode();
        boolean isBLE;
        try {
            // If getBluetoothDeviceType cannot be linked, the NoSuchMethodError branch treats a
            // device with no Bluetooth class as LE.
            isBLE = device.getBluetoothDeviceType().equals("LE");
            Log.i(TAG, "DEV-CHECK(a): LE=" + isBLE);
        } catch (NoSuchMethodError e) {
            isBLE = device.getBluetoothClass() == null;
            Log.i(TAG, "DEV-CHECK(b): LE=" + isBLE);
        }
        if (isBLE && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            mDevice = device;
            mUri = uri;
            mName = name;
        }
        else
            throw new RuntimeException();
    }

    @Override
    public void connect() {
        // Rejects an unpaired device and any state other than DISCONNECTED, including
        // DISCONNECTING; checked IOExceptions leave through sneakyThrow.
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw sneakyThrow(new IOException("Device is not paired."));
        }
        else if (mGattState != State.DISCONNECTED) {
            throw sneakyThrow(new IOException("Already connected."));
        }
        
        final Application app = AndroidLibUtil.getApplication();
        // The application context is used here for registration and again by the receiver on ACL
        // disconnect; without an Application from AndroidLibUtil it falls back to the current
        // activity's application.
        final Context activity = (app == null ? IxriliaActivityManager.getActivity().getApplication() : app);
        try {
            // The receiver is registered before the service request so that the GATT and ACL
            // broadcasts the request leads to are not missed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction("android.bleutooth.device.action.GATT_SERVICE");
            intentFilter.addAction("android.bleutooth.device.action.GATT_SERVICES_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.GATT");
            activity.registerReceiver(mBroadcastReceiver, intentFilter);
            Log.i(TAG, "Connecting to " + mName);

            synchronized(this) {
                // The state is set under the monitor that the receiver and the discovery callback
                // also take, so the receiver sees CONNECTING before it handles any reply; wait()
                // below releases the monitor so they can run.
                mGattState = State.CONNECTING;

                ParcelUuid uuid =
                    ParcelUuid.fromString(UUID_ZCP);
                // The reply arrives as the android.bluetooth.device.action.GATT broadcast, whose
                // handles the receiver uses to build mGattService.
                mDevice.getGattServices(uuid.getUuid());

                try {
                    // This blocks the caller for up to ZCP_CONNECT_TIMER ms (10 s). Being woken
                    // early does not mean success; anything but CONNECTED fails the connect.
                    wait(ZCP_CONNECT_TIMER);
                } catch (InterruptedException e){
                    // Restores the interrupt flag for the caller; the state check below then fails
                    // the connect unless discovery had already finished.
                    Thread.currentThread().interrupt();
                }
                if (mGattState != State.CONNECTED) {
                    throw sneakyThrow(new IOException("Connection failed."));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(new IOException("Connection failed."));
        }
        finally {
            // On failure the receiver is unregistered and the partial GATT service closed;
            // disconnect() still acts because CONNECTING counts as connected, and resetting to
            // DISCONNECTED afterwards lets connect() be tried again.
            if (mGattState != State.CONNECTED) {
                // Unregister receiver
                try {
                    activity.unregisterReceiver(mBroadcastReceiver);
                }
                catch (Exception e) {
                    ;
                }

                disconnect();
                mGattState = State.DISCONNECTED;
            }
        }
    }

    @Override
    public void disconnect() {
        // Does nothing in DISCONNECTED or DISCONNECTING. It leaves the state at DISCONNECTING, so
        // after a direct call connect() keeps refusing until an ACL disconnect broadcast sets
        // DISCONNECTED.
        if (!isConnected())
            return;

        Log.i(TAG, "Disconnecting from " + mName);

        synchronized(this) {
    		try {
    			// Each step swallows its own exceptions, so a null mGattService during a failed
    			// connect only skips these calls, and the finally block clears the reference in
    			// every case.
    			mGattService.deregisterWatcher();
    		}
    		catch (Exception e) {
                ;
    		}

    		try {
                mGattState = State.DISCONNECTING;
        		Log.i(TAG, "- invoke close.");

                mGattService.close();
            }
    		catch (Exception e) {
                ;
            }
            finally {
                mGattService = null;
            }
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public boolean isConnected() {
        // CONNECTING counts as connected so that disconnect() also tears down a half-built
        // connection; DISCONNECTING does not.
        switch (mGattState) {
        case CONNECTED:
        case CONNECTING:
            return true;
        }
        return false;
    }

    @Override
    public byte[] read(byte[] bytes) throws IOException {
        // Byte-level reads, writes and async listeners all throw; input arrives only through GATT
        // notifications handled in onValueChanged.
        throw new IOException();
    }

    @Override
    public int sendDigitalOutputReport(boolean[] outputs) {
        synchronized(this) {
            // Neither a missing connection nor a missing output characteristic attempts a write.
            if (mGattService == null ||
                mGattState != State.CONNECTED) {
                return Controller.RESULT_NOT_CONNECTED;
              }
            if (mZcpHandles[ZCP_OUTPUT] == null)
              {
                return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
              }

            // Only outputs[0] to outputs[3] are used, and a shorter array throws before any write;
            // index i sets bit i, so {true, false, true, false} gives 0x05.
            byte digitalOutput = 0;
            for (int i = 0; i < 4; i++) {
              if (outputs[i])
                digitalOutput |= 1 << i;
              }

            final byte[] outData = new byte[1];
            outData[0] = digitalOutput;

            Log.i(TAG, "DigitalOutput:" + Integer.toHexString(outData[0]));

            try{
                // Cleared before the write; when writeCharacteristicRaw returns false there is no
                // wait and the flag stays false.
                mWriteCompleted = false;
                if (mGattService.writeCharacteristicRaw(mZcpHandles[ZCP_OUTPUT], outData, true)) {
                    try {
                        // wait() releases the monitor so onSetCharacteristicValueResult can take
                        // it and notify; an interrupt just ends the wait.
                        wait(ZCP_OUTPUT_TIMER);
                    } catch (InterruptedException e){
                        ;
                    }
                }
            }
        	catch (Exception e)
            {
              e.printStackTrace();
            }
        }
        // Success only when onSetCharacteristicValueResult arrived within ZCP_OUTPUT_TIMER; the
        // fatal error covers a rejected write, a timeout and an exception.
        return mWriteCompleted ? Controller.HANDSHAKE_SUCCESSFUL : Controller.HANDSHAKE_ERR_FATAL;
    }

    @Override
    public void setAsyncReadListener(
        IAsyncReadListener listener)
        throws IOException {
        throw new IOException();
    }

    @Override
    void setController(Controller controller) {
        // Must be set before discovery completes, because the GATT callbacks and the ACL
        // disconnect branch call mController without a null check.
        mController = controller;
    }

    @Override
    public boolean supportsAsyncReading() {
        return false;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        throw new IOException();
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // checked exception propagates unchanged; the method never returns, and its return type
        // only lets callers write throw sneakyThrow(...) to end the flow.
        throw (T) thrown;
    }

    /**
     * Handles broadcasts for this connector's own device only; an intent without a device extra is
     * ignored entirely.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i(TAG, action);

            if (device != null) {
                // Check for accidental reception of a broadcast from some other device.
                if (!device.equals(mDevice)) {
                    return;
                }

                // Discovery starts only if the GATT branch below has already built mGattService
                // while CONNECTING; an ACL connect that arrives first starts nothing.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    synchronized(MotorolaIcsGattConnector.this) {
                        if (mGattService != null &&
                            mGattState == State.CONNECTING) {
                            mGattService.discoverCharacteristics();
                        }
                    }
                }
                else if ("android.bluetooth.device.action.GATT".equals(action)) {
                    synchronized(MotorolaIcsGattConnector.this) {
                        // Builds the service once per attempt, from the first handle in the
                        // broadcast and the UUID it carries; mGattServiceCallback then receives
                        // discovery and value events.
                        if (mGattService == null && mGattState == State.CONNECTING) {
                            try {
                                String[] handles = intent.getStringArrayExtra(
                                    "android.bluetooth.device.extra.GATT");
                                ParcelUuid uuid= (ParcelUuid)intent.getParcelableExtra(
                                    "android.bluetooth.device.extra.UUID");

                                // A reply without handles tears down through disconnect(), which
                                // leaves DISCONNECTING and wakes nothing, so connect() fails only
                                // when its wait times out.
                                if (handles == null) {
                                    Log.i(TAG, "Connection failed.");
                                    disconnect();
                                    return;
                                }

                                Log.i(TAG, "Start: UUID:" + uuid.toString());
                                mGattService = new BluetoothGattService(device,
                                                                        uuid,
                                                                        handles[0],
                                                                        mGattServiceCallback);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    Log.i(TAG, "Disconnected from " + mName);
                    // The GATT service is closed and cleared, so a later connect() can create one.
                    disconnect();
                    mGattState = State.DISCONNECTED;
                    // The disconnection event fires only after a connection event, and clearing
                    // the flag makes it fire once.
                    if (mConfigCompleted) {
                        mController.fire_disconnectionEvent();
                        mConfigCompleted = false;
                    }
                    
                    final Application app = AndroidLibUtil.getApplication();
                    final Context activity = (app == null ? IxriliaActivityManager.getActivity().getApplication() : app);
                    // The receiver removes itself here, so each connect() registers it anew.
                    activity.unregisterReceiver(mBroadcastReceiver);
                }
                else if ("android.bleutooth.device.action.GATT_SERVICE".equals(action)) {
                    // These two actions are received but trigger nothing.
                    ;
                }
                else if ("android.bleutooth.device.action.GATT_SERVICES_CHANGED".equals(action)) {
                    ;
                }
            }
        }
    };

    private IBluetoothGattProfile.Stub mGattServiceCallback = new IBluetoothGattProfile.Stub() {
        @Override
        public void onDiscoverCharacteristicsResult(String handle, boolean result) {
            Log.i(TAG, "onDiscoverResult:" + result);
            // Locks the callback object itself, not the connector; the connector's monitor is
            // taken only around the state change further down.
            synchronized(this) {
                // A result for a torn-down or already completed attempt is ignored.
                if (mGattService == null ||
                    mGattState != State.CONNECTING) {
                    return;
                }

                // Each discovered handle is matched by its characteristic UUID; handles with other
                // UUIDs are only logged, and a failing lookup skips just that handle.
                String[] characteristics = mGattService.getCharacteristics();
                if (characteristics != null) {
                    // Enumerate discovered characteristics.
                    for (String n : characteristics) {
                        try {
                            String uuid = mGattService.getCharacteristicUuid(n).toString();
                            if (UUID_ZCP_INPUT.equals(uuid)) {
                                Log.i(TAG, "- INPUT: [" + uuid + "]");
                                mZcpHandles[ZCP_INPUT] = n;
                            }
                            else if (UUID_ZCP_OUTPUT.equals(uuid)) {
                                Log.i(TAG, "- OUTPUT: [" + uuid + "]");
                                mZcpHandles[ZCP_OUTPUT] = n;
                            }
                            else if (UUID_ZCP_INPUT2.equals(uuid)) {
                                Log.v(TAG, "- INPUT2: [" + uuid + "]");
                                mZcpHandles[ZCP_INPUT2] = n;
                            }
                            else
                                Log.i(TAG, "- unknown: [" + n + "]");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // For each input found, the current client configuration is read only for
                    // logging, an unparseable value being logged as 0, and then 0x0100 is written
                    // to it.
                    if (mZcpHandles[ZCP_INPUT] != null) {
                        try {
                            /* Read current config */
                            String status = mGattService.getCharacteristicClientConf(mZcpHandles[ZCP_INPUT]);
                            int cfg = 0;
                            try {
                                cfg = Integer.parseInt(status);
                            } catch (NumberFormatException e) {
                                ;
                            }
                            Log.i(TAG, "CLIENT_CONFIG:" + cfg);

                            mGattService.setCharacteristicClientConf(mZcpHandles[ZCP_INPUT], 0x0100);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mZcpHandles[ZCP_INPUT2] != null)
                        try {
                            /* Read current config */
                            String status = mGattService.getCharacteristicClientConf(mZcpHandles[ZCP_INPUT2]);
                            int cfg = 0;
                            try {
                                cfg = Integer.parseInt(status);
                            } catch (NumberFormatException e) {
                                ;
                            }
                            Log.i(TAG, "CLIENT_CONFIG:" + cfg);

                            mGattService.setCharacteristicClientConf(mZcpHandles[ZCP_INPUT2], 0x0100);
                          }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    // The model is chosen by which input characteristic was found, INPUT taking
                    // precedence over INPUT2; the output characteristic plays no part.
                    Configuration config = new Configuration();
                    if (mZcpHandles[ZCP_INPUT] != null) {
                        Log.d(TAG, "TYPE L2D0604Z");

                        config.setModelName("JM1-L2D0604Z");
                        config.setPlatformId(0x0A);
                        config.setModelId(0x0000);
                        config.setFirmwareVersionMajor(1);
                        config.setFirmwareVersionMinor(0);
                        config.setFirmwareVersionRevision(0);
                        config.setButtonCount(6);

                        // Button i gets game action 0xbc + i and label i + 1.
                        config.setButtonGameAction(0, 0xbc);
                        config.setButtonGameAction(1, 0xbd);
                        config.setButtonGameAction(2, 0xbe);
                        config.setButtonGameAction(3, 0xbf);
                        config.setButtonGameAction(4, 0xc0);
                        config.setButtonGameAction(5, 0xc1);

                        config.setButtonLabel(0, "1");
                        config.setButtonLabel(1, "2");
                        config.setButtonLabel(2, "3");
                        config.setButtonLabel(3, "4");
                        config.setButtonLabel(4, "5");
                        config.setButtonLabel(5, "6");
                    }
                    else if (mZcpHandles[ZCP_INPUT2] != null) {
                        Log.d(TAG, "TYPE L2D1000Z");

                        // Same layout as the six-button model, extended to ten buttons with game
                        // actions 0xbc to 0xc5.
                        config.setModelName("JM1-L2D1000Z");
                        config.setPlatformId(0x0A);
                        config.setModelId(0x0001);
                        config.setFirmwareVersionMajor(1);
                        config.setFirmwareVersionMinor(0);
                        config.setFirmwareVersionRevision(0);
                        config.setButtonCount(10);

                        config.setButtonGameAction(0,  0xbc);
                        config.setButtonGameAction(1,  0xbd);
                        config.setButtonGameAction(2,  0xbe);
                        config.setButtonGameAction(3,  0xbf);
                        config.setButtonGameAction(4,  0xc0);
                        config.setButtonGameAction(5,  0xc1);
                        config.setButtonGameAction(6,  0xc2);
                        config.setButtonGameAction(7,  0xc3);
                        config.setButtonGameAction(8,  0xc4);
                        config.setButtonGameAction(9,  0xc5);

                        config.setButtonLabel(0,  "1");
                        config.setButtonLabel(1,  "2");
                        config.setButtonLabel(2,  "3");
                        config.setButtonLabel(3,  "4");
                        config.setButtonLabel(4,  "5");
                        config.setButtonLabel(5,  "6");
                        config.setButtonLabel(6,  "7");
                        config.setButtonLabel(7,  "8");
                        config.setButtonLabel(8,  "9");
                        config.setButtonLabel(9,  "10");
                    }
                    else {
                        // With neither input found the state stays CONNECTING and nothing wakes
                        // connect(), so it fails when its wait times out.
                        Log.d(TAG, "TYPE unknown");
                        return;
                    }

                    // The controller receives its configuration before connect() is woken and
                    // before the connection event.
                    mController.setConfiguration(config);

                    synchronized(MotorolaIcsGattConnector.this) {
                        try {
                            // Request state change information from the remote.
                            mGattService.registerWatcher();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "Connected to " + mName);
                        // CONNECTED is set before notifyAll so that the woken connect() sees
                        // success.
                        mGattState = State.CONNECTED;

                        MotorolaIcsGattConnector.this.notifyAll();
                    }

                    // Fired outside the monitor, after connect() has been allowed to return.
                    mController.fire_connectionEvent(config);

                    // Clearing the mask makes the first input report fire a press for every bit it
                    // has set.
                    mButtonBitState = 0;
                    mConfigCompleted = true;
                }
            }
        }

        @Override
        public void onSetCharacteristicCliConfResult(String handle, boolean result) {
            Log.i(TAG, "onSetCliConfResult:" + result);
        }

        @Override
        public void onSetCharacteristicValueResult(String handle, boolean result) {
            Log.i(TAG, "onSetValueResult:" + result);
            synchronized(MotorolaIcsGattConnector.this) {
                // Set regardless of result, so any acknowledgement within the timer makes
                // sendDigitalOutputReport report success.
                mWriteCompleted = true;
                MotorolaIcsGattConnector.this.notifyAll();
            }
        }

        @Override
        public void onUpdateCharacteristicValueResult(String handle, boolean result) {
            Log.i(TAG, "onUpdateValueResult:" + result);
        }

        @Override
        public void onValueChanged(String handle, String bytes) {
            Log.i(TAG, "onValueChanged: " + bytes);
            // Only reports from the two input handles are decoded; bytes is a hex string whose
            // character pairs are bytes in little-endian order.
            if (handle.equals(mZcpHandles[ZCP_INPUT]) ||
                handle.equals(mZcpHandles[ZCP_INPUT2])) {
                int digitalInput = 0;

                byte[] strBytes = bytes.getBytes();
                int x, loop;
                // Pair k is shifted left by 8·k bits and an odd trailing character is ignored; for
                // example "0501" gives 0x05 + (0x01 << 8) = 0x0105, so buttons 0, 2 and 8 are
                // held.
                for (x = 0, loop = 0; x + 1  < strBytes.length; x += 2, loop += 8) {
                    digitalInput +=
                        Integer.parseInt(new String(strBytes, x, 2), 16) << loop;
                }

                Log.i(TAG, "DigitalInput:" + Integer.toHexString(digitalInput));

                // Each of the 32 bits is compared with the previous mask: a change from 0 to 1
                // fires a press and from 1 to 0 a release for that button index; going from 0x0001
                // to 0x0105 presses buttons 2 and 8 and releases none.
                for (x = 0; x < 32; x++) {
                    int mask = 1 << x;
                    if ((mask & digitalInput) != 0 &&
                        (mButtonBitState & mask) == 0) {
                        // Button pressed.
                        mController.fire_buttonPressed(x);
                    }
                    else if ((mask & digitalInput) == 0 &&
                             (mask & mButtonBitState) != 0) {
                        mController.fire_buttonReleased(x);
                    }
                }
                // Stored after the events fire, so the next report is compared with this one.
                mButtonBitState = digitalInput;
            }
        }
    };
}
