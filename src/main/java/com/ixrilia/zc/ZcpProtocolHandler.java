package com.ixrilia.zc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class responsible for handling the connection to the Ixrilia device. The connection to the
 * device is configured and then updates are sent to the controller object as they are received from
 * the connection.
 */
class ZcpProtocolHandler implements IAsyncReadListener, Runnable
{
    private static final String THREAD_NAME =
        "com.ixrilia.zc.ZcpProtocolHandler";

    private static final byte HANDSHAKE_MESSAGE_TYPE = 0;

    private static final byte CONFIG_BUTTON_COUNT = 1;

    private static final byte CONFIG_TWO_AXIS_JOYSTICK_COUNT = 2;

    private static final byte CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE = 3;

    private static final byte CONFIG_COMPLETE = -1;

    private static final byte CONFIG_BATTERY_MAX_LEVEL = 14;

    private static final byte CONFIG_BATTERY_MIN_LEVEL = 15;

    private static final byte CONFIG_BATTERY_WARNING_LEVEL = 16;

    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT = 8;

    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT = 9;

    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT = 10;

    private static final byte INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT = -3;

    private static final byte INPUT_REPORT_ID_BUTTONS = 7;
    
    private static final byte INPUT_REPORT_ID_BUTTONS_2 = 28;

    private static final byte INPUT_REPORT_ID_PROTOCOL_VERSION = 27;

    private static final byte INPUT_REPORT_BATTERY = 17;

    private static final byte INPUT_REPORT_ID_IXRILIA_VERSION = 3;

    private static final byte INPUT_REPORT_ID_BUTTON_META_DATA = 4;

    private static final byte INPUT_REPORT_ID_CONFIG_RESPONSE = 5;

    private static final byte OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME = 24;
    
    private static final byte OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT = 29;

    private static final short KEYCODE_ERROR_ROLLOVER = 255;

    private static final short KEYCODE_NO_EVENT = 254;

    private static final int KEY_START_INDEX = 2;

    private static final int NUM_KEYS_PER_REPORT = 6;

    private static final long OUTPUT_REPORT_TIMEOUT_MS = 2500;

    private static final byte MESSAGE_TYPE_MASK = -16;

    private static final byte THDR_DATA_INPUT = -95;

    private static final byte THDR_DATA_OUTPUT = -94;

    private static final String UTF8_ENCODING_STR = "UTF-8";

    private static final int SET_DEVICE_NAME_MSG_LENGTH = 35;

    private static final int MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR = 31;

    private static final long JOIN_CHECK_ALIVE_MS = 250;
    
    private static final long TIMEOUT_MS = 15000;
    
    private static final int NORMAL_READ = 0;

    private static final int END_OF_STREAM = -1;

    private static final int IO_EXCEPTION = -2;

    // Minimum packet sizes include the header byte and the message type byte
    private static final int MIN_BUTTON_PACKET_SIZE = 8;

    private static final int MIN_CONFIG_PACKET_SIZE = 7;

    private static final int MIN_PROTOCOL_VERSION_PACKET_SIZE = 8;

    private static final int MIN_BATTERY_PACKET_SIZE = 4;

    private static final int MIN_VERSION_PACKET_SIZE = 45;

    private static final int MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE = 5;

    private static final int MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE = 7;

    private static final int MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE = 11;

    private static final int MIN_BUTTON_META_DATA_PACKET_SIZE = 37;

    private final Object connectionValidationLock = new Object();

    private volatile boolean validationComplete;

    private volatile boolean isValidConnection;

    // Configuration for a successful connection.
    private Configuration configuration;

    private IStreamConnector connector;

    // True if bytes should be read, false if reading should be stopped.
    private volatile boolean shouldRun = true;

    private Object shouldRunLock = new Object();
    
    // This timer is used only during the validation process and removed after.
    private Timer timer;
    
    // Thread which services the connection.
    private Thread thread;

    // Reference to the controller for access to button handlers.
    private Controller controller;

    // The current response from the controller, waiting to be obtained.
    private byte[] rawPacket;

    // The current message, without its leading size byte.
    private byte[] packet;

    // This is the actual number of bytes in the packet. Note that the
    // packet array may be larger
    private int packetSize;

    // Index current analogue being configured
    private int curConfigAnalogueId_;

    // Keep track of button press and release events.
    private final short oldButtonsDown1[] = new short[NUM_KEYS_PER_REPORT + 1];

    private final short oldButtonsDown2[] = new short[NUM_KEYS_PER_REPORT + 1];

    private final short newButtonsDown[] = new short[NUM_KEYS_PER_REPORT];

    // Last values recorded for constant rate joystick
    private int cLastX, cLastY;


    private final Object sendLock = new Object();
    private volatile int lastHandshakeResult;
    private volatile boolean isWaitingLastHandshake;
    // True from a sender's write until it returns; a queued sender waits for it to clear.
    private boolean isSending;

    private Throwable connectionException = null;

    /**
     * Creates a Ixrilia handler for a given connection/connector and associates it to the given
     * controller.
     * 
     * @param controller
     *            The controller to associate with this Ixrilia handler.
     * @param connector
     *            The connection/connector associated with this Ixrilia handler.
     */
    public ZcpProtocolHandler(Controller controller, IStreamConnector connector)
    {
        this.controller = controller;

        thread = new Thread(this, THREAD_NAME);

        this.connector = connector;

        int i = 0;
        // Add no-event characters as the terminator
        for (i = 0; i < oldButtonsDown1.length; ++i)
        {
            oldButtonsDown1[i] = KEYCODE_NO_EVENT;
        }
        for (i = 0; i < oldButtonsDown2.length; ++i)
        {
            oldButtonsDown2[i] = KEYCODE_NO_EVENT;
        }

        // Initialize configuration
        configuration = new Configuration();

        // Initialize timer
        timer = new Timer();
    }

    /**
     * Determine how the Ixrilia should be configured.
     */
    private void configureConnection()
    {
        // If we're still running then we can configure the connection
        if (shouldRun && DeviceFactory.isBlackberry())
        {
            configureConnectionBlackberry();
        }
    }

    private void configureConnectionBlackberry()
    {
        // Model 3 with firmware version up to 1.0 needs two empty writes here; other models need
        // a single one.
        if (configuration.getModelId() == 3 && (configuration.getFirmwareVersionMajor() < 1
                || (configuration.getFirmwareVersionMajor() == 1 && configuration.getFirmwareVersionMinor() < 1)))
        {
            try
            {
                connector.write(new byte[0]);
                connector.write(new byte[0]);
                return;
            }
            catch (IOException e)
            {
                // This exception is not expected and should be reported as a stop cause below
                if (!shouldRun)
                {
                    return;
                }
            }
        }
        else
        {
            // Write a dummy report out to configure the connection to begin reading reports.
            try
            {
                connector.write(new byte[0]);
                return;
            }
            catch (IOException e)
            {
                // This exception is not expected and should be reported as a stop cause below
                if (!shouldRun)
                {
                    return;
                }
            }
        }

        // If we get here the writes failed and we should be told to stop
        safeStop();
    }

    /**
     * Convert two bytes in big endian order into a 16-bit integer. The byte at offset + 1 is the
     * least significant byte.
     * 
     * @param bytes
     *            The bytes from which the integer will be obtained.
     * @param offset
     *            The offset within the byte array of the integer.
     * @return The integer from the given offset.
     */
    private static short getInt16(byte[] bytes, int offset)
    {
        return (short) ((bytes[offset + 1] & 0xFF) | ((bytes[offset] & 0xFF) << 8));
    }

    /**
     * Convert four bytes in order from most significant to least significant into a 32- bit
     * integer.
     * 
     * @param bytes
     *            The bytes from which the integer will be obtained.
     * @param offset
     *            The offset within the byte array of the integer.
     * @return The integer from the given offset.
     */
    private static int getInt32(byte[] bytes, int offset)
    {
        return (bytes[offset + 3] & 0xFF) | ((bytes[offset + 2] & 0xFF) << 8)
                | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset] & 0xFF) << 24);
    }

    /**
     * Convert one byte into a byte.
     * 
     * @param bytes
     *            The bytes from which the byte will be obtained.
     * @param offset
     *            The offset within the byte array of the byte.
     * @return The integer from the given offset.
     */
    private static byte getInt8(byte[] bytes, int offset)
    {
        return bytes[offset];
    }

    /**
     * This method tries to build a string from the given byte array and offset, but returns null if
     * an error occurs.
     * 
     * @param bytes
     *            The byte array to interpret.
     * @param offset
     *            The offset within the byte array to begin the string.
     * @return The UTF-8 string at the given offset.
     */
    private static String getString(byte[] bytes, int offset, int length)
    {
        try
        {
            return new String(bytes, offset, length, UTF8_ENCODING_STR);
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Convert two bytes in big endian order into an unsigned 16-bit integer. The byte at offset
     * + 1 is the least significant byte.
     * 
     * @param bytes
     *            The bytes from which the integer will be obtained.
     * @param offset
     *            The offset within the byte array of the integer.
     * @return The integer from the given offset.
     */
    private static int getUint16(byte[] bytes, int offset)
    {
        return (bytes[offset + 1] & 0xFF) | ((bytes[offset] & 0xFF) << 8);
    }

    /**
     * Convert one byte into an unsigned short.
     * 
     * @param bytes
     *            The bytes from which the short will be obtained.
     * @param offset
     *            The offset within the byte array of the short.
     * @return The integer from the given offset.
     */
    private static short getUint8(byte[] bytes, int offset)
    {
        return (short) (bytes[offset] & 0xFF);
    }

    /**
     * Helper function for handling an error during a packet read.
     * 
     * @param errorCode
     */
    private void processNonNormalRead(int errorCode)
    {
        switch (errorCode)
        {
            case END_OF_STREAM:
            {
                if (!shouldRun)
                {
                    return;
                }
            }
            break;
            case IO_EXCEPTION:
            {
                if (!shouldRun)
                {
                    return;
                }
            }
            break;
            default:
            {
                // We had an unexpected case, so we should disconnect, but
                // don't do it if this connection is already being shut down
                if (shouldRun)
                {
                    safeStop();
                }
            }
            throw new IllegalStateException();
        }
        // End the Ixrilia connection
        safeStop();
    }

    /**
     * Analyzes the contents packet and fires real time events.
     */
    private void processPacket()
    {
        // The packet has already been read from the stream.
        if (packetSize == 0)
        {
            // Ignore this packet if it is of zero length
            return;
        }
        if (packet[0] == THDR_DATA_INPUT)
        {
            if (!validationComplete)
            {
                // Ignore this packet if we are not configured yet and it is not a version packet
                switch (packet[1]) // message type
                {
                    case INPUT_REPORT_ID_PROTOCOL_VERSION:
                    case INPUT_REPORT_ID_IXRILIA_VERSION:
                    case INPUT_REPORT_ID_BUTTON_META_DATA:
                    case INPUT_REPORT_ID_CONFIG_RESPONSE:
                        break;
    
                    default:
                        return;
                }
            }
            else if (!isValidConnection)
            {
                return;
            }
    
            switch (packet[1]) // message type
            {
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT:
                case INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT:
                {
                    // Analog joystick updates for game controller
                    if (packetSize < MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE)
                    {
                        return;
                    }
    
                    byte s = (byte) (this.packet[2] & 0x7F); // Mask the
                                                                   // joystick
                                                                   // ID
                    byte x = getInt8(this.packet, 3);
                    byte y = getInt8(this.packet, 4);
    
                    // If we are not a game controller
                    if (controller.getType() == Controller.TYPE_JS1)
                    {
                        // Eat any joystick that is not the default one
                        if (s != 0)
                        {
                            return;
                        }
                    }
    
                    // If this is a constant raw scale joystick packet make sure we
                    // have a new value
                    if (packet[1] == INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT)
                    {
                        if ((x == cLastX) && (y == cLastY))
                        {
                            // The values have not changed, therefore ignore packet
                            return;
                        }
                        else
                        {
                            cLastX = x;
                            cLastY = y;
                        }
                    }
    
                        int xMin = configuration.getMinJoystickValue(s);
                        int xMax = configuration.getMaxJoystickValue(s);
                        int yMin = xMin;
                        int yMax = xMax;
                        
                        controller.fire_joystickMoved(s, x, y, xMin, xMax, yMin, yMax);
                }
                    break;
    
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT:
                {
                    // Analog joystick updates
                    if (packetSize < MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE)
                    {
                        return;
                    }
    
                    byte s = (byte) (this.packet[2] & 0x7F); // Mask the
                                                                   // joystick
                                                                   // ID
    
                    // If we are not a game controller
                    if (controller.getType() == Controller.TYPE_JS1)
                    {
                        // Eat any joystick that is not the default one
                        if (s != 0)
                        {
                            return;
                        }
                    }
    
                    int x = getInt16(this.packet, 3);
                    int y = getInt16(this.packet, 5);
    
                        int xMin = configuration.getMinJoystickValue(s);
                        int xMax = configuration.getMaxJoystickValue(s);
                        int yMin = xMin;
                        int yMax = xMax;
                        
                        controller.fire_joystickMoved(s, x, y, xMin, xMax, yMin, yMax);
                }
                    break;
    
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT:
                {
                    // Analog joystick updates
                    if (packetSize < MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE)
                    {
                        return;
                    }
    
                    byte s = (byte) (this.packet[2] & 0x7F); // Mask the
                                                                   // joystick
                                                                   // ID
    
                    // If we are not a game controller
                    if (controller.getType() == Controller.TYPE_JS1)
                    {
                        // Eat any joystick that is not the default one
                        if (s != 0)
                        {
                            return;
                        }
                    }
    
                    int x = getInt32(this.packet, 3);
                    int y = getInt32(this.packet, 7);
    
                        int xMin = configuration.getMinJoystickValue(s);
                        int xMax = configuration.getMaxJoystickValue(s);
                        int yMin = xMin;
                        int yMax = xMax;
                        
                        controller.fire_joystickMoved(s, x, y, xMin, xMax, yMin, yMax);
                }
                    break;
    
                case INPUT_REPORT_ID_BUTTONS:
                case INPUT_REPORT_ID_BUTTONS_2:
                {
                    // Discrete button press events for game controller
                    if (packetSize < MIN_BUTTON_PACKET_SIZE)
                    {
                        return;
                    }
    
                    short oldButtonsDown[];
                    
                    if(this.packet[1] == INPUT_REPORT_ID_BUTTONS)
                    {
                        oldButtonsDown = oldButtonsDown1;
                    }
                    else
                    {
                        // If we are not a game controller
                        if (controller.getType() == Controller.TYPE_JS1)
                        {
                            return;
                        }
    
                        oldButtonsDown = oldButtonsDown2;
                    }
    
                    int i, j;
                    for (i = 0, j = KEY_START_INDEX; j < KEY_START_INDEX + NUM_KEYS_PER_REPORT; ++i, ++j)
                    {
                        newButtonsDown[i] = getUint8(this.packet, j);
                    }
    
                    // Determine which keys have been pressed and released.
                    i = 0;
                    j = 0;
                    while (j < NUM_KEYS_PER_REPORT && newButtonsDown[j] != KEYCODE_NO_EVENT)
                    {
                        if (newButtonsDown[j] == KEYCODE_ERROR_ROLLOVER)
                        {
                            // The keycode rollover occurred, set this key to a no-event
                            newButtonsDown[j] = KEYCODE_NO_EVENT;
                        }
                        else
                        {
                            if (newButtonsDown[j] != oldButtonsDown[i])
                            {
                                if (newButtonsDown[j] < oldButtonsDown[i])
                                {
                                    // A new key was pressed; the next new key is checked
                                    // against the same old key
                                    controller.fire_buttonPressed(newButtonsDown[j]);
                                }
                                else
                                {
                                    // Issue a button release event, and don't increment j as we
                                    // need to check the new key against some other key
                                    controller.fire_buttonReleased(oldButtonsDown[i]);
                                    j--;
                                    i++;
                                }
                            }
                            else
                            {
                                i++;
                            }
                        }
                        j++;
                    }
    
                    // So now we have checked all the new reports against the old keys,
                    // but there may be
                    // some keys that have been released so we will not see them here so
                    // we will fire
                    // release events for them.
                    while (i < NUM_KEYS_PER_REPORT && oldButtonsDown[i] != KEYCODE_NO_EVENT)
                    {
                        controller.fire_buttonReleased(oldButtonsDown[i]);
                        i++;
                    }
    
                    // Replace the old keys with the new keys
                    for (i = 0; i < NUM_KEYS_PER_REPORT; ++i)
                    {
                        oldButtonsDown[i] = newButtonsDown[i];
                    }
                }
                break;
                    
                case INPUT_REPORT_BATTERY:
                {
                    if (packetSize < MIN_BATTERY_PACKET_SIZE)
                    {
                        return;
                    }
    
                    int batteryLevel = getUint16(this.packet, 2);
                    // Fire event
                    int maxBatteryLevel = configuration.getMaximumBatteryLevel();
                    int warningBatteryLevel = configuration.getWarningBatteryLevel();
                    int minBatteryLevel = configuration.getMinimumBatteryLevel();
                    if(batteryLevel < minBatteryLevel)
                    {
                    	batteryLevel = minBatteryLevel;
                    }
                    else if(batteryLevel > maxBatteryLevel)
                    {
                    	batteryLevel = maxBatteryLevel;
                    }
                    controller.fire_batteryUpdate(batteryLevel, maxBatteryLevel, warningBatteryLevel, minBatteryLevel);
                }
                    break;
    
                case INPUT_REPORT_ID_PROTOCOL_VERSION:
                {
                    if (packetSize < MIN_PROTOCOL_VERSION_PACKET_SIZE)
                    {
                        return;
                    }
    
                    int major = getUint16(this.packet, 2);
                    int minor = getUint16(this.packet, 4);
                    int revision = getUint16(this.packet, 6);
                    configuration.setProtocolVersionMajor(major); // major
                    configuration.setProtocolVersionMinor(minor); // minor
                    configuration.setProtocolVersionRevision(revision); // revision
                }
                    break;
                case INPUT_REPORT_ID_IXRILIA_VERSION:
                {
                    if (packetSize < MIN_VERSION_PACKET_SIZE)
                    {
                        return;
                    }
    
                    int firmwareMajor = getUint16(this.packet, 2);
                    int firmwareMinor = getUint16(this.packet, 4);
                    int firmwareRevision = getUint16(this.packet, 6);
                    int platformId = getUint16(this.packet, 8);
                    int modelId = getUint16(this.packet, 10);
                    short nameLength = getUint8(this.packet, 12);
                    if (13 + nameLength > packetSize)
                    {
                        return;
                    }
                    String modelName = getString(this.packet, 13, nameLength);
    
                    // In here parse out the version of the Ixrilia and Ixrilia firmware
                    configuration.setFirmwareVersionMajor(firmwareMajor);
                    configuration.setFirmwareVersionMinor(firmwareMinor);
                    configuration.setFirmwareVersionRevision(firmwareRevision);
                    configuration.setPlatformId(platformId);
                    configuration.setModelId(modelId);
                    configuration.setModelName(modelName);
                }
                    break;
    
                case INPUT_REPORT_ID_BUTTON_META_DATA:
                {
                    if (packetSize < MIN_BUTTON_META_DATA_PACKET_SIZE)
                    {
                        return;
                    }
    
                    short index = getUint8(this.packet, 2);
                    short gameActionCode = getUint8(this.packet, 3);
                    short nameLength = getUint8(this.packet, 4);
                    if (5 + nameLength > packetSize)
                    {
                        return;
                    }
                    String label = getString(this.packet, 5, nameLength);
    
                    // Make sure the button is valid
                    if (index < configuration.getButtonCount())
                    {
                        configuration.setButtonGameAction(index, gameActionCode);
                        configuration.setButtonLabel(index, label);
                    }
                }
                    break;
    
                case INPUT_REPORT_ID_CONFIG_RESPONSE:
                {
                    if (packetSize < MIN_CONFIG_PACKET_SIZE)
                    {
                        return;
                    }
    
                    byte prop = this.packet[2];
                    int arg = getInt32(this.packet, 3);
    
                    switch (prop)
                    {
                        case CONFIG_BUTTON_COUNT:
                        {
                            configuration.setButtonCount(arg);
                        }
                            break;
    
                        case CONFIG_TWO_AXIS_JOYSTICK_COUNT:
                        {
                            configuration.setJoystickCount(arg);
                            // Reset current analogue idx
                            curConfigAnalogueId_ = 0;
                        }
                            break;
    
                        case CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE:
                        {
                            configuration.setJoystickBitsPerSample(curConfigAnalogueId_++, arg);
                        }
                            break;
    
                        case CONFIG_BATTERY_MAX_LEVEL:
                        {
                            configuration.setMaximumBatteryLevel(arg);
                        }
                            break;
                            
                        case CONFIG_BATTERY_MIN_LEVEL:
                        {
                            configuration.setMinimumBatteryLevel(arg);
                        }
                            break;
                            
                        case CONFIG_BATTERY_WARNING_LEVEL:
                        {
                            configuration.setWarningBatteryLevel(arg);
                        }
                        	break;
                            
                        case CONFIG_COMPLETE:
                        {
                            if (!validationComplete)
                            {
                                configureConnection();
                                setValidConnection(configuration.isValid());
                            }
                        }
                            break;
                    }
                }
                    break;
            }
        }
        else if ((packet[0] & MESSAGE_TYPE_MASK) == 0)
        {                                                           
            synchronized(sendLock)
            {
                switch(packet[0])
                {
                    case Controller.HANDSHAKE_SUCCESSFUL:
                    case Controller.HANDSHAKE_NOT_READY:
                    case Controller.HANDSHAKE_ERR_INVALID_REPORT_ID:
                    case Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST:
                    case Controller.HANDSHAKE_ERR_INVALID_PARAMETER:
                    case Controller.HANDSHAKE_ERR_UNKNOWN:
                    case Controller.HANDSHAKE_ERR_FATAL:
                        lastHandshakeResult = packet[0] & 0xFF;
                        break;
                    default:
                        lastHandshakeResult = IO_EXCEPTION;
                        break;
                }
                isWaitingLastHandshake = false;
                sendLock.notifyAll();
            }
            return;
        }
    }

    /**
     * Attempts to read a packet from the stream.
     */
    private int readPacket()
    {
        try
        {
            rawPacket = connector.read(rawPacket);
        }
        catch (IOException ex)
        {
            return IO_EXCEPTION;
        }
        if (rawPacket == null)
        {
            return END_OF_STREAM;
        }

        // Extract the packet size from the buffer.
        packetSize = rawPacket[0];

        // Return if packet size is negative.
        if (packetSize < 0)
        {
            return END_OF_STREAM;
        }

        // Copy temporary packet buffer to packet buffer. If required,
        // resize the packet buffer array.
        if (packet == null || packet.length < packetSize)
        {
            packet = new byte[packetSize];
        }

        System.arraycopy(rawPacket, 1, packet, 0, packetSize);
        return NORMAL_READ;
    }

    /**
     * Determines if the current protocol version is greater than or equal to the given version
     * specified.
     * 
     * @param major
     * @param minor
     * @param revision
     * @return If the current protocol version is greater than or equal to the given version.
     */
    private boolean requiredVersionCheck(int major, int minor, int revision)
    {
        int tmpMajor = configuration.getProtocolVersionMajor();
        int tmpMinor = configuration.getProtocolVersionMinor();
        int tmpRevision = configuration.getProtocolVersionRevision();
        if (tmpMajor < major)
        {
            return false;
        }
        else if (tmpMajor == major)
        {
            if (tmpMinor < minor)
            {
                return false;
            }
            else if (tmpMinor == minor)
            {
                if (tmpRevision < revision)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Safely stop the Ixrilia handler, catching any IOExceptions and printing their stack traces.
     */
    private void safeStop()
    {
        try
        {
            stop();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Writes the given data to the connection and waits for a handshake response.
     * The handshake response code is returned. This method will timeout if a handshake
     * is not received before the given timeoutMs time elapses, and in that case an
     * IOException is thrown.
     * @param data
     * @param timeoutMs
     * @throws IOException if the wait is interrupted, or the elapsed time exceeds timeoutMs.
     * @return The handshake response code.
     */
    private int sendMessageWaitOnHandshakeResponse(byte[] data, long timeoutMs) throws IOException
    {
        synchronized(sendLock)
        {
            try
            {
                try
                {
                    // Another write is already in progress, wait for it to complete
                    while(isSending)
                    {
                        sendLock.wait();
                    }
                }
                catch(InterruptedException e)
                {
                    IOException ioe = new IOException();
                    ioe.initCause(e);
                    throw ioe;
                }
                isSending = true;
                isWaitingLastHandshake = true;
                try
                {
                    connector.write(data);
                }
                catch(IOException e)
                {
                    if (shouldRun)
                    {
                        safeStop();
                    }
                }
                try
                {
                    sendLock.wait(timeoutMs);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            
                // If the write is still waiting, then no handshake arrived in time
                if (isWaitingLastHandshake)
                {
                    // Includes timeout for a possibly non-compliant device
                    throw new IOException("timeout");
                }

                return lastHandshakeResult;
            }
            finally
            {
                isSending = false;
                isWaitingLastHandshake = false;
                sendLock.notifyAll();
            }
        }
    }
    
    /**
     * Synchronizes setting the connection to valid/not valid.
     * @param valid
     */
    private void setValidConnection(boolean valid)
    {
        synchronized(connectionValidationLock)
        {
            if (validationComplete)
            {
                return;
            }
            
            validationComplete = true;
            isValidConnection = valid;
    
            // If this is not a valid connection let the stream listener know it should stop
            if (!isValidConnection)
            {
                // Shut down: stop the reader, waking a run() that waits, and close the connector
                if (shouldRun)
                {
                    safeStop();
                }
            }
            else
            {
                controller.setConfiguration(configuration);
            }
            
            connectionValidationLock.notify();
            
            // Let's stop this timer so we're not using a thread anymore (albeit just temporarily)
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }

        if(valid)
        {
            controller.fire_connectionEvent(configuration);
        }
    }

    private byte[] validateAndFormatDeviceLocalName(String deviceLocalName)
    {
        if(deviceLocalName.trim().length() <= 0)
        {
            throw new IllegalArgumentException();
        }
        byte[] utf8Name;
        try
        {
            utf8Name = deviceLocalName.getBytes(UTF8_ENCODING_STR);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new IllegalStateException();
        }
        if(utf8Name.length > MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR)
        {
            throw new IllegalArgumentException();
        }
        return utf8Name;
    }
    
    /** {@inheritDoc} */
    public int dataRead(byte[] buffer, int offset, int length)
    {
        int processed = 0;
        int currOffset = offset;
        while (processed < length)
        {
            // Each packet is preceded by a byte holding its size
            int packetAndHeaderSize;
            packetSize = buffer[currOffset];
            packetAndHeaderSize = packetSize + 1;
            
            if(processed + packetAndHeaderSize > length)
            {
                // There is not enough data to process the packet
                break;
            }
            
            // If necessary, resize the packet buffer array
            if (packet == null || packet.length < packetSize)
            {
                packet = new byte[packetSize];
            }
            
            // Copy data after the size byte
            System.arraycopy(buffer, currOffset + 1, packet, 0, packetSize);
            processPacket();
            
            processed += packetAndHeaderSize;
            currOffset += packetAndHeaderSize;
        }
        return processed;
    }

    /**
     * Obtain a reference to the connection used by this IxriliaHandler.
     * 
     * @return Reference to the connection used by this IxriliaHandler.
     */
    IStreamConnector getConnector()
    {
        return connector;
    }
    
    /**
     * Returns the exception captured during the connection phase.
     * @return Exception captured during the connection phase.
     */
    public Throwable getConnectionException()
    {
    	return connectionException;
    }

    /**
     * Determines whether this connection is still connected to the Ixrilia.
     * 
     * @return True if this connection is still connected to a Ixrilia.
     */
    public boolean isConnected()
    {
        return connector == null ? false : connector.isConnected() && isValidConnection;
    }

    /**
     * Determines whether the Ixrilia connected is compatible with this library.
     * 
     * @return True if the Ixrilia is compatible with this library.
     */
    public boolean isValidConnection()
    {
        return isValidConnection;
    }

    /**
     * Waits for the thread which services the connection to the Ixrilia to exit. If this thread
     * does not exit before the timeoutMillis time elapses, then an error message is printed to
     * System.err.
     * 
     * @param timeoutMillis
     *            The timeout period in milliseconds measuring the maximum amount of time to wait
     *            for this object's connection-servicing thread to exit.
     * @param toSynchronizeOn
     *            The object on which the calling thread's synchronization lock has been acquired.
     *            Note that the lock may be released and reacquired during the wait.
     * @throws InterruptedException
     *             if any thread has interrupted the current thread.
     */
    public void join(long timeoutMillis, Object toSynchronizeOn) throws InterruptedException
    {
        long waitedMs = 0;
        while (waitedMs < timeoutMillis && thread.isAlive())
        {
            toSynchronizeOn.wait(JOIN_CHECK_ALIVE_MS);
            waitedMs += JOIN_CHECK_ALIVE_MS;
        }

        if (thread.isAlive())
        {
            System.err
                .println(getClass().getName()
                    + ":Failed to join() with reader thread; reader thread did not properly exit");
        }
    }

    /** {@inheritDoc}  */
    public void readError(int errorType)
    {
        int errorCode = 0;
        switch (errorType)
        {
            case END_OF_STREAM:
                errorCode = END_OF_STREAM;
                break;
            case IO_EXCEPTION:
                errorCode = IO_EXCEPTION;
                break;
            default:
                throw new IllegalStateException();
        }
        processNonNormalRead(errorCode);
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        connectionException = null;
        // Let the connector talk directly to the ZC
        boolean asyncReading = false;
        try
        {
            asyncReading = connector.supportsAsyncReading();
            if (asyncReading)
            {
                connector.setAsyncReadListener(this);
            }
            connector.connect();
        }
        catch (SecurityException se)
        {
            connectionException = se;
            safeStop();
        }
        catch (IOException ioe)
        {
            if (shouldRun)
            {
                // I/O error occurred while connecting, stop
                connectionException = ioe;
                safeStop();
            }
        }

        if (shouldRun)
        {
            // Set the timer so we can scrap the connection if a valid ZC connection does not occur
            // within the required time
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    if (!validationComplete)
                    {
                        safeStop();
                    }
                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }
                }
            };
            timer.schedule(task, TIMEOUT_MS);
        }

        if (!asyncReading)
        {
            // Long poll the connection
            while (shouldRun)
            {
                int readResponse = readPacket();
    
                // Leave if we are supposed to stop
                if (!shouldRun)
                {
                    break;
                }
                if (readResponse != NORMAL_READ)
                {
                    processNonNormalRead(readResponse);
                }
                else
                {
                    processPacket();
                }
            }
        }
        else
        {
            // Wait until SHOULD RUN is false
            synchronized(shouldRunLock)
            {
                while(shouldRun)
                {
                    try
                    {
                        shouldRunLock.wait();
                    }
                    catch(InterruptedException e)
                    {
                        /* Ignore and continue */
                    }
                }
            }
        }

        if (validationComplete)
        {
            // A disconnect event should only occur after and actual connection has taken place.
            if(isValidConnection)
            {
                controller.fire_disconnectionEvent();
            }
        }
        else
        {
            setValidConnection(false);
        }
    }

    /**
     * Sends a message to the Ixrilia firmware (current implementation of ZCP) requesting the Ixrilia's Bluetooth
     * local name to be set to the new one specified, and then wait for the current thread to receive the result
     * of the request to be sent back across the connection.  This method has a timeout of 2500 milliseconds.
     * 
     * @param newName
     *                'newName' is a UTF-8 encoded String literal with a one-byte length descriptor of the name; 
     *                up to 31 bytes in length (not including the NULL terminator).
     * 
     * @return If the Bluetooth local name was set successfully.
     * 
     * @throws IllegalStateException
     *             If the current Ixrilia firmware version does not support this action.
     * @throws IllegalArgumentException
     *             If the device local name is invalid.
    */
    boolean setDeviceLocalName(String newName)
    {
        if (!supportsSetDeviceLocalNameMessageRequest())
        {
            throw new IllegalStateException();
        }

        byte[] utf8Name = validateAndFormatDeviceLocalName(newName);

        byte[] data = new byte[SET_DEVICE_NAME_MSG_LENGTH + 1];
        data[0] = SET_DEVICE_NAME_MSG_LENGTH;
        data[1] = THDR_DATA_OUTPUT;
        data[2] = OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME;
        data[3] = (byte) utf8Name.length;

        System.arraycopy(utf8Name, 0, data, 4, utf8Name.length);

        // Implicit null terminator
        data[data.length - 1] = 0;

        try
        {
            return sendMessageWaitOnHandshakeResponse(data, OUTPUT_REPORT_TIMEOUT_MS) == Controller.HANDSHAKE_SUCCESSFUL;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the thread that services the connection to the Ixrilia.
     */
    public void start()
    {
        thread.start();
    }

    /**
     * Stop the Ixrilia handler from servicing requests. This method only stops listening to the
     * Ixrilia.
     * @throws IOException
     */
    public void stop() throws IOException
    {
        synchronized(shouldRunLock)
        {
            shouldRun = false;
            shouldRunLock.notify();
        }

        connector.disconnect();
    }
    
    /**
     * This is sends a digital output report to the Ixrilia. The digital 
     * output report is sent with report type 0x1D. 
     * 
     * @return The handshake response code from the ZC, or -3 if the ZCP 
     * version doesn't support the method.
     * @throws IOException if no handshake response is received in time.
     */
    public int sendDigitalOutputReport(boolean[] toggleArray) throws IOException
    {
    	//Check if this method is supported   
        // ZCP versions before 1.2.3 do not support this method
        if(!requiredVersionCheck(1, 2, 3))
        {
        	return Controller.RESULT_PROTOCOL_VERSION_MISMATCH;
        }
    	
        //Create the packet in the correct format for sending over the stream
        byte[] data = new byte[9];
        data[0] = (byte) (data.length - 1);
        data[1] = THDR_DATA_OUTPUT;
        data[2] = OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT;
        
        //Determine the amount of buttons to turn on
        int buttonToToggleCount = 0;
        int currButton;
        for(currButton = 0; currButton < 4; currButton++)
        {
        	if(toggleArray[currButton] == true)
        	{
        		data[buttonToToggleCount + 3] = (byte)currButton;
        		buttonToToggleCount++;
        	}
        }
        
        //Set the rest of the buttons to be broadcast accordingly
        for(currButton = buttonToToggleCount; currButton < 6; currButton++)
        {
        	data[currButton + 3] = (byte)0xFE;
        }
        
        return sendMessageWaitOnHandshakeResponse(data, OUTPUT_REPORT_TIMEOUT_MS);
    }

    /**
     * This method determines if the Ixrilia supports the setDeviceName method.
     * 
     * @return True if the Ixrilia firmware supports this method, else false
     */
    boolean supportsSetDeviceLocalNameMessageRequest()
    {
        // Model 3 with firmware major version 1 does not support this feature
        if (configuration.getModelId() == 3 && configuration.getFirmwareVersionMajor() == 1)
        {
            return false;
        }

        // Protocol version 1.1 or later supports this feature
        return configuration.getProtocolVersionMajor() > 1
                || (configuration.getProtocolVersionMajor() == 1 && configuration
                    .getProtocolVersionMinor() >= 1);
    }

    /**
     * Waits for the connection to be established and possibly validated.
     * @throws InterruptedException
     */
    public void waitForValidation() throws InterruptedException
    {
        synchronized(connectionValidationLock)
        {
            while(!validationComplete)
            {
                connectionValidationLock.wait();
            }
        }
    }
}
