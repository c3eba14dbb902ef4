package com.ixrilia.zc.event;

/**
 * Receives the button events of a controller.
 */
public interface IButtonListener {

	/**
	 * @param event the button that was pressed.
	 */
	public void buttonPressed(ButtonEvent event);

	/**
	 * @param event the button that was released.
	 */
	public void buttonReleased(ButtonEvent event);
}
