package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays a bonded Ixrilia controller's side of the RFCOMM link: its thread writes the queued
 * packets into the connector's socket, and answers each output report. The link drops when
 * that thread ends, as a read of a pipe whose writer is gone throws IOException.
 */
public final class PairedController implements Runnable {
  public static final String ADDRESS = "00:11:22:33:44:55";

  /** The name findDevices gives the controller. */
  public static final String LISTED_NAME = "Ixrilia JS1(334455)";

  /**
   * Points the library at this test's Application (Robolectric makes one a test, while the
   * library keeps the first) and lets it connect at once to a device that an earlier test
   * disconnected; then switches Bluetooth on and bonds "Ixrilia JS1" and a headset.
   */
  public static void pair() throws Exception {
    Field application = AndroidLibUtil.class.getDeclaredField("mCurrentApplication");
    application.setAccessible(true);
    // Cleared first, so getApplication below takes this test's Application.
    application.set(null, null);
    AndroidLibUtil.getApplication();
    Field disconnectTimes = AndroidStreamConnector.class.getDeclaredField("disconnectedTimeTable_");
    disconnectTimes.setAccessible(true);
    ((java.util.Map<?, ?>) disconnectTimes.get(null)).clear();
    // the library keeps the first test's adapter too; the platform asks this test's
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice controller = adapter.getRemoteDevice(ADDRESS);
    shadowOf(controller).setName("Ixrilia JS1");
    // A bonded device that is not a controller, which the search must leave out.
    BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(headset).setName("Headset");
    shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(controller, headset)));
  }

  /** @return the Bluetooth adapter the library uses. */
  public static BluetoothAdapter bluetooth() {
    return AndroidDeviceFactory.getBluetoothAdapter();
  }

  /** Installs the companion app, whose settings and files the library reads. */
  public static Context companionApp() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    PackageInfo companion = new PackageInfo();
    companion.packageName = AndroidLibUtil.SHARED_APP_NAME;
    companion.applicationInfo = new ApplicationInfo();
    companion.applicationInfo.packageName = companion.packageName;
    companion.applicationInfo.dataDir = new File(app.getDataDir(), "companion").getPath();
    shadowOf(app.getPackageManager()).installPackage(companion);
    return app.createPackageContext(companion.packageName, 0);
  }

  /** @return a packet of the controller: its size, the input header, the type and the payload. */
  public static byte[] packet(int type, int... payload) {
    byte[] packet = new byte[payload.length + 3];
    // The size counts the header and the type but not itself: packet(17, 0, 50) is {4, 0xA1, 17,
    // 0, 50}.
    packet[0] = (byte) (payload.length + 2);
    packet[1] = (byte) 0xA1;
    packet[2] = (byte) type;
    for (int i = 0; i < payload.length; i++) {
      packet[i + 3] = (byte) payload[i];
    }
    return packet;
  }

  /** @return a configuration response setting the property to the value. */
  public static byte[] config(int property, int value) {
    // The value is big-endian in four bytes: config(14, 100) has payload {14, 0, 0, 0, 100}.
    // Property -1 becomes 0xFF.
    return packet(5, property, value >>> 24, value >>> 16, value >>> 8, value);
  }

  /**
   * @return the handshake a JS1 sends: protocol version 1.2.{revision}, 8 buttons, one 8-bit
   *         joystick, battery levels 0 to 100 warning at 20, then configuration complete.
   */
  public static byte[][] handshake(int revision) {
    // Each part of the version takes two bytes: 0,1 then 0,2 then 0,revision.
    return new byte[][] {packet(27, 0, 1, 0, 2, 0, revision), config(1, 8), config(2, 1), config(3, 8),
        config(14, 100), config(15, 0), config(16, 20), config(-1, 0)};
  }

  private final Supplier<IStreamConnector> connector;

  private final LinkedBlockingQueue<byte[]> toController = new LinkedBlockingQueue<byte[]>();

  private final ByteArrayOutputStream written = new ByteArrayOutputStream();

  /**
   * Set by the test thread and read by the side's thread.
   */
  private volatile byte[] reply;

  private volatile boolean dropped;

  private volatile boolean closed;

  /** Starts playing the controller once the connector opens its socket, sending the packets first. */
  public PairedController(IStreamConnector connector, byte[]... packets) {
    this(() -> connector, packets);
  }

  /** The same for a connector that is not known yet. */
  public PairedController(Supplier<IStreamConnector> connector, byte[]... packets) {
    this.connector = connector;
    // Queued before the thread starts, so these packets are written before any that come later.
    send(packets);
    Thread thread = new Thread(this, "controller side");
    // A daemon, because a side whose connector never connects loops forever.
    thread.setDaemon(true);
    thread.start();
  }

  public void send(byte[]... packets) {
    toController.addAll(Arrays.asList(packets));
  }

  /** The next output report is answered with this packet. */
  public void replyWith(byte[] packet) {
    reply = packet;
  }

  /** Ends the link from the controller's side. */
  public void drop() {
    dropped = true;
  }

  /** Closes the controller's end of the link, so the connector reads the end of the stream. */
  public void close() {
    closed = true;
    // Also ends the loop in run.
    dropped = true;
  }

  /** @return what the library wrote to the controller. */
  public synchronized byte[] written() {
    return written.toByteArray();
  }

  public void run() {
    try {
      IStreamConnector connector;
      // The socket exists only once the connector is connected.
      while ((connector = this.connector.get()) == null || !connector.isConnected()) {
        Thread.sleep(5);
      }
      // The private socket gives access to the shadow's pipes.
      Field field = AndroidStreamConnector.class.getDeclaredField("socket");
      field.setAccessible(true);
      BluetoothSocket socket = (BluetoothSocket) field.get(connector);
      PipedOutputStream in = shadowOf(socket).getInputStreamFeeder();
      PipedInputStream out = shadowOf(socket).getOutputStreamSink();
      while (!dropped && connector.isConnected()) {
        // The timeout makes the loop check the drop flag and the library's writes every 5 ms.
        byte[] packet = toController.poll(5, TimeUnit.MILLISECONDS);
        if (packet != null) {
          in.write(packet);
          in.flush();
        }
        if (out.available() > 0) {
          byte[] report = new byte[out.available()];
          out.read(report);
          synchronized (this) {
            written.write(report);
          }
          // A reply goes out only after a report arrives, and is cleared so that it answers only
          // once.
          if (reply != null) {
            in.write(reply);
            in.flush();
            reply = null;
          }
        }
      }
      // After a drop without close the pipe stays open, and the link fails because this thread has
      // ended. Closing makes the reader see the end of the stream instead.
      if (closed) {
        in.close();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
    // 1000 rounds of 10 ms give about ten seconds.
    for (int i = 0; i < 1000; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      // Runs what was posted to the main thread, such as listener calls and dialogs.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    throw new AssertionError("timed out waiting for " + what);
  }
}
