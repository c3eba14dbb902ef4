package com.ixrilia.zc.hid.android;

/**
 * A button of a HID device: the Android key code it sends, and the button code and label it
 * has on the controller.
 */
public class HidButton {
	private final int androidKeyCode;
	private final int buttonCode;
	private final String label;

	/**
	 * One instance is made for each button line of the configuration file; the label may hold
	 * commas.
	 */
	public HidButton(int androidKeyCode, int buttonCode, String label) {
		this.androidKeyCode = androidKeyCode;
		this.buttonCode = buttonCode;
		this.label = label;
	}

	public int getAndroidKeyCode() {
		return androidKeyCode;
	}

	public int getButtonCode() {
		return buttonCode;
	}

	public String getLabel() {
		return label;
	}
}
