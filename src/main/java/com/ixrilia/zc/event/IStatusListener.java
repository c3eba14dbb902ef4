package com.ixrilia.zc.event;

/**
 * Receives the connection and battery events of a controller.
 */
public interface IStatusListener {

	/**
	 * @param event the battery's new level.
	 */
	public void batteryUpdate(BatteryEvent event);

	/**
	 * @param event the controller that is now connected.
	 */
	public void connected(ControllerEvent event);

	/**
	 * @param event the controller that is now disconnected.
	 */
	public void disconnected(DisconnectEvent event);
}
