package com.ixrilia.zc;

import java.io.IOException;
import java.util.Vector;

/**
 * Platform-neutral device discovery, obtained from DeviceFactory.getDeviceSearch().
 */
public interface IDeviceSearch {

  /**
   * Cancels the most recent call to {@link #findDevices(IProgressMonitor)}.
   */
  public void cancel();

  /**
   * Returns the list of devices discovered resulting from a search initiated by a call to {@link #findDevices(IProgressMonitor)}.
   * 
   * @return The {@code Vector} of stream connectors.
   * 
   * @see #findDevices(IProgressMonitor)
   */
  public Vector<IStreamConnector> getStreamConnectorList();

  /**
   * Indicates whether a call to {@link #findDevices(IProgressMonitor)} was made where the search was started but is not yet complete.
   * 
   * @return Whether a device search is in progress.
   */
  public boolean isSearching();

  /**
   * Initiates a device search, populating the list of stream connectors as the search progresses via {@link #getStreamConnectorList()}.
   * The {@code progress_monitor} parameter can be used to indicate progress and / or cancellation.
   * 
   * @param progress_monitor Monitor used for optionally displaying progress and allowing for asynchronous cancellation.
   */
  public void findDevices(IProgressMonitor progress_monitor) throws IOException;
}
