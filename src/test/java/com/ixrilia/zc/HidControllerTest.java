package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventConfigureManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HidControllerTest {
  /** A game's activity, which records the keys that reach its own handling. */
  public static class GameActivity extends IxriliaActivity {
    /**
     * The keys that fell through to the game; empty means the library consumed them all.
     */
    final List<Integer> keys = new ArrayList<Integer>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      keys.add(keyCode);
      return true;
    }
  }

  private final Controller controller = new Controller(Controller.CONTROLLER_1);
  private final Events events = new Events(controller);
  private ActivityController<GameActivity> activity;

  @Before
  public void setUp() throws Exception {
    PairedController.pair();
    activity = Robolectric.buildActivity(GameActivity.class).setup();
  }

  @After
  public void tearDown() throws IOException {
    // Each test leaves controller connected; this ends the connection before the next test, whose
    // connect may run on another thread.
    controller.disconnect();
  }

  /** Adds a gamepad with two sticks, X/Y and Z/RZ, each axis from -1 to 1 with a flat of 0.2. */
  static void addGamepad(int id, String name) {
    // Gamepad and joystick sources together, so the device sends both keys and motions.
    InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name)
        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
    for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}) {
      // The arguments are axis, source, minimum, maximum, flat, fuzz and resolution; the flat of
      // 0.2 sets the dead zone the tests expect.
      builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.2f, 0, 0);
    }
    addDevice(builder.build());
  }

  static void addDevice(InputDevice device) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
  }

  static KeyEvent key(int action, int keyCode, int deviceId, int flags) {
    long now = SystemClock.uptimeMillis();
    // Scan code, meta state and repeat count are zero; deviceId and flags vary, as keys of another
    // device or without FLAG_FROM_SYSTEM are left to the activity.
    return new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0, flags, InputDevice.SOURCE_GAMEPAD);
  }

  /** Presses and releases the key, as the system sends it. */
  private boolean press(int keyCode, int deviceId) {
    boolean down = activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, keyCode, deviceId, KeyEvent.FLAG_FROM_SYSTEM));
    boolean up = activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_UP, keyCode, deviceId, KeyEvent.FLAG_FROM_SYSTEM));
    // True only if both the down and the up were reported as handled.
    return down && up;
  }

  static MotionEvent motion(int deviceId, int axis, float value) {
    return motion(deviceId, new int[] {axis}, value);
  }

  /** One event that sets each of the axes to its value. */
  static MotionEvent motion(int deviceId, int[] axes, float... values) {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    for (int i = 0; i < axes.length; i++) {
      // Axes not given stay at 0, so an event naming only Y also puts X back to 0.
      coords.setAxisValue(axes[i], values[i]);
    }
    long now = SystemClock.uptimeMillis();
    // One pointer, no meta or button state, precision 1 on both axes, no edge flags and no event
    // flags.
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
        new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
  }

  /**
   * Returns the listed connector with this URI, failing the test if the search does not list one.
   */
  private IStreamConnector find(String uri) throws IOException {
    IDeviceSearch search = DeviceFactory.getDeviceSearch();
    search.findDevices(null);
    for (IStreamConnector connector : search.getStreamConnectorList()) {
      if (connector.getUri().equals(uri)) {
        return connector;
      }
    }
    throw new AssertionError(uri + " not found");
  }

  @Test
  public void aGamepadIsFoundConnectedAndFiresItsEvents() throws Exception {
    addGamepad(5, "Pad");
    IStreamConnector pad = find("hid://gamepad/5");
    // The listed name is the device name followed by its id in parentheses.
    assertEquals("Pad(5)", pad.getName());

    controller.connect(pad);
    assertEquals(List.of("connected"), events.list);
    // A gamepad without a mapping gets the default configuration of 39 buttons.
    assertEquals(39, controller.getConfiguration().getButtonCount());

    assertTrue(press(KeyEvent.KEYCODE_BUTTON_B, 5));
    assertTrue(activity.get().dispatchGenericMotionEvent(motion(5, MotionEvent.AXIS_X, 1)));
    // BUTTON_B is button 1, and AXIS_X at its maximum of 1 becomes 127 in joystick 0's range.
    assertEquals(List.of("connected", "pressed 1", "released 1", "joystick 0 127,0 in -128..127,-128..127"), events.list);
    // Both events were consumed by the library, so nothing reached the game.
    assertTrue(activity.get().keys.isEmpty());
  }

  @Test
  public void keysOfOtherDevicesOrNotFromTheSystemGoToTheActivity() throws Exception {
    addGamepad(5, "Pad");
    addGamepad(9, "Other pad");
    controller.connect(find("hid://gamepad/5"));

    // Device 9 is not the connected one, and the key from 5 lacks FLAG_FROM_SYSTEM, so both go to
    // the game and fire no controller event.
    activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 9, KeyEvent.FLAG_FROM_SYSTEM));
    activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 5, 0));
    assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X), activity.get().keys);
    assertEquals(List.of("connected"), events.list);
  }

  @Test
  public void theJoystickHasADeadZoneAndIsScaledBeyondIt() throws Exception {
    addGamepad(5, "Pad");
    controller.connect(find("hid://gamepad/5"));
    // 0.1 lies inside the flat and leaves the stick at rest, so no event fires; 0.6 beyond it
    // gives (0.6 - 0.2) / (1 - 0.2) = 0.5 of 127, which is 63.
    activity.get().dispatchGenericMotionEvent(motion(5, MotionEvent.AXIS_X, 0.1f));
    activity.get().dispatchGenericMotionEvent(motion(5, MotionEvent.AXIS_X, 0.6f));
    // This event leaves X at 0, so joystick 0 moves to 0,-128.
    activity.get().dispatchGenericMotionEvent(motion(5, MotionEvent.AXIS_Y, -1));
    assertEquals(List.of("connected", "joystick 0 63,0 in -128..127,-128..127", "joystick 0 0,-128 in -128..127,-128..127"),
        events.list);

    // a GP1 controller has the second stick too, and one event that moves both sticks fires both
    addGamepad(10, "Two sticks");
    // TYPE_GP1 has two joysticks: X/Y drives joystick 0 and Z/RZ joystick 1.
    Controller gp1 = new Controller(Controller.CONTROLLER_2, Controller.TYPE_GP1);
    Events gp1Events = new Events(gp1);
    gp1.connect(find("hid://gamepad/10"));
    int[] sticks = {MotionEvent.AXIS_X, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ};
    // X at 1 gives joystick 0 at 127,0 and RZ at -1 gives joystick 1 at 0,-128; the next event
    // brings both back to 0,0.
    assertTrue(activity.get().dispatchGenericMotionEvent(motion(10, sticks, 1, 0, -1)));
    activity.get().dispatchGenericMotionEvent(motion(10, sticks, 0, 0, 0));
    assertEquals(List.of("connected", "joystick 0 127,0 in -128..127,-128..127", "joystick 1 0,-128 in -128..127,-128..127",
        "joystick 0 0,0 in -128..127,-128..127", "joystick 1 0,0 in -128..127,-128..127"), gp1Events.list);
    // Only controller is disconnected in tearDown, so this second one is ended here.
    gp1.disconnect();
  }

  /** Connects the keyboard off the main thread, and answers the question with the button. */
  private Thread connectKeyboard(int id, int button) throws Exception {
    addDevice(new InputDevice.Builder().setId(id).setName("Keys").setSources(InputDevice.SOURCE_KEYBOARD)
        .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
    IStreamConnector keyboard = find("hid://keyboard/" + id);
    // connect does not return until the question is answered, so it runs on its own thread while
    // this one runs the main looper until the dialog shows; button 0 leaves the question open, and
    // the returned thread lets the caller join it.
    Thread connecting = new Thread(() -> {
      try {
        controller.connect(keyboard);
      } catch (IOException e) {
        // The lambda cannot throw IOException, so it is wrapped.
        throw new RuntimeException(e);
      }
    });
    connecting.start();
    PairedController.await("the question", () -> ShadowDialog.getLatestDialog() != null);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    if (button != 0) {
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }
    return connecting;
  }

  @Test
  public void aKeyboardTheUserCallsAnArcadeStickIsOne() throws Exception {
    // A yes makes the keyboard an arcade stick with 12 buttons.
    connectKeyboard(6, DialogInterface.BUTTON_POSITIVE);
    events.await("connected");
    assertEquals(12, controller.getConfiguration().getButtonCount());

    // each arcade key has a letter that presses it and one that releases it
    assertTrue(activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 6, KeyEvent.FLAG_FROM_SYSTEM)));
    activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 6, KeyEvent.FLAG_FROM_SYSTEM));
    activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H, 6, KeyEvent.FLAG_FROM_SYSTEM));
    // A presses button 10 and Q releases it, while H presses button 0.
    assertEquals(List.of("connected", "pressed 10", "released 10", "pressed 0"), events.list);
  }

  @Test
  public void aKeyboardTheUserSaysIsNoArcadeStickIsAKeyboard() throws Exception {
    // A no keeps it a keyboard with 25 buttons, on which C is button 1.
    connectKeyboard(7, DialogInterface.BUTTON_NEGATIVE);
    events.await("connected");
    assertEquals(25, controller.getConfiguration().getButtonCount());
    assertTrue(press(KeyEvent.KEYCODE_C, 7));
    assertEquals(List.of("connected", "pressed 1", "released 1"), events.list);
  }

  @Test
  public void pausingTheActivityAnswersNo() throws Exception {
    // The question is left unanswered; pausing the activity closes it, connect finishes within the
    // five-second join, and the keyboard's 25 buttons show it was taken as no.
    Thread connecting = connectKeyboard(8, 0);
    activity.pause();
    connecting.join(5000);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(25, controller.getConfiguration().getButtonCount());
  }

  private static void writeMappingFile(String text) throws Exception {
    // The file is written in the companion app's storage, where the library reads its mapping.
    try (OutputStream file = PairedController.companionApp().openFileOutput(HidEventConfigureManager.CONFIGURATION_FILE, 0)) {
      file.write(text.getBytes("UTF-8"));
    }
  }

  @Test
  public void theMappingFileReplacesTheDefaultsByNameOrAsDefault() throws Exception {
    // Button indices follow the order of the button lines: for Pad, keycode 99 (BUTTON_X) is
    // button 0 labelled X and BUTTON_A is not mapped at all; in the default block 96 (BUTTON_A) is
    // the second line, so the other pad presses 1. Pad's joystick line starts with axes 11 (Z) and
    // 14 (RZ), so Z at -1 moves joystick 0's x to -128.
    writeMappingFile("# pads\nname=Pad\ntype=0\nbutton=99,5,X\njoystick=11,1,-1,0,14,1,-1,0\n\n"
          + "name=default\ntype=0\nbutton=100,6,Y\nbutton=96,7,A\n");
    addGamepad(5, "Pad");
    addGamepad(9, "Other pad");
    controller.connect(find("hid://gamepad/5"));
    assertEquals(1, controller.getConfiguration().getButtonCount());
    assertEquals("X", controller.getConfiguration().getButtonLabel(0));
    press(KeyEvent.KEYCODE_BUTTON_X, 5);
    press(KeyEvent.KEYCODE_BUTTON_A, 5);
    activity.get().dispatchGenericMotionEvent(motion(5, MotionEvent.AXIS_Z, -1));
    assertEquals(List.of("connected", "pressed 0", "released 0", "joystick 0 -128,0 in -128..127,-128..127"), events.list);

    Controller other = new Controller(Controller.CONTROLLER_2);
    Events otherEvents = new Events(other);
    // The other pad's name has no block, so it takes the default block's two buttons.
    other.connect(find("hid://gamepad/9"));
    assertEquals(2, other.getConfiguration().getButtonCount());
    press(KeyEvent.KEYCODE_BUTTON_A, 9);
    assertEquals(List.of("connected", "pressed 1", "released 1"), otherEvents.list);
    other.disconnect();
  }

  @Test
  public void aMalformedMappingFileLeavesTheDefaults() throws Exception {
    // The only button line lacks its label, so the gamepad keeps the 39 default buttons.
    writeMappingFile("name=default\ntype=0\nbutton=99,5\n");
    addGamepad(5, "Pad");
    controller.connect(find("hid://gamepad/5"));
    assertEquals(39, controller.getConfiguration().getButtonCount());
  }
}
