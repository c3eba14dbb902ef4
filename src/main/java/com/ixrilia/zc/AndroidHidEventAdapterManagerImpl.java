package com.ixrilia.zc;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the connected HID event adapters that the activities' events are dispatched to.
 */
public class AndroidHidEventAdapterManagerImpl extends HidEventAdapterManager {

  /**
   * Always the same list; an adapter may remove itself while the list is walked, as it does when
   * its device is detached.
   */
  private final List<IHidEventAdapter> adapters_ = new CopyOnWriteArrayList<IHidEventAdapter>();

  @Override
  protected List<IHidEventAdapter> getAdapters() {
    return adapters_;
  }

  /**
   * A walk of the list already under way keeps the adapters it started with; an added adapter gets
   * events from the next walk on.
   */
  void addHidEventAdapter(IHidEventAdapter adapter) {
    synchronized (adapters_) {
      adapters_.add(adapter);
    }
  }

  /**
   * Removing an adapter that is not in the list does nothing.
   */
  void removeHidEventAdapter(IHidEventAdapter adapter) {
    synchronized (adapters_) {
      adapters_.remove(adapter);
    }
  }
}
