/*
 * Builds the launcher's text field and, while constructing it, computes the launcher's
 * downloadSize by reflectively invoking the launcher's declared free(long) method on C_7 and ORing
 * in Launcher.isVirtualMachine(). LauncherSize stores its launcher before creating this field,
 * then installs the field as codeField. A static bootstrap turns a keyed character payload into a
 * class, method name and descriptor, and binds a constant call site to the matching method handle.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import javax.swing.JTextField;

/**
 * Text field whose constructor also sets the launcher's downloadSize.
 */
final class LauncherField extends JTextField
{
    /**
     * Only read during construction, to reach its launcher.
     */
    private LauncherSize size;

    LauncherField (LauncherSize size, String text, int columns)
    {
        super (text, columns);
        this.size = size;
        try
        {
            // getDeclaredMethod looks only at the launcher's exact runtime class, not its
            // superclasses, and setAccessible allows invoking a method that is not public.
            Method freeMethod;
            (freeMethod = this.size.launcher.getClass().getDeclaredMethod("free", long.class)).setAccessible(true);
            // The Long result is unboxed before the OR with isVirtualMachine(). A null return throws
            // NullPointerException.
            this.size.launcher.downloadSize = ((Long)freeMethod.invoke(this.size.launcher, this.size.launcher.C_7)) | Launcher.isVirtualMachine();
        }
        catch (Throwable e)
        {
            // Reflection failures, including an exception thrown by free itself (wrapped as
            // InvocationTargetException), escape as a RuntimeException with the cause kept.
            // LauncherSize's constructor then fails and codeField is not set.
            throw new RuntimeException (e);
        }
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
            // Packs the first eight key chars into four ints, with the odd char in the high half:
            // chars 0x0001 and 0x0002 give 0x00020001. A key shorter than eight chars throws here
            // and ends as BootstrapMethodError.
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
                if ((index%8) == 0)
                {
                    // state starts at zero and is never reset, so each block's 48 rounds continue
                    // from the previous block's state.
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
            // Payload layout: chars[0] picks static or virtual, and chars[1] is the class name
            // length L, with the name starting at index 2. chars[L+2] is the method name length N,
            // with the name starting at L+3, and the descriptor runs from L+N+3 to the end. With
            // L=3 and N=4, the descriptor starts at index 10.
            MethodHandle handle;
            // 0xB8 is the invokestatic opcode
            handle = (chars[0] == 0xB8)?
            ((MethodHandles.Lookup) lookup).findStatic(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LauncherField.class.getClassLoader()))
            :((MethodHandles.Lookup) lookup).findVirtual(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LauncherField.class.getClassLoader()));
            return new ConstantCallSite(handle.asType((MethodType) type));
        }
        catch (Exception e)
        {
            // The cause is dropped, so a bad key, a short payload and a missing class all surface
            // the same way.
            throw new BootstrapMethodError();
        }
    }
}
