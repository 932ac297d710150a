/*
 * Provides a launcher button whose click stops the Java runtime at once with status 0, unless the
 * launcher's cancelMode flag is set, in which case the click does nothing. The class also carries
 * a static bootstrap method. It turns a key and an encoded char sequence into a constant call
 * site, bound to a static or virtual method that it resolves through the supplied lookup.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * A button that halts the program when clicked, unless the launcher is in cancel mode.
 */
public final class ExitOnCancelDialog extends LauncherButton {
    /**
     * Kept so onClick can read cancelMode at click time, not at construction time; the same
     * launcher is also passed to the superclass.
     */
    private Launcher launcher;

    public ExitOnCancelDialog(Launcher launcher, String text, int x, int y, int width,
            int height) {
        super(launcher, text, x, y, width, height);
        this.launcher = launcher;
    }

    @Override
    final void onClick() {
        // The flag is read on every click. LicenseFailureTask clears it when a floating license
        // cannot be obtained, so the next click on this button halts the program instead of being
        // ignored.
        if (this.launcher.cancelMode) {
            return;
        }
        // halt stops the runtime without running shutdown hooks or finalizers, unlike System.exit,
        // and always reports status 0.
        Runtime.getRuntime().halt(0);
    }

    /**
     * key and encoded may each be a char[] or a String. Only the first eight key chars are used,
     * and a shorter key fails with an index error. The result is a ConstantCallSite whose target
     * never changes after linking.
     */
    private static Object bootstrap(Object lookup, Object key, Object callType, Object encoded) {
        char[] unusedChars = (char[]) null;
        int i = 0;
        int j = 0;
        Object object = null;
        byte state = 0;
        Exception exception = null;
        // The body runs at most once because state becomes 2 at the start of the try. If anything
        // inside throws, the continue re-tests the condition, the loop ends, and a
        // BootstrapMethodError is thrown without the original exception as its cause.
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                state = 2;
                int m = 0, p = 0, n = 0, q = 0;
                int[] keyWords = new int[4];
                byte keyState = 0;
                Exception keyError = null;
                char[] keyChars;
                // The char[] cast is tried first. If it throws, keyState is already nonzero, so
                // the second pass converts key as a String. Any other type fails on that second
                // cast.
                while (true) {
                    if (keyState != 0) {
                        Exception pendingKeyError = keyError;
                        keyChars = ((String) key).toCharArray();
                        break;
                    }
                    try {
                        keyState = 2;
                        keyChars = (char[]) key;
                    } catch (Exception castError) {
                        keyError = castError;
                        continue;
                    }
                    break;
                }
                // Each word packs two chars, with the odd-indexed char in the high 16 bits. For
                // example, chars 0x0001 and 0x0002 at indexes 0 and 1 give 0x00020001.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                byte dataState = 0;
                Exception dataError = null;
                char[] data;
                while (true) {
                    if (dataState != 0) {
                        Exception pendingDataError = dataError;
                        data = ((String) encoded).toCharArray();
                        break;
                    }
                    try {
                        dataState += 2;
                        data = (char[]) encoded;
                    } catch (Exception castError) {
                        dataError = castError;
                        continue;
                    }
                    break;
                }
                // At every eighth char (index 0, 8, 16…) the four-int state is stirred for 48
                // rounds with the key words. Each char is then XORed with the low 16 bits of
                // n>>16, m, q>>16 or p, chosen by index mod 8. The work is done in place, so a
                // char[] argument is itself overwritten.
                for (int index = 0, length = data.length; index < length; index++) {
                    if (index % 8 == 0)
                        for (byte round = 0; round <= 47; round++) {
                            m += n + ((n << 6) ^ n >> 8) + (keyWords[round % 4] + round);
                            n += m + ((m << 6) ^ m >> 8) + (keyWords[round % 4] + round);
                            p += q + ((q << 6) ^ q >> 8) + (keyWords[round % 4] + round);
                            q += p + ((p << 6) ^ p >> 8) + (keyWords[round % 4] + round);
                        }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (n >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (m ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (q >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (p ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (n >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (m ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (q >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (p ^ data[index]);
                            break;
                    }
                }
                // Decoded layout: data[1] is the class-name length, and the name starts at index
                // 2. For example, with data[1] = 5 the name fills indexes 2–6. The method-name
                // length is at data[7], the name starts at 8, and the method descriptor runs from
                // 8 plus that length to the end.
                Class<?> clazz = Class.forName(new String(data, 2, (char) data[1]));
                // The value 184 selects findStatic. Every other value selects findVirtual, whose
                // handle takes the receiver as its first argument.
                switch (data[0]) {
                    case 184:
                        methodHandle = ((MethodHandles.Lookup) lookup).findStatic(clazz,
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data,
                                        data[1] + data[data[1] + 2] + 3, data.length - (data[1]
                                                + data[data[1] + 2] + 3)),
                                        ExitOnCancelDialog.class.getClassLoader()));
                        break;
                    default:
                        methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(clazz,
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data,
                                        data[1] + data[data[1] + 2] + 3, data.length - (data[1]
                                                + data[data[1] + 2] + 3)),
                                        ExitOnCancelDialog.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the call site's type. A mismatch throws an exception
                // here, which the catch below turns into the BootstrapMethodError path.
                methodHandle = methodHandle.asType((MethodType) callType);
            } catch (Exception lookupError) {
                exception = lookupError;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        Exception lastError = exception;
        throw new BootstrapMethodError();

    }
}
