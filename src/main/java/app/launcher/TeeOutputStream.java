/*
 * Duplicates each byte or byte range to every wrapped stream in array order. While writing to a
 * stream it holds that stream's own monitor, so other code synchronized on that stream cannot
 * interleave inside one call. An exception from any stream stops the loop, and streams after it
 * miss that write. The bootstrap method resolves a constant call site from an encoded class,
 * method name and descriptor record.
 */
package app.launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

// Writes everything to each of the wrapped streams.
final class TeeOutputStream extends OutputStream {
    /**
     * The caller's array is kept as given, so later changes to its elements change the targets; a
     * null element throws NullPointerException on the first write.
     */
    private final OutputStream[] streams;

    public TeeOutputStream(OutputStream... streams) {
        // Only a null array is refused; an empty one makes every write a no-op.
        if (streams == null) throw new IllegalArgumentException("streams cannot be null.");
        this.streams = streams;
    }

    /**
     * Each stream receives the same int, and by the OutputStream contract only its low eight bits
     * are written.
     */
    @Override
    public final void write(int b) throws IOException {
        for (int i = 0; i < this.streams.length;) {
            // The lock covers one stream at a time, never all of them, so two concurrent tee
            // writes can reach different streams in different orders.
            synchronized (this.streams[i]) {
                this.streams[i].write(b);
            }

            i++;
        }
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        // The same offset and length go to every stream; range checks are left to each stream's
        // own write.
        for (int i = 0; i < this.streams.length;) {
            synchronized (this.streams[i]) {
                this.streams[i].write(bytes, offset, length);
            }

            i++;
        }
    }

    // Resolves an invokedynamic call site: arg3 holds the encoded owner class, method name
    // and descriptor, decoded with a key taken from arg1.
    private static Object bootstrap(Object arg0, Object arg1, Object arg2, Object arg3) {
        char array[] = null;
        int num1 = 0, num2 = 0;
        Object obj = null;
        int state = 0;
        Exception error = null;
        // A single pass: state is 2 once the try starts, so a caught exception ends in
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
                // Accepts the key as char[] or, after a failed cast, as a String.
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
                // Four 32-bit key words from chars 0..7, low char first; a shorter key throws.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                int state3 = 0;
                Exception error3 = null;
                char data[];
                // The record is decoded in place when it is a char[], and on a copy when it is a
                // String.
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
                // Every eight chars, 48 rounds remix a, b, c and d with the key, and each char is
                // XORed with one of their halves.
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
                // Reads the class-name length at index 1 and the method-name length right after
                // the class name; the descriptor takes the remaining chars.
                Class<?> clas = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                // The static marker picks findStatic, and every other value picks findVirtual.
                switch (data[0]) {
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) arg0).findStatic(clas, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), TeeOutputStream.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) arg0).findVirtual(clas, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), TeeOutputStream.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the call-site type in arg2 before it is fixed in the call
                // site.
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
