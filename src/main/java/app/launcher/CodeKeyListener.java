package app.launcher;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Enter in the code field submits the code when OK or Retry is enabled. */
public final class CodeKeyListener extends KeyAdapter {
	private Launcher launcher;

	public CodeKeyListener (Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public final void keyPressed (KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER && (launcher.okEnabled || launcher.retryEnabled)) launcher.submitCode();
	}
}
