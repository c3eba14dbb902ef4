/*
 * Reads the MotionEvent axis constants and getAxisValue through reflection, so the class also
 * loads on API levels where those members are absent. The constants are resolved once, when the
 * class initializes. Below the required level, or when a lookup fails, every constant is 0 and
 * getAxisValue returns 0.0f, so the axes then cannot be told apart.
 */
package com.ixrilia.zc;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/*
 *  Older MotionEvent classes don't expose some of these fields and methods.
 *  This class reaches them through reflection.
 */
class MotionEventZC
{
    private final static boolean DEBUG_REFLECTION = false;
    private final static String TAG_REFLECTION = "DEBUG";

    static final int AXIS_X = MotionEvent_get("AXIS_X");
    static final int AXIS_Y = MotionEvent_get("AXIS_Y");
    static final int AXIS_Z = MotionEvent_get("AXIS_Z");
    static final int AXIS_RZ = MotionEvent_get("AXIS_RZ");
    static final int AXIS_HAT_X = MotionEvent_get("AXIS_HAT_X");
    static final int AXIS_HAT_Y = MotionEvent_get("AXIS_HAT_Y");
    static final int AXIS_LTRIGGER = MotionEvent_get("AXIS_LTRIGGER");
    static final int AXIS_RTRIGGER = MotionEvent_get("AXIS_RTRIGGER");

    /**
     * Reads a public static int field by name; getInt takes null because the field is static.
     * Failures are printed and give 0.
     */
    private static int MotionEvent_get(final String fieldName)
    {
        int out = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            try
            {
                out = MotionEvent.class.getField(fieldName).getInt(null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return out;
    }

    static float getAxisValue(final MotionEvent motionEvent, final int axis)
    {
        float out = 0.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            try
            {
                // Looked up on every call. The boxed Float that invoke returns is unboxed into
                // out.
                Method method = MotionEvent.class.getMethod("getAxisValue", int.class);
                out = (Float) method.invoke(motionEvent, axis);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return out;
    }

}
