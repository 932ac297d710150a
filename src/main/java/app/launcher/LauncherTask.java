/*
 * A LauncherButton whose click forwards to the launcher's submitCode. The launcher goes to the
 * LauncherButton constructor and is also kept in this class's own field for onClick. The static
 * bootstrap, the same in form as LauncherField's, decodes a keyed character payload into a class,
 * method name and descriptor, and returns a ConstantCallSite bound to that method.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Button whose click hands control to the launcher's submitCode routine.
 */
public final class LauncherTask extends LauncherButton
{
    private Launcher launcher;

    public LauncherTask(Launcher launcher, String label, int x, int y, int width, int height)
    {
        super(launcher, label, x, y, width, height);
        // Set only after super returns, so onClick must not run before construction finishes or it
        // sees null.
        this.launcher = launcher;
    }

    @Override
    final void onClick ()
    {
        // Exceptions from submitCode are not caught here and reach the caller of onClick.
        launcher.submitCode ();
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
                // A key that is neither a char[] nor a String makes this cast throw too, and the
                // outer catch turns that into BootstrapMethodError.
                keyChars = ((String) key).toCharArray();
            }
            keyWords[0] = (keyChars[1] << 16) | keyChars[0];
            keyWords[1] = (keyChars[3] << 16) | keyChars[2];
            keyWords[2] = (keyChars[5] << 16) | keyChars[4];
            keyWords[3] = (keyChars[7] << 16) | keyChars[6];
            char[] chars;
            try
            {
                // data is decoded in place, so a char[] payload is left holding the decoded text
                // after this call.
                chars = (char[]) data;
            }
            catch (Exception castError)
            {
                chars = ((String) data).toCharArray();
            }
            // Decrypts the call site descriptor in place, refreshing the key stream every 8 chars
            for (int index = 0; index < chars.length; index++)
            {
                if ((index%8) == 0)
                {
                    // The key stream is refreshed before chars 0, 8, 16 and so on. Each refresh
                    // runs 48 rounds that cycle through the four key words by round%4 and add the
                    // round index.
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
                    // Within a block, positions i and i+4 are XORed with the same 16-bit slice,
                    // since state only changes at the start of a block.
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
            ((MethodHandles.Lookup) lookup).findStatic(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LauncherTask.class.getClassLoader()))
            :((MethodHandles.Lookup) lookup).findVirtual(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LauncherTask.class.getClassLoader()));
            // The resulting site is fixed: later calls never re-run this bootstrap or re-decode
            // the payload.
            return new ConstantCallSite(handle.asType((MethodType) type));
        }
        catch (Exception e)
        {
            throw new BootstrapMethodError();
        }
    }
}
