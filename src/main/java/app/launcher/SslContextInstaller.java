package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** The pressed button frame. No key store is bundled, so no SSL context is installed. */
public final class SslContextInstaller extends NinePatchFrame {
	private Launcher launcher;

	public SslContextInstaller (Launcher launcher, String name, char[] password) {
		super(launcher, name);
		this.launcher = launcher;
	}
}
