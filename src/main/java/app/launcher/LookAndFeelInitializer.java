package app.launcher;

import javax.swing.UIManager;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Sets the look and feel on the event thread, then creates the launcher. */
public final class LookAndFeelInitializer implements Runnable {
	@Override
	public final void run () {
		String laf = Launcher.options.laf;
		if (laf == null || Launcher.setLookAndFeel(laf) == null) Launcher.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		new LauncherStarter2(this).run();
	}
}
