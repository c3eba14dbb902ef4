package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IxriliaActivityManager;

/**
 * Asks the user whether the keyboard-class device just connected is an arcade stick.
 * The dialog is one of the activity's managed dialogs, made by its onCreateDialog(DIALOG_ID).
 */
public final class HidDeviceCheckDialog {
	private static final String TAG = HidDeviceCheckDialog.class.getSimpleName();

	/** The id that IxriliaActivity and IxriliaListActivity create this dialog for. */
	public static final int DIALOG_ID = 61441;

	private static final Object lock_ = new Object();

	/**
	 * Kept from the last create so requestDismiss can close it; null until an activity creates the
	 * dialog.
	 */
	private static Dialog dialog_;

	private static boolean waiting_;

	private static boolean isArcade_;

	private HidDeviceCheckDialog() {
	}

	/**
	 * @return the dialog asking the question, with a Yes and a No button.
	 */
	public static Dialog create(Activity activity) {
		Strings strings = Strings.getStrings();
		// Only the positive button answers true; the other answers false.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				answer(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		// Not cancelable, so the dialog cannot be left by the back key without an answer.
		dialog_ = new AlertDialog.Builder(activity)
				.setTitle(strings.get(23))
				.setMessage(strings.get(24))
				.setPositiveButton(strings.get(28), listener)
				.setNegativeButton(strings.get(29), listener)
				.setCancelable(false)
				.create();
		return dialog_;
	}

	/**
	 * Shows the dialog on the resumed activity and waits for the answer; it must not be called
	 * on the activity's UI thread.
	 *
	 * @return true if the user says the device is an arcade stick; false if it is not, or if there
	 *         is no resumed activity to ask on.
	 */
	public static boolean waitForUserChoice(int deviceId) {
		final Activity activity = IxriliaActivityManager.getActivity();
		if (activity == null) {
			Log.i(TAG, "no activity to ask about device " + deviceId);
			return false;
		}
		synchronized (lock_) {
			// Set under the lock before the dialog is asked for: answer needs the lock, which only
			// wait releases, so no answer can be lost before the wait starts.
			waiting_ = true;
			isArcade_ = false;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.showDialog(DIALOG_ID);
				}
			});
			// The loop guards against a wakeup that comes without an answer.
			while (waiting_) {
				try {
					lock_.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait, with false unless an answer was already given.
					waiting_ = false;
				}
			}
			return isArcade_;
		}
	}

	/**
	 * Dismisses the dialog; a thread waiting for the answer gets false.
	 */
	public static void requestDismiss() {
		Dialog dialog = dialog_;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// answer does nothing when no thread waits, so a dismiss with no question pending only
		// closes the dialog.
		answer(false);
	}

	private static void answer(boolean isArcade) {
		synchronized (lock_) {
			// Only the first answer counts; later clicks and dismisses are dropped until the next
			// question.
			if (waiting_) {
				isArcade_ = isArcade;
				waiting_ = false;
				lock_.notifyAll();
			}
		}
	}
}
