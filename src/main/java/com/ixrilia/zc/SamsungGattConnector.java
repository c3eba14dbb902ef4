/*
 * Connects to a button controller through a Bluetooth LE client stack and turns its input
 * characteristic values into button press and release events. connect() creates an
 * LEClientProfile, registers mBroadcastReceiver, bonds or connects the device, then blocks on this
 * object's monitor until mState becomes CONNECTED or the connect timer expires. Stack callbacks in
 * LEClientProfile are re-posted as intents to the main looper and handled by the same receiver,
 * which walks from connected to characteristic discovery to charrefresh, where it builds a
 * Configuration, subscribes to the inputs and wakes the waiting thread. LEClientService decodes
 * input values into button events and signals write completion to sendDigitalOutputReport, which
 * waits on the same monitor. Disconnection broadcasts release the watcher, profile and receiver
 * and reset mState to DISCONNECTED.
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

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connector for controllers reached through the Samsung Bluetooth LE stack.
 */
class SamsungGattConnector extends EventAdapter {
    private static String TAG = "SamsungGattConnector";
    
    // Constants
    private final static int    ZCP_CONNECT_TIMER = 10000;  // 10sec
    /**
     * Both timers are milliseconds passed straight to Object.wait: the connect timer bounds the
     * whole bond, connect and discovery sequence, the output timer bounds one write confirmation.
     */
    private final static int    ZCP_OUTPUT_TIMER = 1000;    // 1sec
    
    /**
     * UUIDs handed to LEClientService.getCharbyUUID to find the input, second input and output
     * characteristics.
     */
    private final static String UUID_ZCP = "";
    private final static String UUID_ZCP_INPUT = "";
    private final static String UUID_ZCP_INPUT2 = "";
    private final static String UUID_ZCP_OUTPUT = "";

    /**
     * Slots in mZcpHandles: 0 holds the input path, 1 the output path, 2 the second input path.
     */
    private final static int ZCP_INPUT = 0;
    private final static int ZCP_OUTPUT = 1;
    private final static int ZCP_INPUT2 = 2;    
    
    private BluetoothDevice mDevice;                 // Samsung device object
    /**
     * Entries are null until onDiscoverCharacteristics fills each slot with a characteristic path,
     * or with an empty string when that characteristic is missing; the charrefresh handler and
     * onWatcherValueChanged only run after discovery.
     */
    private String[] mZcpHandles = new String[3];    // ZC service Characteristics Handle strings
    private String mUri;
    private String mName;                           // Bluetooth name of the device
    
    private Controller mController;
    /**
     * Written by the connecting thread, the main-looper receiver and disconnect(); connect() waits
     * on this object's monitor for the receiver to move it to CONNECTED.
     */
    private State mState = State.DISCONNECTED;
    /**
     * Set once the charrefresh handler has subscribed and fired the connection event; the
     * disconnect handlers undo those two steps only when it is true.
     */
    private boolean mConfigCompleted;
    /**
     * Cleared before each output write and set by LEClientService.onWriteCharValue;
     * sendDigitalOutputReport reads it after waiting to tell a confirmation from a timeout.
     */
    private boolean mDidWrite;
    /**
     * Last decoded button mask, one bit per button index, compared with each new value so only
     * transitions fire events; reset to 0 when a connection completes.
     */
    private int mButtonBitState;
    
    /**
     * Created anew by each connect() that passes the state check; its constructor registers it
     * with the stack, and the disconnect paths unregister it.
     */
    private LEClientProfile mLeprofile = null;
    /**
     * volatile because dispatch() reads it inside a main-looper Runnable; once false, queued stack
     * events are dropped instead of reaching the receiver.
     */
    private volatile boolean mReceiverRegistered;
    
    /**
     * Rejects any device whose type is not 1 with an unchecked RuntimeException; otherwise stores
     * the device, URI and name as given.
     */
    SamsungGattConnector(BluetoothDevice dev, String uri, String name) {
        if (dev.getDeviceType() != 1) {
            Log.d(TAG, "DevicType = " + dev.getDeviceType() + " not LE Device");
            throw new RuntimeException();
        }
        mDevice = dev;
        mUri = uri;
        mName = name;
    }
    
    // -------------------------------------------------------------------------
    // Ixrilia API
    // -------------------------------------------------------------------------
    @Override
    public void connect() throws IOException {
        // Only a DISCONNECTED connector may connect; CONNECTING, CONNECTED and DISCONNECTING all
        // refuse with an IOException.
        if (mState != State.DISCONNECTED) {
            throw new IOException("Already connected.");
        }
        // Falls back to the current activity's Application when the helper returns null; the
        // disconnect handlers repeat this lookup to unregister the receiver.
        Application a = AndroidLibUtil.getApplication();
        if (a == null) {
            a = IxriliaActivityManager.getActivity().getApplication();
        }
        // When the calling thread has no Looper, construction is handed to the main looper and
        // this thread polls a volatile flag until it is done.
        if (Looper.myLooper() == null) {
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            // Holder whose volatile flag publishes completion from the main thread to this polling
            // thread.
            class Result {
                public volatile boolean done;
            }
            final Result gotresult = new Result();
            final Application app = a;
            // The profile has to be created on a thread with a looper.
            handler.post(new Runnable() {
                public void run() {
                    mLeprofile = new LEClientProfile(app);
                    gotresult.done = true;
                }
            });
            
            // Polls every 10 ms for up to 1000 rounds, about 10 seconds; the timeout and an
            // interrupt both surface as RuntimeException, which lies outside the try below and
            // reaches the caller unwrapped.
            int countdown = 1000;
            try {
                while (! gotresult.done)
                {
                    if (countdown-- <= 0) {
                        break;
                    }
                    Thread.sleep(10);
                }
                if (! gotresult.done)
                {
                    throw new RuntimeException("timeout");
                }
            } catch (java.lang.InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            // main thread
            mLeprofile = new LEClientProfile(a);
        }
        // Everything from here runs inside a try whose finally tears down the receiver, the link
        // and the profile whenever mState did not reach CONNECTED, a timeout included.
        try {
            IntentFilter intfilt = new IntentFilter();
            intfilt.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intfilt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // The receiver must be registered before bonding starts, because bond-state changes
            // and the forwarded stack intents drive the rest of the handshake.
            a.registerReceiver(mBroadcastReceiver, intfilt);
            mReceiverRegistered = true;
            Log.i(TAG, "Connecting to " + mName);
            // Holding the monitor from the state change through wait means the receiver's
            // notifyAll cannot run before this thread waits; wait releases it so the synchronized
            // connectLEDevice can run from the receiver.
            synchronized (this) {
                mState = State.CONNECTING;
                int bondstate = mDevice.getBondState();
                // BONDED goes straight to the LE connect; NONE starts bonding and the bond-state
                // handler continues once bonded; any other bond state just waits for that
                // broadcast.
                switch (bondstate)
                {
                    case BluetoothDevice.BOND_BONDED:
                    {
                        Log.i(TAG, "BOND_BONDED state");                    
                        connectLEDevice();
                        break;
                    }
                    case BluetoothDevice.BOND_NONE:
                    {
                        Log.i(TAG, "BOND_NONE state");
                        mDevice.createBond();
                        break;
                    }
                }
                try {
                    // Wait until state becomes connected or fail.
                    wait(ZCP_CONNECT_TIMER);
                } catch (java.lang.InterruptedException e) {
                    // Restores the interrupt flag; the state check below then reports the attempt
                    // as failed.
                    Thread.currentThread().interrupt();
                }
                // A timeout and a failed step look the same here: any state other than CONNECTED
                // after waking counts as failure.
                if (mState != State.CONNECTED) {
                    throw new IOException("Connection failed.");
                }
            }

        } catch (Exception e) {
            // Any exception, the IOException just thrown included, is replaced by a new
            // IOException with the same message.
            e.printStackTrace();
            throw new IOException("Connection failed.");
        } finally {
            // Teardown order: stop receiving broadcasts first so late stack events are dropped,
            // end the link through disconnect(), which acts only while CONNECTING or CONNECTED,
            // then release the profile and force DISCONNECTED.
            if (mState != State.CONNECTED) {
                try {
                    // The flag is cleared before unregistering so dispatch() stops forwarding; an
                    // unregister failure, as when a disconnect handler already removed the
                    // receiver, is ignored.
                    mReceiverRegistered = false;
                    a.unregisterReceiver(mBroadcastReceiver);
                } catch (Exception ex) {
                }
                disconnect();
                // The receiver that would unregister the profile and end DISCONNECTING is gone.
                if (mLeprofile != null)
                {
                    mLeprofile.unregisterLEProfile();
                }
                mState = State.DISCONNECTED;
            }
        }
    }
    
    /**
     * Called from connect() and from the bond-state handler once bonded. Asks the profile to
     * connect only when the device reports an existing LE link; otherwise, or when that call
     * returns false, it removes the bond. Success is reported later through onLEDeviceConnected,
     * not here.
     */
    synchronized void connectLEDevice()
    {
        Log.i(TAG, "Connect device name=" + mDevice.getName() + ", addr=" + mDevice.getAddress());
        mLeprofile.setRemoteDevice(mDevice);
        
        boolean islenodeconnected = mDevice.isLEDeviceConnected();
        if (islenodeconnected)
        {
            boolean isconnect = mLeprofile.connectLEDevice(mDevice);
            if (isconnect == true)
            {
                Log.i(TAG, "connect successful");
            }
            else
            {
                Log.i(TAG, "connect failed");
                mDevice.removeBond();
            }
        }
        else
        {
            Log.i(TAG, "isLEDeviceConnected is false");
            mDevice.removeBond();
        }        
    }
    
    @Override
    public void disconnect() {
        // Acts only while CONNECTING or CONNECTED; DISCONNECTING makes isConnected() false at
        // once, and DISCONNECTED is set only by the receiver's disconnect handlers or connect()'s
        // cleanup. Exceptions from the stack are swallowed.
        if (!isConnected()) {
            return;
        }
        try
        {   
            Log.i(TAG, "Disconnecting from " + mName);        
            mState = State.DISCONNECTING;
            disconnectLEDevice();
        }
        catch (Exception e)
        {
        }        
    }

    /**
     * Does nothing until a profile exists; otherwise asks the stack to drop the link and removes
     * the bond as well. Shares the monitor with connect()'s wait.
     */
    synchronized void disconnectLEDevice()
    {
        if ((mLeprofile == null) || (mDevice == null))
            return;
        Log.i(TAG, "Disconnect device name=" + mDevice.getName() + ", addr=" + mDevice.getAddress());
        mLeprofile.disconnectLEDevice(mDevice);             
        mDevice.removeBond();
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
        // CONNECTING counts as connected, which lets connect()'s failure path reach
        // disconnectLEDevice for a half-open link.
        switch (mState) {
            case CONNECTING:
            case CONNECTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Byte-stream access is not offered: input arrives through onWatcherValueChanged and output
     * goes through sendDigitalOutputReport.
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        throw new IOException();
    }
    
    @Override
    public byte[] read(byte[] buffer) throws IOException {
        throw new IOException();
    }

    @Override
    public boolean supportsAsyncReading() {
        return false;   // Samsung GattConnector does not support Asynchoronous Reading.
    }

    @Override
    public void setAsyncReadListener(IAsyncReadListener l) throws IOException {
        throw new IOException();
    }

    /**
     * Must be set before connect(), since the charrefresh handler, the disconnect handlers and
     * LEClientService call the controller directly.
     */
    @Override
    void setController( Controller controller ) {
        mController = controller;
    }

    @Override
    public int sendDigitalOutputReport(boolean[] outputs) {        
        // Holding the monitor while writing keeps onWriteCharValue's notifyAll from arriving
        // before this thread waits; wait releases it for that callback.
        synchronized (this) {
            if (mState != State.CONNECTED) {
                return Controller.RESULT_NOT_CONNECTED;
            }            
            // An empty output slot means discovery found no output characteristic.
            if (mZcpHandles[ZCP_OUTPUT].equals("")){
                return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
            }
            else {
                int value = 0;
                
                // Packs the first four outputs into bits 0 to 3, e.g. {true, false, true, false}
                // gives 0b0101 = 5; outputs needs at least four entries and any beyond four are
                // ignored.
                for (int i = 0; i < 4; i++)
                {
                    if (outputs[i])
                    {
                        value = value| (1<<i);
                    }
                }                
                byte[] outbuf = new byte[1];
                outbuf[0] = (byte)value;               
                try {                   
                    Log.i(TAG, "OUT:" + Integer.toHexString(outbuf[0]));
                    // Cleared before the write so a confirmation from an earlier report is not
                    // taken for this one.
                    mDidWrite = false;
                    mLeprofile.writeChar((byte)value);
                    try {
                        // Wait until the write is confirmed or the timer runs out.
                        wait(ZCP_OUTPUT_TIMER);
                    } catch (java.lang.InterruptedException e) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return Controller.HANDSHAKE_ERR_FATAL;
                }
            }
        }
        // Read after leaving the monitor: true means onWriteCharValue ran within the one-second
        // wait; a timeout, or an interrupt with no confirmation, is reported as fatal.
        if (mDidWrite)
        {
            return Controller.HANDSHAKE_SUCCESSFUL;
        }
        else
        {
            Log.e(TAG, "sendDigitalOutputReport: timeout");
            return Controller.HANDSHAKE_ERR_FATAL;
        }
    }
    
    // -------------------------------------------------------------------------
    // Ixrilia Samsung BSLE stack LEProfile
    // -------------------------------------------------------------------------
    
    class LEClientProfile extends BluetoothLEClientProfile
    {
        /**
         * Profile holding the single LEClientService; its callbacks become intents posted to the
         * main looper, so mBroadcastReceiver handles them in one thread alongside the system
         * broadcasts.
         */
        private static final String TAG = "LEClientProfile";
        private Context _context;
        /**
         * The only service registered with this profile; all characteristic lookups and writes go
         * through it.
         */
        private LEClientService jm1Service = new LEClientService();
        
        /**
         * Registering in the constructor leaves each new profile live with the stack until
         * unregisterLEProfile is called.
         */
        public LEClientProfile(Context a)
        {
            super(a);
            _context = a;
            Log.d(TAG, "LEClientProfile");
            ArrayList<BluetoothLEClientService> al = new ArrayList<BluetoothLEClientService>();
            al.add(jm1Service);
            registerLEProfile(al);
        }
        
        // callback
        public void onDiscoverCharacteristics(BluetoothDevice remoteDevice)
        {
            // Runs after the connected handler calls discoverCharacteristics. Records each path,
            // or an empty string when missing, then posts charrefresh so the receiver can pick a
            // configuration by which inputs exist.
            Log.d(TAG, "onDiscoverCharacteristics");
            
            BluetoothLEClientChar inbc = jm1Service.getCharbyUUID(remoteDevice,UUID_ZCP_INPUT);
            BluetoothLEClientChar outbc = jm1Service.getCharbyUUID(mDevice,UUID_ZCP_OUTPUT);
            BluetoothLEClientChar inbc2 = jm1Service.getCharbyUUID(mDevice,UUID_ZCP_INPUT2);
            
            if (inbc != null)
            {
                mZcpHandles[ZCP_INPUT] = inbc.getCharPath();
            }
            else
            {
                mZcpHandles[ZCP_INPUT] = "";
                Log.i(TAG, "Input Path is null");
            }
            if (outbc != null)
            {
                mZcpHandles[ZCP_OUTPUT] = outbc.getCharPath();
            }
            else
            {
                mZcpHandles[ZCP_OUTPUT] = "";
                Log.i(TAG, "Output Path is null");
            }            
            if (inbc2 != null)
            {
                mZcpHandles[ZCP_INPUT2] = inbc2.getCharPath();
            }
            else
            {
                mZcpHandles[ZCP_INPUT2] = "";
                Log.i(TAG, "Input2 Path is null");
            }
            Intent i = new Intent();
            i.setAction("com.ixrilia.zc.SamsungGattConnector.action.charrefresh");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, remoteDevice);
            dispatch(i);
        
        }
        
        private void dispatch(final Intent i)
        {
            // Posting rather than calling the receiver directly keeps every state change on the
            // main thread; the mReceiverRegistered check at run time drops events that arrive
            // after teardown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (mReceiverRegistered) {
                        mBroadcastReceiver.onReceive(_context, i);
                    }
                }
            });
        }
        
        @Override
        public void onLEDeviceConnected(BluetoothDevice remoteDevice)
        {
            super.onLEDeviceConnected(remoteDevice);
            Log.d(TAG, "onLEDeviceConnected");
            // The connected intent makes the receiver start characteristic discovery while still
            // CONNECTING.
            Intent i = new Intent();
            i.setAction("com.ixrilia.zc.SamsungGattConnector.action.connected");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, remoteDevice);
            dispatch(i);
        }
        
        @Override
        public void onLEDeviceDisconnected(BluetoothDevice remoteDevice)
        {
            super.onLEDeviceDisconnected(remoteDevice);
            Log.d(TAG, "onLEDeviceDisconnected");
            // The receiver handles this in any state with the full teardown.
            Intent i = new Intent();
            i.setAction("com.ixrilia.zc.SamsungGattConnector.action.disconnected");
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, remoteDevice);
            dispatch(i);
        }
        
        /**
         * Subscribes the service to value changes, after which onWatcherValueChanged receives
         * input; a false result is only logged.
         */
        public void registerWatcher()
        {
            if (jm1Service.registerWatcher() == false)
            {
                Log.e(TAG, "regsiterWtacher() return false!!!!");
            }
        }
        
        public void unregisterWatcher()
        {
            if (jm1Service.unregisterWatcher() == false)
            {
                Log.e(TAG, "unregsiterWtacher() return false!!!!");
            }            
        }
        /**
         * Looks the output characteristic up again on each call instead of using mZcpHandles and
         * writes one byte; completion arrives through onWriteCharValue, and a missing
         * characteristic is only logged, so the caller then times out.
         */
        public void writeChar(byte value)
        {
            BluetoothLEClientChar outh = jm1Service.getCharbyUUID(mDevice,UUID_ZCP_OUTPUT);
            if (outh != null)
            {
                byte[] outv = new byte[1];
                outv[0] = value;
                outh.setCharValue(outv);
                jm1Service.writeCharValue(outh, 1);
            }
            else
            {
                Log.i(TAG, "BluetoothLEClientChar outbc is null");
            }
        }

        /**
         * Called from the charrefresh handler before registerWatcher; writes an empty client
         * configuration value to whichever input characteristics exist.
         */
        public void writeClientConfigDesc(BluetoothDevice rd)
        {
            BluetoothLEClientChar inbc = jm1Service.getCharbyUUID(rd,UUID_ZCP_INPUT);
            if (inbc != null)
            {
                byte[] v = new byte[0];
                inbc.setClientConfigDesc(v);
                jm1Service.writeClientConfigDesc(inbc);
            }
            BluetoothLEClientChar inbc2 = jm1Service.getCharbyUUID(rd,UUID_ZCP_INPUT2);
            if (inbc2 != null)
            {
                byte[] v = new byte[0];
                inbc2.setClientConfigDesc(v);
                jm1Service.writeClientConfigDesc(inbc2);
            }
        }
        
        
    }
    
    // -------------------------------------------------------------------------
    // Samsung Btle Stack LEClientService
    // -------------------------------------------------------------------------    
    class LEClientService extends BluetoothLEClientService
    {
        /**
         * Receives input value changes and write completions from the stack for the profile's
         * single service.
         */
        public static final String TAG = "LEClientService";
        
        public LEClientService()
        {
            super("");
            Log.d(TAG, "LEClientService");            
        }
        
        public void onWatcherValueChanged(BluetoothLEClientChar bt)
        {
            // Only values from the two recorded input paths are decoded; anything else is logged
            // and ignored.
            if ((mZcpHandles[ZCP_INPUT].equals(bt.getCharPath())) || (mZcpHandles[ZCP_INPUT2].equals(bt.getCharPath())))
            {
                byte[] value = bt.getCharVaule();
                int buttonValue =0;
                // The value arrives as hex text, two characters per byte, low byte first.
                for (int vIndex=0, bitIndex=0; vIndex+1 < value.length; vIndex+=2,  bitIndex+=8)
                {
                    // E.g. the text "0301" gives 0x03 + (0x01 << 8) = 0x103, buttons 0, 1 and 8
                    // down; a trailing odd character is skipped, and non-hex text throws
                    // NumberFormatException out of the callback.
                    buttonValue += Integer.parseInt(new String(value, vIndex, 2), 16) << bitIndex;
                }
                Log.i(TAG, "onWatcherValueChanged   Value = 0x" + Integer.toHexString(buttonValue));
                // Compares each of the 32 bits with the previous mask: 0 to 1 fires a press, 1 to
                // 0 a release, unchanged bits fire nothing. E.g. old 0b011 and new 0b110 release
                // button 0 and press button 2.
                for (int i = 0; i < 32; i++)
				{
                    int bit = (1<<i);
					if ((buttonValue & bit) != 0)
					{
                        if ((mButtonBitState & bit) == 0)
                        {
                            mController.fire_buttonPressed(i);
                        }
					}
					if (((buttonValue & bit) == 0) && ((mButtonBitState & bit) !=0))
					{
						mController.fire_buttonReleased(i);
					}
				}
                // Stored after firing so the next value is compared against this one.
                mButtonBitState = buttonValue;
            }
            else
            {
                Log.e(TAG, "Input Path=" + bt.getCharPath() +" is invalid.");
            }
        }
        
        public void onWriteCharValue(BluetoothLEClientChar bt, String result)
        {
            // Sets mDidWrite under the connector's monitor and wakes sendDigitalOutputReport; the
            // result string is not examined, so any completion counts as a confirmed write.
            synchronized (SamsungGattConnector.this)
            {
                mDidWrite = true;
                SamsungGattConnector.this.notifyAll();
            }
        }
    }
    
    
    /**
     * DISCONNECTED becomes CONNECTING in connect(), CONNECTED in the charrefresh handler,
     * DISCONNECTING in disconnect(), and returns to DISCONNECTED in the disconnect handlers or
     * connect()'s failure path.
     */
    enum State {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    }
    
    
    // -------------------------------------------------------------------------
    // Samsung BroadcastReceiver
    // -------------------------------------------------------------------------    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Main-thread state machine fed by system bond and ACL broadcasts and by intents forwarded
        // through dispatch(); each branch ignores devices whose address differs from mDevice.
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // BLE only. BT BOND_BONDING statue can be ignore
                BluetoothDevice remoteDevice = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes matter only during CONNECTING: BONDED continues to the LE connect,
                // NONE tries bonding again, other states are ignored.
                if ((remoteDevice.getAddress().equals(mDevice.getAddress())) && (mState == State.CONNECTING))
                {
                    Log.i(TAG, "Bond State Changed = " + remoteDevice.getBondState() 
                        + " device addr=" + remoteDevice.getAddress() 
                        + " name=" + remoteDevice.getName() 
                        + " service=" + remoteDevice.getRemoteServicePaths());
                    switch (remoteDevice.getBondState()) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG, "BOND_BONDED state");
                        connectLEDevice(); 
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.i(TAG, "BOND_NONE state");
                        remoteDevice.createBond();
                        break;
                    }
                }
            }
            else if ("com.ixrilia.zc.SamsungGattConnector.action.connected".equals(action))
            {
                BluetoothDevice remoteDevice = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((remoteDevice.getAddress().equals(mDevice.getAddress()) == false))
                {
                    return;
                }
                // Discovery starts only while still CONNECTING, so a connected event arriving
                // after a timeout or teardown does nothing.
                if (mState == State.CONNECTING)
                {
                    Log.i(TAG, "Connected!!");
                    mLeprofile.discoverCharacteristics(remoteDevice);
                }
                else
                {
                    Log.i(TAG, "Igonre connected");
                }                
            }
            else if ("com.ixrilia.zc.SamsungGattConnector.action.disconnected".equals(action))
            {
                BluetoothDevice remoteDevice = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((remoteDevice.getAddress().equals(mDevice.getAddress()) == false))
                {
                    return;
                }
                // Runs in any state: undoes the watcher and fires the disconnection event only if
                // the connection had completed, then releases the profile, sets DISCONNECTED and
                // unregisters this receiver so dispatch() drops later events.
                Log.i(TAG, "Disconnected!!");
                remoteDevice.removeBond();
                if (mConfigCompleted) {
                    mLeprofile.unregisterWatcher();
                    mController.fire_disconnectionEvent();
                    mConfigCompleted = false;
                }
                if (mLeprofile != null)
                {
                    mLeprofile.unregisterLEProfile();
                }
                mState = State.DISCONNECTED;                
                Application a = AndroidLibUtil.getApplication();
                if (a == null) {
                    a = IxriliaActivityManager.getActivity().getApplication();
                }
                mReceiverRegistered = false;
                a.unregisterReceiver(mBroadcastReceiver);                
                Log.i(TAG, "++++ Connection Disconnected ++++");
            }
            else if ("com.ixrilia.zc.SamsungGattConnector.action.charrefresh".equals(action))
            {
                BluetoothDevice remoteDevice = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((remoteDevice.getAddress().equals(mDevice.getAddress()) == false))
                {
                    return;
                }                
                // Only a connection still waiting in connect() is configured; the first input
                // takes precedence over the second.
                if (mState == State.CONNECTING)
                {
                    Log.i(TAG, "Char refresh!!");
                    Configuration config = new Configuration();
                    // The first input selects model id 0 with six buttons, only the second input
                    // selects model id 1 with ten; with neither, this returns early and connect()
                    // times out.
                    if (!mZcpHandles[ZCP_INPUT].equals(""))
                    {
                        Log.d(TAG, "");
                        
                        config.setModelName("");
                        config.setPlatformId(10);
                        config.setModelId(0);
                        config.setFirmwareVersionMajor(1);
                        config.setFirmwareVersionMinor(0);
                        config.setFirmwareVersionRevision(0);
                        config.setButtonCount(6);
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
                    }
                    else if (!mZcpHandles[ZCP_INPUT2].equals(""))
                    {
                        Log.d(TAG, "");
                        
                        config.setModelName("");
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
                    }
                    else
                    {
                        Log.i(TAG,"TYPE unknown");
                        return;
                    }
                    
                    try {
                        // Wait until the refresh to be finished.
                        Thread.sleep(2000);
                    } catch (java.lang.InterruptedException ie) {
                    }                
                    // Order matters: the client configuration is written before the watcher
                    // registers, and the controller gets its configuration before the connection
                    // event.
                    mLeprofile.writeClientConfigDesc(remoteDevice);
                    
                    // Register Characteritics
                    mLeprofile.registerWatcher();   
                    mController.setConfiguration(config);
                
                    // Notify
                    mController.fire_connectionEvent(config);                    
                    // Cleared so buttons already held in the next value are reported as presses.
                    mButtonBitState = 0; // Initialize
                    mConfigCompleted = true;
                    
                    // CONNECTED followed by notifyAll wakes connect(), whose state check now
                    // passes.
                    mState = State.CONNECTED;
                    Log.i(TAG, "++++ Connection established ++++");                
                    synchronized (SamsungGattConnector.this) {
                        SamsungGattConnector.this.notifyAll();
                    }
                }
                else
                {
                    Log.i(TAG, "Ignore Char refresh");
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                BluetoothDevice remoteDevice = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((remoteDevice.getAddress().equals(mDevice.getAddress()) == false))
                {
                    return;
                }
                // Same teardown as the disconnected intent, started by the system's link-loss
                // broadcast; both paths remove the bond.
                Log.i(TAG, "Unexpected Disconnected!!");
                remoteDevice.removeBond();
                if (mConfigCompleted) {
                    mLeprofile.unregisterWatcher();
                    mController.fire_disconnectionEvent();
                    mConfigCompleted = false;
                }
                if (mLeprofile != null)
                {
                    mLeprofile.unregisterLEProfile();
                }
                mState = State.DISCONNECTED;                
                Application a = AndroidLibUtil.getApplication();
                if (a == null) {
                    a = IxriliaActivityManager.getActivity().getApplication();
                }
                mReceiverRegistered = false;
                a.unregisterReceiver(mBroadcastReceiver);                
                Log.i(TAG, "++++ Connection Unexpected Disconnected ++++");
            }            
        }
    };     
}
