package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Takes the key and motion events of one HID device and fires its controller's events.
 * Each method returns <code>true</code> if it used the event.
 */
public interface IHidEventAdapter {

	/**
	 * The three methods match the Activity callbacks of the same names.
	 */
	public boolean onGenericMotionEvent(MotionEvent event);

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public boolean onKeyUp(int keyCode, KeyEvent event);
}
