package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Shows the launcher's frame; batch runs have none. */
public final class LauncherWindowRunner implements Runnable {
	private Launcher launcher;

	public LauncherWindowRunner (Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public final void run () {
		if (launcher.frame != null) launcher.frame.setVisible(true);
	}
}
