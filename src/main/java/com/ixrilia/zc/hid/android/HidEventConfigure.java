/*
 * Describes how one kind of input device maps to buttons and joysticks: subclasses supply the
 * device names, button and joystick lists, and a device type that defaults to gamepad. Equality
 * and hashing both use only the name set and device type, so configurations with matching values
 * collide as hash keys.
 */
package com.ixrilia.zc.hid.android;

import java.util.List;
import java.util.Set;

/**
 * This is where additional interfaces are defined
 * so that HID event adapter can identify
 * which button/joystick on specific
 * InputDevice name maps to.
 */
public abstract class HidEventConfigure {
	public static final int DEVICE_TYPE_GAMEPAD = 0;
	public static final int DEVICE_TYPE_KEYBOARD = 1;
	public static final int DEVICE_TYPE_ARCADE = 2;

	public abstract Set<String> getInputDeviceNameSet();

	public int getDeviceType() {
		return DEVICE_TYPE_GAMEPAD;
	}

	public abstract List<HidButton> getButtonList();

	public abstract List<HidJoystick> getJoystickList();

	@Override
	public String toString() {
		if (getInputDeviceNameSet() == null) {
			return "Empty";
		}
		return getInputDeviceNameSet().toString() + ";deviceType=" + getDeviceType();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (getInputDeviceNameSet() == null) {
			HidEventConfigure c = (HidEventConfigure)o;
			return (c.getInputDeviceNameSet() == null)
				&& getDeviceType() == c.getDeviceType();
		} else {
			return this.getInputDeviceNameSet().equals(((HidEventConfigure)o).getInputDeviceNameSet())
				&& getDeviceType() == ((HidEventConfigure)o).getDeviceType();
		}
	}

	@Override
	public int hashCode() {
		// With no name set the hash is the type alone, so a null-set keyboard configuration hashes
		// to 1.
		if (getInputDeviceNameSet() == null) {
			return getDeviceType();
		} else {
			return this.getInputDeviceNameSet().hashCode() + getDeviceType();
		}
	}
}
