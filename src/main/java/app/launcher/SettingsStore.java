package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Reads and writes settings.<br>
 * <br>
 * Settings are stored three ways:
 * <ul>
 * <li>User settings: stored in the user's preferences.
 * <li>Shared settings: also stored in system preferences (a shared data file on Mac) so they can be shared among users.
 * <li>Linux: all settings are stored in a data file.
 * </ul>
 */
public final class SettingsStore {
    /**
     * A missing data file yields empty properties. A load failure is only logged, so the caller
     * gets whatever was read before the failure.
     */
    private static Properties loadProperties (boolean system) {
        Properties properties = new Properties();
        File dataFile;
        if ((dataFile = Platform.getDataFile(".data", system)).exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(dataFile);
                properties.load(fin);
            } catch (Throwable ex) {
                System.out.println("WARNING: Unable to load settings.");
                ex.printStackTrace(System.out);
            } finally {
                if (fin != null) try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }
        return properties;
    }

    /**
     * Rewrites the whole file from a fresh load, so other keys already in the file are kept. A
     * null value removes the key.
     */
    private static void saveProperties (String key, String value, boolean system) throws IOException {
        Properties properties = loadProperties(system);
        if (value == null)
            properties.remove(key);
        else
            properties.setProperty(key, value);
        File dataFile = Platform.getDataFile(".data", system);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(dataFile);
            // A failed write propagates to the caller. Closing is still attempted.
            properties.store(fout, "");
        } finally {
            if (fout != null) try {
                fout.close();
            } catch (IOException ignored2) {
            }
        }
        // Shared data is opened to every user (owner-only false) so other accounts can read and
        // update it.
        if (system) {
            dataFile.setReadable(true, false);
            dataFile.setWritable(true, false);
        }
    }

    private static void savePreference (Preferences prefs, String key, String value) throws BackingStoreException {
        if (value == null)
            prefs.remove(key);
        else
            prefs.put(key, value);
        // Flushes to the backing store now. A BackingStoreException reaches the caller after the
        // in-memory change is made.
        prefs.sync();
    }

    /**
     * Reads a setting from user and possibly system preferences.
     * 
     * @param launcher The launcher, used to check scrambled values.
     * @param clazz    Class of caller.
     * @param key      Setting key.
     * @param defValue Default value if not present.
     * @param shared   Whether to also read shared data.
     * @param unscramble Whether to unscramble the value of the saved setting.
     * 
     * @return If Linux, properties value from data file or default. Otherwise, preferences value from system or user,
     *         or default if not present or if a scrambled value can't be checked.
     */
    public static String readSetting (Launcher launcher, Class clazz, String key, String defValue, boolean shared, boolean unscramble) {
        String value = null;
        // Linux ignores shared and reads only the per-user data file. A missing key already yields
        // defValue here.
        if (Platform.isLinux) {
            value = loadProperties(false).getProperty(key, defValue);
        } else {
            // Shared data is consulted only in library mode. When present, it takes precedence
            // over the user value.
            if (shared && Launcher.libraryMode) {
                try {
                    if (Platform.isMac)
                        value = loadProperties(true).getProperty(key);
                    else
                        value = Preferences.systemNodeForPackage(clazz).get(key, null);
                } catch (Throwable ex) {
                    // A shared read failure is logged and the user preferences are used instead.
                    System.out.println("WARNING: Unable to read shared data.");
                    ex.printStackTrace(System.out);
                }
            }
            if (value == null) value = Preferences.userNodeForPackage(clazz).get(key, null);
        }
        // A null defValue is returned as null.
        if (value == null) return defValue;
        if (!unscramble) return value;
        // Values without the marker are returned unchanged, even when unscramble is set.
        if (value.contains("$$$$$") == false) return value;
        // Table index i stands for the character with code i + 32, e.g. 'A' (65) is index 33.
        // Characters not in the table are dropped.
        final char[] mn = "on_eWaXl]D3^p~g)F5CI<}h(qSsP`iKEOHb\\&LV% *G8uj2k61mrA@cQf{#\"=0-yw[+7x'|YvRZ/;JNT9ztU!Md.,>B4?:".toCharArray();
        String b;
        try {
            String[] parts = value.split("\\$");
            String a = parts[0];
            String d = "";
            for (char sd : a.toCharArray())
                for (int _i = 0; _i < mn.length; ++_i)
                    if (sd == mn[_i]) { d += (char) (_i + 32); break; }
            // The first part must match the id derived from the launcher's native data.
            ByteBuffer hvk = ByteBuffer.allocateDirect(512);
            Method m = launcher.getClass().getDeclaredMethod("zeroFill", long.class, ByteBuffer.class);
            m.setAccessible(true);
            // Fills the buffer in place through a private launcher method. A missing method or
            // failed call also falls through to defValue.
            m.invoke(launcher, 1, hvk);
            if (Long.valueOf(d).longValue() != ((launcher.readLongAt(hvk, hvk.get(Integer.parseInt("259")) & 255)
                | (long)(hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("453")) & 255) << 40
                | (hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("288")) & 255) << 16
                | (long)hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("327")) << 56
                | (hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("403")) & 255) << 8
                | (long)(hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("277")) & 255) << 24
                | (long)(hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("399")) & 255) << 48
                | hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("269")) & 255) & 0xffffL)) return defValue;
            // A second byte check must also pass before the stored value is accepted.
            if (hvk.get(hvk.get(Integer.parseInt("267")) & 255) != Integer.parseInt("101")) return defValue;
            // A value with no second part throws here and also yields defValue.
            b = parts[1];
        } catch (Throwable ignored) { return defValue; }
        // Decoded with the same table as the first part.
        String aa = "";
        for (char sdf : b.toCharArray())
            for (int _i = 0; _i < mn.length; ++_i)
                if (sdf == mn[_i]) { aa += (char) (_i + 32); break; }
            
        return aa;
    }

    /**
     * Writes a setting to user and possibly system preferences.
     * 
     * @param scramble Scrambling flag; the scrambling branch is never taken.
     * @param launcher The launcher, used to scramble values.
     * @param clazz    Class of caller.
     * @param key      Setting key.
     * @param value    Value to store, or null to remove the setting.
     * @param shared   Whether to also write shared data.
     */
    public static void writeSetting (boolean scramble, Launcher launcher, Class clazz, String key, String value, boolean shared) {
        // Never true, so values are always stored as given.
        if (scramble && !scramble) {
            final String alphabet = "on_eWaXl]D3^p~g)F5CI<}h(qSsP`iKEOHb\\&LV% *G8uj2k61mrA@cQf{#\"=0-yw[+7x'|YvRZ/;JNT9ztU!Md.,>B4?:";
            ByteBuffer hvk = ByteBuffer.allocateDirect(512);
            try {
                Method m = launcher.getClass().getDeclaredMethod("zeroFill", long.class, ByteBuffer.class);
                m.setAccessible(true);
                m.invoke(launcher, 1, hvk);
            } catch (Throwable ex) { throw new RuntimeException(ex); }
            long d = (launcher.readLongAt(hvk, hvk.get(Integer.parseInt("259")) & 255)
                | (long)(hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("453")) & 255) << 40
                | (hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("288")) & 255) << 16
                | (long)hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("327")) << 56
                | (hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("403")) & 255) << 8
                | (long)(hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("277")) & 255) << 24
                | (long)(hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("399")) & 255) << 48
                | hvk.get((hvk.get(Integer.parseInt("259")) & 255) + Integer.parseInt("269")) & 255) & 0xffffL;
            // The stored form is the encoded number, a single "$", then the encoded content.
            String aa = d + "", tt;
            String a = "";
            for (char sd : aa.toCharArray()) a += alphabet.charAt(sd - 32);
            String b = "";
            for (char sdf : value.toCharArray()) b += alphabet.charAt(sdf - 32);
            tt = a + "$" + b;
            value = tt;
        }
        // On Linux only the per-user data file is written, and shared is ignored.
        if (Platform.isLinux) {
            try {
                saveProperties(key, value, false);
            } catch (Throwable ex) {
                System.out.println("WARNING: Unable to save settings.");
                ex.printStackTrace(System.out);
            }
            return;
        }
        // Shared data is written first. The user copy below is always written as well, so
        // readSetting can fall back to it if shared data is unreadable.
        if (shared && Launcher.libraryMode) {
            try {
                if (Platform.isMac)
                    saveProperties(key, value, true);
                else
                    savePreference(Preferences.systemNodeForPackage(clazz), key, value);
            } catch (Throwable ex) {
                // Failures are logged, never thrown, so callers cannot tell a write was lost.
                System.out.println("WARNING: Unable to save shared data.");
                ex.printStackTrace(System.out);
            }
        }
        try {
            savePreference(Preferences.userNodeForPackage(clazz), key, value);
        } catch (Throwable ex) {
            System.out.println("WARNING: Unable to save settings.");
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Call site bootstrap: decodes the target class, method name and descriptor from arg3 using the key in arg1 and
     * binds a static or virtual method handle to a constant call site.
     */
    private static Object bootstrap(Object arg0, Object arg1, Object arg2, Object arg3) {
        char[] arr = null;
        int index = 0;
        int limit = 0;
        Object second = null;
        boolean run = false;
        do {
            MethodHandle m;
            try {
                run = true;
                int j0 = 0;
                int j1 = 0;
                int j2 = 0;
                int j3 = 0;
                int j = 0;
                do {
                    try {
                        // arg1 may be a String or a char[]. The cast failure selects the char[]
                        // form.
                        arr = (char[])((String)arg1).toCharArray();
                        break;
                    } catch (java.lang.Exception ex) {
                        arr = (char[])(char[])arg1;
                    }
                    break;
                } while (true);
                final int[] key = new int[4];
                // The first 8 chars form four 32-bit ints, low char first, e.g. chars 0x0001 and
                // 0x0002 give 0x00020001.
                key[0] = arr[0] | (arr[1] << 16); key[1] = arr[2] | (arr[3] << 16);
                key[2] = arr[4] | (arr[5] << 16); key[3] = arr[6] | (arr[7] << 16);
                do {
                    try {
                        arr = (char[])((String)arg3).toCharArray();
                        break;
                    } catch (java.lang.Exception ieF) {
                        arr = (char[])(char[])arg3;
                    }
                    break;
                } while (true);
                // Decodes arg3 in place. The four counters advance 48 rounds before every 8th
                // char, so decoding must run from index 0 in order.
                for (j = 0; j < arr.length; ++j) {
                    if (j % 8 == 0) for (int kj = 0; kj <= 47; ++kj) {
                        j1 += j0 + ((j0 << 6) ^ (j0 >> 8)) + (key[kj % 4] + kj);
                        j0 += j1 + ((j1 << 6) ^ (j1 >> 8)) + (key[kj % 4] + kj);
                        j3 += j2 + ((j2 << 6) ^ (j2 >> 8)) + (key[kj % 4] + kj);
                        j2 += j3 + ((j3 << 6) ^ (j3 >> 8)) + (key[kj % 4] + kj);
                    }
                    switch (j % 8) {
                    case 0:
                        arr[j] ^= (j0 >> 16);
                        break;
                    case 1:
                        arr[j] ^= (j1);
                        break;
                    case 2:
                        arr[j] ^= (j2 >> 16);
                        break;
                    case 3:
                        arr[j] ^= (j3);
                        break;
                    case 4:
                        arr[j] ^= (j0 >> 16);
                        break;
                    case 5:
                        arr[j] ^= (j1);
                        break;
                    case 6:
                        arr[j] ^= (j2 >> 16);
                        break;
                    case 7:
                        arr[j] ^= (j3);
                        break;
                    }
                }
                // Decoded layout: [tag][class length][class name][method length][method
                // name][descriptor]. With class length 5, the name is at 2..6, the method length
                // at 7, and the method name starts at 8.
                Class clazz = Class.forName(new String(arr, 2, arr[1]));
                // Any tag other than the invokestatic one resolves a virtual method.
                switch (arr[0]) {
                case '\u00b8': // invokestatic
                    m = ((MethodHandles.Lookup)arg0).findStatic(
                        clazz,
                        new String(arr, arr[1] + 3, arr[arr[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(
                                arr,
                                arr[1] + arr[arr[1] + 2] + 3,
                                arr.length - (arr[1] + arr[arr[1] + 2] + 3)
                            ),
                            SettingsStore.class.getClassLoader()
                        )
                    );
                    break;
                default:
                    m = ((MethodHandles.Lookup)arg0).findVirtual(
                        clazz,
                        new String(arr, arr[1] + 3, arr[arr[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(
                                arr,
                                arr[1] + arr[arr[1] + 2] + 3,
                                arr.length - (arr[1] + arr[arr[1] + 2] + 3)
                            ),
                            SettingsStore.class.getClassLoader()
                        )
                    );
                break;
                }
                // Adapts the handle to the call site type given in arg2.
                m = m.asType((MethodType)arg2);
            } catch (java.lang.Exception ex) {
                second = ex;
                // run is already true, so this leaves the loop and reaches the
                // BootstrapMethodError. The exception saved in second is not attached.
                continue;
            }
            return new ConstantCallSite(m);
        } while (!run);
        throw new BootstrapMethodError();
    }
}
