package com.ixrilia.zc;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.util.logging.Logger;

/**
 * An implementation based class for Activity.
 * Add any common method implementations for the Activity implementation classes.
 */
public class IxriliaActivity extends Activity {
	/**
	 * Logger that takes its level from the global logger, which is set up in the static block
	 * below.
	 */
	private static final String TAG = IxriliaActivity.class.getSimpleName();
    private static final Logger log_ = Logger.getLogger(TAG);
    static {
    	log_.setParent(Logger.getLogger("global"));
        log_.setLevel(null);// means inheriting parent's logging setting
    }

    @Override
    protected void onResume() {
        // Registers this activity before super.onResume so other code such as the device search
        // can find the current activity.
        IxriliaActivityManager.setActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismisses the HID check dialog and clears the registered activity so nothing keeps a
        // reference to a paused activity.
        HidDeviceCheckDialog.requestDismiss();
        IxriliaActivityManager.setActivity(null);
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case HidDeviceCheckDialog.DIALOG_ID:	// HID device check dialog
    		return HidDeviceCheckDialog.create(this);
    	}
    	return super.onCreateDialog(id);
    }

	private static final HidEventAdapterManager manager_ = HidEventAdapterManager.getInstance();

	/**
	 * Dispatches away key event if it originates from a game
	 * controller and is intended for onKeyDown() method of this
	 * object.
	 */
	protected boolean dispatchKeyEventToAdapter(KeyEvent event) {
		return manager_.dispatchKeyEvent(event);
	}

	/**
	 * Dispatches away motion event to the HID event adapters.
	 */
	protected boolean dispatchGenericMotionEventToAdapter(MotionEvent event) {
		return manager_.dispatchGenericMotionEvent(event);
	}

	/** Dispatch incoming generic motion events to HID adapter manager. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
    	// Events the HID adapters consume never reach the normal activity handling.
    	if (dispatchGenericMotionEventToAdapter(event))
    		return true;
    	return super.dispatchGenericMotionEvent(event);
    }

	/** Dispatch incoming key events to HID adapter manager. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Key events consumed by an adapter skip the default dispatch.
    	if (dispatchKeyEventToAdapter(event))
    		return true;
    	return super.dispatchKeyEvent(event);
    }
}
