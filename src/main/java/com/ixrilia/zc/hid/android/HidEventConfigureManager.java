package com.ixrilia.zc.hid.android;

import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the HID configurations that the Ixrilia application shares, and finds the one for a
 * device.
 * <p>
 * The shared file {@value #CONFIGURATION_FILE} holds one entry for each group of devices, the
 * entries parted by blank lines. Each line is <code>key=value</code>; a line starting with
 * <code>#</code> is a comment. The keys:
 * <ul>
 * <li>name: a device name, a line each; "default" serves the devices no entry names;</li>
 * <li>type: 0 gamepad, 1 keyboard, 2 arcade stick;</li>
 * <li>button: Android key code, button code, label; the first button line is button 0;</li>
 * <li>arcade: arcade key (1 to 12), button code, label;</li>
 * <li>joystick: x axis, max, min, flat, then the same for y (axis -1: none).</li>
 * </ul>
 */
public final class HidEventConfigureManager {
	private static final String TAG = HidEventConfigureManager.class.getSimpleName();

	/** The name of the file the Ixrilia application shares. */
	public static final String CONFIGURATION_FILE = "zc-hid.txt";

	/**
	 * The list is replaced whole and never changed in place; reading and replacing both hold the
	 * class lock.
	 */
	private static List<HidEventConfigure> configurations_ = new ArrayList<HidEventConfigure>();

	private HidEventConfigureManager() {
	}

	/**
	 * Loads the configurations from the shared file again.
	 *
	 * @return false if there is no such file or it can't be read; then there are no configurations.
	 */
	public static synchronized boolean loadDefaultConfiguration() {
		// Cleared first, so a missing or unreadable file leaves no configurations rather than the
		// old ones.
		configurations_ = new ArrayList<HidEventConfigure>();
		FileInputStream in = AndroidLibUtil.getSharedInputFile(CONFIGURATION_FILE);
		if (in == null) {
			return false;
		}
		// Entries are gathered apart and published only once the whole file has parsed, so a
		// malformed file gives none rather than a part.
		List<HidEventConfigure> loaded = new ArrayList<HidEventConfigure>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			Entry entry = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					// A blank line closes the entry. Blank lines in a row make no empty entries,
					// since an entry is only made for a line it holds.
					entry = null;
				} else if (!line.startsWith("#")) {
					if (entry == null) {
						entry = new Entry();
						// Entries keep file order, and the first match found wins.
						loaded.add(entry);
					}
					entry.add(line);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "can't read " + CONFIGURATION_FILE, e);
			return false;
		} catch (RuntimeException e) {
			Log.e(TAG, "malformed " + CONFIGURATION_FILE, e);
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		configurations_ = loaded;
		return true;
	}

	/**
	 * @return the configuration that names the device and has its type, or null.
	 */
	public static synchronized HidEventConfigure findForInputDeviceName(String name, int deviceType) {
		// The name must equal a name line exactly, case included, and the type must match as well.
		for (HidEventConfigure configure : configurations_) {
			if (configure.getDeviceType() == deviceType && configure.getInputDeviceNameSet().contains(name)) {
				return configure;
			}
		}
		return null;
	}

	/** One entry of the file. */
	private static final class Entry extends HidEventConfigure {
		private final Set<String> names = new HashSet<String>();
		private final List<HidButton> buttons = new ArrayList<HidButton>();
		private final List<HidJoystick> joysticks = new ArrayList<HidJoystick>();
		/**
		 * An entry with no type line is a gamepad; a second type line overrides the first.
		 */
		private int deviceType = DEVICE_TYPE_GAMEPAD;

		/** Takes one line; a line it does not know throws IllegalArgumentException. */
		void add(String line) {
			// Split at the first '=', so a value may itself hold '='.
			int separator = line.indexOf('=');
			if (separator < 0) {
				throw new IllegalArgumentException(line);
			}
			String key = line.substring(0, separator).trim();
			String value = line.substring(separator + 1).trim();
			// The label is the last field, so it may hold commas.
			String[] v = value.split(",", key.equals("joystick") ? 8 : 3);
			if (key.equals("name")) {
				// The whole value is the name, so a name may hold commas; a repeated name counts
				// once.
				names.add(value);
			} else if (key.equals("type")) {
				deviceType = Integer.parseInt(value);
			} else if (key.equals("button")) {
				// For "button=96, 1, A, B" the fields are 96, 1 and "A, B".
				buttons.add(new HidButton(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), v[2].trim()));
			} else if (key.equals("arcade")) {
				buttons.add(new ArcadeButton(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), v[2].trim()));
			} else if (key.equals("joystick")) {
				// Float.parseFloat ignores surrounding spaces, so only the ints are trimmed. Fewer
				// than eight fields, or a ninth, makes the file malformed.
				joysticks.add(new HidJoystick(Integer.parseInt(v[0].trim()), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]),
						Integer.parseInt(v[4].trim()), Float.parseFloat(v[5]), Float.parseFloat(v[6]), Float.parseFloat(v[7])));
			} else {
				throw new IllegalArgumentException(line);
			}
		}

		@Override
		public Set<String> getInputDeviceNameSet() {
			return names;
		}

		@Override
		public int getDeviceType() {
			return deviceType;
		}

		@Override
		public List<HidButton> getButtonList() {
			return buttons;
		}

		@Override
		public List<HidJoystick> getJoystickList() {
			return joysticks;
		}
	}
}
