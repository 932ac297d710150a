/*
 * Reports a failed update: run checks whether the stored error's message contains a fixed
 * invalid-response prefix and sets one of two three-line status messages, each with a trailing 0.
 * It then calls the launcher's showCodeEntry. The updater and error are fixed at construction, and
 * the launcher is read through the updater only when run executes. The class also holds the same
 * keyed call-site bootstrap as LauncherField.
 */
package app.launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Tells the user an update failed, then updates launcher state through showCodeEntry(false, true).
 */
final class UpdateFailureHandler
implements Runnable
{
    /**
     * Only its message is read. A null error makes run throw NullPointerException before any
     * status is shown.
     */
    private Throwable error;
    private FileUpdater updater;

    UpdateFailureHandler (FileUpdater updater, Throwable throwable)
    {
        this.updater = updater; error = throwable;
    }

    @Override
    public final void run ()
    {
        String message;
        // A null message becomes the empty string, which never contains the prefix, so it takes
        // the generic branch. contains matches anywhere, so a wrapped message such as
        // "java.io.IOException: Error downloading update, invalid response: ..." still takes the
        // server branch.
        if ((message = (error.getMessage() != null)?error.getMessage() :"").contains("Error downloading update, invalid response: "))
        {
            updater.launcher.setStatusText ("Sorry, the update has failed because the", "server has returned an invalid response.", "Please see spine.log for more information.", 0);
        }
        else
        {
            updater.launcher.setStatusText ("Sorry, the update has failed.", "See spine.log for more information.", "Please check your internet connection and try again.", 0);
        }
        // Called in both branches, after the status text is set.
        updater.launcher.showCodeEntry (false, true);
    }

    private static Object bootstrap(Object lookup, Object key, Object type, Object data)
    {
        try
        {
            int[] state = new int[4];
            int[] keyWords = new int[4];
            char[] keyChars;
            try
            {
                keyChars = (char[]) key;
            }
            catch (Exception castError)
            {
                keyChars = ((String) key).toCharArray();
            }
            // The key must have at least eight chars, since index 7 is read. A shorter key ends as
            // BootstrapMethodError.
            keyWords[0] = (keyChars[1] << 16) | keyChars[0];
            keyWords[1] = (keyChars[3] << 16) | keyChars[2];
            keyWords[2] = (keyChars[5] << 16) | keyChars[4];
            keyWords[3] = (keyChars[7] << 16) | keyChars[6];
            char[] chars;
            try
            {
                chars = (char[]) data;
            }
            catch (Exception castError)
            {
                chars = ((String) data).toCharArray();
            }
            // Decrypts the call site descriptor in place, refreshing the key stream every 8 chars
            for (int index = 0; index < chars.length; index++)
            {
                // Each block of eight chars shares one key stream refresh, so a 20-char payload
                // triggers refreshes at indices 0, 8 and 16.
                if ((index%8) == 0)
                {
                    for (int round = 0; round <= 47; round ++)
                    {
                        state[1] += state[0] + (((state[0] << 6) ^ (state[0] >> 8)) + (keyWords[round%4] + round));
                        state[0] += state[1] + (((state[1] << 6) ^ (state[1] >> 8)) + (keyWords[round%4] + round));
                        state[3] += state[2] + (((state[2] << 6) ^ (state[2] >> 8)) + (keyWords[round%4] + round));
                        state[2] += state[3] + (((state[3] << 6) ^ (state[3] >> 8)) + (keyWords[round%4] + round));
                    }
                }
                switch (index%8)
                {
                    // Cases 0, 2, 4 and 6 take bits 16 to 31 of state[0] or state[2]. Cases 1, 3,
                    // 5 and 7 take bits 0 to 15 of state[1] or state[3].
                    case 0: chars[index] ^= (char)(state[0] >> 16); break;
                    case 1: chars[index] ^= (char)state[1]; break;
                    case 2: chars[index] ^= (char)(state[2] >> 16); break;
                    case 3: chars[index] ^= (char)state[3]; break;
                    case 4: chars[index] ^= (char)(state[0] >> 16); break;
                    case 5: chars[index] ^= (char)state[1]; break;
                    case 6: chars[index] ^= (char)(state[2] >> 16); break;
                    case 7: chars[index] ^= (char)state[3]; break;
                }
            }
            MethodHandle handle;
            // 0xB8 is the invokestatic opcode
            handle = (chars[0] == 0xB8)?
            ((MethodHandles.Lookup) lookup).findStatic(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdateFailureHandler.class.getClassLoader()))
            :((MethodHandles.Lookup) lookup).findVirtual(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdateFailureHandler.class.getClassLoader()));
            // Both the class name and the descriptor types resolve through this class's loader,
            // since single-argument Class.forName uses the caller's loader.
            return new ConstantCallSite(handle.asType((MethodType) type));
        }
        catch (Exception e)
        {
            throw new BootstrapMethodError();
        }
    }
}
