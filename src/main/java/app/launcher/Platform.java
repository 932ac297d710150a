package app.launcher;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Static helpers: the operating system, the screen scale, the data folder, files, errors and easing. */
public final class Platform {
	public static final boolean isMac = System.getProperty("os.name").contains("OS X");
	public static final boolean isWindows = System.getProperty("os.name").contains("Windows");
	public static final boolean isLinux = System.getProperty("os.name").contains("Linux");
	/** The screen's scale, 1 where there is no screen. */
	public static final float uiScale = screenScale();

	private static float screenScale () {
		try {
			return (float)GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
				.getDefaultTransform().getScaleX();
		} catch (Throwable ignored) {
			return 1;
		}
	}

	/** A file in the launcher's data folder, its parent folders made. On Linux, system is ignored. */
	public static File getDataFile (String name, boolean system) {
		File folder = new File(System.getProperty("user.home"), ".spine");
		if (system && !isLinux) folder = new File(isWindows ? System.getenv("ALLUSERSPROFILE") : "/Users/Shared", "Spine");
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		return file;
	}

	/** The installed update file for a version. */
	public static File getUpdatesFile (String version) {
		return getDataFile("updates/" + version, false);
	}

	/** The trimmed text of the data file version.txt, or null. */
	public static String readVersion () {
		try {
			return readFile(getDataFile("version.txt", false)).trim();
		} catch (IOException ignored) {
			return null;
		}
	}

	public static String readFile (File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** True if the throwable or any of its causes is of the type. */
	public static boolean hasCause (Throwable ex, Class type) {
		for (; ex != null; ex = ex.getCause())
			if (type.isInstance(ex)) return true;
		return false;
	}

	public static File canonicalFile (File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException ignored) {
			return file.getAbsoluteFile();
		}
	}

	public static String canonicalPath (File file) {
		return canonicalFile(file).getPath();
	}

	public static float easeInSine (float start, float end, float t) {
		return start + (end - start) * (1 - (float)Math.cos(t * Math.PI / 2));
	}

	public static float easeOutSine (float start, float end, float t) {
		return start + (end - start) * (float)Math.sin(t * Math.PI / 2);
	}

	public static float easeInOutQuart (float start, float end, float t) {
		float eased = t < .5f ? 8 * t * t * t * t : 1 - (float)Math.pow(-2 * t + 2, 4) / 2;
		return start + (end - start) * eased;
	}

	/** Moves current toward target by a step of minStep to maxStep per second, never past target. */
	public static float smoothDamp (float current, float target, float minStep, float maxStep, float smoothTime, float delta) {
		float distance = target - current;
		float step = Math.abs(distance) * Math.min(1, delta / smoothTime);
		step = Math.max(minStep * delta, Math.min(maxStep * delta, step));
		if (step >= Math.abs(distance)) return target;
		return current + Math.signum(distance) * step;
	}
}
