/*
 * Runs a given Runnable on the AWT event dispatch thread each time a java.util.Timer fires,
 * blocking the timer thread until it finishes. A private bootstrap decodes an encoded payload into
 * an owner class, a member name and a method descriptor, then links the call site to that method.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.EventQueue;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.TimerTask;

final public class EdtInvokeTask extends TimerTask{
	private Runnable runnable;
	private Launcher launcher;
	
	public EdtInvokeTask(Launcher launcher, Runnable runnable){
		this.launcher = launcher;
		this.runnable = runnable;
	}
	

	@Override
	public final void run() {
		try {
			// invokeAndWait blocks the timer thread until the runnable has finished on the event
			// dispatch thread, so a slow runnable delays later tasks on the same Timer.
			EventQueue.invokeAndWait(runnable);
		}
		catch (Throwable e) {
			// Catching Throwable, including InterruptedException and the InvocationTargetException
			// that wraps a failure in the runnable, keeps it from escaping run. Escaping would end
			// the Timer's thread and stop its other tasks; instead the stack trace goes to
			// standard output.
			e.printStackTrace(System.out);
		}
	}
	// Bootstrap for encoded invokedynamic call sites: decodes the owner class, member name and descriptor, then binds the handle.
	private static Object createCallSite(Object caller, Object callsite, Object type, Object d) {
		try {
			
    final char[] chars = callsite instanceof char[] ? (char[])callsite : ((String)callsite).toCharArray();
                      // The payload comes from d, and a char[] is decoded in place, so the
                      // caller's array holds the decoded chars afterwards.
                      final char[] buffer = d instanceof char[] ? (char[])d : ((String)d).toCharArray();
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
                // Decoded layout: char 0 is a kind tag, char 1 is the class-name length L, then
                // comes the name. At L+2 sits the member-name length M, the member name starts at
                // L+3, and the descriptor fills the remaining chars. With L=5, M=3 and 20 chars,
                // the class name is chars 2 to 6, M sits at 7, the member name is 8 to 10, and the
                // descriptor is the last 9 chars, since 20-(5+3+3)=9.
                final Class<?> clz = Class.forName(new String(buffer, 2, buffer[1]));
                MethodHandle mh;
                switch (buffer[0]) {
                    case (char)(0xB8):
                        mh = ((MethodHandles.Lookup)caller).findStatic( 
                           clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),EdtInvokeTask.class.getClassLoader())
                            );
                        break;
                    default:
                        mh = ((MethodHandles.Lookup)caller).findVirtual( 
                            clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),EdtInvokeTask.class.getClassLoader())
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
