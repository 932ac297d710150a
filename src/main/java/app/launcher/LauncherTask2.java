/*
 * Wraps one call to Launcher.loadUpdate, with its arguments captured at construction, as a
 * Runnable. A static bootstrap method also resolves method handles for invokedynamic call sites.
 * It XORs an encoded char sequence with a keystream derived from a key, then reads a class name, a
 * member name and a descriptor out of the plain text.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class LauncherTask2 implements Runnable {
   /**
    * Passed unchanged as the third argument of loadUpdate; no range is checked here.
    */
   private long fileSize;
   private String activeVersion;
   private String licenseUrl;
   private Launcher launcher;

   public LauncherTask2(Launcher launcher, String activeVersion, String licenseUrl, long fileSize) {
      this.launcher = launcher;
      this.activeVersion = activeVersion;
      this.licenseUrl = licenseUrl;
      this.fileSize = fileSize;
   }

   @Override
   public final void run() {
      // Reads the fields captured by the constructor, so every run repeats the same load with the
      // same arguments.
      this.launcher.loadUpdate(this.activeVersion, this.licenseUrl, this.fileSize);
   }

   /**
    * Returns a ConstantCallSite bound to a static or virtual method, adapted to callType. attempt
    * is already 2 when the catch continues the loop, so the loop body runs at most once and any
    * failure ends in BootstrapMethodError.
    */
   private static Object bootstrap(Object lookup, Object keySource, Object callType, Object encoded) {
      int attempt = 0;
      while (attempt == 0) {
         MethodHandle handle;
         try {
            attempt = 2;
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] keyWords = new int[4];
            char[] key;
            try {
               // keySource may be a char[] or a String; a failed cast is caught and the String
               // path is used instead.
               key = (char[])keySource;
            } catch (Exception notChars) {
               key = ((String)keySource).toCharArray();
            }

            // Packs the first eight key chars into four ints, with the odd char in the high half:
            // chars 'a','b' give 0x00620061. A key shorter than eight chars throws, which surfaces
            // as BootstrapMethodError.
            keyWords[0] = key[1] << 16 | key[0];
            keyWords[1] = key[3] << 16 | key[2];
            keyWords[2] = key[5] << 16 | key[4];
            keyWords[3] = key[7] << 16 | key[6];
            char[] data;
            try {
               // A char[] argument is decoded in place, so the caller's array is overwritten.
               data = (char[])encoded;
            } catch (Exception notChars) {
               data = ((String)encoded).toCharArray();
            }

            int length = data.length;
            for (int index = 0; index < length; index++) {
               // The four state words are stirred for 48 rounds before each block of eight chars,
               // so the keystream for chars 8..15 builds on the rounds already run for chars 0..7.
               if (index % 8 == 0) {
                  for (int round = 0; round <= 47; round++) {
                     stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keyWords[round % 4] + round);
                     stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keyWords[round % 4] + round);
                     stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keyWords[round % 4] + round);
                     stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keyWords[round % 4] + round);
                  }
               }

               // Each char is XORed with 16 bits of a state word: positions 0, 2, 4 and 6 use the
               // upper half of A or C, and positions 1, 3, 5 and 7 use the lower half of B or D.
               switch (index % 8) {
                  case 0:
                     data[index] = (char)(stateA >> 16 ^ data[index]);
                     break;
                  case 1:
                     data[index] = (char)(stateB ^ data[index]);
                     break;
                  case 2:
                     data[index] = (char)(stateC >> 16 ^ data[index]);
                     break;
                  case 3:
                     data[index] = (char)(stateD ^ data[index]);
                     break;
                  case 4:
                     data[index] = (char)(stateA >> 16 ^ data[index]);
                     break;
                  case 5:
                     data[index] = (char)(stateB ^ data[index]);
                     break;
                  case 6:
                     data[index] = (char)(stateC >> 16 ^ data[index]);
                     break;
                  case 7:
                     data[index] = (char)(stateD ^ data[index]);
                     break;
                  default:
                     break;
               }
            }

            // In the decoded layout, data[1] is the class name length and the class name starts at
            // index 2; the char after it holds the method name length, then comes the name, then
            // the descriptor runs to the end. With data[1]=5 and a name length of 3, the class
            // occupies 2..6, the name occupies 8..10 and the descriptor starts at 11.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            switch (data[0]) {
               case '\u00b8':
                  target = ((MethodHandles.Lookup)lookup)
                        .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3)), LauncherTask2.class.getClassLoader()));
                  break;
               default:
                  target = ((MethodHandles.Lookup)lookup)
                        .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3)), LauncherTask2.class.getClassLoader()));
                  break;
            }

            // Adapts the found handle to the call site's type; an incompatible type throws and
            // becomes BootstrapMethodError.
            handle = target.asType((MethodType)callType);
         } catch (Exception failure) {
            continue;
         }

         return new ConstantCallSite(handle);
      }

      throw new BootstrapMethodError();
   }
}
