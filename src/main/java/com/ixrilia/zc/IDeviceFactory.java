package com.ixrilia.zc;

/**
 * A platform's way to search for devices and to build their connectors, used by {@link DeviceFactory}.
 */
interface IDeviceFactory {

  /**
   * @return the platform's device search.
   */
  public IDeviceSearch getDeviceSearch();

  /**
   * @param name the device's name.
   * @param uri the device's URI.
   * @return the connector for the URI, or <code>null</code> if the platform knows no such URI.
   */
  public IStreamConnector getStreamConnector(String name, String uri);
}
