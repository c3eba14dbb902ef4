package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * The battery's level, with the levels of the controller's configuration it is measured against.
 */
public class BatteryEvent extends ControllerEvent {
	private final int level;
	private final int maximum;
	private final int warning;
	private final int minimum;

	/**
	 * The levels are kept as given; nothing here checks that level, minimum, warning and maximum
	 * are in order.
	 */
	public BatteryEvent(Controller src, int level, int maximum, int warning, int minimum)
	{
		super(src);
		this.level = level;
		this.maximum = maximum;
		this.warning = warning;
		this.minimum = minimum;
	}

	public int getBatteryLevel()
	{
		return level;
	}

	public int getMaximumBatteryLevel()
	{
		return maximum;
	}

	/**
	 * @return the level below which the battery is low.
	 */
	public int getWarningBatteryLevel()
	{
		return warning;
	}

	public int getMinimumBatteryLevel()
	{
		return minimum;
	}
}
