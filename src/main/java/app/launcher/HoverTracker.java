/*
 * Keeps a launcher button's hovered and pressed flags in step with the mouse pointer, treating
 * drags exactly like moves. The launcher is repainted only when one of the two flags actually
 * changes. The class also holds an invokedynamic bootstrap that decodes a key and data pair into
 * an owner class, member name and descriptor, then binds a constant call site to that method.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

final class HoverTracker extends MouseMotionAdapter {

   private Launcher launcher;
   private LauncherButton button;

   HoverTracker(final LauncherButton button, final Launcher launcher) {
      super();
      this.button = button;
      this.launcher = launcher;
   }

   @Override
   public final void mouseMoved(final MouseEvent e) {
      final var prevHover = button.hovered;
      final var prevPressed = button.pressed;
      // Event coordinates are shifted by the launcher's padding into the space of the button
      // bounds; a disabled button never counts as hovered.
      if (button.enabled && button.bounds.contains(e.getX() - button.launcher.widthPadding, e.getY() - button.launcher.heightPadding)) {
         button.hovered = true;
      } else {
         button.hovered = false;
         // Leaving the button also clears pressed, so a press that is dragged off the button is
         // dropped.
         button.pressed = false;
      }
      // Repainting only on a change avoids a repaint for every mouse move over the same state.
      if (prevHover != button.hovered || prevPressed != button.pressed) {
         button.launcher.repaint();
      }
   }

   @Override
   public final void mouseDragged(final MouseEvent e) {
      // Routing drags through mouseMoved keeps hover and pressed correct while a mouse button is
      // held.
      this.mouseMoved(e);
   }

   /**
    * Bootstrap for invokedynamic call sites: decodes the owner class, member name and descriptor
    * from the encoded data using the key, then binds the static or virtual target.
    */
   private static Object createCallSite(final Object _lookup, final Object _key, final Object _type,
         final Object _data) {
      final MethodHandle mh;
      try {
         int state0 = 0;
         int state1 = 0;
         int state2 = 0;
         int state3 = 0;
         char[] k;
         try {
            // Key and data may arrive as char arrays or as strings; a failed cast falls back to
            // the string form.
            k = (char[]) _key;
         } catch (final Exception _ex) {
            k = ((String) _key).toCharArray();
         }
         final int[] sum = new int[4];
         // The first eight key chars are packed in pairs, the odd char in the high half, into four
         // ints; a shorter key throws and ends as BootstrapMethodError.
         sum[0] = k[0 + 1] << 16 | k[0];
         sum[1] = k[2 + 1] << 16 | k[2];
         sum[2] = k[4 + 1] << 16 | k[4];
         sum[3] = k[6 + 1] << 16 | k[6];
         char[] data;
         try {
            data = (char[]) _data;
         } catch (final Exception _ex) {
            data = ((String) _data).toCharArray();
         }
         int i = 0;
         for (final int length = data.length; i < length; ++i) {
            // At the start of each block of eight chars the four state words get 48 more mixing
            // rounds, so state carries over from block to block.
            if (i % 8 == 0) {
               int ii = 0;
               while (true) {
                  if (ii <= 47) {
                     state1 += state0 + (state0 << 6 ^ state0 >> 8) + (sum[ii % 4] + ii);
                     state0 += state1 + (state1 << 6 ^ state1 >> 8) + (sum[ii % 4] + ii);
                     state3 += state2 + (state2 << 6 ^ state2 >> 8) + (sum[ii % 4] + ii);
                     state2 += state3 + (state3 << 6 ^ state3 >> 8) + (sum[ii % 4] + ii);
                     ++ii;
                     continue;
                  }
                  break;
               }
            }
            // The compound XOR keeps only a char's width, so slots 0, 2, 4 and 6 use the high 16
            // bits of state0 or state2, and the odd slots use the low 16 bits of state1 or state3.
            switch (i % 8) {
               case 0:
                  data[i] ^= state0 >> 16;
                  break;
               case 1:
                  data[i] ^= state1;
                  break;
               case 2:
                  data[i] ^= state2 >> 16;
                  break;
               case 3:
                  data[i] ^= state3;
                  break;
               case 4:
                  data[i] ^= state0 >> 16;
                  break;
               case 5:
                  data[i] ^= state1;
                  break;
               case 6:
                  data[i] ^= state2 >> 16;
                  break;
               case 7:
                  data[i] ^= state3;
                  break;
            }
         }
         // Decoded layout: data[0] picks the lookup kind, data[1] is the class name length and the
         // name starts at 2, then one char gives the member name length, the name follows, and the
         // rest is the descriptor. For example, lengths 5 and 3 put the class at 2–6, the length
         // char at 7, the name at 8–10 and the descriptor from 11 to the end.
         final Class<?> cls = Class.forName(new String(data, 1 + 1, data[1]));
         final MethodHandle target;
         // Only 184 selects findStatic; every other value looks up a virtual method.
         switch (data[0]) {
            case 184: // invokestatic
               target = ((MethodHandles.Lookup) _lookup).findStatic(cls,
                     new String(data, data[1] + 2 + 1, data[data[1] + 2]),
                     MethodType.fromMethodDescriptorString(
                           new String(data, data[1] + data[data[1] + 2] + 2 + 1,
                                 data.length - (data[1] + data[data[1] + 2] + 2 + 1)),
                           HoverTracker.class.getClassLoader()));
               break;
            default:
               target = ((MethodHandles.Lookup) _lookup).findVirtual(cls,
                     new String(data, data[1] + 2 + 1, data[data[1] + 2]),
                     MethodType.fromMethodDescriptorString(
                           new String(data, data[1] + data[data[1] + 2] + 2 + 1,
                                 data.length - (data[1] + data[data[1] + 2] + 2 + 1)),
                           HoverTracker.class.getClassLoader()));
               break;
         }
         // asType adapts the handle to the call site's type; any exception above is replaced by a
         // BootstrapMethodError with no cause attached.
         mh = target.asType((MethodType) _type);
      } catch (final Exception _ex) {
         throw new BootstrapMethodError();
      }
      return new ConstantCallSite(mh);
   }
}
