/*
 * Adapts the launcher's submitCode into a Runnable: each time run executes, it reads the launcher
 * from the checker's launcher field and calls submitCode with no arguments. It carries the same
 * static bootstrap as LauncherField. That bootstrap decodes a character payload with a key-driven
 * stream and links a constant call site to the named static or virtual method.
 */
package app.launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Runnable form of the launcher's submitCode routine, reached through the checker.
 */
final class LauncherStarter
implements Runnable
{
    private IntegrityChecker checker;

    LauncherStarter (IntegrityChecker checker)
    {
        this.checker = checker;
    }

    @Override
    public final void run ()
    {
        // A null checker or launcher throws NullPointerException. Nothing is caught, so exceptions
        // from submitCode reach whoever runs this.
        checker.launcher.submitCode ();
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
            // Only the first eight key chars are used, so any further chars in a longer key have
            // no effect.
            keyWords[0] = (keyChars[1] << 16) | keyChars[0];
            keyWords[1] = (keyChars[3] << 16) | keyChars[2];
            keyWords[2] = (keyChars[5] << 16) | keyChars[4];
            keyWords[3] = (keyChars[7] << 16) | keyChars[6];
            char[] chars;
            try
            {
                // When data is a char[], the caller's array is decoded in place. A String is first
                // copied by toCharArray.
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
                    for (int round = 0; round <= 47; round ++)
                    {
                        // The four int words update in pairs, each from its partner's shifted and
                        // XORed value plus a key word and the round number. int overflow wraps, as
                        // Java defines.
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
            // Any chars[0] other than 0xB8 selects findVirtual, so the target is then an instance
            // method whose receiver becomes the handle's first parameter.
            MethodHandle handle;
            // 0xB8 is the invokestatic opcode
            handle = (chars[0] == 0xB8)?
            ((MethodHandles.Lookup) lookup).findStatic(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LauncherStarter.class.getClassLoader()))
            :((MethodHandles.Lookup) lookup).findVirtual(Class.forName(new String(chars, 2, chars[1])), new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), LauncherStarter.class.getClassLoader()));
            // asType must succeed against the call site's type. Otherwise the
            // WrongMethodTypeException is caught and rethrown as BootstrapMethodError.
            return new ConstantCallSite(handle.asType((MethodType) type));
        }
        catch (Exception e)
        {
            throw new BootstrapMethodError();
        }
    }
}
