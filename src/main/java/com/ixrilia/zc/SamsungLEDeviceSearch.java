package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Bluetooth search that keeps its own LE discovery results from the adapter and merges them with
 * bonded devices when building connectors.
 */
public class SamsungLEDeviceSearch extends AndroidDeviceSearch{
	private final static String TAG = "SamsungLEDeviceSearch";
	
	/**
	 * Filled only by the broadcast receiver; holds at most one entry per device address, the
	 * latest one seen.
	 */
	private ArrayList<BluetoothDevice> leDeviceList = new ArrayList<BluetoothDevice>();
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices reporting type 1 are kept in the LE list; all other found devices
                // are ignored.
                if(device.getDeviceType() == 1) {
                	Log.i(TAG, "Found device addr=" + device.getAddress() + " name=" + device.getName() + " service=" + device.getRemoteServicePaths());
                	int i;
                	for(i =  0; i < leDeviceList.size(); ++i) {
                		if( leDeviceList.get(i).getAddress().equals(device.getAddress())) {
                			Log.i(TAG, "This device was already found");
                			// A repeat sighting replaces the stored object so the newest name and
                			// service paths win.
                			leDeviceList.set(i, device);
                			break;
                		}
                	}
                	// The loop leaves i equal to the list size only when no address matched.
                	if(i >= leDeviceList.size()) {	// the device does not appear in the list
                		Log.i(TAG, "Add to devicelist");
                		leDeviceList.add(device);
                	}
                }
                // When discovery is finished
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	Log.i(TAG, "Discovery finished!");
            }
        }
    };

    public SamsungLEDeviceSearch() {
    	// Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Register for broadcasts when discovery has finished
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Register the BroadcastReceiver
        Application appl = AndroidLibUtil.getApplication();
        // Falls back to the current activity's application, so a resumed activity must already be
        // registered with IxriliaActivityManager.
        if (appl ==  null) {
        	appl = IxriliaActivityManager.getActivity().getApplication();
        }
        appl.registerReceiver(mBroadcastReceiver, filter);
        
        // start BLE discovery
        leDeviceList.clear();
        // Discovery starts at construction so results can build up before the first findDevices
        // call.
        if (adapter != null) {
        	adapter.startLeDiscovery();
        }
        Log.i(TAG,"===== SamsungLEDeviceSearch created =====");
    }
	@Override
	public void findDevices(IProgressMonitor aMonitor) {	
		// Restarts LE discovery if it stopped; the one-second sleep only applies when nothing has
		// been found yet, giving the receiver time to add devices.
		if(adapter != null && !adapter.isDiscovering()) {
			adapter.startLeDiscovery();
    		if(leDeviceList.size() == 0) {
    			try {
    				Thread.sleep(1000);
    			} catch(InterruptedException ie) {
    				Thread.currentThread().interrupt();
    			}
    		}
		}
		
		String friendlyName;
		String btName;
		String btAddress;
		IStreamConnector conn;
		streamConnectorList = new Vector<IStreamConnector>();
		
		if (adapter != null) {
			deviceList = new HashSet<BluetoothDevice>();
			deviceList.addAll(adapter.getBondedDevices());
			//merge the LE discovered devices into the bonded device list, replacing entries with the same address
			boolean shouldAdd;
			// An LE device with the same address as a bonded one replaces it; otherwise it is
			// added.
			for(BluetoothDevice leDevice : leDeviceList) {
				Iterator<BluetoothDevice> i = deviceList.iterator();
				while (i.hasNext() ) {
					BluetoothDevice bondedDevice = i.next();
					shouldAdd = !bondedDevice.getAddress().equals(leDevice.getAddress());
					if(!shouldAdd) {
						deviceList.remove(bondedDevice);
						deviceList.add(leDevice);
						break;
					}
				}
				// Also true after a match on the last element, in which case the add repeats
				// harmlessly because the set holds it already.
				if(!i.hasNext()) {
					deviceList.add(leDevice);
				}
			}
			//search for devices matching the name Ixrilia, and add them to the list
			Iterator<BluetoothDevice> i = deviceList.iterator();
			while (i.hasNext()) {
				isSearching = true;
				BluetoothDevice btDevice = i.next();
				btAddress = btDevice.getAddress();
				// prefer the friendly name over the address
				friendlyName = btDevice.getName();
				Log.d(TAG,"friendlyName=" + friendlyName);
				if (friendlyName != null) {
					friendlyName = friendlyName.trim();
					// A blank name counts as missing, so the address is used instead.
					if (friendlyName.length() <= 0) {		
						friendlyName = null;
					}
				}
				btName = (friendlyName != null ? friendlyName : btAddress);
				
				if (btName.startsWith(DEVICE_PREFIX)) { 
					String uri = addressToUri(btDevice.getAddress().toLowerCase());
					// Appends six characters taken from the URI just past the scheme, upper-cased,
					// so devices sharing a name stay distinguishable.
					btName = btName + "(" + uri.substring(URI_PREFIX.length() + 6, URI_PREFIX.length() + 6 + 6).toUpperCase() + ")";
					// replace ClassicBT with LE connector if it is BLE auto-discovered device
					conn = LowEnergyConnectorFactory.createInstance(uri, btName);
					if (conn == null) {
						conn = new AndroidStreamConnector(btName, uri);
					}
					streamConnectorList.addElement(conn);
				}
			}
		}
		// add gamepads/joysticks (API12+) and alphabetic keyboards as HID event adapters
		for (int id : InputDeviceZC.getDeviceIds()) {
			InputDeviceZC device = InputDeviceZC.getDevice(id);
			
			if (device == null) {
				Log.i(TAG, "InputDevice for id=" + id + " not found");
				continue;
			}
			// Masking off the class bits leaves only the device-specific source flags for the
			// tests below.
			int flags = device.getSources() & ~InputDeviceZC.SOURCE_CLASS_MASK;

			// Gamepads and joysticks are taken only from API 12 on, and touchscreens are excluded
			// even when they report joystick bits.
			if (Build.VERSION.SDK_INT >= 12 && ((InputDeviceZC.SOURCE_GAMEPAD | InputDeviceZC.SOURCE_JOYSTICK) & flags) != 0 && (InputDeviceZC.SOURCE_TOUCHSCREEN & flags) == 0) {
				String name = device.getName();
				// Ixrilia devices are already listed through Bluetooth above, so they are not
				// added again as HID adapters.
				if (!name.startsWith(DEVICE_PREFIX)) {	// skip devices named Ixrilia
					this.streamConnectorList.add(new AndroidHidEventAdapter(device.getId(), name + "(" + device.getId() + ")", "hid://gamepad/"));
				}
			} else if ((flags & InputDeviceZC.SOURCE_KEYBOARD) != 0 && device.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) {
				String name = device.getName();
				if (!name.startsWith(DEVICE_PREFIX)) {	// skip devices named Ixrilia
					this.streamConnectorList.add(new AndroidHidEventAdapter(device.getId(), name + "(" + device.getId() + ")", "hid://keyboard/"));
				}				
			}
		}
		if (isSearching) {
			isSearching = false;
		}
	}

}
