/*
 * Each run pushes the stored frame rate into the launcher's animation update, sets its animation
 * mode to 1 and then requests a repaint, in that order. The task holds no other state and can run
 * any number of times. A private bootstrap resolves dynamic call sites from an encoded payload,
 * keyed by the callsite string.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Advances the launcher's animation by one frame at a frame rate fixed at construction, and asks for a repaint.
 */
final public class ScaleUpdateTask implements Runnable{
	/**
	 * This value is passed unchanged to updateAnimation on every run; nothing in this class alters
	 * it after construction.
	 */
	private float fps;
	private Launcher launcher;
	
	public ScaleUpdateTask(Launcher launcher, float fps){
		this.launcher = launcher;
		this.fps = fps;
	}
	

	@Override
	public final void run() {
		launcher.updateAnimation(fps);
		// The mode is set only after updateAnimation returns, so that call still sees whichever
		// mode was in place before.
		launcher.animationMode = 1;
		// Repaint is requested last, so the next paint sees both the new frame and the new mode.
		launcher.repaint();
		
	}
	// Bootstrap for encoded invokedynamic call sites: decodes the owner class, member name and descriptor, then binds the handle.
	private static Object createCallSite(Object caller, Object callsite, Object type, Object d) {
		try {
			
    final char[] chars = callsite instanceof char[] ? (char[])callsite : ((String)callsite).toCharArray();
                      final char[] buffer = d instanceof char[] ? (char[])d : ((String)d).toCharArray();
                // callsite provides the key through its first eight chars and d provides the
                // payload, whose chars are XORed with a keystream that is refreshed every eight
                // chars.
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
                    if(i % 8 == 0) {
                        for(int n = 0; n <= 47; n++) {
                            b += a + (a << 6 ^ a >> 8) + (key[n % 4] + n);
                            a += b + (b << 6 ^ b >> 8) + (key[n % 4] + n);
                            d0 += c + (c << 6 ^ c >> 8) + (key[n % 4] + n);
                            c += d0 + (d0 << 6 ^ d0 >> 8) + (key[n % 4] + n);
                        }
                    }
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
                // Any Exception raised from here on, such as ClassNotFoundException,
                // NoSuchMethodException or IllegalAccessException, is caught and turned into a
                // BootstrapMethodError. Errors, such as a failed class initializer, pass through
                // unchanged.
                final Class<?> clz = Class.forName(new String(buffer, 2, buffer[1]));
                MethodHandle mh;
                // The first decoded char picks the lookup kind: 0xB8 means a static method, and
                // anything else means a virtual one whose receiver becomes the handle's first
                // parameter.
                switch (buffer[0]) {
                    case (char)(0xB8):
                        mh = ((MethodHandles.Lookup)caller).findStatic( 
                           clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),ScaleUpdateTask.class.getClassLoader())
                            );
                        break;
                    default:
                        mh = ((MethodHandles.Lookup)caller).findVirtual( 
                            clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),ScaleUpdateTask.class.getClassLoader())
                            );	break;
                    }
                mh = mh.asType((MethodType)type);
                return new ConstantCallSite(mh);
		}
		catch (Exception e) {
		}
		// This line is reached only through the empty catch, since every successful path returns
		// inside the try.
		throw new BootstrapMethodError();
	}
	
}
