package com.ixrilia.zc.event;

/**
 * Receives the joystick events of a controller.
 */
public interface IJoystickListener {

	/**
	 * @param event the joystick's new position.
	 */
	public void joystickMoved(JoystickEvent event);
}
