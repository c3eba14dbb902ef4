/*
 * Connects a HID gamepad, then removes its input device and sends the USB detached broadcast,
 * expecting the controller to report the link as dropped.
 */
package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alone in its class: the adapter listens for detached devices from the first test that loads it. */
@RunWith(RobolectricTestRunner.class)
public class HidUnplugTest {
  @Test
  public void unpluggingTheDeviceDisconnectsIt() throws Exception {
    PairedController.pair();
    HidControllerTest.addGamepad(5, "Pad");
    Controller controller = new Controller(Controller.CONTROLLER_1);
    Events events = new Events(controller);
    // The connector is built straight from name and URI, without a search.
    controller.connect(DeviceFactory.getStreamConnector("Pad(5)", "hid://gamepad/5"));

    // The device is removed before the broadcast, so when the broadcast is handled the id is no
    // longer listed.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).removeInputDevice(5);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    // await runs the main looper, which delivers the broadcast.
    events.await("dropped");
    assertFalse(controller.isConnected());
    // An unplug counts as unexpected: dropped, not disconnected.
    assertEquals(List.of("connected", "dropped"), events.list);
  }
}
