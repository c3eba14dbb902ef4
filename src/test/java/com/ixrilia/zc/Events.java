/*
 * Records a controller's events as short strings in arrival order, so a test can compare a whole
 * sequence with one equality. The constructor registers the instance for buttons, joysticks and
 * status; await runs the main looper through PairedController.await until a given string has been
 * added.
 */
package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records a controller's events as short words. */
public final class Events implements IButtonListener, IJoystickListener, IStatusListener {
  /**
   * Copy-on-write, since the library's threads add to it while the test thread reads and iterates
   * it.
   */
  public final List<String> list = new CopyOnWriteArrayList<String>();

  public Events(Controller controller) {
    controller.addButtonListener(this);
    controller.addJoystickListener(this);
    controller.addStatusListener(this);
  }

  /** Waits until the event has been recorded. */
  public void await(String event) throws InterruptedException {
    PairedController.await(event + " in " + list, () -> list.contains(event));
  }

  public void buttonPressed(ButtonEvent e) {
    list.add("pressed " + e.getButton());
  }

  public void buttonReleased(ButtonEvent e) {
    list.add("released " + e.getButton());
  }

  public void joystickMoved(JoystickEvent e) {
    // Gives index, position and both ranges, for example joystick 0 127,-128 in
    // -128..127,-128..127.
    list.add("joystick " + e.getJoystick() + " " + e.getX() + "," + e.getY() + " in " + e.getXMin() + ".." + e.getXMax()
        + "," + e.getYMin() + ".." + e.getYMax());
  }

  public void batteryUpdate(BatteryEvent e) {
    list.add("battery " + e.getBatteryLevel() + " of " + e.getMinimumBatteryLevel() + ".." + e.getMaximumBatteryLevel()
        + " warning " + e.getWarningBatteryLevel());
  }

  public void connected(ControllerEvent e) {
    list.add("connected");
  }

  public void disconnected(DisconnectEvent e) {
    // A link lost from the device's side is recorded as dropped, a disconnect the app asked for as
    // disconnected.
    list.add(e.isUnexpected() ? "dropped" : "disconnected");
  }
}
