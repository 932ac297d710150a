package app.launcher;

import java.io.File;

public final class Util {
	public static String canonicalPathOf (String path) {
		return Platform.canonicalPath(new File(path));
	}
}
