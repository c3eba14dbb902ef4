package com.ixrilia.zc;

/**
 * A connector that handles its own connection and fires its controller's events itself, with no
 * protocol reader between them.
 */
abstract class EventAdapter implements IStreamConnector {

  /**
   * Called by {@link Controller#connect(IStreamConnector)} before {@link #connect()}.
   * 
   * @param controller the controller whose events the adapter fires.
   */
  abstract void setController(Controller controller);

  /**
   * Sends the states of the four digital outputs.
   * 
   * @param outputs the states of the outputs.
   * @return the device's answer; this default is
   *         {@link Controller#HANDSHAKE_ERR_UNSUPPORTED_REQUEST}: the device has no outputs.
   */
  public int sendDigitalOutputReport(boolean[] outputs) {
    // Subclasses for devices with outputs override this; this default never reads the outputs
    // array.
    return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
  }
}
