package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Class from which all ...Event classes and their Adapters
 * ultimately derive.
 */
public class ControllerEvent {
	/** Source controller. */
	final Controller source;

	public ControllerEvent(Controller src)
	{
		source = src;
	}

	static int round(float f)
	{
		// Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
		return (int)Math.floor(f+0.5);
	}

	/** Performs scaling and clamps the result to output range. */
	static int scale(int rawValue, int min, int max, int outMin, int outMax)
	{
		int result;
		if (rawValue < min) {
			rawValue = min;
		} else if (rawValue > max) {
			rawValue = max;
		}
		// Input is clamped to [min,max] first; for example 50 in 0..100 mapped to -128..127 gives
		// round(0.5*255)-128 = 0. min must differ from max.
		result = round((float)(rawValue - min) / (max - min) * (outMax - outMin)) + outMin;
		if (result < outMin) {
			return outMin;
		}
		if (result > outMax) {
			return outMax;
		}
		return result;
	}

	/**
	 * Returns an object representing the source for this event.
	 *
	 * @return an object representing the source for this event
	 */
	public Controller getController()
	{
		return source;
	}

	/**
	 * Returns an object representing the source for this event.
	 *
	 * @return an object representing the source for this event
	 */
	public Object getSource()
	{
		return source;
	}

	public String toString()
	{
		// Throws if the source controller is null.
		return "controllerId=" + source.getId();
	}
}
