package com.ixrilia.zc;

import android.util.Log;

/**
 * The DeviceFactory singleton class provides an abstracted way to get a list of Bluetooth devices and create a
 * connection to the Controller.
 * <p>
 * The getDeviceSearch function searches for the available Bluetooth devices. It should be called first to obtain the
 * list of available device(s). getStreamConnector() gets the stream connector for a given device.
 * <p>
 * 
 * @see IStreamConnector
 */
public final class DeviceFactory {

  private static IDeviceFactory deviceFactory;

  private DeviceFactory() {
    // Prevent construction
  }

  /**
   * Tries the platform back ends in a fixed order: Android, then BlackBerry, then JSR-82. The
   * first class that loads is cached. If none loads, the JSR-82 failure is thrown as a
   * RuntimeException, and the search is tried again on the next call.
   */
  private static IDeviceFactory getDeviceFactory() {
    if (deviceFactory == null) {
      try {
        deviceFactory = loadAndroidDeviceFactory();
        return deviceFactory;
      } catch (Exception e) {
        Log.i("IDeviceFactory", "not Android");
      }

      try {
        deviceFactory = loadBbDeviceFactory();
        return deviceFactory;
      } catch (Exception e) {
        Log.i("IDeviceFactory", "not BlackBerry");
      }

      try {
        deviceFactory = loadJsr82DeviceFactory();
        return deviceFactory;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return deviceFactory;
  }

  /**
   * Returns an interface for finding Bluetooth devices. You should also use the DeviceFactory to get a list of
   * available Bluetooth devices.
   * <p>
   * 
   * @return an interface for finding Bluetooth devices.
   */
  public static IDeviceSearch getDeviceSearch() {
    return getDeviceFactory().getDeviceSearch();
  }

  /**
   * Returns an IStreamConnector interface for a device. You can get this interface for a desired Bluetooth device from
   * an {@link IDeviceSearch} interface. The preferred way to establish a connection to the Ixrilia Controller is to let
   * the Java SDK automatically instantiate an IStreamConnector interface via {@link #getStreamConnector(String, String)}
   * . After an IStreamConnector interface is obtained, it needs to be passed to {@link Controller#connect(IStreamConnector)}
   * to complete the connect.
   * <p>
   * Advanced developers may choose to implement their own IStreamConnector so that they have full control how the
   * connection to the Ixrilia SDK is established.
   * <p>
   * 
   * @param device_name
   *          the given device name returned from
   *          {@link com.ixrilia.zc.IDeviceSearch#getStreamConnectorList()}.
   * @param device_uri
   *          the given device URI (Bluetooth address) returned from
   *          {@link com.ixrilia.zc.IDeviceSearch#getStreamConnectorList()}.
   * @return the constructed stream connector.
   */
  public static IStreamConnector getStreamConnector(String device_name, String device_uri) {
    return getDeviceFactory().getStreamConnector(device_name, device_uri);
  }

  /**
   * Detects BlackBerry by whether one of its system classes can be loaded.
   */
  static boolean isBlackberry() {
    try {
      Class.forName("net.rim.device.api.system.Device");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Loaded by name so this class has no compile-time link to platform-specific code.
   */
  private static IDeviceFactory loadAndroidDeviceFactory() throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    return (IDeviceFactory) Class.forName("com.ixrilia.zc.AndroidDeviceFactory").newInstance();
  }

  private static IDeviceFactory loadBbDeviceFactory() throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    return (IDeviceFactory) Class.forName("com.ixrilia.zc.BbDeviceFactory").newInstance();
  }

  private static IDeviceFactory loadJsr82DeviceFactory() throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    return (IDeviceFactory) Class.forName("com.ixrilia.zc.Jsr82DeviceFactory").newInstance();
  }
}
