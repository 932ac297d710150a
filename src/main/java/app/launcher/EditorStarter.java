package app.launcher;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Run every 16 ms while loading: loads the editor from the update file, shows the progress, then starts the editor. */
public final class EditorStarter implements Runnable {
	private Launcher launcher;
	private String message, version;
	private long startTime, fileSize;
	private File file;
	private Class editorClass;

	public EditorStarter (Launcher launcher, String activeVersion, long startTime, String message, String version, File file,
		String licenseUrl, long fileSize) {
		this.launcher = launcher;
		this.startTime = startTime;
		this.message = message;
		this.version = version;
		this.file = file;
		this.fileSize = fileSize;
	}

	@Override
	public final void run () {
		try {
			if (editorClass == null) editorClass = new URLClassLoader(new URL[] {file.toURI().toURL()}, Launcher.class.getClassLoader())
				.loadClass("com.esotericsoftware.spine.editor.Editor");
			float progress = Math.min(1, (System.currentTimeMillis() - startTime) / 1000f);
			launcher.progress = progress;
			launcher.setStatus(null, null, message + (int)(progress * 100) + "%");
			launcher.repaint();
			if (progress < 1) return;
			Launcher.versionString = version;
			launcher.cancelTask();
			if (launcher.frame != null) launcher.frame.dispose();
			editorClass.getMethod("main", String[].class).invoke(null, (Object)Launcher.options.args);
		} catch (Throwable ex) {
			launcher.cancelTask();
			launcher.validateUpdateFile("Unable to start:", ex, file, fileSize);
			CrashReporter.handleError(ex);
		}
	}
}
