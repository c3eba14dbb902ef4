package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.internal.AndroidLibUtil;
import com.ixrilia.zc.InputDeviceZC.MotionRangeZC;
import com.ixrilia.zc.hid.android.ArcadeButton;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;
import com.ixrilia.zc.hid.android.IHidEventAdapter;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

class AndroidHidEventAdapter extends EventAdapter implements IHidEventAdapter
{

    /**
     * Number of default gamepad buttons; setDefaultButtonConf fills indices 0 through 38 for the
     * gamepad case, so this count must change together with that list.
     */
    private static final int         DEFAULT_BUTTON_CNT           = 39;

    private static final boolean     DEBUG_REFLECTION             = false;

    private static final String      TAG_REFLECTION               = "DEBUG";

    /**
     * Plain int copies of android.view.KeyEvent key codes; they index keyCodeTable_ directly in
     * setDefaultZKeyCodeTable, and KEYCODE_A and KEYCODE_Z bound the letter range in
     * toButtonEventDeviceTypeArcade.
     */
    private static final int         KEYCODE_ALT_LEFT             = 57;

    private static final int         KEYCODE_ALT_RIGHT            = 58;

    private static final int         KEYCODE_ENTER                = 66;

    private static final int         KEYCODE_SPACE                = 62;

    private static final int         KEYCODE_TAB                  = 61;

    private static final int         KEYCODE_1                    = 8;

    private static final int         KEYCODE_2                    = 9;

    private static final int         KEYCODE_3                    = 10;

    private static final int         KEYCODE_4                    = 11;

    private static final int         KEYCODE_A                    = 29;

    private static final int         KEYCODE_B                    = 30;

    private static final int         KEYCODE_C                    = 31;

    private static final int         KEYCODE_D                    = 32;

    private static final int         KEYCODE_F                    = 34;

    private static final int         KEYCODE_G                    = 35;

    private static final int         KEYCODE_I                    = 37;

    private static final int         KEYCODE_J                    = 38;

    private static final int         KEYCODE_K                    = 39;

    private static final int         KEYCODE_L                    = 40;

    private static final int         KEYCODE_M                    = 41;

    private static final int         KEYCODE_S                    = 47;

    private static final int         KEYCODE_V                    = 50;

    private static final int         KEYCODE_X                    = 52;

    private static final int         KEYCODE_Z                    = 54;

    /**
     * Game-button codes are looked up by field name through KeyEvent_get, so each resolves to 0
     * when SDK_INT is below 12 or when the field cannot be read.
     */
    private static final int         KEYCODE_BUTTON_A             = KeyEvent_get("KEYCODE_BUTTON_A");

    private static final int         KEYCODE_BUTTON_B             = KeyEvent_get("KEYCODE_BUTTON_B");

    private static final int         KEYCODE_BUTTON_C             = KeyEvent_get("KEYCODE_BUTTON_C");

    private static final int         KEYCODE_BUTTON_X             = KeyEvent_get("KEYCODE_BUTTON_X");

    private static final int         KEYCODE_BUTTON_Y             = KeyEvent_get("KEYCODE_BUTTON_Y");

    private static final int         KEYCODE_BUTTON_Z             = KeyEvent_get("KEYCODE_BUTTON_Z");

    private static final int         KEYCODE_BUTTON_L1            = KeyEvent_get("KEYCODE_BUTTON_L1");

    private static final int         KEYCODE_BUTTON_R1            = KeyEvent_get("KEYCODE_BUTTON_R1");

    private static final int         KEYCODE_BUTTON_L2            = KeyEvent_get("KEYCODE_BUTTON_L2");

    private static final int         KEYCODE_BUTTON_R2            = KeyEvent_get("KEYCODE_BUTTON_R2");

    private static final int         KEYCODE_BUTTON_THUMBL        = KeyEvent_get("KEYCODE_BUTTON_THUMBL");

    private static final int         KEYCODE_BUTTON_THUMBR        = KeyEvent_get("KEYCODE_BUTTON_THUMBR");

    private static final int         KEYCODE_BUTTON_START         = KeyEvent_get("KEYCODE_BUTTON_START");

    private static final int         KEYCODE_BUTTON_SELECT        = KeyEvent_get("KEYCODE_BUTTON_SELECT");

    private static final int         KEYCODE_BUTTON_MODE          = KeyEvent_get("KEYCODE_BUTTON_MODE");

    private static final int         KEYCODE_ESCAPE               = KeyEvent_get("KEYCODE_ESCAPE");

    private static final int         KEYCODE_BUTTON_1             = KeyEvent_get("KEYCODE_BUTTON_1");

    private static final int         KEYCODE_BUTTON_2             = KeyEvent_get("KEYCODE_BUTTON_2");

    private static final int         KEYCODE_BUTTON_3             = KeyEvent_get("KEYCODE_BUTTON_3");

    private static final int         KEYCODE_BUTTON_4             = KeyEvent_get("KEYCODE_BUTTON_4");

    private static final int         KEYCODE_BUTTON_5             = KeyEvent_get("KEYCODE_BUTTON_5");

    private static final int         KEYCODE_BUTTON_6             = KeyEvent_get("KEYCODE_BUTTON_6");

    private static final int         KEYCODE_BUTTON_7             = KeyEvent_get("KEYCODE_BUTTON_7");

    private static final int         KEYCODE_BUTTON_8             = KeyEvent_get("KEYCODE_BUTTON_8");

    private static final int         KEYCODE_BUTTON_9             = KeyEvent_get("KEYCODE_BUTTON_9");

    private static final int         KEYCODE_BUTTON_10            = KeyEvent_get("KEYCODE_BUTTON_10");

    private static final int         KEYCODE_BUTTON_11            = KeyEvent_get("KEYCODE_BUTTON_11");

    private static final int         KEYCODE_BUTTON_12            = KeyEvent_get("KEYCODE_BUTTON_12");

    private static final int         KEYCODE_BUTTON_13            = KeyEvent_get("KEYCODE_BUTTON_13");

    private static final int         KEYCODE_BUTTON_14            = KeyEvent_get("KEYCODE_BUTTON_14");

    private static final int         KEYCODE_BUTTON_15            = KeyEvent_get("KEYCODE_BUTTON_15");

    private static final int         KEYCODE_BUTTON_16            = KeyEvent_get("KEYCODE_BUTTON_16");

    /**
     * D-pad codes as plain ints; KEYCODE_DPAD_CENTER is used only by the gamepad default table.
     */
    private static final int         KEYCODE_DPAD_UP              = 19;

    private static final int         KEYCODE_DPAD_DOWN            = 20;

    private static final int         KEYCODE_DPAD_LEFT            = 21;

    private static final int         KEYCODE_DPAD_RIGHT           = 22;

    private static final int         KEYCODE_DPAD_CENTER          = 23;

    private static final String      TAG                          = AndroidHidEventAdapter.class.getSimpleName();

    /**
     * Has no level of its own; the static block parents it to the global logger, so that logger's
     * level decides which info and fine messages appear.
     */
    private static final Logger      log_;

    /**
     * Indexed by (Android key code - KEYCODE_A), one entry for each of the 26 codes from KEYCODE_A
     * to KEYCODE_Z, so KEYCODE_Z (54) reads index 25. A nonzero entry is an index into
     * arcadeKeyTable_, which has 13 slots; 0 means that letter has no arcade key.
     */
    private static final short[]     KEYCODETABLE_ARCADE          = { 3, 0, 4, 4, 1, 8, 11, 5, 9, 6, 10, 12, 9, 6, 11, 10, 3, 5, 0, 7, 8, 12, 1, 2, 7,
            2                                                   };

    private static final String      STR_NOT_FOUND                = "device not found for id:";

    /**
     * Kept in mDeviceType when the URI matches neither scheme; connect rejects it with an
     * IOException.
     */
    private static final int         HID_DEVICE_UNKNOWN           = -1;

    /**
     * Registry of connected adapters. connect adds to it, disconnect removes from it, and both
     * connect and Disconnector lock its adapter list.
     */
    private static final AndroidHidEventAdapterManagerImpl manager_;

    /**
     * Bound to the main looper; it is used only to re-post Disconnector retries.
     */
    private static final Handler     handler_;

    private static final Disconnector disconnector_;

    /**
     * Shared by all instances and guarded by sync. It holds the URI that last passed the
     * device-type step of connect, so a keyboard reconnecting with the same URI reuses
     * mLastConnectMode instead of asking the user again.
     */
    private static String            mLastConnectURI;

    private static int               mLastConnectMode;

    /**
     * When true, connect skips the InputDeviceZC lookup and reports the name passed at
     * construction as the model name.
     */
    static boolean                   TESTMODE                     = false;

    static
    {
        log_ = Logger.getLogger(TAG);
        log_.setParent(Logger.getLogger("global"));
        log_.setLevel(null); /* inherits from global logger */
        manager_ = ((AndroidHidEventAdapterManagerImpl) HidEventAdapterManager.getInstance());
        handler_ = new Handler(Looper.getMainLooper());
        // Must follow the manager_ assignment, because Disconnector's field initializer calls
        // manager_.getAdapters() and would hit a null manager_ if the order were swapped.
        disconnector_ = new Disconnector();
        // The detach receiver is registered only on SDK 12 or later and only when an Application
        // is available; otherwise no broadcast reaches the Disconnector from here.
        if (Build.VERSION.SDK_INT >= 12)
        {
            log_.info("<stinit>");
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            Application application = AndroidLibUtil.getApplication();
            if (application != null)
                application.registerReceiver(new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(getClass().getSimpleName(), "onReceive:" + intent.getAction());
                        // The intent's extras are not read. kick re-checks every registered
                        // adapter against the current device id list, whichever device caused the
                        // broadcast.
                        disconnector_.kick();
                    }
                }, filter);
        }
    }

    /**
     * Pairs a HidJoystick axis description with the joystick number sent to the controller. It
     * also remembers the last dead-zone-adjusted X and Y, so motion events that did not move this
     * joystick can be skipped.
     */
    private static class JoystickInfo
    {
        private final HidJoystick _HidJoystick;

        private final int         Id;

        /**
         * prevX and prevY start at 0 and hold the unscaled dead-zone value from the last
         * getXFromMotionEvent or getYFromMotionEvent call.
         */
        float                     prevX = 0;

        float                     prevY = 0;

        public JoystickInfo(int id, HidJoystick inJoystick)
        {
            this._HidJoystick = inJoystick;
            this.Id = id;
        }

        HidJoystick getHidJoystick() {
            return _HidJoystick;
        }

        int getId() {
            return Id;
        }

        int getXAxisId() {
            return _HidJoystick.getXaxisId();
        }

        /**
         * Subtracts the flat band, then rescales to -1..1. Example with flat 0.1, max 1.0, min
         * -1.0: a raw 0.55 gives 0.45 after the flat band, and 0.45 / (1.0 - 0.1) = 0.5; a raw
         * -0.55 gives -0.5; a raw 0.05 is inside the band and gives 0.
         */
        float getXFromMotionEvent(MotionEvent motionEvent)
        {
            float value = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getXaxisId());
            float deadZone = 0;
            // get deadZone value
            if (value < 0) {
                if (value < -_HidJoystick.getFlatX()) {
                    deadZone = value + _HidJoystick.getFlatX();
                }
            }
            else if (value > _HidJoystick.getFlatX()) {
                deadZone = value - _HidJoystick.getFlatX();
            }
            // Stored before scaling, because isMyMotionContainedInMotionEvent recomputes only the
            // unscaled value and compares it with this.
            prevX = deadZone;
            // scale
            if (deadZone < 0) {
                // Scales only when the device reports a negative minimum wider than the flat band;
                // otherwise the divisor would be zero or negative, and the result is forced to 0.
                // The clamp keeps rounding from going past -1.
                if (_HidJoystick.getMinX() < 0 && (-_HidJoystick.getMinX() - Math.abs(_HidJoystick.getFlatX()) > 0)) {
                    float scale = 1 / (-_HidJoystick.getMinX() - Math.abs(_HidJoystick.getFlatX()));
                    deadZone = scale * deadZone;
                    if (deadZone < -1) {
                        deadZone = -1;
                    }
                }
                else {
                    deadZone = 0;
                }
            }
            else if (deadZone > 0) {
                // Same rule for the positive side, using the reported maximum; the result is
                // clamped at 1.
                if (_HidJoystick.getMaxX() > 0 && (_HidJoystick.getMaxX() - Math.abs(_HidJoystick.getFlatX()) > 0)) {
                    float scale = 1 / (_HidJoystick.getMaxX() - Math.abs(_HidJoystick.getFlatX()));
                    deadZone = scale * deadZone;
                    if (deadZone > 1) {
                        deadZone = 1;
                    }
                }
                else {
                    deadZone = 0;
                }
            }
            return deadZone;
        }

        /**
         * Reports 1 when the device has a nonzero maximum and 0 otherwise; onGenericMotionEvent
         * multiplies this by 127 to get the limit passed to the controller.
         */
        float getXmax() {
            return (_HidJoystick.getMaxX() != 0) ? 1 : 0;
        }

        /**
         * Reports -1 for a nonzero minimum and 0 otherwise; the caller multiplies by 128, giving
         * -128 or 0.
         */
        float getXmin() {
            return (_HidJoystick.getMinX() != 0) ? -1 : 0;
        }

        int getYAxisId() {
            return _HidJoystick.getYaxisId();
        }

        /**
         * Same dead-zone and scaling steps as the X getter, but with the Y axis, flat, min and
         * max; it updates prevY.
         */
        float getYFromMotionEvent(MotionEvent motionEvent)
        {
            float value = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getYaxisId());
            float deadZone = 0;
            // get deadZone value
            if (value < 0) {
                if (value < -_HidJoystick.getFlatY()) {
                    deadZone = value + _HidJoystick.getFlatY();
                }
            }
            else if (value > _HidJoystick.getFlatY()) {
                deadZone = value - _HidJoystick.getFlatY();
            }
            prevY = deadZone;
            // scale
            if (deadZone < 0) {
                if (_HidJoystick.getMinY() < 0 && (-_HidJoystick.getMinY() - Math.abs(_HidJoystick.getFlatY()) > 0)) {
                    float scale = 1 / (-_HidJoystick.getMinY() - Math.abs(_HidJoystick.getFlatY()));
                    deadZone = scale * deadZone;
                    if (deadZone < -1) {
                        deadZone = -1;
                    }
                }
                else {
                    deadZone = 0;
                }
            }
            else if (deadZone > 0) {
                if (_HidJoystick.getMaxY() > 0 && (_HidJoystick.getMaxY() - Math.abs(_HidJoystick.getFlatY()) > 0)) {
                    float scale = 1 / (_HidJoystick.getMaxY() - Math.abs(_HidJoystick.getFlatY()));
                    deadZone = scale * deadZone;
                    if (deadZone > 1) {
                        deadZone = 1;
                    }
                }
                else {
                    deadZone = 0;
                }
            }
            return deadZone;
        }

        float getYmax() {
            return (_HidJoystick.getMaxY() != 0) ? 1 : 0;
        }

        float getYmin() {
            return (_HidJoystick.getMinY() != 0) ? -1 : 0;
        }

        /*
         * check whether this joystick's axes changed since the last read.
         */
        boolean isMyMotionContainedInMotionEvent(MotionEvent motionEvent)
        {
            // Repeats the dead-zone step of both getters without scaling or storing. A joystick
            // resting inside its flat band after an earlier return to 0 therefore reports no
            // change, and the caller skips it.
            float value = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getXaxisId());
            float deadZone = 0;
            // get dead zone value
            if (value < 0) {
                if (value < -_HidJoystick.getFlatX()) {
                    deadZone = value + _HidJoystick.getFlatX();
                }
            }
            else if (value > _HidJoystick.getFlatX()) {
                deadZone = value - _HidJoystick.getFlatX();
            }

            value = MotionEventZC.getAxisValue(motionEvent, _HidJoystick.getYaxisId());
            float deadZoneY = 0;
            // get dead zone value
            if (value < 0) {
                if (value < -_HidJoystick.getFlatY()) {
                    deadZoneY = _HidJoystick.getFlatY() + value;
                }
            }
            else if (value > _HidJoystick.getFlatY()) {
                deadZoneY = value - _HidJoystick.getFlatY();
            }
            // True if either axis differs from the last read. Example: prevX 0.45 and a new
            // unscaled X of 0.45 with an unchanged Y gives false, so no duplicate joystickMoved is
            // fired.
            return prevX != deadZone || prevY != deadZoneY;
        }
    }

    /**
     * Reads a public static int field of KeyEvent by name. Below SDK 12, or when the reflection
     * lookup fails, it returns 0 and only prints the stack trace.
     */
    private static int KeyEvent_get(String name)
    {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 12)
        {
            try
            {
                Field fld = KeyEvent.class.getField(name);
                result = fld.getInt(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Linear scan of the ids InputDeviceZC reports right now; a device that has been unplugged is
     * no longer in the list.
     */
    private static boolean checkIdExist(int _id)
    {
        for (int id : InputDeviceZC.getDeviceIds())
        {
            if (id == _id)
                return true;
        }

        return false;
    }

    static IStreamConnector createInstance(String propUri, String propName)
    {
        log_.info("createInstance() " + propUri + "," + propName);
        IStreamConnector result = null;
        if (propUri.startsWith("hid://gamepad/") || propUri.startsWith("hid://keyboard/"))
        {
            String scheme = propUri.startsWith("hid://gamepad/") ? "hid://gamepad/" : "hid://keyboard/";
            int id = Integer.parseInt(propUri.substring(scheme.length()));
            result = new AndroidHidEventAdapter(propUri, id, propName);
        }
        return result;
    }

    /**
     * Returns the first joystick whose X or Y axis id equals axisData, or null; the list order
     * decides which one wins when several match.
     */
    private JoystickInfo   _searchJoystickInfoList(int axisData)
    {
        JoystickInfo result = null;
        Iterator<JoystickInfo> itr = _joystickInfoList.iterator();
        while (itr.hasNext())
        {
            JoystickInfo info = itr.next();
            if (info.getXAxisId() == axisData || info.getYAxisId() == axisData)
            {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Looks through the device's motion ranges for xaxis and yaxis and files each match into a
     * JoystickInfo numbered id. The first axis found creates the joystick, and the second attaches
     * to it by searching for its partner axis. It returns true if either axis matched, so the
     * caller advances the joystick number only for pairs that exist. Passing -1 as yaxis makes a
     * single-axis joystick.
     */
    private boolean _searchMotionRanges(int id, List<MotionRangeZC> mranges, int xaxis, int yaxis)
    {
        boolean ret = false;

        MotionRangeZC xMotionRange = null;
        MotionRangeZC yMotionRange = null;
        // search in motionRanges
        Iterator<MotionRangeZC> itr2 = mranges.iterator();
        while (itr2.hasNext())
        {
            MotionRangeZC mr = itr2.next();
            if (mr.getAxis() == xaxis)
            {
                // Looks for a joystick already holding the partner Y axis, in case the Y range
                // came earlier in the list; with yaxis -1 there is none to find.
                JoystickInfo pej = (yaxis != -1) ? _searchJoystickInfoList(yaxis) : null;
                if (pej != null) {
                    pej.getHidJoystick().setXaxisInfo(mr.getAxis(), mr.getMax(), mr.getMin(), mr.getFlat());
                }
                else {
                    HidJoystick hj = new HidJoystick();
                    hj.setXaxisInfo(mr.getAxis(), mr.getMax(), mr.getMin(), mr.getFlat()); 
                    JoystickInfo je = new JoystickInfo(id, hj);
                    _joystickInfoList.add(je);
                }
                xMotionRange = mr;  // add to delete
                ret = true;
            }
            else if (mr.getAxis() == yaxis)
            {
                // Mirror case: a Y range joins a joystick already created for the X axis.
                JoystickInfo pej = (xaxis != -1) ? _searchJoystickInfoList(xaxis) : null;
                if (pej != null) {
                    pej.getHidJoystick().setYaxisInfo(mr.getAxis(), mr.getMax(), mr.getMin(), mr.getFlat());
                }
                else {
                    HidJoystick hj = new HidJoystick();
                    hj.setYaxisInfo(mr.getAxis(), mr.getMax(), mr.getMin(), mr.getFlat());
                    JoystickInfo je = new JoystickInfo(id, hj);
                    _joystickInfoList.add(je);
                }
                yMotionRange = mr;  // add to delete
                ret = true;
            }
        }
        // delete from motionRanges
        if (xMotionRange != null)
            mranges.remove(xMotionRange);
        // Matched ranges are removed only after the loop, because removing them during the
        // iterator walk would invalidate it. Removing them keeps setDefaultJoystickConf's final
        // pass from turning these axes into extra joysticks.
        if (yMotionRange != null)
            mranges.remove(yMotionRange);
        return ret;
    }

    /**
     * Button slot zkeycode gets game-action code zenumcode and a display label; the slot number is
     * the same index that keyCodeTable_ and arcadeKeyTable_ map keys onto.
     */
    private static void setButtonCodeAndLabel(Configuration conf, int zkeycode, int zenumcode, String label)
    {
        conf.setButtonGameAction(zkeycode, zenumcode);
        conf.setButtonLabel(zkeycode, label);
    }

    /**
     * Pressed flag per controller button index: 1 after a press has been handled and 0 after
     * release. It keeps auto-repeated key-down events from firing again.
     */
    private final byte[]  zKeyState_ = new byte[253];

    /**
     * Set by connect to the configuration found for the device name, or for "default"; it is null
     * when neither exists.
     */
    private HidEventConfigure       hidEventConfigure_;

    /**
     * Null until connect, which always assigns it in either branch; while it is null,
     * onGenericMotionEvent falls back to the raw getX and getY path.
     */
    private Vector<JoystickInfo>   _joystickInfoList = null;

    // use getMaxKeyCode(android.view.KeyEvent)
    private final short[] keyCodeTable_ = new short[KeyEvent.getMaxKeyCode() + 1];

    // for arcade devices
    private final short[] arcadeKeyTable_ = new short[13];

    /**
     * Supplied by setController, required by connect and cleared by disconnect, so each reconnect
     * needs setController again.
     */
    private Controller   zc_;

    // device info
    private final String uri_;

    /**
     * Android input device id; events from other ids are ignored, and connect refuses a second
     * adapter with the same id.
     */
    private final int    id_;

    private final String name_;

    /**
     * Set from the URI scheme at construction; connect may turn a keyboard into DEVICE_TYPE_ARCADE
     * and then keeps that type for later events.
     */
    private int          mDeviceType = HID_DEVICE_UNKNOWN;

    /**
     * Lets disconnect run its teardown only once per connect.
     */
    private boolean      isConnected_;

    /**
     * Class-wide lock for mLastConnectURI and mLastConnectMode, because several adapters may
     * connect at the same time.
     */
    private static final Object      sync = new Object();

    /**
     * One instance serves all adapters. kick runs a check pass immediately, and run re-posts
     * itself on the main looper while no adapter has been found detached.
     */
    private static class Disconnector implements Runnable {
        /**
         * Keeps the manager's own adapter list, not a snapshot, so later adds and removes are
         * visible to each pass.
         */
        private final List<IHidEventAdapter> adapters_ = manager_.getAdapters(); 

        private int trycnt_;

        public Disconnector() {
        }

        /**
         * Resets the budget to five retries on every broadcast, then checks right away on the
         * calling thread.
         */
        public void kick() {
            trycnt_ = 5;
            run();
        }

        @Override
        public void run() {
            boolean detached = false;
            // Holds the same lock connect uses for its duplicate-id check. disconnect, called from
            // notifyUsbDeviceDetached, removes the adapter from this list while it is being
            // iterated here.
            synchronized (adapters_) {
                if (adapters_.size() == 0)
                    return; 
                for (IHidEventAdapter adapter : adapters_) {
                    if (adapter instanceof AndroidHidEventAdapter) {
                        detached |= ((AndroidHidEventAdapter) adapter).notifyUsbDeviceDetached();
                    }
                }
            }
            // If the vanished id is still listed when the broadcast arrives, the pass finds
            // nothing, so it retries every 250 ms up to five more times, about 1.25 s, and stops
            // as soon as one adapter detaches.
            if (! detached && trycnt_ > 0) {
                Log.d(TAG, "tring to disconnect. trycnt=" + trycnt_);
                --trycnt_;
                handler_.postDelayed(this, 250);
            }
        }
    }

    /**
     * Chooses the device type from the URI prefix only; any other prefix leaves
     * HID_DEVICE_UNKNOWN, which connect rejects.
     */
    private AndroidHidEventAdapter(String uri, int id, String name)
    {
        uri_ = uri;
        id_ = id;
        name_ = name;
        if (uri_.startsWith("hid://gamepad/")) {
            Log.d(TAG, "HID GAMEPAD :" + name_);
            mDeviceType = HidEventConfigure.DEVICE_TYPE_GAMEPAD;
        }
        else if (uri_.startsWith("hid://keyboard/")) {
            Log.d(TAG, "HID KEYBOARD :" + name_);
            mDeviceType = HidEventConfigure.DEVICE_TYPE_KEYBOARD;
        }
    }

    AndroidHidEventAdapter(int id, String name, String uriScheme) {
        this(uriScheme + id, id, name);
        if (! checkIdExist(id))
            throw new IllegalArgumentException(STR_NOT_FOUND + id);
    }

    /**
     * Marks every entry of keyCodeTable_ (one per Android key code up to KeyEvent.getMaxKeyCode())
     * and of arcadeKeyTable_ as 254, the "no button" value that onKeyDown and onKeyUp test for.
     */
    private void initZKeyCodeTable()
    {
        for (int ii = 0, cnt = keyCodeTable_.length; ii < cnt; ++ii) {
            keyCodeTable_[ii] = (short) 254;
        }
        for (int ii = 0, cnt = arcadeKeyTable_.length; ii < cnt; ++ii) {
            arcadeKeyTable_[ii] = (short) 254;
        }
    }

    /**
     * Two-step lookup: letter key, then arcade key via KEYCODETABLE_ARCADE, then controller button
     * via arcadeKeyTable_. It returns 254 for keys outside KEYCODE_A..KEYCODE_Z, for letters whose
     * table entry is 0, and for arcade keys the configuration never assigned.
     */
    private int toButtonEventDeviceTypeArcade(int keyCode)
    {
        int ret = 254;
        if (KEYCODE_A <= keyCode  && keyCode <= KEYCODE_Z)
        {
            final short zcode = KEYCODETABLE_ARCADE[keyCode - KEYCODE_A];
            if (zcode != 0)
                ret = arcadeKeyTable_[zcode];
        }
        return ret;
    }

    /**
     * Must follow setController. The steps run in order: reject a duplicate id, resolve the device
     * name, settle the device type, build the button and joystick tables, fill a Configuration,
     * and only then register and announce the connection. Any IOException leaves the adapter
     * unregistered and isConnected_ false.
     */
    @Override
    public void connect() throws IOException
    {
        log_.info("connect() " + uri_ + ", " + id_ + ", " + name_);
        if (zc_ == null)
            throw new IllegalStateException("must set controller before connecting");

        // Another connected AndroidHidEventAdapter with the same device id blocks this one, even
        // if its URI scheme differs.
        synchronized (manager_.getAdapters()) {
            for (IHidEventAdapter ada : manager_.getAdapters()) {
                if (ada instanceof AndroidHidEventAdapter) {
                    AndroidHidEventAdapter adae = (AndroidHidEventAdapter) ada;
                    if (adae.id_ == id_) {
                        throw new IOException("id(" + id_ + ") is using");
                    }
                }
            }
        }

        // Outside TESTMODE the device must still be attached, and its current Android name
        // replaces name_ for configuration lookup and the model name.
        InputDeviceZC inputDev = InputDeviceZC.getDevice(id_);
        String devName = name_;
        if (! TESTMODE)  {
            if (inputDev == null) {
                throw new IOException(STR_NOT_FOUND + id_);
            }
            devName = inputDev.getName();
        }

        // Only keyboards are asked. A new URI opens HidDeviceCheckDialog, and the same URI as last
        // time reuses the recorded mode; gamepads keep their type without a dialog.
        synchronized (sync) {
            if (mDeviceType == HidEventConfigure.DEVICE_TYPE_KEYBOARD) {
                if (! uri_.equals(mLastConnectURI)) {
                    // Waits for the user's answer; true switches this device to arcade handling,
                    // false keeps keyboard handling.
                    if (HidDeviceCheckDialog.waitForUserChoice(id_)) {
                        mDeviceType = HidEventConfigure.DEVICE_TYPE_ARCADE;
                    }
                }
                else {
                    mDeviceType = mLastConnectMode;
                }
            }
            Log.d(TAG, "HID DEVICE TYPE: " + 
                    (mDeviceType == HidEventConfigure.DEVICE_TYPE_GAMEPAD ? "GAMEPAD" :
                        mDeviceType == HidEventConfigure.DEVICE_TYPE_KEYBOARD ? "KEYBOARD" :
                            mDeviceType == HidEventConfigure.DEVICE_TYPE_ARCADE ? "ARCADE" :
                                "UNKNOWN"));
            if (mDeviceType == HID_DEVICE_UNKNOWN)
                throw new IOException("unknown device type");
            // Recorded only after the unknown-type check passes, so a rejected URI never becomes
            // the remembered one.
            mLastConnectURI = uri_;
            mLastConnectMode = mDeviceType;
        }

        // A failed load is only logged; the lookups below still run.
        if (! HidEventConfigureManager.loadDefaultConfiguration())
            Log.w(TAG, "loadDefaultConfigureation() return false.");

        // An exact device-name match wins; otherwise the "default" entry for this device type is
        // used, and if both are missing the built-in tables below apply.
        hidEventConfigure_ = HidEventConfigureManager.findForInputDeviceName(devName, mDeviceType);
        if (hidEventConfigure_ == null)
            hidEventConfigure_ = HidEventConfigureManager.findForInputDeviceName("default", mDeviceType);

        Configuration configuration = new Configuration();
        if (hidEventConfigure_ != null) {
            Log.i(TAG, "Found Setting " + hidEventConfigure_.getInputDeviceNameSet());
            // Button slots follow list order, so list position idx becomes the controller button
            // number both in the Configuration and in the key tables.
            if (hidEventConfigure_.getButtonList() != null && hidEventConfigure_.getButtonList().size() > 0) {
                Log.i(TAG, "ButtonList size = " + hidEventConfigure_.getButtonList().size() + " > 0");
                configuration.setButtonCount(hidEventConfigure_.getButtonList().size());
                List<HidButton> hbl    = hidEventConfigure_.getButtonList();
                // Clears the tables before filling them, so mappings from a previous connect of
                // this instance do not survive.
                initZKeyCodeTable();
                for (short idx = 0; idx < hbl.size(); idx++) {
                    final HidButton hb = hbl.get(idx);
                    configuration.setButtonGameAction(idx, hb.getButtonCode());
                    configuration.setButtonLabel(idx, hb.getLabel());

                    switch (mDeviceType) {
                        case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
                        case HidEventConfigure.DEVICE_TYPE_KEYBOARD:
                            // Codes beyond the table size are skipped, which leaves that button
                            // configured but unreachable from a key.
                            if (hb.getAndroidKeyCode() <= KeyEvent.getMaxKeyCode())
                                keyCodeTable_[hb.getAndroidKeyCode()] = idx;    // key code for Android
                            break;
                        case HidEventConfigure.DEVICE_TYPE_ARCADE:
                            // Only ArcadeButton entries carry an arcade key; a plain HidButton
                            // still occupies a configured slot but no key maps to it.
                            if (hb instanceof ArcadeButton) 
                                arcadeKeyTable_[((ArcadeButton) hb).getArcadeKey()] = idx;  // key code for arcade
                            else
                                Log.e(TAG, "connect(): HidButton class can not be used when deviceType is "
                                        + "DEVICE_TYPE_ARCADE. This button setting will be ignored.");
                            break;
                        default:
                            Log.e(TAG, "connect(): deviceType is invalid.");
                            break;
                    }
                }
            }
            else {
                // A configuration without buttons falls back to the built-in key table and labels
                // for the device type, while its joystick list can still be used.
                Log.i(TAG, "ButtonList is null or empty");
                setDefaultZKeyCodeTable();
                setDefaultButtonConf(configuration);
            }
            if (hidEventConfigure_.getJoystickList() != null && hidEventConfigure_.getJoystickList().size() > 0) {
                Log.i(TAG, "JoystickList size = " + hidEventConfigure_.getJoystickList().size() + " > 0");
                _joystickInfoList = new Vector<JoystickInfo>();
                List<HidJoystick> hjl = hidEventConfigure_.getJoystickList();
                for (short idx = 0; idx < hjl.size(); idx++) {
                    HidJoystick hj = hjl.get(idx);
                    // Joystick numbers are list positions, in the same way as for buttons.
                    JoystickInfo ji = new JoystickInfo(idx, hj);
                    _joystickInfoList.add(ji);
                }
                configuration.setJoystickCount(hidEventConfigure_.getJoystickList().size());
            }
            else {
                Log.i(TAG, "JoystickList is null or empty");
                setDefaultJoystickConf(configuration, inputDev);
            }
        }
        else
        {
            // set default buttons & joysticks.
            Log.i(TAG, "Not found configuration.");
            // Both defaults are chosen by mDeviceType, so they stay aligned:
            // setDefaultZKeyCodeTable maps keys onto the same slot numbers that
            // setDefaultButtonConf labels.
            setDefaultZKeyCodeTable();
            setDefaultButtonConf(configuration);
            setDefaultJoystickConf(configuration, inputDev);
        }
        // sets well-known fields to default values.
        configuration.setModelName(devName);
        // according to Android API doc, resolution is:
        // axis values range from -1.0 to 1.0
        int nJoysticks = configuration.getJoystickCount();
        // Every joystick gets 8 bits per sample, matching the -128..127 values
        // onGenericMotionEvent produces.
        for (int i = nJoysticks - 1; i >= 0; i--)
            configuration.setJoystickBitsPerSample(i, 8);   // set as Android resolution

        // Fixed platform id; the model id below encodes the device type as 0 for gamepad, 1 for
        // keyboard and 2 for arcade.
        configuration.setPlatformId(0xf000);
        switch (mDeviceType)
        {
            case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
                configuration.setModelId(0);
                break;
            case HidEventConfigure.DEVICE_TYPE_KEYBOARD:
                configuration.setModelId(1);
                break;
            case HidEventConfigure.DEVICE_TYPE_ARCADE:
                configuration.setModelId(2);
                break;
            default:
                break;
        }
        // Needs a version string with at least three numeric dot-separated parts, for example
        // "2.1.0" gives major 2, minor 1, revision 0. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
        String[] libVersion = Controller.getLibraryVersion().split("\\.");
        configuration.setFirmwareVersionMajor(Integer.valueOf(libVersion[0]));
        configuration.setFirmwareVersionMinor(Integer.valueOf(libVersion[1]));
        configuration.setFirmwareVersionRevision(Integer.valueOf(libVersion[2]));
        configuration.setProtocolVersionMajor(1);
        configuration.setProtocolVersionMinor(2);
        configuration.setProtocolVersionRevision(1);
        configuration.setMaximumBatteryLevel(0xffff);
        configuration.setWarningBatteryLevel(0x0);
        configuration.setMinimumBatteryLevel(0x0);

        // The configuration is handed over before the adapter is marked connected and registered,
        // so Disconnector and event handlers only ever see a fully configured adapter.
        zc_.setConfiguration(configuration);

        isConnected_ = true;
        manager_.addHidEventAdapter(this);
        zc_.fire_connectionEvent(configuration);
    }

    /**
     * Built-in slot layout per device type; the slot order must match setDefaultZKeyCodeTable.
     */
    private void setDefaultButtonConf(Configuration config)
    {
        switch (mDeviceType)
        {
            case HidEventConfigure.DEVICE_TYPE_ARCADE:
                // ARCADE
                config.setButtonCount(12);
                // Slots 0-7 are action buttons; arcade keys 5-12 are mapped onto them by
                // setDefaultZKeyCodeTable.
                setButtonCodeAndLabel(config, 0, 0x05, "A");
                setButtonCodeAndLabel(config, 1, 0x06, "B");
                setButtonCodeAndLabel(config, 2, 0x07, "C");
                setButtonCodeAndLabel(config, 3, 0x08, "D");
                setButtonCodeAndLabel(config, 4, 0x09, "E");
                setButtonCodeAndLabel(config, 5, 0x0a, "F");
                setButtonCodeAndLabel(config, 6, 0x0b, "G");
                setButtonCodeAndLabel(config, 7, 0x0c, "H");

                // Slots 8-11 are directions, reached by arcade keys 1-4.
                setButtonCodeAndLabel(config, 8, 0x01, "UP");
                setButtonCodeAndLabel(config, 9, 0x02, "DOWN");
                setButtonCodeAndLabel(config, 10, 0x03, "LEFT");
                setButtonCodeAndLabel(config, 11, 0x04, "RIGHT");
                break;
            case HidEventConfigure.DEVICE_TYPE_KEYBOARD:
                // KEYBOARD
                config.setButtonCount(25);
                // Letter slots 0-7 map to the X, C, S, D, F, V, G and B keys in that order.
                setButtonCodeAndLabel(config, 0, 0x05, "X");
                setButtonCodeAndLabel(config, 1, 0x06, "C");
                setButtonCodeAndLabel(config, 2, 0x07, "S");
                setButtonCodeAndLabel(config, 3, 0x08, "D");
                setButtonCodeAndLabel(config, 4, 0x09, "F");
                setButtonCodeAndLabel(config, 5, 0x0a, "V");
                setButtonCodeAndLabel(config, 6, 0x0b, "G");
                setButtonCodeAndLabel(config, 7, 0x0c, "B");

                // Slots 8-11 (I, K, J, L) share the direction codes 0x01-0x04 with the arrow-key
                // slots 12-15, so both key groups send the same game actions.
                setButtonCodeAndLabel(config, 8, 0x01, "I");
                setButtonCodeAndLabel(config, 9, 0x02, "K");
                setButtonCodeAndLabel(config, 10, 0x03, "J");
                setButtonCodeAndLabel(config, 11, 0x04, "L");

                setButtonCodeAndLabel(config, 12, 0x01, "UP");
                setButtonCodeAndLabel(config, 13, 0x02, "DOWN");
                setButtonCodeAndLabel(config, 14, 0x03, "LEFT");
                setButtonCodeAndLabel(config, 15, 0x04, "RIGHT");

                // Slots 16-24 follow the number, Alt, Enter, Space and Tab keys in the same order
                // as the key table.
                setButtonCodeAndLabel(config, 16, 0x66, "1");
                setButtonCodeAndLabel(config, 17, 0x67, "2");
                setButtonCodeAndLabel(config, 18, 0x68, "3");
                setButtonCodeAndLabel(config, 19, 0x69, "4");
                setButtonCodeAndLabel(config, 20, 0x6a, "LALT");
                setButtonCodeAndLabel(config, 21, 0x6b, "RALT");
                setButtonCodeAndLabel(config, 22, 0x6c, "ENTER");
                setButtonCodeAndLabel(config, 23, 0x6d, "SPACE");
                setButtonCodeAndLabel(config, 24, 0x6e, "TAB");
                break;
            // Any type other than arcade or keyboard also gets the gamepad layout here, although
            // setDefaultZKeyCodeTable throws for such types.
            case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
            default:
                // GAMEPAD
                config.setButtonCount(DEFAULT_BUTTON_CNT);
                // In the default key table, slots 6 and 7 (G, H) and slot 22 (POWER) have no
                // Android key, so they stay configured but are never pressed.
                setButtonCodeAndLabel(config, 0, 0x05, "A");
                setButtonCodeAndLabel(config, 1, 0x06, "B");
                setButtonCodeAndLabel(config, 2, 0x07, "C");
                setButtonCodeAndLabel(config, 3, 0x08, "D");
                setButtonCodeAndLabel(config, 4, 0x09, "E");
                setButtonCodeAndLabel(config, 5, 0x0a, "F");
                setButtonCodeAndLabel(config, 6, 0x0b, "G");
                setButtonCodeAndLabel(config, 7, 0x0c, "H");

                setButtonCodeAndLabel(config, 8, 0x01, "UP");
                setButtonCodeAndLabel(config, 9, 0x02, "DOWN");
                setButtonCodeAndLabel(config, 10, 0x03, "LEFT");
                setButtonCodeAndLabel(config, 11, 0x04, "RIGHT");

                setButtonCodeAndLabel(config, 12, 0x1f, "CENTER");
                setButtonCodeAndLabel(config, 13, 0x66, "L1");
                setButtonCodeAndLabel(config, 14, 0x67, "R1");
                setButtonCodeAndLabel(config, 15, 0x68, "L2");
                setButtonCodeAndLabel(config, 16, 0x69, "R2");
                setButtonCodeAndLabel(config, 17, 0x6a, "THUMBL");
                setButtonCodeAndLabel(config, 18, 0x6b, "THUMBR");
                setButtonCodeAndLabel(config, 19, 0x6c, "START");
                setButtonCodeAndLabel(config, 20, 0x6d, "SELECT");
                setButtonCodeAndLabel(config, 21, 0x6e, "MODE");
                setButtonCodeAndLabel(config, 22, 0x6f, "POWER");

                // Slots 23-38 map to the numbered game buttons 1-16.
                setButtonCodeAndLabel(config, 23, 0xbc, "1");
                setButtonCodeAndLabel(config, 24, 0xbd, "2");
                setButtonCodeAndLabel(config, 25, 0xbe, "3");
                setButtonCodeAndLabel(config, 26, 0xbf, "4");
                setButtonCodeAndLabel(config, 27, 0xc0, "5");
                setButtonCodeAndLabel(config, 28, 0xc1, "6");
                setButtonCodeAndLabel(config, 29, 0xc2, "7");
                setButtonCodeAndLabel(config, 30, 0xc3, "8");
                setButtonCodeAndLabel(config, 31, 0xc4, "9");
                setButtonCodeAndLabel(config, 32, 0xc5, "10");
                setButtonCodeAndLabel(config, 33, 0xc6, "11");
                setButtonCodeAndLabel(config, 34, 0xc7, "12");
                setButtonCodeAndLabel(config, 35, 0xc8, "13");
                setButtonCodeAndLabel(config, 36, 0xc9, "14");
                setButtonCodeAndLabel(config, 37, 0xca, "15");
                setButtonCodeAndLabel(config, 38, 0xcb, "16");
                break;
        }
    }

    /**
     * Derives joysticks from the device's own motion ranges in a fixed priority: the X/Y, Z/RZ and
     * HAT_X/HAT_Y pairs, then each trigger alone, then every leftover axis as its own single-axis
     * joystick. Numbers increase only when something matched, so they stay contiguous. Example:
     * ranges X, Y, Z, RZ and one other axis give joystick 0 = X/Y, 1 = Z/RZ, 2 = the other axis,
     * and a count of 3.
     */
    private void setDefaultJoystickConf(Configuration config, InputDeviceZC inputDev)
    {
        // set default and find Joystick
        List<MotionRangeZC> mRanges = inputDev.getMotionRanges();

        _joystickInfoList = new Vector<JoystickInfo>();
        // Matched ranges are removed from the list returned by getMotionRanges, so only unpaired
        // axes reach the loop below.
        int jid = 0;
        // search MotionRangeZC, contained x,y
        if (_searchMotionRanges(jid, mRanges, MotionEventZC.AXIS_X, MotionEventZC.AXIS_Y))
            jid++;
        // search MotionRangeZC, contained Z,RZ
        if (_searchMotionRanges(jid, mRanges, MotionEventZC.AXIS_Z, MotionEventZC.AXIS_RZ))
            jid++;
        // search MotionRangeZC, contained HAT_X,HAT_Y
        if (_searchMotionRanges(jid, mRanges, MotionEventZC.AXIS_HAT_X, MotionEventZC.AXIS_HAT_Y))
            jid++;
        // search MotionRangeZC LTRIGGER, RTRIGGER
        // search MotionRangeZC contained LRTRIGGER only
        if (_searchMotionRanges(jid, mRanges, MotionEventZC.AXIS_LTRIGGER, -1))
            jid++;
        // search MotionRangeZC contained RRTRIGGER only
        if (_searchMotionRanges(jid, mRanges, MotionEventZC.AXIS_RTRIGGER, -1))
            jid++;
        // search other
        Iterator<MotionRangeZC> itrMR = mRanges.iterator();
        while (itrMR.hasNext())
        {
            MotionRangeZC mr = itrMR.next();
            // Leftover axes get Y axis id -1, so they report only X motion.
            HidJoystick hj = new HidJoystick(mr.getAxis(), mr.getMax(), mr.getMin(), mr.getFlat(), -1, 0.0f, 0.0f, 0.0f);
            JoystickInfo je = new JoystickInfo(jid, hj);
            _joystickInfoList.add(je);
            jid++;
        }
        // jid now equals the number of joysticks created, since each step added at most one new
        // number.
        config.setJoystickCount(jid);
    }

    /**
     * Default key-to-slot tables, kept in step with setDefaultButtonConf; an unknown device type
     * throws.
     */
    private void setDefaultZKeyCodeTable()
    {
        initZKeyCodeTable();
        switch (mDeviceType) {
            case HidEventConfigure.DEVICE_TYPE_ARCADE:
                // ARCADE
                short zbtn = 1;
                // Arcade keys 5-12 fill slots 0-7 and keys 1-4 fill slots 8-11; arcade key 0 stays
                // 254.
                arcadeKeyTable_[5] = 0;          // 0
                arcadeKeyTable_[6] = zbtn++;     // 1
                arcadeKeyTable_[7] = zbtn++;     // 2
                arcadeKeyTable_[8] = zbtn++;     // 3
                arcadeKeyTable_[9] = zbtn++;     // 4
                arcadeKeyTable_[10] = zbtn++;    // 5
                arcadeKeyTable_[11] = zbtn++;    // 6
                arcadeKeyTable_[12] = zbtn++;    // 7
                arcadeKeyTable_[1] = zbtn++;     // 8
                arcadeKeyTable_[2] = zbtn++;     // 9
                arcadeKeyTable_[3] = zbtn++;     // 10
                arcadeKeyTable_[4] = zbtn;       // 11
                break;
            case HidEventConfigure.DEVICE_TYPE_KEYBOARD:
                // KEYBOARD
                zbtn = 1;
                // Each assignment takes the next slot, so the order here must match the keyboard
                // labels in setDefaultButtonConf.
                keyCodeTable_[KEYCODE_X] = 0;   // 0
                keyCodeTable_[KEYCODE_C] = zbtn++; // 1
                keyCodeTable_[KEYCODE_S] = zbtn++; // 2
                keyCodeTable_[KEYCODE_D] = zbtn++; // 3
                keyCodeTable_[KEYCODE_F] = zbtn++; // 4
                keyCodeTable_[KEYCODE_V] = zbtn++; // 5
                keyCodeTable_[KEYCODE_G] = zbtn++; // 6
                keyCodeTable_[KEYCODE_B] = zbtn++; // 7
                keyCodeTable_[KEYCODE_I] = zbtn++; // 8
                keyCodeTable_[KEYCODE_K] = zbtn++; // 9
                keyCodeTable_[KEYCODE_J] = zbtn++; // 10
                keyCodeTable_[KEYCODE_L] = zbtn++; // 11
                keyCodeTable_[KEYCODE_DPAD_UP] = zbtn++;
                keyCodeTable_[KEYCODE_DPAD_DOWN] = zbtn++;
                keyCodeTable_[KEYCODE_DPAD_LEFT] = zbtn++;
                keyCodeTable_[KEYCODE_DPAD_RIGHT] = zbtn++;
                keyCodeTable_[KEYCODE_1] = zbtn++;
                keyCodeTable_[KEYCODE_2] = zbtn++;
                keyCodeTable_[KEYCODE_3] = zbtn++;
                keyCodeTable_[KEYCODE_4] = zbtn++;
                keyCodeTable_[KEYCODE_ALT_LEFT] = zbtn++;
                keyCodeTable_[KEYCODE_ALT_RIGHT] = zbtn++;
                keyCodeTable_[KEYCODE_ENTER] = zbtn++;
                keyCodeTable_[KEYCODE_SPACE] = zbtn++;
                keyCodeTable_[KEYCODE_TAB] = zbtn;
                break;
            case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
                // GAMEPAD
                zbtn = 1;
                // Same step-by-step numbering for the gamepad; when KEYCODE_BUTTON_* resolved to
                // 0, these lines all write to index 0.
                keyCodeTable_[KEYCODE_BUTTON_A] = 0; // 0
                keyCodeTable_[KEYCODE_BUTTON_B] = zbtn++; // 1
                keyCodeTable_[KEYCODE_BUTTON_C] = zbtn++; // 2
                keyCodeTable_[KEYCODE_BUTTON_X] = zbtn++; // 3
                keyCodeTable_[KEYCODE_BUTTON_Y] = zbtn++; // 4
                keyCodeTable_[KEYCODE_BUTTON_Z] = zbtn++; // 5
                // Skips slots 6 and 7 so the D-pad lands on slots 8-12, matching the gamepad
                // labels.
                zbtn += 2;
                keyCodeTable_[KEYCODE_DPAD_UP] = zbtn++; // 8
                keyCodeTable_[KEYCODE_DPAD_DOWN] = zbtn++; // 9
                keyCodeTable_[KEYCODE_DPAD_LEFT] = zbtn++; // 10
                keyCodeTable_[KEYCODE_DPAD_RIGHT] = zbtn++; // 11
                keyCodeTable_[KEYCODE_DPAD_CENTER] = zbtn++; // 12
                keyCodeTable_[KEYCODE_BUTTON_L1] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_R1] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_L2] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_R2] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_THUMBL] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_THUMBR] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_START] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_SELECT] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_MODE] = zbtn++;
                zbtn++; // 22 (POWER) has no key
                keyCodeTable_[KEYCODE_BUTTON_1] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_2] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_3] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_4] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_5] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_6] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_7] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_8] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_9] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_10] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_11] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_12] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_13] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_14] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_15] = zbtn++;
                keyCodeTable_[KEYCODE_BUTTON_16] = zbtn;
                break;
            default:
                // connect rejects HID_DEVICE_UNKNOWN before either default-table call, so this is
                // reached only when mDeviceType holds another unlisted value.
                throw new RuntimeException("unknown DEVICE_TYPE");
        }
    }

    /**
     * Does nothing unless connected. It unregisters first, so Disconnector and duplicate checks
     * stop seeing this adapter, then notifies the controller.
     */
    @Override
    public void disconnect()
    {
        log_.fine("disconnect() isConnected=" + isConnected_);
        if (isConnected_)
        {
            manager_.removeHidEventAdapter(this);
            isConnected_ = false;
            zc_.fire_disconnectionEvent();
            // Drops the controller; a later connect throws IllegalStateException until
            // setController is called again.
            zc_ = null;
        }
    }

    @Override
    public String getName()
    {
        return name_;
    }

    @Override
    public String getUri()
    {
        return uri_;
    }

    @Override
    public boolean isConnected()
    {
        return isConnected_;
    }

    /**
     * Called by Disconnector under the adapter-list lock. If the id is no longer attached, it
     * disconnects and returns true, which also stops the retry loop.
     */
    boolean notifyUsbDeviceDetached() {
        log_.fine("notifyUsbDeviceDetached() id=" + id_);
        boolean detached = (! checkIdExist(id_));
        if (detached) {
            disconnect();
        }
        return detached;
    }

    /**
     * Returns false for other devices so the host can offer the event elsewhere. For this device
     * it fires joystickMoved for each joystick whose axes changed, and returns whether the
     * controller is enabled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent)
    {
        if (id_ != motionEvent.getDeviceId())
            return false;

        boolean notify = false;
        if (_joystickInfoList != null)
        {
            Iterator<JoystickInfo> itr = _joystickInfoList.iterator();
            while (itr.hasNext())
            {
                JoystickInfo jinfo = itr.next();
                // Both getters below update prevX and prevY, so the next identical event fails
                // this check and is not re-sent.
                if (jinfo.isMyMotionContainedInMotionEvent(motionEvent))
                {
                    // A TYPE_JS1 controller receives only joystick 0; the others are skipped
                    // before their previous values are updated.
                    if (zc_.getType() == Controller.TYPE_JS1
                            && jinfo.getId() != 0) 
                        continue;
                    float x = jinfo.getXFromMotionEvent(motionEvent);
                    float y = jinfo.getYFromMotionEvent(motionEvent);
                    // positive values
                    int xx = (int) (x > 0 ? x * 127 : x * 128); 
                    // Positive values scale by 127 and negative ones by 128, giving -128..127 with
                    // truncation toward zero. Example: 0.5 gives 63 (63.5 truncated), 1.0 gives
                    // 127, -1.0 gives -128.
                    int yy = (int) (y > 0 ? y * 127 : y * 128);
                    // Limits follow the device's axes: an axis with no reported maximum or minimum
                    // gets 0 for that limit instead of 127 or -128.
                    zc_.fire_joystickMoved(jinfo.getId(), xx, yy, (int) (jinfo.getXmin() * 128)
                            , (int) (jinfo.getXmax() * 127), (int) (jinfo.getYmin() * 128)
                            , (int) (jinfo.getYmax() * 127));
                }
            }
            // The result is the controller's enabled state, not whether any joystick fired.
            notify = zc_.isEnabled();
        }
        else
        {
            // default Processing
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Without joystick info, the event's X and Y go straight through as joystick 0, with
            // the full range -128..127.
            int xx = (int) (x > 0 ? x * 127 : x * 128);
            int yy = (int) (y > 0 ? y * 127 : y * 128);
            // scale - max value is 127
            notify = zc_.fire_joystickMoved(0, xx, yy, -128, 127, -128, 127);
        }
        return notify;
    }

    /**
     * Maps the key to a controller button and fires a press at most once per hold. Unmapped keys
     * and repeats return the controller's enabled state; events from other devices return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (id_ != event.getDeviceId())
            return false;

        int zKeyCode = 254;
        switch (mDeviceType)
        {
            case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
            case HidEventConfigure.DEVICE_TYPE_KEYBOARD:
                // Gamepads and keyboards share keyCodeTable_, filled either by the configuration
                // or by setDefaultZKeyCodeTable.
                zKeyCode = keyCodeTable_[keyCode];
                break;
            case HidEventConfigure.DEVICE_TYPE_ARCADE:
                // For arcade devices, each key-down flips the button, firing a press when it was
                // up and a release when it was down; onKeyUp does not handle arcade devices.
                zKeyCode = toButtonEventDeviceTypeArcade(keyCode);
                if (zKeyCode != 254)
                {
                    if (zKeyState_[zKeyCode] == 0)
                    {
                        zKeyState_[zKeyCode] = 1;
                        return zc_.fire_buttonPressed(zKeyCode);
                    }
                    else
                    {
                        zKeyState_[zKeyCode] = 0;
                        return zc_.fire_buttonReleased(zKeyCode);
                    }
                }
                break;
            default:
                zKeyCode = 254;
                break;
        }

        // The state flag makes auto-repeat key-downs fall through to the final return instead of
        // firing again.
        if ((zKeyCode != 254) && (zKeyState_[zKeyCode] == 0))
        {
            zKeyState_[zKeyCode] = 1;
            // The flag is set even when a TYPE_JS1 controller filters the button out, so the
            // matching key-up is also dropped without firing.
            if (zc_.getType() == Controller.TYPE_JS1)
            {
                // TYPE_JS1 passes only buttons 0-3.
                switch (zKeyCode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return zc_.fire_buttonPressed(zKeyCode);
                    default:
                        break;
                }
            }
            else
                return zc_.fire_buttonPressed(zKeyCode);
        }
        
        // Reached for unmapped keys, repeats and filtered buttons.
        return zc_.isEnabled();
    }

    /**
     * Fires a release only if this adapter recorded the press, so a key-up without a prior
     * key-down is ignored. Device filtering and the TYPE_JS1 button filter work as in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (id_ != event.getDeviceId())
            return false;

        // Arcade devices take the default branch here and are ignored, because their releases come
        // from key-down toggling.
        short zKeyCode = 254;
        switch (mDeviceType)
        {
            case HidEventConfigure.DEVICE_TYPE_GAMEPAD:
            case HidEventConfigure.DEVICE_TYPE_KEYBOARD:
                zKeyCode = keyCodeTable_[keyCode];
                break;
            default:
                zKeyCode = 254;
                break;
        }

        if ((zKeyCode != 254) && (zKeyState_[zKeyCode] == 1))
        {
            zKeyState_[zKeyCode] = 0;
            if (zc_.getType() == Controller.TYPE_JS1)
            {
                switch (zKeyCode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return zc_.fire_buttonReleased(zKeyCode);
                    default:
                        break;
                }
            }
            else
                return zc_.fire_buttonReleased(zKeyCode);
        }

        return zc_.isEnabled();
    }

    /**
     * Input arrives through the key and motion callbacks, so stream reads are not supported.
     */
    @Override
    public byte[] read(byte[] buffer)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws, in line with supportsAsyncReading returning false.
     */
    @Override
    public void setAsyncReadListener(IAsyncReadListener asyncReadListener) throws IOException
    {
        throw new IOException();
    }

    /**
     * Must be called before connect, and again after each disconnect.
     */
    @Override
    void setController(Controller controller)
    {
        zc_ = controller;
    }

    @Override
    public boolean supportsAsyncReading()
    {
        log_.info("supportsAsyncReading()");
        return false;
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "[" + uri_ + "," + name_ + "]";
    }

    /**
     * Output to the device is not supported.
     */
    @Override
    public void write(byte[] buffer)
    {
        throw new UnsupportedOperationException();
    }
}
