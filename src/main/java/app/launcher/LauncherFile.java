/*
 * A File for the given URI that also keeps the launcher; File's URI rules apply on construction.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.io.File;
import java.net.URI;

public final class LauncherFile extends File {

   private Launcher launcher;

   public LauncherFile(final Launcher _launcher, final URI _uri) {
      super(_uri);
      this.launcher = _launcher;
   }
}
