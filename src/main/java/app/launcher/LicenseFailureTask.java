/*
 * Runs when a license or update request fails and decides what the launcher shows next. If the
 * checker was cancelled, it does nothing. In memoryMode it reports that the license server could
 * not be reached. Otherwise, if an installed version exists and is still within a time limit, it
 * starts that version; past the limit, it clears the install. Any case that does not launch ends
 * by showing a message chosen from the error's causes and opening code entry. A static bootstrap
 * method resolves method handles in the same way as in ExitOnCancelDialog.
 */
package app.launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Handles a failed license or update request: shows an error message or falls back to the installed version.
 */
final class LicenseFailureTask implements Runnable {
    /**
     * The failure being handled. Its message and cause chain select the status text shown to the
     * user.
     */
    private Throwable error;
    /**
     * Gives access to the shared cancelled flag, activeVersion and the launcher whose status,
     * loading and install state this task changes.
     */
    private UpdateChecker checker;

    LicenseFailureTask(UpdateChecker checker, Throwable error) {
        this.checker = checker;
        this.error = error;
    }

    @Override
    public final void run() {
        String version;
        // A cancelled check leaves the launcher untouched, so a failure that arrives late cannot
        // overwrite a newer state.
        if (this.checker.cancelled.get()) {
            return;
        }
        // In memoryMode no installed version is tried. Clearing cancelMode lets the cancel button
        // halt the program instead of ignoring the click.
        if (com.esotericsoftware.spine.editor.launcher.Launcher.memoryMode) {
            // The -10 offset is scaled by the launcher for display density before being passed to
            // setStatusText.
            com.esotericsoftware.spine.editor.launcher.Launcher.logMessage("Floating license could not be obtained.");
            this.checker.launcher.setStatusText(null, "Sorry, the license server could not be contacted.",
                    "Please check your internet connection and try again.", -this.checker.launcher.scaleY(10.0F));
            this.checker.launcher.cancelMode = false;
            // Clearing loading together with cancelMode ends the loading state while the license
            // message stays on screen.
            this.checker.launcher.loading = false;
            return;
        }
        // The installed version is copied into a local so that the same value is both tested for
        // null and passed to startLoad.
        if ((version = this.checker.launcher.installedVersion) != null) {
            // The update-check note is only set when activeVersion is null; the launch decision below
            // does not depend on it.
            if (this.checker.activeVersion == null) {
                this.checker.launcher.loadMessage = "Update check failed.";
            }
            long now = System.currentTimeMillis();
            // The start time is 1023481 plus hardwareId parsed as a long. A non-numeric hardwareId
            // throws NumberFormatException out of run.
            long start = 1023481L + Long.parseLong(this.checker.launcher.hardwareId);
            // essentialMode selects the longer of the two limits, in milliseconds, because it is
            // compared with a difference of currentTimeMillis values.
            long limit = com.esotericsoftware.spine.editor.launcher.Launcher.essentialMode ? 31631040000L : 5720544000L;
            // The installed version may still be started while within the allowed period.
            if (now - start <= limit) {
                this.checker.launcher.startLoad(version, null, 0L);
                return;
            }
            // This runs only when the limit has passed. The code then falls through to the error
            // message and code entry below.
            this.checker.launcher.clearInstall();
        }
        // A null message becomes an empty string so that contains() below cannot throw.
        String message = (this.error.getMessage() != null) ? this.error.getMessage() : "";
        // The order matters. A ConnectException anywhere in the cause chain counts as a connect
        // timeout only if the top-level message mentions it. A read timeout is checked next, and
        // any other error gets the generic text.
        if (Platform.hasCause(this.error, ConnectException.class) && message.contains("Connection timed out")) {
            this.checker.launcher.setStatusText("Sorry, connecting to the server has timed out.", "Please check your internet connection and any",
                    "firewall settings that may be blocking Spine.", 0);
        } else if (Platform.hasCause(this.error, SocketTimeoutException.class)) {
            this.checker.launcher.setStatusText(null, "Sorry, reading from the server has timed out.",
                    "Please check your internet connection and try again.", this.checker.launcher.scaleY(-10.0F));
        } else {
            this.checker.launcher.setStatusText("Sorry, the server could not be contacted.", "Please check your internet connection and any",
                    "firewall settings that may be blocking Spine.", 0);
        }
        // Code entry opens after every failure path that did not launch or return early.
        this.checker.launcher.showCodeEntry(false, true);
    }

    /**
     * This works the same way as ExitOnCancelDialog.bootstrap, except that descriptor types are
     * resolved with this class's loader. It fails with BootstrapMethodError on any lookup or
     * decoding error.
     */
    private static Object bootstrap(Object lookup, Object key, Object callType, Object encoded) {
        char[] unusedChars = (char[]) null;
        int i = 0;
        int j = 0;
        Object object = null;
        byte state = 0;
        Exception exception = null;
        // The loop is entered once. On an exception, state is already 2, so the loop exits and the
        // error is thrown without its cause.
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                state = 2;
                int m = 0, p = 0, n = 0, q = 0;
                int[] keyWords = new int[4];
                byte keyState = 0;
                Exception keyError = null;
                char[] keyChars;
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
                // Each char is XORed in place with part of a four-int state that is reseeded every
                // eight chars from the four key words built just above.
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
                // data[0] picks the lookup kind, data[1] gives the class-name length, and the
                // method name and descriptor follow the class name.
                Class<?> clazz = Class.forName(new String(data, 2, (char) data[1]));
                switch (data[0]) {
                    case 184:
                        methodHandle = ((MethodHandles.Lookup) lookup).findStatic(clazz,
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data,
                                        data[1] + data[data[1] + 2] + 3, data.length - (data[1]
                                                + data[data[1] + 2] + 3)),
                                        LicenseFailureTask.class.getClassLoader()));
                        break;
                    default:
                        methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(clazz,
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data,
                                        data[1] + data[data[1] + 2] + 3, data.length - (data[1]
                                                + data[data[1] + 2] + 3)),
                                        LicenseFailureTask.class.getClassLoader()));
                        break;
                }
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
