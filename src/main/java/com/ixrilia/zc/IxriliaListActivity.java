package com.ixrilia.zc;

import android.app.Dialog;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

/**
 * An implementation based class for ListActivity.
 * Add any common method implementations for the ListActivity implementation classes.
 */
public class IxriliaListActivity extends ListActivity {
	/**
	 * Same behaviour as IxriliaActivity, but for list-based screens.
	 */
	private static final String TAG = "IxriliaListActivity";

    @Override
    protected void onResume() {
        // Makes this activity the current one for code that needs an Activity or Application.
        IxriliaActivityManager.setActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismisses the check dialog and unregisters the activity before the pause completes.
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
    	// Adapters get the first chance; only unconsumed events go to the ListActivity.
    	if (dispatchGenericMotionEventToAdapter(event))
    		return true;
    	return super.dispatchGenericMotionEvent(event);
    }

	/** Dispatch incoming key events to HID adapter manager. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	if (dispatchKeyEventToAdapter(event))
    		return true;
    	return super.dispatchKeyEvent(event);
    }
}
