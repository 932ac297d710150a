/*
 * Shows a launcher button that exits the process unless it runs on the expected Java runtime, and
 * passes each click on to the launcher's code submission. A private bootstrap decodes an encoded
 * string into a class, a member name and a descriptor, then binds the matching method handle for a
 * dynamic call site.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

final public class CheckedLauncher extends LauncherButton {
	private Launcher launcher;
	
	public CheckedLauncher (Launcher launcher, String label, int x, int y, int width, int height) {
		super(launcher, label, x, y, width, height);
		this.launcher = launcher;
		// The process continues if either the SpineJava system property is set or
		// BuildFlags.bundled is true; otherwise System.exit(1) ends the JVM before this
		// constructor returns.
		if(System.getProperty("SpineJava") == null && !BuildFlags.bundled){
			Launcher.logMessage("Please use the Java runtime bundled with Spine.");
			System.exit(1);
		}
	}

	@Override
	final void onClick() {
		// Each click goes to the same Launcher instance that was handed to the superclass.
		launcher.submitCode();
	}
	// Bootstrap for encoded invokedynamic call sites: decodes the owner class, member name and descriptor, then binds the handle.
	private static Object createCallSite(Object caller, Object callsite, Object type, Object d) {
		try {
			
    final char[] chars = callsite instanceof char[] ? (char[])callsite : ((String)callsite).toCharArray();
                      final char[] buffer = d instanceof char[] ? (char[])d : ((String)d).toCharArray();
                // Four 32-bit key words come from the first eight chars of callsite, with the odd
                // char in the high half and the even char in the low half. A callsite shorter than
                // eight chars therefore fails with an index error.
                final int[] key = new int[4];
                key[0] = chars[1] << 16 | chars[0];
                key[1] = chars[3] << 16 | chars[2];
                key[2] = chars[5] << 16 | chars[4];
                key[3] = chars[7] << 16 | chars[6];
                int a = 0;
                int b = 0;
                int c = 0;
                int d0 = 0;
                for(int i = 0, l = buffer.length; i < l; i++) {
                    // At every eighth char the four state words are stirred through 48 rounds,
                    // mixing in the key words in turn along with the round index. The state is
                    // never reset, so each block of eight depends on every block before it.
                    if(i % 8 == 0) {
                        for(int n = 0; n <= 47; n++) {
                            b += a + (a << 6 ^ a >> 8) + (key[n % 4] + n);
                            a += b + (b << 6 ^ b >> 8) + (key[n % 4] + n);
                            d0 += c + (c << 6 ^ c >> 8) + (key[n % 4] + n);
                            c += d0 + (d0 << 6 ^ d0 >> 8) + (key[n % 4] + n);
                        }
                    }
                    // Each char is XORed with 16 bits of one state word: the high half of a or c,
                    // or the low half of b or d0. The pattern repeats for positions 4 to 7, and
                    // because of XOR, decoding and encoding are the same steps.
                    switch(i % 8){
                    case 0:
                        buffer[i] ^= a >> 16;
                        break;
                    case 1:
                        buffer[i] ^= b;
                        break;
                    case 2:
                        buffer[i] ^= c >> 16;
                        break;
                    case 3:
                        buffer[i] ^= d0;
                        break;
                    case 4:
                        buffer[i] ^= a >> 16;
                        break;
                    case 5:
                        buffer[i] ^= b;
                        break;
                    case 6:
                        buffer[i] ^= c >> 16;
                        break;
                    case 7:
                        buffer[i] ^= d0;
                        break;
                    }
                }
                final Class<?> clz = Class.forName(new String(buffer, 2, buffer[1]));
                MethodHandle mh;
                switch (buffer[0]) {
                    case (char)(0xB8):
                        mh = ((MethodHandles.Lookup)caller).findStatic( 
                           clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),CheckedLauncher.class.getClassLoader())
                            );
                        break;
                    default:
                        mh = ((MethodHandles.Lookup)caller).findVirtual( 
                            clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),CheckedLauncher.class.getClassLoader())
                            );	break;
                    }
                mh = mh.asType((MethodType)type);
                return new ConstantCallSite(mh);
		}
		catch (Exception e) {
		}
		throw new BootstrapMethodError();
	}

}
