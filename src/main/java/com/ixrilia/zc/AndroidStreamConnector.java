package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AndroidStreamConnector implements IStreamConnector {
    static final String DEVICE_NAME_JS1_D = "Ixrilia JS1 D";
    static final String DEVICE_PREFIX = "Ixrilia";
    /**
     * With a single attempt, connect's retry loop tries once and its back-off sleep (retry * 1000
     * ms) never runs.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 1;
    /**
     * Milliseconds that must pass between a disconnect and the next connect to the same address;
     * also the age at which cool-down entries are pruned.
     */
    private static final int MAX_DELAY_TIME_DISCON_TO_CON = 5000;
    private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000;
    private static final String TAG = "AndroidStreamConnector";
    /**
     * Maps a device address to the elapsedRealtime in ms of its last disconnect(); static and
     * concurrent so separate instances for one device share the cool-down.
     */
    private static final ConcurrentHashMap<String, Long> disconnectedTimeTable_ = new ConcurrentHashMap<>(1);
    private BluetoothAdapter adapter;
    private DataInputStream dis_;
    private BluetoothDevice mDevice;
    private String name;
    private OutputStream os;
    private volatile BluetoothSocket socket;
    private String uri;
    /**
     * These three are rewritten by updateConfiguration() at the start of every connect(), so all
     * instances see the mode read last.
     */
    private static int mConnectMode;
    private static boolean mIsAPILevelMoreThan10;
    private static boolean mUuidIsNULL;

    AndroidStreamConnector(String name, String uri) {
        this.name = name;
        this.uri = uri;
        this.adapter = AndroidDeviceFactory.getBluetoothAdapter();
    }

    /**
     * Closes input, output, then socket, trying each even if an earlier close failed, and nulls
     * each field so isConnected() turns false; only the last close failure is rethrown.
     */
    private void cleanup() throws IOException {
        IOException lasterr = null;
        if (this.dis_ != null) {
            try {
                this.dis_.close();
            } catch (IOException e) {
                lasterr = e;
                e.printStackTrace();
            }
            this.dis_ = null;
        }
        if (this.os != null) {
            try {
                this.os.close();
            } catch (IOException e) {
                lasterr = e;
                e.printStackTrace();
            }
            this.os = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                lasterr = e;
                e.printStackTrace();
            }
            this.socket = null;
        }
        if (lasterr != null) {
            throw lasterr;
        }
    }

    /**
     * Used on error paths, where a close failure must not replace the exception being reported, so
     * it only logs.
     */
    private void cleanupFinally() {
        try {
            cleanup();
        } catch (IOException e) {
            Log.i(TAG, "cleanup failed", e);
        }
    }

    /**
     * Returns null for any URI not starting with the exact lowercase "btspp:". A null uri throws
     * NullPointerException here.
     */
    public static IStreamConnector createInstance(String uri, String name) {
        if (!uri.startsWith("btspp:")) {
            return null;
        }
        return new AndroidStreamConnector(name, uri);
    }

    private BluetoothDevice initBluetoothDevice() throws IOException {
        BluetoothDevice d = null;
        if (this.uri != null) {
            String addr = null;
            if (isBtSppUrl(this.uri)) {
                // Skips "btspp:" plus the two slashes; the address is taken as exactly the next 12
                // characters, with no separators.
                int baseIdx = "btspp:".length() + 2;
                addr = this.uri.substring(baseIdx, baseIdx + 12);
            }
            StringBuffer buff = new StringBuffer();
            int i = 0;
            while (i < 6) {
                int idx = i * 2;
                buff.append(addr.substring(idx, idx + 2));
                if (i < 5) {
                    buff.append(":");
                }
                i++;
            }
            if (!this.adapter.isEnabled()) {
                throw new IOException();
            }
            d = this.adapter.getRemoteDevice(buff.toString().toUpperCase());
        }
        if (d != null) {
            return d;
        }
        throw new IOException();
    }

    private boolean isBtSppUrl(String url) {
        // Case-insensitive, unlike the exact-case check in createInstance.
        return url != null && url.length() >= "btspp:".length() && url.substring(0, "btspp:".length()).equalsIgnoreCase("btspp:");
    }

    /**
     * Reads a one-byte length n (0..255), then n payload bytes into rcv[1..n]. rcv[0] is set to n.
     * Returns null at end of stream.
     * The caller's buffer is reused when it has room for n+1 bytes, otherwise a new one is
     * returned.
     */
    private byte[] streamRead(byte[] rcv) throws IOException {
        byte[] len = new byte[1];
        if (this.dis_.read(len) < 0) {
            return null;
        }
        // Masks the signed byte to 0..255, so a length byte of -56 means 200 payload bytes and rcv
        // needs 201 slots.
        int n = len[0] & 255;
        if (rcv == null || rcv.length < n + 1) {
            rcv = new byte[n + 1];
        }
        if (this.socket != null) {
            this.dis_.readFully(rcv, 1, n);
        }
        rcv[0] = (byte) n;
        return rcv;
    }

    private void streamWrite(byte[] buffer) throws IOException {
        this.os.write(buffer);
    }

    /**
     * Maps the stored mode to two flags. Modes 0, 1, 5 and unknown values give method 0, which
     * sets mIsAPILevelMoreThan10 on SDK 10 or later. Modes 2 and 4 give method 1 with mUuidIsNULL
     * false, and mode 3 gives method 1 with mUuidIsNULL true. connect() reads these flags to pick
     * both the UUID and how the socket is built.
     */
    static final void updateConfiguration() {
        int method = 0;
        mUuidIsNULL = false;
        mConnectMode = AndroidLibUtil.getIntSharedPreference(AndroidLibUtil.KEY_CONNECT_MODE);
        Log.i(TAG, "CONNECT-METHOD: " + mConnectMode);
        switch (mConnectMode) {
            case 0:
                break;
            case 1:
            case 5:
                method = 0;
                mUuidIsNULL = false;
                break;
            case 2:
            case 4:
                method = 1;
                mUuidIsNULL = false;
                break;
            case 3:
                method = 1;
                mUuidIsNULL = true;
                break;
            default:
                break;
        }
        if (mUuidIsNULL && method == 0) {
            Log.e(TAG, "Failed configuration.");
            throw new RuntimeException("illegal mode");
        } else if (Build.VERSION.SDK_INT >= 10 && method == 0) {
            mIsAPILevelMoreThan10 = true;
        } else {
            mIsAPILevelMoreThan10 = false;
        }
    }

    /**
     * UUID_JS1_D is used only for a device whose name equals DEVICE_NAME_JS1_D; other names get
     * UUID_OF_ALL_EXCEPT_JS1_D.
     */
    class AndroidSppUuid {
        public static final String UUID_JS1_D = "00001101-0000-1000-8000-00805F9B34FB";
        public static final String UUID_OF_ALL_EXCEPT_JS1_D = "8E1F0CF7-508F-4875-B62C-FBB67FD34812";
    }

    @Override
    public void connect() throws IOException {
        // A second connect() on a live connector is refused; disconnect() must run first.
        if (this.socket != null) {
            throw new IOException("illegal state");
        }
        if (getUri() == null) {
            throw new IOException("illegal argument");
        }
        if (this.mDevice == null && (this.mDevice = initBluetoothDevice()) == null) {
            throw new IOException();
        }
        // Prunes entries at least 5000 ms old so the shared table does not keep addresses whose
        // cool-down has passed.
        Iterator<Map.Entry<String, Long>> iter = disconnectedTimeTable_.entrySet().iterator();
        long now = SystemClock.elapsedRealtime();
        while (iter.hasNext()) {
            if (now - iter.next().getValue() >= MAX_DELAY_TIME_DISCON_TO_CON) {
                iter.remove();
            }
        }
        Long disconnectedTime = disconnectedTimeTable_.get(this.mDevice.getAddress());
        if (disconnectedTime != null) {
            // Example: a disconnect 1200 ms ago makes this thread sleep 3800 ms; the entry is
            // removed afterwards either way.
            long elapsed = SystemClock.elapsedRealtime() - disconnectedTime;
            if (elapsed < MAX_DELAY_TIME_DISCON_TO_CON) {
                try {
                    Log.i(TAG, "connect() wait for " + (MAX_DELAY_TIME_DISCON_TO_CON - elapsed) + " sec to make sure bluetooth is stabled");
                    Thread.sleep(MAX_DELAY_TIME_DISCON_TO_CON - elapsed);
                } catch (InterruptedException e) {
                    throw new RuntimeException("interrupt:" + e.getMessage());
                }
            }
            disconnectedTimeTable_.remove(this.mDevice.getAddress());
        }
        try {
            updateConfiguration();
            ParcelUuid sppUuid = null;
            // Names other than JS1 D get UUID_OF_ALL_EXCEPT_JS1_D except in mode 3, where sppUuid
            // stays null; the JS1 D name gets UUID_JS1_D only on the mIsAPILevelMoreThan10 path. A
            // null device name throws NullPointerException, which the RuntimeException handler
            // below turns into IOException.
            if (this.mDevice.getName().compareTo(DEVICE_NAME_JS1_D) != 0) {
                if (mIsAPILevelMoreThan10 || !mUuidIsNULL) {
                    sppUuid = new ParcelUuid(UUID.fromString(AndroidSppUuid.UUID_OF_ALL_EXCEPT_JS1_D));
                }
            } else if (mIsAPILevelMoreThan10) {
                sppUuid = new ParcelUuid(UUID.fromString(AndroidSppUuid.UUID_JS1_D));
            }
            Log.i(TAG, "**** Connecting... ******");
            IOException cause = null;
            IOException failErr = null;
            int retry = 0;
            while (true) {
                if (this.socket == null && retry < MAX_CONNECTION_ATTEMPTS) {
                    if (retry > 0) {
                        try {
                            Thread.sleep(retry * RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS);
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        try {
                            // Mode 5 uses the public secure call, the mIsAPILevelMoreThan10 path
                            // calls createInsecureRfcommSocketToServiceRecord by reflection, and
                            // the rest use a non-public BluetoothSocket constructor with chan 1,
                            // or -1 in mode 4.
                            if (mConnectMode == 5) {
                                this.socket = this.mDevice.createRfcommSocketToServiceRecord(sppUuid.getUuid());
                            } else if (mIsAPILevelMoreThan10) {
                                this.socket = (BluetoothSocket) this.mDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(this.mDevice, sppUuid.getUuid());
                            } else {
                                int chan = 1;
                                if (mConnectMode == 4) {
                                    chan = -1;
                                }
                                Constructor<BluetoothSocket> ctor = BluetoothSocket.class.getDeclaredConstructor(Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE, BluetoothDevice.class, Integer.TYPE, ParcelUuid.class);
                                ctor.setAccessible(true);
                                this.socket = ctor.newInstance(1, -1, false, true, this.mDevice, chan, sppUuid);
                            }
                        } catch (InvocationTargetException e) {
                            // An IOException raised inside the reflected call stays an
                            // IOException, so it counts as a failed attempt. Any other failure,
                            // including an IOException from createRfcommSocketToServiceRecord
                            // caught by the generic handler, becomes RuntimeException and ends as
                            // IOException "failed:sock: ...".
                            Throwable targetException = e.getCause();
                            if (!(targetException instanceof IOException)) {
                                throw new RuntimeException("sock: " + e.getMessage());
                            }
                            throw new IOException("sock: " + targetException.getMessage());
                        } catch (Exception e) {
                            throw new RuntimeException("sock: " + e.getMessage());
                        }
                        // On Android an active discovery scan slows the connection, so it is
                        // cancelled before connect().
                        if (this.adapter.isDiscovering()) {
                            this.adapter.cancelDiscovery();
                        }
                        this.socket.connect();
                        // Streams are opened only after connect() succeeds; read() and write() use
                        // them without null checks.
                        this.os = this.socket.getOutputStream();
                        this.dis_ = new DataInputStream(this.socket.getInputStream());
                        Log.i(TAG, "**** Connected. ******");
                    } catch (IOException ioerr) {
                        // A failed attempt releases any half-open socket so the loop sees socket
                        // == null and either retries or reports failure.
                        cleanupFinally();
                        failErr = ioerr;
                    }
                    retry++;
                    cause = failErr;
                } else if (this.socket == null) {
                    Log.i(TAG, "**** Connect failed. ******");
                    // The last attempt's message is reused when non-empty; otherwise the generic
                    // "connect failed" is thrown.
                    if (cause != null) {
                        String causeMsg = cause.getMessage();
                        if (!(causeMsg == null || causeMsg.length() <= 0)) {
                            throw new IOException(cause.getMessage());
                        }
                    }
                    throw new IOException("connect failed");
                } else {
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException and other RuntimeExceptions are wrapped as IOException
            // after cleanup, while SecurityException is rethrown unchanged.
            cleanupFinally();
            throw new IOException("failed:" + e.getMessage());
        } catch (SecurityException e) {
            cleanupFinally();
            throw e;
        } catch (RuntimeException e) {
            cleanupFinally();
            throw new IOException("failed:" + e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // Only a live connection is closed and timestamped; a close failure escapes undeclared and
        // skips the timestamp.
        if (this.socket != null) {
            try {
                cleanup();
            } catch (IOException e) {
                // propagates the close failure without declaring it
                throw sneakyThrow(e);
            }
            // Starts the 5000 ms cool-down that the next connect() to this address waits out.
            disconnectedTimeTable_.put(this.mDevice.getAddress(), SystemClock.elapsedRealtime());
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public boolean isConnected() {
        return this.socket != null;
    }

    @Override
    public byte[] read(byte[] buffer) throws IOException {
        return streamRead(buffer);
    }

    @Override
    public void setAsyncReadListener(IAsyncReadListener listener) throws IOException {
        // Only blocking read() is supported, matching supportsAsyncReading() returning false.
        throw new IOException();
    }

    @Override
    public boolean supportsAsyncReading() {
        return false;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        streamWrite(buffer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
