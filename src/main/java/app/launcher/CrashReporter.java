/*
 * Routes launcher errors and crash reports. setupLogging installs a default uncaught-exception
 * handler and copies standard output and error into a log file. handleError first works around one
 * known AWT screen-device failure. Otherwise it hands the error to reporterClass's static uncaught
 * method when one is set, or logs the error once and shows an ErrorDialog on the event thread.
 * submitReport likewise prefers reporterClass's submit method and otherwise starts a
 * CrashReporter2. bootstrap turns an encoded method description into a constant call site.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class CrashReporter {
	/**
	 * Checked only on submitReport's fallback path; when reporterClass is set, submissions go to
	 * it whatever this flag holds.
	 */
	public static boolean reportEnabled = true;
	/**
	 * Set once under lock and never cleared here, so every later error that reaches the default
	 * path of handleError is dropped without any output.
	 */
	private static boolean handlingError;
	static boolean ready = true;
	static final Object lock = new Object();
	/**
	 * When non-null, its public static uncaught(Throwable) and submit(String, Throwable, boolean)
	 * methods replace the built-in handling. Any failure of those calls falls back to it. Volatile
	 * because both entry points read it without taking lock.
	 */
	static volatile Class reporterClass;
	
	public static void setupLogging () {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		try {
			// Both tee streams write to this one file stream, and the PrintStreams autoflush, so
			// the console and the log stay in step. If opening fails, the original streams stay in
			// place.
			FileOutputStream fos = new FileOutputStream(Platform.getDataFile("spine.log", false));
			System.setOut(new PrintStream(new TeeOutputStream(System.out, fos), true));
			System.setErr(new PrintStream(new TeeOutputStream(System.err, fos), true));
		} catch (Throwable t) {
			System.out.println("ERROR: Unable to set log streams.");
			t.printStackTrace(System.out);
		}
		System.out.println("Spine Launcher 3.8.75");
		System.out.println("Example Studio (C) 2013-2019 | http://studio.example");
	}
	
	public static void handleError (Throwable ex) {
		StackTraceElement[] trace;
		// The length test runs before trace[0] is read. The trace is fetched only when the
		// exception is an ArrayIndexOutOfBoundsException.
		if (ex instanceof ArrayIndexOutOfBoundsException
				&& (trace = ex.getStackTrace()).length > 1
				&& trace[0].getClassName().equals("sun.awt.Win32GraphicsEnvironment")
				&& trace[0].getMethodName().equals("getDefaultScreenDevice")) {
			try {
				// First, call getScreenDevice() to reset the GraphicsEnvironment instance so getDefaultScreenDevice()
				// will work again.
				getScreenDevice();
				// Then, call "sun.awt.windows.WToolkit.displayChanged()".
				final Class<?> toolkitClass = Class.forName("sun.awt.windows.WToolkit");
				// Looked up with no parameters and invoked with a null receiver, so the target
				// must be a static no-argument method.
				Method displayChanged = toolkitClass.getDeclaredMethod("displayChanged");
				displayChanged.invoke(null);
				// Lastly, toggle the maximized state of the root frame to refresh it.
				Frame owner = JOptionPane.getRootFrame();
				// One toggle leaves the frame as it started: a normal frame goes maximized and
				// then normal, and a maximized frame goes normal and then maximized again.
				if (owner.isShowing() && owner instanceof JFrame) {
					boolean maximized = owner.getExtendedState() == JFrame.MAXIMIZED_BOTH;
					if (!maximized)
						owner.setExtendedState(JFrame.MAXIMIZED_BOTH);
					owner.setExtendedState(JFrame.NORMAL);
					if (maximized) owner.setExtendedState(JFrame.MAXIMIZED_BOTH);
				}
			} catch (Throwable em) {
				// Every failure here is only logged, including the RuntimeException from
				// getScreenDevice when no devices exist. handleError still returns, so this error
				// never reaches the reporter or the dialog.
				System.out.println("ERROR: Display change workaround failed.");
				em.printStackTrace(System.out);
			}
			return;
		}
		
		if (reporterClass != null) {
			try {
				// getMethod finds only public methods, and invoking with a null receiver needs a
				// static one. An exception thrown by the handler itself also falls through to the
				// default path.
				reporterClass.getMethod("uncaught", Throwable.class).invoke(null, ex);
				return;
			} catch (Throwable ignored) {
			}
		}
		// Test and set happen together under lock, so when several threads fail at once only one
		// prints and opens a dialog.
		synchronized (lock) {
			if (handlingError) return;
			handlingError = true;
		}
		System.out.println("ERROR: An unexpected error has occurred:");
		ex.printStackTrace(System.out);
		// In batch mode, halt ends the process at once with status 1 and skips shutdown hooks, so
		// no dialog appears.
		if (Launcher.options.runBatch) {
			Runtime.getRuntime().halt(1);
		}
		String version = Launcher.versionString;
		// The dialog is built and shown later on the AWT event thread, not on the thread that
		// failed.
		EventQueue.invokeLater(new ErrorDialog(ex, version));
	}
	
	public static void submitReport (String text, Throwable ex, String version, boolean exitAfter) {
		if (reporterClass != null) {
			try {
				// The delegate receives text, the exception and exitAfter, but not version.
				reporterClass.getMethod("submit", String.class, Throwable.class,
					boolean.class).invoke(null, text, ex, exitAfter);
				return;
			} catch (Throwable ignored) {
			}
		}
		if (!CrashReporter.reportEnabled) return;
		new CrashReporter2(version, text, ex, exitAfter).start();
	}
	
	/** Retrieves the default screen device, resetting the GraphicsEnvironment instance if an
	 * ArrayIndexOutOfBoundsException occurs. */
	private static GraphicsDevice getScreenDevice () {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			return ge.getDefaultScreenDevice();
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Screen display changed and caused error.");
			try {
				Class<?> graphicsEnvClass = GraphicsEnvironment.class;
				Field localEnv = graphicsEnvClass.getDeclaredField("localEnv");
				localEnv.setAccessible(true);
				// Clearing the cached static environment makes the next
				// getLocalGraphicsEnvironment call build a new instance.
				localEnv.set(null, null);
				try {
					Class<?> fontManagerClass = Class.forName("sun.font.FontManager");
					Class<?> compositeFontClass = Class.forName("sun.font.CompositeFont");
					
					Field compFonts = fontManagerClass.getDeclaredField("compFonts");
					compFonts.setAccessible(true);
					int numCompFonts = 20;
					// The font tables are replaced with 20 empty slots and a zero count. A failure
					// here is ignored on its own, so the environment reset still takes effect.
					compFonts.set(null, Array.newInstance(compositeFontClass, numCompFonts));
					
					Field maxCompFont = fontManagerClass.getDeclaredField("maxCompFont");
					maxCompFont.setAccessible(true);
					maxCompFont.setInt(null, 0);
				} catch (Throwable ignore) {
				}
				ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			} catch (Throwable t) {
			}
			
			try {
				// If any reset step failed, ge is still the old instance and this repeats the
				// original call.
				return ge.getDefaultScreenDevice();
			} catch (ArrayIndexOutOfBoundsException e2) {
				System.err.println("Changing the private field didn't work");
				// Last resort: return the first of all screen devices. An empty list throws
				// RuntimeException.
				GraphicsDevice[] devices = ge.getScreenDevices();
				int len = devices.length;
				if (len == 0) throw new RuntimeException("No valid graphics devices");
				return devices[0];
			}
		}
	}
	
	/** Resolves an encoded call site: decodes the data with the key and looks up the static or virtual method it
	 * describes. */
	private static Object bootstrap (Object lookup, Object keyData, Object callType, Object encoded) {
		int attempt = 0;
		// attempt becomes 2 before any work, so the body runs once. An Exception jumps to
		// continue, the loop test then fails, and BootstrapMethodError is thrown.
		while (attempt == 0) {
			MethodHandle target;
			try {
				attempt = 2;
				int a1 = 0, b1 = 0, c1 = 0, d1 = 0;
				int[] key = new int[4];
				char[] keyChars;
				// The key may be given as a char array or as a String.
				try {
					keyChars = (char[])keyData;
				} catch (Exception notChars) {
					keyChars = ((String)keyData).toCharArray();
				}
				// Each key word packs two chars, with the odd-indexed one in the high 16 bits. The
				// key therefore needs at least 8 chars; fewer cause an index exception and end in
				// BootstrapMethodError.
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];
				char[] data;
				try {
					data = (char[])encoded;
				} catch (Exception notChars) {
					data = ((String)encoded).toCharArray();
				}
				for (int i = 0, s = data.length; i < s; i++) {
					// Before every 8-char block, 48 rounds mix the four accumulators with the key.
					// The accumulators carry over between blocks, so each block depends on all the
					// blocks before it.
					if (i % 8 == 0) for (int j = 0; j <= 47; j++) {
						b1 += a1 + (a1 << 6 ^ a1 >> 8) + (key[j % 4] + j);
						a1 += b1 + (b1 << 6 ^ b1 >> 8) + (key[j % 4] + j);
						d1 += c1 + (c1 << 6 ^ c1 >> 8) + (key[j % 4] + j);
						c1 += d1 + (d1 << 6 ^ d1 >> 8) + (key[j % 4] + j);
					}
					// Positions 0, 2, 4 and 6 use the high 16 bits of a1 or c1. Positions 1, 3, 5
					// and 7 use the low 16 bits of b1 or d1, which the char cast keeps.
					switch (i % 8) {
						case 0:
							data[i] = (char) (a1 >> 16 ^ data[i]); break;
						case 1:
							data[i] = (char) (b1 ^ data[i]); break;
						case 2:
							data[i] = (char) (c1 >> 16 ^ data[i]); break;
						case 3:
							data[i] = (char) (d1 ^ data[i]); break;
						case 4:
							data[i] = (char) (a1 >> 16 ^ data[i]); break;
						case 5:
							data[i] = (char) (b1 ^ data[i]); break;
						case 6:
							data[i] = (char) (c1 >> 16 ^ data[i]); break;
						case 7:
							data[i] = (char) (d1 ^ data[i]); break;
						default:
							break;
					}
				}
				// Decoded layout: data[0] selects the lookup kind, data[1] is the class-name
				// length and the name starts at index 2, the next char is the method-name length,
				// and the rest is the method descriptor. For example, data[1] = 5 puts the name
				// length at index 7 and the name at 8; a name length of 3 starts the descriptor at
				// 11.
				Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
				MethodHandle handle;
				switch (data[0]) {
					case 0xb8: // invokestatic
						handle = ((MethodHandles.Lookup)lookup).findStatic(
							targetClass,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
								CrashReporter.class.getClassLoader()
							)
						);
						break;
					default:
						handle = ((MethodHandles.Lookup)lookup).findVirtual(
							targetClass,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
								CrashReporter.class.getClassLoader()
							)
						);
						break;
				}
				// asType adapts the handle to the call site's type; a mismatch throws and ends in
				// BootstrapMethodError.
				target = handle.asType((MethodType)callType);
			} catch (Exception e) {
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}
}
