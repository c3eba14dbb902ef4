package com.ixrilia.zc.hid.android;

/**
 * A joystick of a HID device: the motion axis of x and of y, each with its maximum, minimum
 * and flat (dead zone). An axis id of -1 means the joystick has no such axis.
 */
public class HidJoystick {
	/**
	 * Both axis ids start at -1, so a joystick made with no arguments has no axes until they are
	 * set.
	 */
	private int xAxisId = -1;
	private float maxX;
	private float minX;
	private float flatX;
	private int yAxisId = -1;
	private float maxY;
	private float minY;
	private float flatY;

	public HidJoystick() {
	}

	/**
	 * The max comes before the min, in the order of the configuration file's joystick line.
	 */
	public HidJoystick(int xAxisId, float maxX, float minX, float flatX,
			int yAxisId, float maxY, float minY, float flatY) {
		setXaxisInfo(xAxisId, maxX, minX, flatX);
		setYaxisInfo(yAxisId, maxY, minY, flatY);
	}

	/**
	 * Nothing checks that min is below max or that flat fits in the range.
	 */
	public void setXaxisInfo(int axisId, float max, float min, float flat) {
		xAxisId = axisId;
		maxX = max;
		minX = min;
		flatX = flat;
	}

	public void setYaxisInfo(int axisId, float max, float min, float flat) {
		yAxisId = axisId;
		maxY = max;
		minY = min;
		flatY = flat;
	}

	public int getXaxisId() {
		return xAxisId;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMinX() {
		return minX;
	}

	public float getFlatX() {
		return flatX;
	}

	public int getYaxisId() {
		return yAxisId;
	}

	public float getMaxY() {
		return maxY;
	}

	public float getMinY() {
		return minY;
	}

	public float getFlatY() {
		return flatY;
	}
}
