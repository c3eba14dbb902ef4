package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A joystick moved, with its position and the range of each axis.
 */
public class JoystickEvent extends ControllerEvent {
	private final int joystick;
	private final int x;
	private final int y;
	private final int xMin;
	private final int xMax;
	private final int yMin;
	private final int yMax;

	/**
	 * The axis ranges travel with each event, so a listener can scale a position without knowing
	 * the device.
	 */
	public JoystickEvent(Controller src, int joystick, int x, int y, int xMin, int xMax, int yMin, int yMax)
	{
		super(src);
		this.joystick = joystick;
		this.x = x;
		this.y = y;
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
	}

	/**
	 * @return the joystick's number.
	 */
	public int getJoystick()
	{
		return joystick;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getXMin()
	{
		return xMin;
	}

	public int getXMax()
	{
		return xMax;
	}

	public int getYMin()
	{
		return yMin;
	}

	public int getYMax()
	{
		return yMax;
	}

	/**
	 * @return x scaled from its range to the range given.
	 */
	public int getScaledX(int min, int max)
	{
		// The result depends on the range this event carries, which may differ from device to
		// device.
		return scale(x, xMin, xMax, min, max);
	}

	/**
	 * @return y scaled from its range to the range given.
	 */
	public int getScaledY(int min, int max)
	{
		return scale(y, yMin, yMax, min, max);
	}
}
