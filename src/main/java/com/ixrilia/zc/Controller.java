package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * This class provides abstracted access to a Controller, allowing you to
 * easily access and use Ixrilia's Controllers in a cross-platform way.
 * 
 */
public final class Controller {

  static final boolean DEBUG = false;

  private static final long JOIN_TIMEOUT_MS = 5000;

  private static String libraryVersion;

  /**
   * The JS1 Controller type (Ixrilia JS1).
   * 
   * @see #Controller(int, int)
   */
  public static final int TYPE_JS1 = 0;

  /**
   * The GP1 controller type (Ixrilia GP1).
   * 
   * @see #Controller(int, int)
   */
  public static final int TYPE_GP1 = 1;

  /**
   * ID of the first Controller.
   * 
   * @see #Controller(int)
   * @see #getId()
   */
  public static final int CONTROLLER_1 = 1;

  /**
   * ID of the second Controller.
   * 
   * @see #Controller(int)
   * @see #getId()
   */
  public static final int CONTROLLER_2 = 2;

  /**
   * Direction of arrow up on the simulated game keys.
   */
  public static final int GAME_UP = 1;

  /**
   * Direction of arrow down on the simulated game keys.
   */
  public static final int GAME_DOWN = 2;

  /**
   * Direction of arrow left on the simulated game keys.
   */
  public static final int GAME_LEFT = 3;

  /**
   * Direction of arrow right on the simulated game keys.
   */
  public static final int GAME_RIGHT = 4;

  /**
   * Direction of the GAME FIRE button.
   * 
   * @see #digitalOutputActivate(int)
   * @see #digitalOutputInactivate(int)
   */
  public static final int GAME_FIRE = 5;

  /**
   * Direction of the GAME A button.
   * 
   * @see #digitalOutputActivate(int)
   * @see #digitalOutputInactivate(int)
   */
  public static final int GAME_A = 6;

  /**
   * Direction of the GAME B button.
   * 
   * @see #digitalOutputActivate(int)
   * @see #digitalOutputInactivate(int)
   */
  public static final int GAME_B = 7;

  /**
   * Direction of the GAME C button.
   * 
   * @see #digitalOutputActivate(int)
   * @see #digitalOutputInactivate(int)
   */
  public static final int GAME_C = 8;

  /**
   * Direction of the GAME D button.
   */
  public static final int GAME_D = 9;

  /**
   * Returned when the Controller is not connected.
   * 
   * @see #digitalOutputActivate(int)
   * @see #digitalOutputInactivate(int)
   */
  public static final int RESULT_NOT_CONNECTED = -1;

  /**
   * Result code for an unknown problem during the initial handshaking with
   * the Controller.
   */
  public static final int RESULT_UNKNOWN_HANDSHAKE = -2;

  /**
   * Result code for a protocol version miss-match between the Java SDK and
   * the Controller.
   */
  public static final int RESULT_PROTOCOL_VERSION_MISMATCH = -3;

  /**
   * Indicates a successful handshake with the Controller.
   */
  public static final int HANDSHAKE_SUCCESSFUL = 0;

  /**
   * The Java SDK is not yet ready with the handshake.
   */
  public static final int HANDSHAKE_NOT_READY = 1;

  /**
   * The Java SDK sent a message to the device with an invalid report ID.
   */
  public static final int HANDSHAKE_ERR_INVALID_REPORT_ID = 2;

  /**
   * The device came back and told us we sent an unsupported handshake request.
   */
  public static final int HANDSHAKE_ERR_UNSUPPORTED_REQUEST = 3;

  /**
   * The remote Controller indicated that we sent an invalid parameter value as
   * part of the handshake.
   */
  public static final int HANDSHAKE_ERR_INVALID_PARAMETER = 4;

  /**
   * An unrecognized error occurred during handshaking with the Controller.
   */
  public static final int HANDSHAKE_ERR_UNKNOWN = 14;

  /**
   * A fatal error occurred during handshaking with the Controller.
   */
  public static final int HANDSHAKE_ERR_FATAL = 15;

  private int id;

  private final int type_;

  private final Object eventListenerLock = new Object();
  
  private final Object connectionLock = new Object();
  
  private Vector<IStatusListener> statusListenerList = null;
  
  private Vector<IButtonListener> buttonListenerList = null;
  
  private Vector<IJoystickListener> joystickListenerList = null;

  private volatile boolean isEnabled = true;

  private ZcpProtocolHandler reader = null;
  
  private volatile boolean isUnexpectedDisconnect = true;

  private final boolean[] digitalOutputState4_ = new boolean[4];

  private EventAdapter eventAdapter_;

  private Configuration configuration;

  /**
   * Returns the version of the bindings library.
   * 
   * @return the version of the bindings library.
   */
  public static synchronized String getLibraryVersion() {
    // The version is read once and cached; the first caller sets it to "0.0.0", which stays if the
    // resource is missing or reading fails.
    if (libraryVersion == null) {
      libraryVersion = "0.0.0";

      // Read the library version from "/zcv" file
      try {
        InputStream is = Controller.class.getResourceAsStream("/zcv");

        if (is != null) {
          // At most 16 bytes are read, so a longer version string is cut at 16 bytes.
          byte[] bytes = new byte[16];
          int result = 0;
          int offset = 0;
          // Loop until end of stream or the buffer is full, because a single read may return fewer
          // bytes than asked for.
          for (;;) {
            result = is.read(bytes, offset, bytes.length - offset);

            if (result < 0) {
              break;
            } else {
              offset += result;
            }

            if (offset >= bytes.length) {
              break;
            }
          }

          is.close();

          // The whole 16-byte buffer is decoded, so unread slots become zero characters; trim()
          // removes those along with spaces.
          libraryVersion = new String(bytes);
          // Cut off the trailing \n or spaces
          int lineBreakIndex = libraryVersion.indexOf('\n');
          if (lineBreakIndex >= 0) {
            libraryVersion = libraryVersion.substring(0, lineBreakIndex);
          }

          libraryVersion = libraryVersion.trim();
        }
      } catch (IOException e) {
        // Keep the default version if reading fails
      }
    }
    return libraryVersion;
  }

  /**
   * Constructs a new JS1 controller instance. Don't forget to call
   * {@link #connect(IStreamConnector)} before doing the actual work on the
   * Controller.
   * 
   * @param id
   *          the ID of this Controller, such as {@link #CONTROLLER_1} or
   *          {@link #CONTROLLER_2}; must be positive.
   */
  public Controller(int id) {
    // Default to type_ Ixrilia JS1
    this(id, TYPE_JS1);
  }

  /**
   * Constructs a new Ixrilia Controller instance of the specified type. Don't
   * forget to call {@link #connect(IStreamConnector)} before doing the actual
   * work on the Controller.
   * 
   * @param id
   *          the ID of this Controller, such as {@link #CONTROLLER_1} or
   *          {@link #CONTROLLER_2}; must be positive.
   * @param type
   *          {@link #TYPE_JS1} for Ixrilia JS1 or {@link #TYPE_GP1} for Ixrilia GP1
   */
  public Controller(int id, int type) {
    // IDs start at 1 (CONTROLLER_1), so zero and negative values are rejected before anything is
    // assigned.
    if (id <= 0) {
      throw new IllegalArgumentException("id:" + id);
    }

    // Only JS1 and GP1 are accepted; any other type fails before the object can be used.
    switch (type) {
    case TYPE_JS1:
    case TYPE_GP1:
      this.id = id;
      break;
    default:
      throw new IllegalArgumentException("type:" + type);
    }

    this.type_ = type;
  }

  /**
   * Maps a GAME_ button code to its slot in digitalOutputState4_: FIRE to 0, A to 1, B to 2, C to
   * 3. GAME_D and the arrow codes throw, so only four outputs can be driven.
   */
  private int getDigitalOutput4NumberByButtonCode(int buttonCode) {
    switch (buttonCode) {
    case GAME_FIRE:
      return 0;

    case GAME_A:
      return 1;

    case GAME_B:
      return 2;

    case GAME_C:
      return 3;

    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * Adds a button listener. Multiple button listeners can be added to a specific
   * Controller. The button listeners are fired in the order they were added.
   * 
   * @param button_listener
   *          the button listener
   */
  public void addButtonListener(IButtonListener button_listener) {
    if (button_listener == null) {
      throw new NullPointerException();
    }
    // Each list is created on first add. Adding the same listener twice makes it fire twice,
    // because the Vector accepts duplicates.
    synchronized (eventListenerLock) {
      if (buttonListenerList == null) {
        buttonListenerList = new Vector<IButtonListener>(1);
      }

      buttonListenerList.addElement(button_listener);
    }
  }

  /**
   * Adds a joystick listener. Multiple joystick listeners can be added to a
   * specific Controller. The joystick listeners are fired in the order they were
   * added
   * 
   * @param joystick_listener
   *          the joystick listener
   */
  public void addJoystickListener(IJoystickListener joystick_listener) {
    if (joystick_listener == null) {
      throw new NullPointerException();
    }
    synchronized (eventListenerLock) {
      if (joystickListenerList == null) {
        joystickListenerList = new Vector<IJoystickListener>(1);
      }

      joystickListenerList.addElement(joystick_listener);
    }
  }

  /**
   * Adds a status listener. Multiple status listeners can be added to a specific
   * Controller.
   * 
   * @param status_listener
   *          the status listener to be added
   */
  public void addStatusListener(IStatusListener status_listener) {
    if (status_listener == null) {
      throw new NullPointerException();
    }
    synchronized (eventListenerLock) {
      if (statusListenerList == null) {
        statusListenerList = new Vector<IStatusListener>(1);
      }

      statusListenerList.addElement(status_listener);
    }
  }

  /**
   * Establishes a connection between the bindings SDK and the controller.
   * 
   * @param connector
   *          the stream connector created by the {@link DeviceFactory}
   * @throws IOException
   *           if anything goes wrong during the connection process.
   */
  public void connect(IStreamConnector connector) throws IOException {
    synchronized (connectionLock) {
      if (isConnected()) {
        throw new IllegalStateException();
      }

      // An EventAdapter handles its own connection and gets no protocol reader. It must know its
      // controller before connect() so it can deliver events from the start.
      if (connector instanceof EventAdapter) {
        EventAdapter eventAdapter = ((EventAdapter) connector);
        eventAdapter.setController(this);
        eventAdapter.connect();
        eventAdapter_ = eventAdapter;
        return;
      }

      // Make sure connector is not null
      if (connector == null) {
        throw new NullPointerException();
      }

      // Connect to Controller via STREAM
      // Start reading
      reader = new ZcpProtocolHandler(this, connector);
      // The reader thread has to be running before waitForValidation(), since the handshake result
      // comes from that thread.
      reader.start();

      // Wait for positive or negative confirmation via handshake
      try {
        // If the wait is interrupted, the code goes on to the checks below, which then decide the
        // outcome from whatever state the reader has.
        reader.waitForValidation();
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }

      // A failure the reader recorded during the handshake is rethrown here in its original form,
      // but only when it is a SecurityException or IOException.
      Throwable e = reader.getConnectionException();
      if (e != null) {
        if (e instanceof SecurityException) {
          throw (SecurityException) e;
        }
        if (e instanceof IOException) {
          throw (IOException) e;
        }
      }

      // A failed handshake with no recorded exception still ends in an IOException, so callers see
      // one failure path.
      if (reader.isValidConnection() == false) {
        throw new IOException();
      }

      // Be sure digital output states are reset
      Arrays.fill(digitalOutputState4_, false);
    }
  }

  /**
   * Activate the digital output (see the {@link #GAME_FIRE} and similarly named
   * constants).
   * 
   * @param digital_output_index
   *          one of {@link #GAME_FIRE}, {@link #GAME_A}, {@link #GAME_B}, or
   *          {@link #GAME_C}.
   * @return the result of sending the output, or {@link #RESULT_NOT_CONNECTED}
   *         if not connected
   * @throws IOException if the Controller does not answer in time
   */
  public int digitalOutputActivate(int digital_output_index) throws IOException {
    return setDigitalOutput4(digital_output_index, true);
  }

  /**
   * De-activate the digital output (see the {@link #GAME_FIRE} and similarly
   * named constants).
   * 
   * @param digital_output_index
   *          one of {@link #GAME_FIRE}, {@link #GAME_A}, {@link #GAME_B}, or
   *          {@link #GAME_C}.
   * @return the result of sending the output, or {@link #RESULT_NOT_CONNECTED}
   *         if not connected
   * @throws IOException if the Controller does not answer in time
   */
  public int digitalOutputInactivate(int digital_output_index) throws IOException {
    return setDigitalOutput4(digital_output_index, false);
  }

  /**
   * Closes the connection with the Controller.
   */
  public void disconnect() throws IOException {
    synchronized (connectionLock) {
      if (isConnected() == false) {
        return;
      }

      // Marks the coming disconnect as requested, so the disconnect event reports it as expected.
      // fire_disconnectionEvent() sets the flag back to true afterwards.
      isUnexpectedDisconnect = false;
      
      if (eventAdapter_ != null) {
        eventAdapter_.disconnect();
        eventAdapter_ = null;
        return;
      }

      ZcpProtocolHandler r = reader;
      try {
        r.stop();

        // Wait for completion
        try {
          // Waits at most JOIN_TIMEOUT_MS (5 seconds) for the reader to finish, so disconnect()
          // cannot block forever.
          r.join(JOIN_TIMEOUT_MS, connectionLock);
        } catch (InterruptedException e) {
        }
      } finally {
        // The reader is cleared even if stop() throws, so isConnected() no longer sees the old
        // reader.
        reader = null;
      }
    }
  }

  // FIRE a battery update event
  void fire_batteryUpdate(final int batteryLevel,
                                 final int batteryMaximumLevel,
                                 final int batteryWarningLevel,
                                 final int batteryMinimumLevel) {
    // Listeners run on the caller's thread while eventListenerLock is held, so a listener that
    // blocks also blocks add and remove calls.
    synchronized (eventListenerLock) {
      if (isEnabled && statusListenerList != null) {
        BatteryEvent e = new BatteryEvent(this, batteryLevel,
                                          batteryMaximumLevel,
                                          batteryWarningLevel,
                                          batteryMinimumLevel);

        for (int i = 0; i < statusListenerList.size(); i++) {
          statusListenerList.elementAt(i).batteryUpdate(e);
        }
      }
    }
  }

  // FIRE a button pressed event
  boolean fire_buttonPressed(final int buttonCode) {

    // Returns false only when events are disabled. It returns true even when no listener is
    // registered.
    synchronized (eventListenerLock) {
      if (!isEnabled) {
        return false;
      }

      if (buttonListenerList != null) {
        ButtonEvent e = new ButtonEvent(this, buttonCode);

        for (int i = 0; i < buttonListenerList.size(); i++) {
          buttonListenerList.elementAt(i).buttonPressed(e);
        }
      }
      return true;
    }
  }

  // FIRE a button released event
  boolean fire_buttonReleased(final int buttonCode) {
    synchronized (eventListenerLock) {
      if (!isEnabled) {
        return false;
      }

      if (buttonListenerList != null) {
        ButtonEvent e = new ButtonEvent(this, buttonCode);

        for (int i = 0; i < buttonListenerList.size(); i++) {
          buttonListenerList.elementAt(i).buttonReleased(e);
        }
      }
      return true;
    }
  }

  // FIRE a connection event
  void fire_connectionEvent(Configuration c) {
    synchronized (eventListenerLock) {
      if (isEnabled && statusListenerList != null) {
        ControllerEvent e = new ControllerEvent(this);

        for (int i = 0; i < statusListenerList.size(); i++) {
          statusListenerList.elementAt(i).connected(e);
        }
      }
    }
  }

  // FIRE a disconnection event
  void fire_disconnectionEvent() {
    synchronized (eventListenerLock) {
      if (isEnabled && statusListenerList != null) {
        DisconnectEvent e = new DisconnectEvent(this, isUnexpectedDisconnect);

        for (int i = 0; i < statusListenerList.size(); i++) {
          statusListenerList.elementAt(i).disconnected(e);
        }
      }
    }

    // Runs after the listeners have been notified, so they can still query the old connection
    // while handling the event.
    synchronized (connectionLock) {
      // Once disconnected ensure the reference is cleaned up
      // so that if we are connected again, only the new connection
      // will cause events to be delivered
      reader = null;
      eventAdapter_ = null;
    }
    
    // Resets the flag to its default so a later drop of the next connection counts as unexpected
    // unless disconnect() runs first.
    isUnexpectedDisconnect = true;
  }

  // FIRE a joystick moved event
  boolean fire_joystickMoved(final int joystick, final int x, final int y, final int xMin, final int xMax, final int yMin, final int yMax) {
    synchronized (eventListenerLock) {
      if (!isEnabled) {
        return false;
      }

      if (joystickListenerList != null) {
        JoystickEvent e = new JoystickEvent(this, joystick, x, y, xMin, xMax, yMin, yMax);
        for (int i = 0; i < joystickListenerList.size(); i++) {
          joystickListenerList.elementAt(i).joystickMoved(e);
        }
      }
      return true;
    }
  }

  /**
   * Returns the configuration object for the Controller.
   * 
   * @return the configuration object for the Controller.
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Returns the Controller's name.
   * 
   * @return the Controller's name; <code>null</code> if disconnected.
   */
  public String getDeviceName() {
    synchronized (connectionLock) {
      if (isConnected() == false) {
        return null;
      }

      if (reader != null) {
        return reader.getConnector().getName();
      }
      
      if (eventAdapter_ != null) {
        return eventAdapter_.getName();
      }
    }
    return null;
  }

  /**
   * Returns the Controller's URI.
   * 
   * @return the Controller's URI; <code>null</code> if disconnected.
   */
  public String getDeviceUri() throws IOException {
    synchronized (connectionLock) {
      if (isConnected() == false) {
        return null;
      }

      if (reader != null) {
        return reader.getConnector().getUri();
      }
      
      if (eventAdapter_ != null) {
        return eventAdapter_.getUri();
      }
    }
    return null;
  }

  /**
   * Returns the ID provided into the constructor.
   * 
   * @return the ID provided into the constructor.
   */
  public int getId() {
    return id;
  }

  /**
   * Returns the stream connector used when connecting to the Controller.
   * 
   * @return the stream connector used when connecting to the Controller.
   */
  public IStreamConnector getStreamConnector() {
    synchronized (connectionLock) {
      if (isConnected() == false) {
        return null;
      }

      if (reader != null) {
        return reader.getConnector();
      }
      
      if (eventAdapter_ != null) {
        return eventAdapter_;
      }
    }
    return null;
  }

  /**
   * Returns the type of the Controller. {@link #TYPE_JS1} for Ixrilia JS1,
   * {@link #TYPE_GP1} for Ixrilia GP1.
   * 
   * @return the type of the Controller. {@link #TYPE_JS1} for Ixrilia JS1,
   *         {@link #TYPE_GP1} for Ixrilia GP1.
   * @see #Controller(int, int)
   */
  int getType() {
    return type_;
  }

  /**
   * Returns <code>true</code> if a connection has been made to the Controller;
   * <code>false</code> otherwise.
   * 
   * @return <code>true</code> if a connection has been made to the Controller;
   *         <code>false</code> otherwise.
   */
  public boolean isConnected() {
    synchronized (connectionLock) {
      // Either kind of connection counts: an event adapter or a protocol reader, and each is asked
      // for its own live state.
      return (eventAdapter_ != null && eventAdapter_.isConnected()) ||
          (reader != null && reader.isConnected());
    }
  }

  /**
   * Indicates whether the SDK is firing events.
   * 
   * @return <code>true</code> if the SDK is firing events; <code>false</code>
   *         when the SDK is bypassing events.
   */
  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * Removes this button listener.
   * 
   * @param button_listener
   *          the button listener to remove
   */
  public void removeButtonListener(IButtonListener button_listener) {
    synchronized (eventListenerLock) {
      if (buttonListenerList != null) {
        buttonListenerList.removeElement(button_listener);
      }
    }
  }

  /**
   * Removes this joystick listener
   * 
   * @param joystick_listener
   *          the joystick listener to remove.
   */
  public void removeJoystickListener(IJoystickListener joystick_listener) {
    synchronized (eventListenerLock) {
      if (joystickListenerList != null) {
        joystickListenerList.removeElement(joystick_listener);
      }
    }
  }

  /**
   * Removes this status listener.
   * 
   * @param status_listener
   *          the status listener to remove
   */
  public void removeStatusListener(IStatusListener status_listener) {
    synchronized (eventListenerLock) {
      if (statusListenerList != null) {
        statusListenerList.removeElement(status_listener);
      }
    }
  }

  void setConfiguration(Configuration c) {
    configuration = c;
  }

  boolean setDeviceName(String name) {
    synchronized (connectionLock) {
      // Renaming is only supported over a protocol reader connection; event adapters always report
      // failure.
      if (eventAdapter_ != null) {
        return false;
      }
      
      // Return "failure" if not connected
      if (isConnected() == false) {
        return false;
  
        // Otherwise, handle the request normally
      } else {
        return reader.setDeviceLocalName(name);
      }
    }
  }

  /**
   * Specifies the desired status, effective immediately. If this object is in the disabled state, the SDK does not fire
   * any events.
   * <p>
   * 
   * @param isEnabled
   *          the desired status of the Controller. For disabled state, you should specify <code>false</code>; otherwise
   *          <code>true</code>
   */
  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  boolean supportsSetDeviceLocalNameRequest() {
    synchronized (connectionLock) {
      if (eventAdapter_ != null) {
        return false;
      }
      // Return "failure" if not connected
      if (isConnected() == false) {
        return false;
      }
  
      // Otherwise, handle the request normally
      return reader.supportsSetDeviceLocalNameMessageRequest();
    }
  }

  /**
   * Records the new state in the four-slot array, then sends all four states, not just the changed
   * one.
   */
  private int setDigitalOutput4(int digital_output_index, boolean is_active) throws IOException {
    ZcpProtocolHandler r;
    EventAdapter ea;
    synchronized (connectionLock) {
      // Control codes outside FIRE, A, B and C throw only after the connection check.
      if (!isConnected()) {
        return RESULT_NOT_CONNECTED;
      }

      // Modify the state
      digitalOutputState4_[getDigitalOutput4NumberByButtonCode(digital_output_index)] = is_active;

      // Make local references to the reader or the event adapter (if they exist)
      r = reader;
      ea = eventAdapter_;
    }

    // If the reader existed, send the packet
    if (r != null) {
      return r.sendDigitalOutputReport(digitalOutputState4_);
    } else if (ea != null) {
      // If there's nothing to read from and write to, it must be an event adapter
      return ea.sendDigitalOutputReport(digitalOutputState4_);
    }
    // Otherwise it was disconnected in the middle
    return 3;
  }


}
