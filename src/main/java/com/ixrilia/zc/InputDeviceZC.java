/*
 * Wraps the platform's android.view.InputDevice through reflection, so the code loads and runs
 * where that class or its methods are absent. Static lookups (constants, getDevice, getDeviceIds)
 * check the platform level first and fall back to 0, null or an empty array. Instances come only
 * from getDevice and forward each getter to the wrapped platform object. On any reflective failure
 * the stack trace is printed and a zero-like default is returned. MotionRangeZC does the same for
 * the per-axis range objects that getMotionRanges returns.
 */
package com.ixrilia.zc;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class InputDeviceZC {
    /**
     * Must be declared before the constants below, because static initializers run in textual
     * order and InputDevice_get reads this field.
     */
    private static final Class<?> mInputDeviceClass = loadClass("android.view.InputDevice");

	// The source mask defines the bits used for identifying the device class.
    static final int SOURCE_CLASS_MASK = InputDevice_get("SOURCE_CLASS_MASK");

    // A keyboard like a alpha numeric QWERTY keyboard or simple 9-key keypad.
    static final int SOURCE_KEYBOARD = InputDevice_get("SOURCE_KEYBOARD");

    // Touch event where the input device is a touchscreen and the input
    // pointer matches the on-screen visual representation of the information
    // being observed.
    static final int SOURCE_TOUCHSCREEN = InputDevice_get("SOURCE_TOUCHSCREEN");

	// The keyboard type indicates that the keyboard has a full complement
    // of alphabetic keys.
	static final int KEYBOARD_TYPE_ALPHABETIC = InputDevice_get("KEYBOARD_TYPE_ALPHABETIC");

    /**
     * Like the other constants, these are 0 when the field cannot be read, so callers cannot tell
     * a missing constant from a real zero.
     */
    static final int SOURCE_GAMEPAD = InputDevice_get("SOURCE_GAMEPAD");
    static final int SOURCE_JOYSTICK = InputDevice_get("SOURCE_JOYSTICK");

    /**
     * Set only by getDevice, which skips construction when the platform returns null.
     */
    private Object mInputDevice = null;

    
    private static final boolean DEBUG_REFLECTION = false;
    private static final String TAG_REFLECTION = "DEBUG";
    private InputDeviceZC(Object mInputDevice) {
    	this.mInputDevice = mInputDevice;
    }
   
    /**
     * Returns 0 on an older platform or on any failure, including a null class from loadClass,
     * because the resulting NullPointerException is caught too.
     */
    private static int InputDevice_get(final String name) {
    	int res = 0;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { //android 2.3 and above
	    	try {
	    		res = InputDeviceZC.mInputDeviceClass.getField(name).getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return res;
    }
    
    private static Class<?> loadClass(final String fqClassName) {
    	Class<?> clazz = null;
		try {
			clazz = Class.forName(fqClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clazz;
    }
    
	/**
	 * Returns null for an unknown id, on an older platform, or when reflection fails, so callers
	 * must check for null.
	 */
	static InputDeviceZC getDevice(int id) {//Function InputDevice.getDevice
		InputDeviceZC res = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { //android 2.3 and above
	    	try {
				Object inputDevice = mInputDeviceClass.getMethod("getDevice", int.class).invoke(null, id);
				if (inputDevice == null) return res;
				
				res = new InputDeviceZC(inputDevice);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return res;
	}
	
	/**
	 * Falls back to an empty array rather than null, so callers can loop over the result directly.
	 */
	static int[] getDeviceIds() {
		int[] res = {};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { //android 2.3 and above
	    	try {
				res = (int[]) mInputDeviceClass.getMethod("getDeviceIds").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return res;
	}
	
	int getId() {
		int res = 0;
		try {
			// If invoke returns null, unboxing it throws a NullPointerException, which is caught
			// and leaves res at 0.
			res = (Integer) mInputDeviceClass.getMethod("getId").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return res;
    }

    public int getKeyboardType() {
    	int res = 0;
		try {
			res = (Integer) mInputDeviceClass.getMethod("getKeyboardType").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
    }
    
    List<MotionRangeZC> getMotionRanges() {
		List<MotionRangeZC> rangesZC = new ArrayList<InputDeviceZC.MotionRangeZC>();
		// This method requires a higher platform level than the others; below it the list stays
		// empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			try {
				List<?> lst = (List<?>) mInputDeviceClass.getMethod("getMotionRanges").invoke(mInputDevice);
				// If the loop fails partway, the ranges wrapped so far are still returned.
				for(Object o : lst) {
					rangesZC.add(new MotionRangeZC(o));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return rangesZC;
    }
    
    String getName() {
    	String s = null;
		try {
			s = (String)mInputDeviceClass.getMethod("getName").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return s;
    }
    
    int getSources() {
    	int res = 0;
		try {
			res = (Integer) mInputDeviceClass.getMethod("getSources").invoke(mInputDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
    }
    
    static final class MotionRangeZC {
    	/**
    	 * The '$' binary name is needed because Class.forName resolves nested classes by their
    	 * binary name.
    	 */
    	private static final Class<?> mMotionRangeClass = loadClass("android.view.InputDevice$MotionRange");
    	private Object mMotionRange = null;
    	
    	private MotionRangeZC(Object range) {
    		mMotionRange = range;
    	}
    	
		public int getAxis() {
			int res = 0;
			try {
				res = (Integer) mMotionRangeClass.getMethod("getAxis").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
		/**
		 * Each float getter returns 0.0f on failure, which cannot be told apart from a real zero
		 * value.
		 */
		public float getFlat() {
			float res = 0.0f;
			try {
				res = (Float) mMotionRangeClass.getMethod("getFlat").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
		public float getMax() {
			float res = 0.0f;
			try {
				res = (Float) mMotionRangeClass.getMethod("getMax").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
		public float getMin() {
			float res = 0.0f;
			try {
				res = (Float) mMotionRangeClass.getMethod("getMin").invoke(mMotionRange);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
    }
}
