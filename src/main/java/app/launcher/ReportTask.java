/*
 * Shows a ConnectThread's current message as the launcher's status while a connection attempt is
 * still in progress. bootstrap resolves encoded call sites from a key and an encoded method
 * description.
 */
package app.launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

final class ReportTask implements java.lang.Runnable {
	/**
	 * Supplies both the launcher and the message; run reads them when it executes, not when the
	 * task is built.
	 */
	private ConnectThread owner;
	
	ReportTask (ConnectThread thread) {
		owner = thread;
	}
	
	@Override
	public final void run () {
		// Does nothing once the check is no longer connecting. Only the third status argument is
		// supplied.
		if (!owner.launcher.connecting) return;
		owner.launcher.setStatus(null, null, owner.message);
	}
	
	/** Resolves an encoded call site: decodes the data with the key and looks up the static or virtual method it
	 * describes. */
	private static Object bootstrap (Object lookup, Object keyData, Object callType, Object encoded) {
		int attempt = 0;
		// Since attempt is set to 2 at once, there is never a second pass. A failed decode or
		// lookup reaches continue and then BootstrapMethodError.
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
				// Key chars are paired low-then-high into four ints, so a key shorter than 8 chars
				// fails here.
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
					// The accumulators are re-mixed for 48 rounds at the start of each 8-char
					// block and are never reset between blocks.
					if (i % 8 == 0) for (int j = 0; j <= 47; j++) {
						b1 += a1 + (a1 << 6 ^ a1 >> 8) + (key[j % 4] + j);
						a1 += b1 + (b1 << 6 ^ b1 >> 8) + (key[j % 4] + j);
						d1 += c1 + (c1 << 6 ^ c1 >> 8) + (key[j % 4] + j);
						c1 += d1 + (d1 << 6 ^ d1 >> 8) + (key[j % 4] + j);
					}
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
				// Class-name length is at index 1 and the name begins at 2. The method-name length
				// follows the class name, and everything after the method name is the descriptor.
				Class<?> targetClass = Class.forName(new String(data, 2, data[1]));
				MethodHandle handle;
				switch (data[0]) {
					case 0xb8: // invokestatic
						handle = ((MethodHandles.Lookup)lookup).findStatic(
							targetClass,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
								ReportTask.class.getClassLoader()
							)
						);
						break;
					default:
						handle = ((MethodHandles.Lookup)lookup).findVirtual(
							targetClass,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
								new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)),
								ReportTask.class.getClassLoader()
							)
						);
						break;
				}
				// Converts the found handle to the requested call-site type; an incompatible type
				// throws and ends in BootstrapMethodError.
				target = handle.asType((MethodType)callType);
			} catch (Exception e) {
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}
}
