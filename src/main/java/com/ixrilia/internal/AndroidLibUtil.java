package com.ixrilia.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

/**
 * This class access internal android libray
 * This is used to get the application that's currently using the library and to
 * read settings shared by the Ixrilia application
 */
public final class AndroidLibUtil {
    
    /**
     * Flag shared between the calling thread and the main-thread runnable; hasLock stays true
     * until unlock is called, and the caller waits on this object until then.
     */
    static class _syncObject{
        
        private boolean  spinLock = true;
        
        public _syncObject(){    
        }
        
        public boolean hasLock(){
            return spinLock;
        }
        
        public void unlock(){
            spinLock = false;
        }
    }
    private static final String TAG = AndroidLibUtil.class.getSimpleName();
    
    /** The maximum value for connect-mode setting in the Android ZC app */
    public static final int MAX_CONNECT_MODE = 5;
    
    /** The ixrilia settings preference key string */
    public static final String KEY_CONNECT_MODE = "connect-mode";
    
    /** The name of the Ixrilia application for which we identify the preferences */
    public static final String SHARED_APP_NAME = "com.ixrilia.android.js1.quickstart"; 

    /** Name of the Ixrilia preference file */
    public static final String PREFERENCE_FILE = "preference";
    
    /**
     * A static reference to the application object currently using ZC library.
     * It is obtained through reflection on android.app.ActivityThread.
     */
    private static Application mCurrentApplication = null;

    /** 
     * @return The current application object using ZC library
     */
    public static final Application getApplication(){
        // The reflective lookup runs at most until it succeeds; a failed lookup leaves the field
        // null, so the next call tries again.
        if(mCurrentApplication == null){            
            final Looper mainLooper = Looper.getMainLooper();
            final _syncObject lock = new _syncObject();
            // A thread with no Looper gets the lookup posted to the main looper and blocks until
            // it finishes; a thread that has a Looper runs it directly.
            if(Looper.myLooper() == null){
                final Handler handler = new Handler(mainLooper);
                handler.post(
                        new Runnable() 
                        {
                            public void run() 
                            {
                                try {
                                    AndroidLibUtil.getApplicationInner();
                                    // Unlocking and notifying under the monitor keeps the waiting
                                    // thread from missing the wake-up between its hasLock check
                                    // and its wait.
                                    synchronized(lock){
                                        try{
                                            lock.unlock();
                                            lock.notify();
                                        }catch(Exception ex){}
                                    }
                                    
                                }catch(Exception ex){
                                }
                            }
                        });
                
                // The 100 ms timed wait re-checks the flag, so a missed notify only delays the
                // loop. If getApplicationInner throws before unlock, the loop never ends.
                synchronized(lock){
                    while(lock.hasLock())
                        try{
                            lock.wait(100);
                        }catch(Exception ex){}
                }
            }else{
                // inside main thread
                AndroidLibUtil.getApplicationInner();
            }
        }
        return mCurrentApplication;
    }
    
    /**
     * Finishes getting the Application object currently using the library
     *
     */
    private static final void getApplicationInner(){
        
        Class<?> mActivityThreadClass;
        Object mActivityThreadObject;
        Method mCurrentActivityThreadMethod;
        Method mGetApplicationMethod;
        
        // ActivityThread is not public API, so it is reached by reflection; any failure is logged
        // and leaves mCurrentApplication unchanged.
        try {
            // Use reflexion to get the current ActivityThread class and the current Application
            mActivityThreadClass = Class.forName("android.app.ActivityThread");
            mCurrentActivityThreadMethod = mActivityThreadClass.getMethod("currentActivityThread", 
                                                                          (Class[])null);
            mActivityThreadObject = mCurrentActivityThreadMethod.invoke(
                    mActivityThreadClass, (Object[])null);
            mGetApplicationMethod =  mActivityThreadClass.getMethod("getApplication", 
                                                                    (Class[])null);
            mCurrentApplication = (Application)
                    mGetApplicationMethod.invoke(mActivityThreadObject, (Object[])null);
        }  catch (ExceptionInInitializerError e) {
            Log.e(TAG, e.toString());
        } catch (LinkageError e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    
    /**
     * @param name The name to of the preference (key) to get its integer value stored in Ixrilia Android app
     * @return the integer value for the given preference key, -1 if the preference sought for is not found,
     * -2 if exception occurs
     */
    public static int getIntSharedPreference(String name) {
        // Reads from another package's preference file; a null application or a missing package
        // lands in the catch and gives -2.
        try {
            Application app = getApplication();
            Context context = app.createPackageContext(SHARED_APP_NAME,
                    Context.CONTEXT_RESTRICTED);
            SharedPreferences sp = 
                    context.getSharedPreferences(PREFERENCE_FILE, 
                                                 Context.MODE_PRIVATE);
            // returns -1 if preferences is not found
            return sp.getInt(name, -1);
        } catch (Exception e) {
            Log.e(TAG, e.toString());           
        }
        return -2;
    }

    /**
     * Creates and return a reader for accessing the shared file 
     *
     * @param name The name of the file to access
     * @return FileInputStream instance for accessing the specified file - null if failed to get the 
     * reader object
     */
    public static FileInputStream getSharedInputFile(String name) {
        try {
            Application app = getApplication();
            Context context = app.createPackageContext(SHARED_APP_NAME,
                    Context.CONTEXT_RESTRICTED);
            // The file is checked first so a missing file returns null without an exception being
            // logged.
            File nsFile = context.getFileStreamPath(name);
            if (nsFile.exists() == false)
                return null;
            return context.openFileInput(nsFile.getName());
        } catch (Exception e) {
            Log.e(TAG, e.toString());           
        }
        return null;
    }

}
