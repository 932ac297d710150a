/*
 * Holds a Launcher reference in a NativeLoader subclass, after running NativeLoader's constructor.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

public final class LauncherHolder extends NativeLoader {
   private Launcher launcher;

   public LauncherHolder(Launcher launcher) {
      super();
      this.launcher = launcher;
   }
}
