package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An Android specific implementation of IDeviceFactory.
 * <p>
 * The AndroidDeviceFactory class is used by the DeviceFactory class
 * to generate IDeviceSearch and IStreamConnector instances in the default
 * implementation using Android specific API.
 */
class AndroidDeviceFactory implements IDeviceFactory {

    private static BluetoothAdapter adapter_;
    private IDeviceSearch deviceSearch;
    private static final String TAG = AndroidDeviceFactory.class.getSimpleName();

    static BluetoothAdapter getBluetoothAdapter(){
    	// The adapter is cached once found; a null result is not cached, so it is fetched again
    	// next time.
    	if(adapter_ != null) return adapter_;
    	// A thread without a Looper posts the fetch to the main thread and polls for the result.
    	if(Looper.myLooper() == null){
            final Looper mainLooper = Looper.getMainLooper();

            final Handler handler = new Handler(mainLooper);
            class Result {
                /** Written on the main thread and read in the polling loop. */
                public volatile boolean v;
            }
            final Result gotresult = new Result();
            
            // The default adapter is fetched on the main thread
            handler.post(
                    new Runnable() 
                    {
                        public void run() 
                        {
                            adapter_ = BluetoothAdapter.getDefaultAdapter();
                            gotresult.v = true;
                        }
                    });
            
            // 1000 polls of 10 ms give about 10 seconds before the "timeout" exception.
            int remainingPolls = 1000;
            try{
                while(!gotresult.v && remainingPolls-- > 0) Thread.sleep(10);
            	if(!gotresult.v) throw new RuntimeException("timeout");
            }catch(InterruptedException ex){
            	throw new RuntimeException(ex);
            }
    	}else{
    		adapter_ = BluetoothAdapter.getDefaultAdapter();
    	}
    	return adapter_;
    }
    
    /** @inheritDoc */
    public IDeviceSearch getDeviceSearch() {
        if (deviceSearch == null) {
            boolean supportBluetoothLE = false; 
            // detect LE capability at runtime by reflection
			try{
				// LE support means all these methods and the field exist on the platform classes;
				// if any one is missing, the plain search is used.
				BluetoothAdapter.class.getDeclaredMethod("startLeDiscovery", (Class<?>[]) null);
				BluetoothDevice.class.getDeclaredMethod("getDeviceType", (Class<?>[]) null);
				BluetoothDevice.class.getDeclaredMethod("getRemoteServicePaths", (Class<?>[]) null); 
				BluetoothDevice.class.getDeclaredMethod("getUuids", (Class<?>[]) null);
				BluetoothDevice.class.getDeclaredField("DEVICE_TYPE_LE");
				supportBluetoothLE = true;
			} catch (NoSuchMethodException e) {
			} catch (NoSuchFieldException exception) {
			} catch (SecurityException exception) {
			}

            if (supportBluetoothLE) {
                try {
                    // Loaded by name so this class still works when that search class is absent;
                    // any failure falls back to AndroidDeviceSearch.
                    Class<?> samsungLEDeviceSearchClass = Class.forName("com.ixrilia.zc.SamsungLEDeviceSearch");
                    if (samsungLEDeviceSearchClass != null) {
                        this.deviceSearch = (IDeviceSearch) samsungLEDeviceSearchClass.getDeclaredConstructor().newInstance();
                        Log.i(TAG, "SamsungLEDeviceSearch created.");
                    }
                } catch (Exception e) {
					e.printStackTrace();
                    this.deviceSearch = new AndroidDeviceSearch();
                }
            } else {
                this.deviceSearch = new AndroidDeviceSearch();
            }

        } // creating IDeviceSearch

        return this.deviceSearch;
    }

    /** @inheritDoc */
    public IStreamConnector getStreamConnector(String name, String uri) {
        Log.d(getClass().getSimpleName(), "getStreamConnector() name="+name+" uri="+uri);
        try {		
			IStreamConnector connector;
			
			// Is this a HID class device?
			connector = AndroidHidEventAdapter.createInstance(uri, name);
			if(connector != null) return connector;
			
			// Is this a low energy connector URI?
			connector = LowEnergyConnectorFactory.createInstance(uri, name);
			if(connector != null) return connector;
			
			// Then let Android SPP class figure out if it has a valid BT SSP URI?
			connector = AndroidStreamConnector.createInstance(uri, name);
			if(connector != null) return connector;
			
			Log.i(TAG,uri+" not found");
			return null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return null;
    }


}
