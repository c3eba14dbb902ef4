package com.ixrilia.zc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.Vector;

/**
 * An Android implementation IStorage.
 * <p>
 * The AndroidApplicationStorage class uses the preference API of the Android
 * platform to implement the IStorage interface.
 * <p>
 * AndroidApplicationStorage is a singleton per context. 
 * In other words each context can only have one AndroidApplicationStorage.
 * <p>
 * Usage:
 * <code>import com.ixrilia.zc.AndroidApplicationStorage;</code><br>
 * <code>IStorage storage = AndroidApplicationStorage.getStorage(context);</code>
 */
public final class AndroidApplicationStorage implements IStorage {
	/** 
	 * The separator character. It use to separate
	 * the name and the URI when encoding the preference.
	 */
	private static final char SEPARATOR_CHAR = '|';
	
	/**
	 * The escape character. It use to escape the '|' character.
	 */
	private static final char ESCAPE_CHAR = '\\';
	
	/**
	 * The prefix used for the zp.lc.* preference. 
	 */
	private static final String LAST_IXRILIA_PREFIX = "zp.lc.";

	/**
	 * The auto connect enable property 
	 */
	private static final String AUTO_CONNECT_ENABLED_PROPERTY = "zc-ac-enabled";
	
	/**
	 * The Ixrilia preference file.
	 */
	private static final String IXRILIA_PREFERENCE_FILE = "com.ixrilia.zc.lzp";
	
	/** Tag used when logging */
	private static final String TAG = "AndroidApplicationStorage";

	/**
	 * The list of application specific storage objects per context; a context that is no longer
	 * used elsewhere leaves it.
	 */
	private final static Map<Context, AndroidApplicationStorage> storages = 
		Collections.synchronizedMap(new WeakHashMap<Context, AndroidApplicationStorage>());
	
	
	/**
	 * Decodes an encoded string using the ESCAPE_CHAR character.
	 * @param string
	 *        A string to decode.
	 * @return
	 *        Decoded string.
	 */
	private static String decode(String string) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < string.length(); ++i) {
			char ch = string.charAt(i);
			if (ch == ESCAPE_CHAR) {
				// The escape char takes the next character as it is; a trailing escape throws
				// StringIndexOutOfBoundsException.
				ch = string.charAt(++i);
			}
			buffer.append(ch);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Encodes a string using the ESCAPE_CHAR character.
	 * @param string
	 *        A string to encode.
	 * @return
	 *        Encoded string.
	 */
	private static String encode(String string) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < string.length(); ++i) {
			char ch = string.charAt(i);
			// Escaping '|' in name and URI lets the reader split at the first unescaped separator;
			// "a|b" is stored as "a\|b".
			if ((ch == ESCAPE_CHAR) || (ch == SEPARATOR_CHAR)) {
				buffer.append(ESCAPE_CHAR);
			}
			buffer.append(ch);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Retrieves the Application specific storage for the passed context.
	 * @param context
	 *        A context for which the storage should be retrieved.
	 * @return
	 *        The AndroidApplicationStorage object
	 */
	public static IStorage getStorage(Context context) {
		// One instance per Context key, held only while the Context is.
		if (!storages.containsKey(context)) {
			AndroidApplicationStorage storage = new AndroidApplicationStorage(context);
			storages.put(context, storage);
		}
		
		return storages.get(context);
	}
	
	/** The Android preference object */
	private final SharedPreferences preferences;
	
	/**
	 * Class constructor.
	 * @param context
	 *        A context for which storage object should be created.
	 */
	private AndroidApplicationStorage(Context context) {
		this.preferences = 
			context.getSharedPreferences(IXRILIA_PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	/** @inheritDoc */
	public IStreamConnector getLastStreamConnector(int type) {
		// The key holds the type number, as "zp.lc.1" for type 1.
		String key = LAST_IXRILIA_PREFIX + type;
		String value = this.preferences.getString(key, null);
		if (value == null) return null;
		
		// Separates the value in two parts at the first unescaped separator:
		// the connector name and the URI
		int separatorIndex = value.indexOf(SEPARATOR_CHAR);
		while (separatorIndex != -1) {
			// A '|' preceded by an odd number of escape chars is escaped and belongs to the name.
			int escapes = 0;
			while ((escapes < separatorIndex) && (value.charAt(separatorIndex - escapes - 1) == ESCAPE_CHAR)) ++escapes;
			if ((escapes % 2) == 0) {
				// separatorIndex always falls inside the string here, so this branch is always
				// taken; an empty URI decodes to "".
				if (separatorIndex < value.length()) {
					String name = decode(value.substring(0, separatorIndex));
					String uri  = decode(value.substring(separatorIndex + 1));
					return DeviceFactory.getStreamConnector(name, uri);
				} else {
					return null;
				}
			}
			separatorIndex = value.indexOf(SEPARATOR_CHAR, separatorIndex + 1);
		}
		
		return null;
	}

	@Override
	public Vector<IStreamConnector> getQuickStreamConnectorList() {
		// Android currently does not utilize quick connect.
		return new Vector<IStreamConnector>();
	}

	/** @inheritDoc */
	public boolean isAutoConnectEnabled() {
		// Auto-connect is on by default when nothing has been stored.
		return this.preferences.getBoolean(AUTO_CONNECT_ENABLED_PROPERTY, true);
	}

	/** @inheritDoc */
	public void setAutoConnectEnabled(boolean enabled) {
		this.preferences.edit().putBoolean(AUTO_CONNECT_ENABLED_PROPERTY, enabled).commit();	
	}


	public void setLastStreamConnector(int type, IStreamConnector streamConnector) {
		String key = LAST_IXRILIA_PREFIX + type;
		
		// Removes the key if the streamConnector value is null. 
		if (streamConnector == null) {
			this.preferences.edit().remove(key).commit();
		} 
		else {
			try {				
				StringBuffer value = new StringBuffer();
				value.append(encode(streamConnector.getName()));
				value.append(SEPARATOR_CHAR);
				value.append(encode(streamConnector.getUri()));
				this.preferences.edit().putString(key, value.toString()).commit();

			} 
            catch (IOException e) {
                Log.e(TAG, "Error occurred while retrieving URI from connector", e);
			}
		}
	}

}
