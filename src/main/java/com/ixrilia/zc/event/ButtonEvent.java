package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A button pressed or released.
 */
public class ButtonEvent extends ControllerEvent {
	private final int button;

	/**
	 * One event type serves presses and releases; the listener method tells which.
	 */
	public ButtonEvent(Controller src, int button)
	{
		super(src);
		this.button = button;
	}

	/**
	 * @return the button's number.
	 */
	public int getButton()
	{
		return button;
	}
}
