/*
 * A NinePatchFrame built from a launcher and a name, which also keeps that launcher in its own
 * field.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

public final class LauncherBaseFile extends NinePatchFrame {

   private Launcher launcher;

   public LauncherBaseFile(final Launcher _launcher, final String _name) {
      super(_launcher, _name);
      this.launcher = _launcher;
   }
}
