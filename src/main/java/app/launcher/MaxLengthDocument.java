/*
 * Limits a Swing text document's length and leaves the rest of PlainDocument's behaviour in place.
 * A private bootstrap decodes an encoded payload and binds a static or virtual method handle for a
 * dynamic call site.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final public class MaxLengthDocument extends PlainDocument{
	private Launcher launcher;
	
	public MaxLengthDocument(Launcher launcher){
		this.launcher=launcher;
	}

	// Rejects any insert that would make the text longer than 32 characters.
	@Override
	public final void insertString( int offset,  String  str, AttributeSet attr ) throws BadLocationException 
	{
		// A null string inserts nothing rather than reaching the superclass.
		if (str == null) return;

		// The whole string is either kept or dropped, never cut. With 30 chars present, a 3-char
		// paste gives 33 and is ignored without error, while a 2-char paste reaches exactly 32 and
		// is accepted. When typing over a selection, AbstractDocument.replace removes the
		// selection first, so this check sees the shorter length.
		if ((getLength() + str.length()) <= 32) {
			super.insertString(offset, str, attr);
		}
	}
	// Bootstrap for encoded invokedynamic call sites: decodes the owner class, member name and descriptor, then binds the handle.
	private static Object createCallSite(Object caller, Object callsite, Object type, Object d) {
		try {
			
    final char[] chars = callsite instanceof char[] ? (char[])callsite : ((String)callsite).toCharArray();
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
                // Class.forName with one argument loads and initializes the class through this
                // class's own loader.
                final Class<?> clz = Class.forName(new String(buffer, 2, buffer[1]));
                MethodHandle mh;
                // A tag of 0xB8 selects findStatic and any other tag selects findVirtual. Both
                // resolve the descriptor through this class's loader and apply the access rules of
                // the caller lookup.
                switch (buffer[0]) {
                    case (char)(0xB8):
                        mh = ((MethodHandles.Lookup)caller).findStatic( 
                           clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),MaxLengthDocument.class.getClassLoader())
                            );
                        break;
                    default:
                        mh = ((MethodHandles.Lookup)caller).findVirtual( 
                            clz,
                            new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)),MaxLengthDocument.class.getClassLoader())
                            );	break;
                    }
                // asType adapts the handle to the call site's expected type and throws a
                // WrongMethodTypeException, caught below, when the types cannot be converted.
                mh = mh.asType((MethodType)type);
                // A ConstantCallSite fixes its target, so the call site links once and this
                // decoding is not repeated for it.
                return new ConstantCallSite(mh);
		}
		catch (Exception e) {
		}
		throw new BootstrapMethodError();
	}


}
