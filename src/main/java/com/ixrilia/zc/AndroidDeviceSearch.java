package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * An Android specific implementation of IDeviceSearch.
 * 
 * The AndroidDeviceSearch class is used to perform a device search and
 * generate a the collection of stream connectors.
 * <p>
 * It is generated via the AndroidDeviceFactory.getDeviceSearch() method to make
 * a device search against the Android platform. It lists bonded Ixrilia
 * Bluetooth devices and HID gamepads and keyboards.
 * <p>
 * Before using any device search object the user should ensure they have
 * required permissions to support a search on the Android platform. This
 * normally means BLUETOOTH and BLUETOOTH_ADMIN permissions should be set in
 * applications manifest.
 */

class AndroidDeviceSearch implements IDeviceSearch {

    public static final String URI_SUFFIX = ":1;authenticate=false;encrypt=false;master=false";
    public static final String URI_PREFIX = "btspp://";
    public static final String DEVICE_PREFIX = "Ixrilia";
    Set<BluetoothDevice> deviceList = null;
    Vector<IStreamConnector> streamConnectorList = null;
    BluetoothAdapter adapter = null;
    boolean isSearching = false;
    private static final String TAG = AndroidDeviceSearch.class.getSimpleName();

    public AndroidDeviceSearch() {
        adapter = AndroidDeviceFactory.getBluetoothAdapter();
    }
    
    /**
     * Translate name from getAddress() to proper Uri item.
     * 00:11:22:33:44:55 to "btspp://001122334455:1;authenticate=false;encrypt=false;master=false"
     * @param address The Bluetooth address with separators
     * @return The btspp URI for the address
     */
    String addressToUri(String address) {
        int i = 0;
        StringBuffer strBuffer = new StringBuffer();
        // Takes characters 0-1, 3-4, ... 15-16, dropping the separators, so the address must have
        // at least 17 characters in the six-pair form.
        for (i = 0; i < 6; i++) {
            strBuffer.append(address.subSequence(i * 3, i * 3 + 2));
        }

        return URI_PREFIX + strBuffer.toString() + URI_SUFFIX;
    }
    
     /**
     * Cancels the current device search
     */
    public void cancel() {
		Log.d(TAG, "cancel()");
    }

    public void findDevices(IProgressMonitor monitor) {
        Log.d(TAG, "Attempting to discover devices");

        streamConnectorList = new Vector<IStreamConnector>();

        if(adapter != null){
	        deviceList = adapter.getBondedDevices();
	
	        Iterator<BluetoothDevice> i = deviceList.iterator();
	
	        while (i.hasNext()) {
	            isSearching = true;
	            BluetoothDevice device = i.next();
	            String getaddr = device.getAddress();
	            String friendlyName = device.getName();
	            Log.d(TAG, "friendlyName=" + friendlyName);
	            if (friendlyName != null) {
	                friendlyName = friendlyName.trim();
	                if (friendlyName.length() <= 0) {
	                    friendlyName = null;
	                }
	            }
	            if (friendlyName == null) {
	                friendlyName = getaddr;
	            }
	
	            // Only bonded devices whose name, or address when the name is empty, starts with
	            // "Ixrilia" are listed.
	            if (friendlyName.startsWith(DEVICE_PREFIX)) {
	                StringBuffer dName = null;
	                String name = null;
	                String translate = addressToUri(device.getAddress().toLowerCase());
	                dName = new StringBuffer();
	                dName.append(friendlyName);
	                dName.append("(");
	                // Characters 6 to 11 of the hex address are its last six digits:
	                // "001122334455" puts "(334455)" after the name.
	                dName.append(translate.substring(URI_PREFIX.length() + 6, URI_PREFIX.length() + 12).toUpperCase());
	                dName.append(")");
	                name = dName.toString();
	                
	                // A low energy connector is used when the factory gives one; otherwise a plain
	                // SPP connector.
	                IStreamConnector connector = LowEnergyConnectorFactory.createInstance(translate, name);
	                if(connector == null){
	                	connector = new AndroidStreamConnector(name, translate);
	                }
	                streamConnectorList.addElement(connector);
	            }
	        }
        }
        
        for(int did : InputDeviceZC.getDeviceIds()) {
        	InputDeviceZC idev = InputDeviceZC.getDevice(did);
        	if(idev != null) {
        		// The source class bits are cleared before the device-type bits are tested.
        		int sources = idev.getSources() & ~InputDeviceZC.SOURCE_CLASS_MASK;
                // Gamepads and joysticks on SDK 12 and up are listed unless they are also
                // touchscreens; otherwise only alphabetic keyboards are listed.
                if(Build.VERSION.SDK_INT >= 12 && (sources & (InputDeviceZC.SOURCE_GAMEPAD | InputDeviceZC.SOURCE_JOYSTICK)) != 0 && (sources & InputDeviceZC.SOURCE_TOUCHSCREEN) == 0) {
                	String name = idev.getName();
                	// Devices named "Ixrilia..." are skipped here because they are listed by the
                	// Bluetooth scan above.
                	if(!name.startsWith(DEVICE_PREFIX)){	
                		streamConnectorList.add(new AndroidHidEventAdapter(idev.getId(), name+"("+idev.getId()+")", "hid://gamepad/"));
        			}
    			} else if((sources & InputDeviceZC.SOURCE_KEYBOARD) != 0 && idev.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) {
    				String name = idev.getName();
    				if(!name.startsWith(DEVICE_PREFIX)){	
        				streamConnectorList.add(new AndroidHidEventAdapter(idev.getId(), name+"("+idev.getId()+")", "hid://keyboard/"));
        			}
    			}
        	}else{
        		Log.i(TAG, "InputDevice for id="+did+" not found");
    		}
        }
        
        // isSearching is true only while bonded devices are being walked in findDevices; cancel
        // does not stop the search.
        isSearching = false;
    }

    /**
     * @return The array of generated stream connectors
     */
    public Vector<IStreamConnector> getStreamConnectorList() {
        return streamConnectorList;
    }
   
    public boolean isSearching() {
		return isSearching;
	}

}
