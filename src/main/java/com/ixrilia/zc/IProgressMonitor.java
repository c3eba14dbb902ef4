package com.ixrilia.zc;

/**
 * Shows the progress of a device search.
 */
public interface IProgressMonitor {

  /**
   * @param message the message that tells what is being done.
   */
  public void setMessage(String message);
}
