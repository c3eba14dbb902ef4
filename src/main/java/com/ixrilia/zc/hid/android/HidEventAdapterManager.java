package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.AndroidHidEventAdapterManagerImpl;

import java.util.List;

public abstract class HidEventAdapterManager {
	/**
	 * Created when the class loads; every caller shares this one manager.
	 */
	private static final HidEventAdapterManager singleton_ = new AndroidHidEventAdapterManagerImpl();

	public static HidEventAdapterManager getInstance() {
		return singleton_;
	}

	protected abstract List<IHidEventAdapter> getAdapters();

	/**
	 * Dispatches motion event to all HID event adapters.
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		List<IHidEventAdapter> adapters = getAdapters();
		// Locking the adapter list keeps its size fixed while it is walked by index.
		synchronized (adapters) {
			int N = adapters.size();
			boolean rv = false;
			for (int i = 0; i < N; i++) {
				if (adapters.get(i).onGenericMotionEvent(event)) {
					// Must call this with no short-circuit logic to
					// have all the listeners invoked.
					rv = true;
				}
			}
			return rv;
		}
	}

	/**
	 * Dispatches system key down/up events to all HID event adapters.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only events flagged as coming from the system are passed on; all others return false.
		if ((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0) {
			switch (event.getAction()) {
			// Every adapter sees the key down, and the result is true if any of them handled it.
			case KeyEvent.ACTION_DOWN:
				{
					List<IHidEventAdapter> adapters = getAdapters();
					synchronized (adapters) {
						int N = adapters.size();
						boolean rv = false;
						for (int i = 0; i < N; i++) {
							if (adapters.get(i).onKeyDown(event.getKeyCode(), event)) {
								// Must call this with no short-circuit logic to
								// have all the listeners invoked.
								rv = true;
							}
						}
						return rv;
					}
				}

			// Like ACTION_DOWN; other actions such as multiple fall through and return false.
			case KeyEvent.ACTION_UP:
				{
					List<IHidEventAdapter> adapters = getAdapters();
					synchronized (adapters) {
						int N = adapters.size();
						boolean rv = false;
						for (int i = 0; i < N; i++) {
							if (adapters.get(i).onKeyUp(event.getKeyCode(), event)) {
								// Must call this with no short-circuit logic to
								// have all the listeners invoked.
								rv = true;
							}
						}
						return rv;
					}
				}
			}
		}
		return false;
	}
}
