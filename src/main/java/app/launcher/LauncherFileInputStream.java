/*
 * A FileInputStream that opens the named file and keeps the launcher; construction throws
 * FileNotFoundException when the file cannot be opened for reading.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class LauncherFileInputStream extends FileInputStream {

   private Launcher launcher;

   public LauncherFileInputStream(final Launcher _launcher, final String _filename)
         throws FileNotFoundException {
      super(_filename);
      this.launcher = _launcher;
   }
}
