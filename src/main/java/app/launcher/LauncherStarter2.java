/*
 * Runnable whose run only constructs a new Launcher and ignores the LookAndFeelInitializer passed
 * to its constructor.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

final class LauncherStarter2 implements Runnable {
   private LookAndFeelInitializer owner;

   LauncherStarter2(LookAndFeelInitializer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      new Launcher();
   }
}
