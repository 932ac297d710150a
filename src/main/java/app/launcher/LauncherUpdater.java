/*
 * Reacts to clicks by cancelling a pending operation on the launcher, then loading the installed
 * version, resetting the install or reporting that the update was cancelled. Every decision reads
 * and writes fields of the Launcher given to the constructor, which is also passed to the
 * superclass. A separate static method has the shape of an invokedynamic bootstrap: it decrypts an
 * encoded char sequence with a key and resolves it to a method handle wrapped in a constant call
 * site.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LauncherUpdater extends LauncherButton {

    /**
     * Held so onClick can read and change the launcher's cancel, version and status state.
     */
    private Launcher launcher;

    public LauncherUpdater(Launcher launcher, String label, int x, int y, int width, int height) {
        super(launcher, label, x, y, width, height);
        this.launcher = launcher;
    }

    @Override
    final void onClick() {
        AtomicBoolean atomicBoolean;
        String str;
        // Clicks do nothing unless the launcher is in cancel mode.
        if ((this.launcher.cancelMode)) {
            // The flag is taken and nulled before it is set, so a second click finds null and only
            // sets the cancelled status.
            if ((atomicBoolean = this.launcher.cancelFlag) != null) {
                this.launcher.cancelFlag = null;
                atomicBoolean.set(true);
                // With an installed version the install is either reset or loaded; with none, only
                // submitCode runs.
                if ((str = this.launcher.installedVersion) != null) {
                    // Throws NumberFormatException if hardwareId is null or not numeric; past the
                    // limit chosen by essentialMode, state is reset instead of launching.
                    if (System.currentTimeMillis() - (1023481L + Long.parseLong(this.launcher.hardwareId)) > (Launcher.essentialMode ? 31631040000L : 5720544000L)) {
                        this.launcher.clearInstall();
                        this.launcher.submitCode();
                        return;
                    }
                    this.launcher.startLoad(str, null, 0L);
                    return;
                }
                this.launcher.submitCode();
                return;
            }
            // Reached in cancel mode when no flag is pending, for example after an earlier click
            // already took it.
            this.launcher.statusText = "Update cancelled.";
        }
    }

    /** Resolves an encoded method reference into a constant call site. */
    private static Object bootstrap(Object lookup, Object keySource, Object type, Object encoded) {
        MethodHandle handle;
        try {
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            // Each key int joins two chars of keySource, the odd-index char as the high 16 bits
            // and the even one as the low 16 bits, so chars 0x0001 and 0x0002 give key[0] =
            // 0x00020001; fewer than eight chars ends in BootstrapMethodError.
            int[] key = new int[4];
            char[] keyChars;
            // A char[] is used directly, and a failed cast falls back to reading the value as a
            // String.
            try {
                keyChars = (char[]) keySource;
            } catch (Exception e) {
                keyChars = ((String) keySource).toCharArray();
            }
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] data;
            try {
                // A char[] argument is decrypted in place, so the caller's array is changed.
                data = (char[]) encoded;
            } catch (Exception e) {
                data = ((String) encoded).toCharArray();
            }
            int length = data.length;
            for (int index = 0; index < length; index++) {
                // Before each block of eight chars the four state words go through 48 more mixing
                // rounds that fold in the key; the state carries over between blocks and is never
                // reset.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Even positions XOR with the high 16 bits of s0 or s2, and odd positions with the
                // low 16 bits of s1 or s3 through the char cast.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (s0 >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (s1 ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (s2 >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (s3 ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (s0 >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (s1 ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (s2 >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (s3 ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // Char 1 holds the class name length n, the name follows from char 2, char n+2 holds
            // the method name length m, and the descriptor follows; with n=3 and m=4 the method
            // name is chars 6 to 9 and the descriptor starts at 10.
            Class owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            // Only the marker U+00B8 selects findStatic, and any other value uses findVirtual.
            switch (data[0]) {
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), LauncherUpdater.class.getClassLoader()));
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), LauncherUpdater.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the call-site type; this failure, like any lookup or
            // parse failure, becomes a BootstrapMethodError with no cause attached.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        // The constant call site keeps this target permanently once linked.
        return new ConstantCallSite(handle);
    }
}
