/*
 * Loads native libraries packaged as classpath resources next to Launcher. loadLibrary maps a base
 * name to the file name for the detected OS and bitness. loadWithFallbacks then checksums the
 * resource with CRC32 and asks TempFiles for a target file through several naming tiers, passing a
 * CipherBootstrapA built from this loader, the resource path and its checksum. extractFile copies
 * the resource to disk only when the file there has a different checksum, and loadExtracted loads
 * the file with System.load and checks it again afterwards. Successful base names are kept in a
 * static set, so repeat calls return at once.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import io.resource.ResourceInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Random;
import java.util.zip.CRC32;

public class NativeLoader
{
    /**
     * Each flag reads its property once when the class initializes; a missing os.name or os.arch
     * makes requireProperty throw, which fails class initialization.
     */
    private static boolean isMac = requireProperty("os.name").contains("OS X");
    private static boolean isWindows = requireProperty("os.name").contains("Windows");
    private static boolean isWindowsXp = requireProperty("os.name").contains("Windows XP");
    private static boolean isLinux = requireProperty("os.name").contains("Linux");
    /**
     * Only amd64 and x86_64 count as 64-bit; any other architecture string, such as aarch64, is
     * treated as 32-bit.
     */
    private static boolean is64Bit = (requireProperty("os.arch").equals("amd64") || requireProperty("os.arch").equals("x86_64"));

    /**
     * Holds base names as passed to loadLibrary, not platform file names, and only after a load
     * succeeded.
     */
    private static final HashSet loadedLibraries = new HashSet();

    // A read error ends the loop; the checksum of what was read so far is returned.
    private String checksum(InputStream input) {
        if (input == null) throw new IllegalArgumentException("input cannot be null.");
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[4096];
        try {
            int length;
            while ((length = input.read(buffer)) != -1) {
                crc.update(buffer, 0, length);
            }
        } catch (Throwable ex) {}

        // Every path after the null check reaches this close, so the caller hands ownership of the
        // stream to this method.
        try { input.close(); } catch (IOException iOException) {}

        // Radix 16 gives lowercase hex with no leading zeros, so a CRC of 0x00ABCDEF becomes
        // "abcdef"; every comparison uses this same format on both sides.
        return Long.toString(crc.getValue(), 16);
    }

    public final synchronized void loadLibrary(String name) {
        // Keyed by the base name, so a library already loaded returns at once; a failed load is
        // not recorded and is retried on the next call.
        if (loadedLibraries.contains(name)) return;
        String lib = name;
        // For base name foo: 64-bit Windows gives foo64.dll, 32-bit Linux gives libfoo.so, 64-bit
        // macOS gives libfoo64.dylib, and an unrecognized OS keeps foo unchanged.
        name =
            isWindows ? (name + (is64Bit ? "64.dll" : ".dll")) : (
            isLinux ? ("lib" + lib + (is64Bit ? "64.so" : ".so")) : (
            isMac ? ("lib" + lib + (is64Bit ? "64.dylib" : ".dylib")) : lib));

        try {
            loadWithFallbacks(name);
            // Recorded only after loading returns normally; any failure is rethrown wrapped with
            // the OS name, bitness and base name.
            loadedLibraries.add(lib);
        }
        catch (Throwable ex)
        { throw new RuntimeException("Error loading library for " + requireProperty("os.name") + (is64Bit ? ", 64-bit" : ", 32-bit") + ": " + lib, ex); }
    }

    private InputStream openResource(String name) throws IOException {
        InputStream input;
        // The leading slash makes the name absolute from the classpath root rather than relative
        // to Launcher's package.
        if ((input = openClassResource(Launcher.class, "/" + name)) == null) throw new RuntimeException("Unable to read file for extraction: " + name);
        return input;
    }

    // Writes the resource to extractedFile unless a file with the expected checksum is already there.
    private File extractFile(String sourcePath, String sourceCrc, File extractedFile) {
        String extractedCrc = null;
        // An existing file that cannot be opened leaves extractedCrc null, which forces a fresh
        // copy.
        if (extractedFile.exists()) {
            try { extractedCrc = checksum(new FileInputStream(extractedFile)); } catch (FileNotFoundException fileNotFoundException) {}
        }

        if (extractedCrc == null || !extractedCrc.equals(sourceCrc)) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                extractedFile.getParentFile().mkdirs();
                // Opening the output is tried three times, sleeping 10 ms after the first failure
                // and 20 ms after the second. The third failure is rethrown, and only an
                // IOException gets wrapped below.
                for (int i = 0; i < 3; i++) {
                    try {
                        output = new FileOutputStream(extractedFile); break;
                    } catch (Throwable ex) {
                        if (i == 2) throw ex;
                        try { Thread.sleep((10 + 10 * i)); } catch (InterruptedException interruptedException) {}
                    }
                }

                input = openResource(sourcePath);
                byte[] buffer = new byte[4096]; int length;
                // Copies the resource in 4 KB chunks until end of stream.
                for (; (length = input.read(buffer)) != -1; output.write(buffer, 0, length));

                try { input.close(); } catch (IOException iOException) {}

                try { output.close(); } catch (IOException iOException) {}

                // After a 150 ms pause the file's existence and checksum are checked, so deletion
                // or change by another process in that window surfaces as an IOException.
                try { Thread.sleep(150L); } catch (InterruptedException interruptedException) {}

                if (!extractedFile.exists()) throw new IOException("Extracted file has been deleted by another process.");
                if (!(extractedCrc = checksum(new FileInputStream(extractedFile))).equals(sourceCrc)) {
                    throw new IOException("Extracted file has been modified by another process.");
                }
                if (!extractedFile.exists()) throw new IOException("Extracted file has been deleted by another process.");
            }
            catch (IOException ex) {
                // Wraps the failure with both the resource path and the absolute target path.
                throw new RuntimeException("Error extracting file: " + sourcePath + "\nTo: " + extractedFile.getAbsolutePath(), ex);
            } finally {
                // Closes again on every exit path, including failures that happen before the
                // explicit closes above.
                if (input != null) try { input.close(); } catch (IOException iOException) {}
                if (output != null) try { output.close(); } catch (IOException iOException) {}
            }
        }
        return extractedFile;
    }

    private void loadWithFallbacks(String sourcePath) throws IOException {
        // checksum closes the resource stream it reads; the value is computed once and shared by
        // every attempt below.
        String sourceCrc = checksum(openResource(sourcePath));
        // Only the last path segment is used as the target file name.
        String fileName = (new File(sourcePath)).getName();

        Throwable throwable = null;
        // Three tiers run in order and the first success returns. The first makes two attempts
        // with a null first argument, the second makes four with a name such as v7.2 (v, a random
        // digit, a dot and j), and the third makes two through createTempFile. Each tier
        // alternates its boolean between true and false.
        for (int i = 0; i < 2; i++) {
            try {
                TempFiles.createNamedTempFile(null, fileName, (i % 2 == 0), new CipherBootstrapA(this, sourcePath, sourceCrc));
                return; } catch (Throwable ex) {
                // Only the first failure of the first tier is kept as the final cause; failures in
                // later tiers are dropped.
                if (throwable == null) throwable = ex;
            }
        }
        for (int j = 0; j < 4; j++) {
            try {
                TempFiles.createNamedTempFile("v" + (new Random()).nextInt(10) + "." + j, fileName, (j % 2 == 0), new CipherBootstrapA(this, sourcePath, sourceCrc));
                return; } catch (Throwable throwable1) {}
        }
        for (int k = 0; k < 2; k++) {
            try {
                TempFiles.createTempFile(fileName, (k % 2 == 0), new CipherBootstrapA(this, sourcePath, sourceCrc));
                return; } catch (Throwable throwable1) {}
        }
        throw new RuntimeException(throwable);
    }

    /**
     * Extracts the file if needed, then calls System.load through reflection with the absolute
     * path, so a link failure arrives wrapped in InvocationTargetException. Afterwards the file's
     * presence and checksum are checked again.
     */
    final void loadExtracted(String sourcePath, String sourceCrc, File extractedFile) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> javaSystem = Class.forName("java.lang.System");
        Method load = javaSystem.getDeclaredMethod("load", new Class[] { String.class });
        load.invoke(null, new Object[] { extractFile(sourcePath, sourceCrc, extractedFile).getAbsolutePath() });
        if (!extractedFile.exists()) throw new IOException("Extracted file has been deleted by another process.");
        if (!checksum(new FileInputStream(extractedFile)).equals(sourceCrc)) throw new IOException("Extracted file has been modified.");
    }

    private static String requireProperty(String name) {
        String value;
        // Throws instead of returning null, so callers can use string methods on the result
        // directly.
        if ((value = System.getProperty(name)) == null) throw new RuntimeException("Invalid property: " + name);
        return value;
    }

    static InputStream openClassResource(Class c, String name) throws IOException {
        // getResourceAsStream yields null for a missing resource, and that null is passed straight
        // to the ResourceInputStream constructor.
        return (new ResourceInputStream(c.getResourceAsStream(name)));
    }

    // Resolves an invokedynamic call site: arg3 holds the encoded owner class, method name
    // and descriptor, decoded with a key taken from arg1.
    private static Object bootstrap(Object arg0, Object arg1, Object arg2, Object arg3) {
        char array[] = null;
        int num1 = 0, num2 = 0;
        Object obj = null;
        int state = 0;
        Exception error = null;
        // The try sets state to 2 before any work, so a single failed attempt exits this loop into
        // BootstrapMethodError.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int a = 0, b = 0, c = 0, d = 0;
                int key[] = new int[4];
                int state2 = 0;
                Exception error1 = null;
                char keyChars[];
                // The key arrives as either char[] or String; a failed cast switches the second
                // pass to toCharArray.
                while (true) {
                    if (state2 != 0) {
                        Exception error2 = error1;
                        keyChars = ((String) arg1).toCharArray();
                        break;
                    }
                    try {
                        state2 = 2;
                        keyChars = (char[]) arg1;
                    } catch (Exception exception) {
                        error1 = exception;
                        continue;
                    }
                    break;
                }
                // Packs chars 0..7 into four ints, each odd-index char in the high 16 bits; fewer
                // than eight chars throws.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                int state3 = 0;
                Exception error3 = null;
                char data[];
                // A char[] record is decoded in place, and a String record is copied before
                // decoding.
                while (true) {
                    if (state3 != 0) {
                        Exception error4 = error3;
                        data = ((String) arg3).toCharArray();
                        break;
                    }
                    try {
                        state3 += 2;
                        data = (char[]) arg3;
                    } catch (Exception exception) {
                        error3 = exception;
                        continue;
                    }
                    break;
                }
                int length = data.length;
                // The keystream is refreshed every eight chars by 48 mixing rounds over a, b, c
                // and d. Slots 0 and 4 both use a's high half, so they share one value within a
                // block.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0)
                        for (int k = 0; k <= 47; k++) {
                            b += a + (a << 6 ^ a >> 8) + (key[k % 4] + k);
                            a += b + (b << 6 ^ b >> 8) + (key[k % 4] + k);
                            d += c + (c << 6 ^ c >> 8) + (key[k % 4] + k);
                            c += d + (d << 6 ^ d >> 8) + (key[k % 4] + k);
                        }
                    switch (i % 8) {
                        case 0:
                            data[i] = (char)(data[i] ^ a >> 16);
                            break;
                        case 1:
                            data[i] = (char)(data[i] ^ b);
                            break;
                        case 2:
                            data[i] = (char)(data[i] ^ c >> 16);
                            break;
                        case 3:
                            data[i] = (char)(data[i] ^ d);
                            break;
                        case 4:
                            data[i] = (char)(data[i] ^ a >> 16);
                            break;
                        case 5:
                            data[i] = (char)(data[i] ^ b);
                            break;
                        case 6:
                            data[i] = (char)(data[i] ^ c >> 16);
                            break;
                        case 7:
                            data[i] = (char)(data[i] ^ d);
                            break;
                        default:
                            break;
                    }
                }
                // n = data[1] gives the class name at 2..n+1; m = data[n+2] gives the method name
                // that follows, and the descriptor runs to the end.
                Class<?> clas = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) arg0).findStatic(clas, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), NativeLoader.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) arg0).findVirtual(clas, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), NativeLoader.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the requested call-site type in arg2 before it is
                // bound.
                handle = target.asType((MethodType) arg2);
            } catch (Exception exception) {
                error = exception;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastError = error;
        throw new BootstrapMethodError();
    }
}
