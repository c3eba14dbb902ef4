package com.ixrilia.zc;

import java.io.IOException;

/**
 * A connection to a controller. Instances come from {@link DeviceFactory} or an
 * {@link IDeviceSearch}, and are handed to {@link Controller#connect(IStreamConnector)}.
 */
public interface IStreamConnector {

  /**
   * Opens the connection.
   * 
   * @throws IOException if the connection cannot be made.
   */
  public void connect() throws IOException;

  /**
   * Closes the connection; does nothing when it is not open.
   */
  public void disconnect();

  /**
   * @return the name of the device, as shown to the user.
   */
  public String getName();

  /**
   * @return the URI of the device, from which {@link DeviceFactory#getStreamConnector(String, String)}
   *         builds the connector again.
   * @throws IOException if the URI cannot be had.
   */
  public String getUri() throws IOException;

  /**
   * @return <code>true</code> while the connection is open.
   */
  public boolean isConnected();

  /**
   * Reads one message: the returned array holds its length at index 0 and its bytes after it.
   * 
   * @param buffer an array to reuse when it is large enough, or <code>null</code>.
   * @return the array that holds the message.
   * @throws IOException if reading fails.
   */
  public byte[] read(byte[] buffer) throws IOException;

  /**
   * Hands the data that arrives to the listener instead of {@link #read(byte[])}; only for
   * connectors whose {@link #supportsAsyncReading()} is <code>true</code>.
   * 
   * @param listener the listener of the data.
   * @throws IOException if the connector does not read asynchronously.
   */
  public void setAsyncReadListener(IAsyncReadListener listener) throws IOException;

  /**
   * @return <code>true</code> if the connector delivers its data to an {@link IAsyncReadListener}.
   */
  public boolean supportsAsyncReading();

  /**
   * Writes the bytes to the device.
   * 
   * @param buffer the bytes to write.
   * @throws IOException if writing fails.
   */
  public void write(byte[] buffer) throws IOException;
}
