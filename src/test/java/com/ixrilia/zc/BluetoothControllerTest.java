/*
 * Drives the Bluetooth path of Controller against PairedController, which bonds a simulated JS1
 * and plays its side of the link. Before each test, pair() resets the library's application and
 * Bluetooth state, and a fresh Controller on CONTROLLER_1 gets an Events recorder. Tests connect
 * through the one Ixrilia device a search lists, feed it input packets, and compare the recorded
 * event words and the bytes written to the controller. Other tests cover a failing configuration,
 * the companion app's connect mode and the storage of the last connector.
 */
package com.ixrilia.zc;

import static com.ixrilia.zc.PairedController.config;
import static com.ixrilia.zc.PairedController.handshake;
import static com.ixrilia.zc.PairedController.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
  private Controller controller;
  private Events events;

  @Before
  public void setUp() throws Exception {
    // Resets the library's application and disconnect times and bonds the JS1 and a headset, so
    // each test starts from the same bonded state.
    PairedController.pair();
    controller = new Controller(Controller.CONTROLLER_1);
    // One recorder listens to buttons, joysticks and status at once, so its list holds all events
    // in the order they arrived.
    events = new Events(controller);
  }

  /**
   * Of the two devices pair() bonds, only the Ixrilia controller may be listed, so exactly one
   * connector is required.
   */
  private IStreamConnector findController() throws IOException {
    IDeviceSearch search = DeviceFactory.getDeviceSearch();
    search.findDevices(null);
    Vector<IStreamConnector> found = search.getStreamConnectorList();
    assertEquals(1, found.size());
    return found.get(0);
  }

  /** Connects to the bonded controller, which answers with the handshake of the protocol revision. */
  private PairedController connect(int revision) throws IOException {
    IStreamConnector connector = findController();
    // Created before connect so that its thread, which waits for the connector to open, already
    // has the handshake queued when connect reads it.
    PairedController side = new PairedController(connector, handshake(revision));
    controller.connect(connector);
    return side;
  }

  @Test
  public void findsTheBondedIxriliaDevicesAndRebuildsThemFromTheirUri() throws IOException {
    IStreamConnector connector = findController();
    assertEquals(PairedController.LISTED_NAME, connector.getName());
    // The address pair() bonds appears without colons, followed by channel 1 and three options set
    // to false.
    String uri = "btspp://001122334455:1;authenticate=false;encrypt=false;master=false";
    assertEquals(uri, connector.getUri());

    // Rebuilding from the name and URI alone must yield an Android connector with the same URI as
    // the found one.
    IStreamConnector again = DeviceFactory.getStreamConnector(connector.getName(), uri);
    assertTrue(again instanceof AndroidStreamConnector);
    assertEquals(uri, again.getUri());
  }

  @Test
  public void connectsAndDeliversTheControllersEvents() throws Exception {
    // Revision 3 makes the controller announce protocol 1.2.3.
    PairedController side = connect(3);
    assertTrue(controller.isConnected());
    events.await("connected");
    assertEquals(8, controller.getConfiguration().getButtonCount());
    assertEquals(PairedController.LISTED_NAME, controller.getDeviceName());

    // Type 7 is a key report of six slots with 0xFE as empty: key 3 then all empty gives pressed 3
    // and released 3; type 8 gives joystick 0 at 127,-128, and type 17 a battery level of 50.
    side.send(packet(7, 3, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE), packet(7, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE),
        packet(8, 0, 127, -128), packet(17, 0, 50));
    // Waiting for the last event means all four packets were handled before the whole list is
    // compared.
    events.await("battery 50 of 0..100 warning 20");
    assertEquals(List.of("connected", "pressed 3", "released 3", "joystick 0 127,-128 in -128..127,-128..127",
        "battery 50 of 0..100 warning 20"), events.list);

    // drop() ends the side's thread, so the library's next read of the pipe fails; the test
    // expects that to be reported as unexpected.
    side.drop();
    events.await("dropped");
    assertFalse(controller.isConnected());
  }

  @Test
  public void aLinkTheControllerClosesIsDropped() throws Exception {
    // close() also closes the pipe, so the connector reads the end of the stream rather than an
    // error, and that must count as unexpected too.
    connect(3).close();
    events.await("dropped");
    assertFalse(controller.isConnected());
  }

  @Test
  public void disconnectIsExpected() throws Exception {
    // A disconnect asked for by the app is expected, so only disconnected follows connected.
    connect(3);
    controller.disconnect();
    events.await("disconnected");
    assertFalse(controller.isConnected());
    assertEquals(List.of("connected", "disconnected"), events.list);
  }

  @Test
  public void keyReportsWithSeveralKeysPressAndReleaseEachKeyOnce() throws Exception {
    PairedController side = connect(3);
    // Presses and releases come from comparing slots between reports: {2,5} presses 2 and 5, {5,7}
    // releases 2 and presses 7, the empty report releases 5 and 7; the type 8 packet for joystick
    // 1 fires nothing, and the level 200 is reported as 100.
    side.send(packet(7, 2, 5, 0xFE, 0xFE, 0xFE, 0xFE), packet(7, 5, 7, 0xFE, 0xFE, 0xFE, 0xFE),
        packet(7, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE), packet(8, 1, 10, 10), packet(17, 0, 200));
    events.await("battery 100 of 0..100 warning 20");
    // a JS1 has one joystick; the level is clamped to the configuration's range
    assertEquals(List.of("connected", "pressed 2", "pressed 5", "released 2", "pressed 7", "released 5",
        "released 7", "battery 100 of 0..100 warning 20"), events.list);
  }

  @Test
  public void anInvalidConfigurationFailsTheConnect() {
    // A connector made from a URI alone; the side below is not kept, its thread serves the two
    // configuration packets once connect opens the socket.
    IStreamConnector connector = DeviceFactory.getStreamConnector("Pad",
        "btspp://001122334455:1;authenticate=false;encrypt=false;master=false");
    // a joystick whose sample size is never told
    new PairedController(connector, config(2, 1), config(-1, 0));
    try {
      controller.connect(connector);
      fail();
    } catch (IOException expected) {
    }
    // A failed connect must leave the controller and the connector closed and fire no event, not
    // even connected.
    assertFalse(controller.isConnected());
    assertFalse(connector.isConnected());
    assertTrue(events.list.isEmpty());

    // the same over a connector that reads asynchronously, the configuration coming while the
    // reader waits
    AsyncConnector async = new AsyncConnector(config(2, 1), config(-1, 0));
    try {
      controller.connect(async);
      fail();
    } catch (IOException expected) {
    }
    assertFalse(async.isConnected());
  }

  /** Hands its packets to the reader's listener once the reader waits for the link to end. */
  private static final class AsyncConnector implements IStreamConnector {
    /**
     * All packets joined into one buffer, so a single dataRead call hands them over.
     */
    private final byte[] packets;
    private IAsyncReadListener listener;
    /**
     * Set by connect and disconnect and read through isConnected, which may happen on different
     * threads.
     */
    private volatile boolean connected;

    AsyncConnector(byte[]... packets) {
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      for (byte[] packet : packets) {
        all.writeBytes(packet);
      }
      this.packets = all.toByteArray();
    }

    public void connect() {
      connected = true;
      // The calling thread is the one expected to wait; spinning on its state ties delivery to
      // that wait instead of to a fixed delay, and the listener is read only after the wait
      // begins.
      Thread reader = Thread.currentThread();
      new Thread(() -> {
        while (reader.getState() != Thread.State.WAITING) {
          Thread.onSpinWait();
        }
        // Hands every packet at once, the configuration packet that ends the exchange included.
        listener.dataRead(packets, 0, packets.length);
      }).start();
    }

    public void disconnect() {
      connected = false;
    }

    public String getName() {
      return "Async";
    }

    public String getUri() {
      return "async://";
    }

    public boolean isConnected() {
      return connected;
    }

    /**
     * Every read throws, so the packets reach the library only through the listener.
     */
    public byte[] read(byte[] buffer) throws IOException {
      throw new IOException();
    }

    public void setAsyncReadListener(IAsyncReadListener listener) {
      this.listener = listener;
    }

    public boolean supportsAsyncReading() {
      return true;
    }

    /**
     * Output is discarded; no test here checks what is written over this connector.
     */
    public void write(byte[] buffer) {
    }
  }

  @Test
  public void digitalOutputsSendTheReportAndReturnTheHandshake() throws Exception {
    // Before any connect, an output is refused without a report being sent.
    assertEquals(Controller.RESULT_NOT_CONNECTED, controller.digitalOutputActivate(Controller.GAME_FIRE));

    PairedController side = connect(3);
    // Arms the side to answer the next output report with this packet; the call below returns its
    // second byte as the result.
    side.replyWith(new byte[] {1, Controller.HANDSHAKE_SUCCESSFUL});
    assertEquals(Controller.HANDSHAKE_SUCCESSFUL, controller.digitalOutputActivate(Controller.GAME_B));
    side.replyWith(new byte[] {1, Controller.HANDSHAKE_ERR_INVALID_PARAMETER});
    assertEquals(Controller.HANDSHAKE_ERR_INVALID_PARAMETER, controller.digitalOutputActivate(Controller.GAME_FIRE));
    // Two 9-byte reports, one per call: size 8, output header 0xA2, type 29 and six payload bytes,
    // -2 (0xFE) filling the unused ones; the second is written even though its answer is an error.
    assertArrayEquals(new byte[] {8, (byte) 0xA2, 29, 2, -2, -2, -2, -2, -2, 8, (byte) 0xA2, 29, 0, 2, -2, -2, -2, -2},
        side.written());
  }

  @Test
  public void digitalOutputsNeedProtocol123() throws Exception {
    // Revision 2 announces 1.2.2, below the 1.2.3 digital outputs need, so the call is refused and
    // nothing is written.
    PairedController side = connect(2);
    assertEquals(Controller.RESULT_PROTOCOL_VERSION_MISMATCH, controller.digitalOutputInactivate(Controller.GAME_A));
    assertEquals(0, side.written().length);
  }

  @Test
  public void theCompanionAppsConnectModeChoosesTheSocket() throws Exception {
    // mode 3 asks for a socket through a constructor this platform no longer has
    SharedPreferences settings = PairedController.companionApp().getSharedPreferences(AndroidLibUtil.PREFERENCE_FILE, 0);
    // commit, unlike apply, stores the value before it returns, so connect below already sees it.
    settings.edit().putInt(AndroidLibUtil.KEY_CONNECT_MODE, 3).commit();
    try {
      connect(3);
      fail();
    } catch (IOException expected) {
    }

    // With mode 5 the same connect succeeds.
    settings.edit().putInt(AndroidLibUtil.KEY_CONNECT_MODE, 5).commit();
    connect(3);
    assertTrue(controller.isConnected());
  }

  @Test
  public void theStorageKeepsTheLastConnectorAndTheAutoConnectSetting() throws IOException {
    Context app = RuntimeEnvironment.getApplication();
    IStorage storage = AndroidApplicationStorage.getStorage(app);
    // Defaults before anything is stored: auto-connect on and no last connector in slot 1.
    assertTrue(storage.isAutoConnectEnabled());
    assertEquals(null, storage.getLastStreamConnector(1));

    // Name and URI both hold the | separator and the \ escape, which the round trip must preserve.
    String uri = "btspp://001122334455:1;x|y\\z";
    storage.setLastStreamConnector(1, new AndroidStreamConnector("Pad|1\\2", uri));
    storage.setAutoConnectEnabled(false);

    IStreamConnector last = storage.getLastStreamConnector(1);
    assertEquals("Pad|1\\2", last.getName());
    assertEquals(uri, last.getUri());
    // Slots are kept apart: storing slot 1 leaves slot 2 empty.
    assertEquals(null, storage.getLastStreamConnector(2));
    assertFalse(storage.isAutoConnectEnabled());

    // a name ending in the escape character, before a URI holding the separator
    storage.setLastStreamConnector(1, new AndroidStreamConnector("Ixrilia JS1\\", uri));
    last = storage.getLastStreamConnector(1);
    assertEquals("Ixrilia JS1\\", last.getName());
    assertEquals(uri, last.getUri());

    // Storing null clears the slot again.
    storage.setLastStreamConnector(1, null);
    assertEquals(null, storage.getLastStreamConnector(1));
  }

  @Test
  public void theLibraryVersionIsTheBuildsVersion() {
    // Expects the libraryVersion system property, set for the test run, to equal the version the
    // library reports.
    assertEquals(System.getProperty("libraryVersion"), Controller.getLibraryVersion());
  }
}
