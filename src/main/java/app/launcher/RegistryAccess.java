package app.launcher;

import java.lang.reflect.Method;

/** The Windows registry, through the JDK's Windows preferences backend. Elsewhere every call throws. */
public final class RegistryAccess {
	private static final int KEY_READ = 0x20019, KEY_ALL_ACCESS = 0xf003f;

	private static Object call (String name, Class[] types, Object... args) throws Exception {
		Method method = Class.forName("java.util.prefs.WindowsPreferences").getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private static byte[] bytes (String text) {
		return (text + "\0").getBytes();
	}

	private static long open (int root, String key, int access) throws Exception {
		long[] result = (long[])call("WindowsRegOpenKey", new Class[] {long.class, byte[].class, int.class}, root & 0xFFFFFFFFL,
			bytes(key), access);
		if (result[1] != 0) throw new RuntimeException("Unable to open registry key " + key + ": " + result[1]);
		return result[0];
	}

	private static void close (long handle) throws Exception {
		call("WindowsRegCloseKey", new Class[] {long.class}, handle);
	}

	public static String readValue (int root, String key, String name) throws Exception {
		long handle = open(root, key, KEY_READ);
		try {
			byte[] value = (byte[])call("WindowsRegQueryValueEx", new Class[] {long.class, byte[].class}, handle, bytes(name));
			if (value == null) throw new RuntimeException("No registry value: " + name);
			return new String(value, 0, value.length - 1);
		} finally {
			close(handle);
		}
	}

	public static void writeValue (int root, String key, String name, String value) throws Exception {
		long[] result = (long[])call("WindowsRegCreateKeyEx", new Class[] {long.class, byte[].class}, root & 0xFFFFFFFFL, bytes(key));
		if (result[1] != 0) throw new RuntimeException("Unable to create registry key " + key + ": " + result[1]);
		close(result[0]);
		long handle = open(root, key, KEY_ALL_ACCESS);
		try {
			call("WindowsRegSetValueEx", new Class[] {long.class, byte[].class, byte[].class}, handle, bytes(name), bytes(value));
		} finally {
			close(handle);
		}
	}

	public static void deleteValue (int root, String key, String name) throws Exception {
		long handle = open(root, key, KEY_ALL_ACCESS);
		try {
			call("WindowsRegDeleteValue", new Class[] {long.class, byte[].class}, handle, bytes(name));
		} finally {
			close(handle);
		}
	}
}
