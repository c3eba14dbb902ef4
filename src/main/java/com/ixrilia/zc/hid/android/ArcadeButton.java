package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;

/**
 * A button of an arcade stick, named by its arcade key (1 to 12) instead of a key code.
 */
public class ArcadeButton extends HidButton {
	private final int arcadeKey;

	public ArcadeButton(int arcadeKey, int buttonCode, String label) {
		// Arcade buttons carry no key code of their own, so arcadeKey identifies them.
		super(KeyEvent.KEYCODE_UNKNOWN, buttonCode, label);
		this.arcadeKey = arcadeKey;
	}

	public int getArcadeKey() {
		return arcadeKey;
	}
}
