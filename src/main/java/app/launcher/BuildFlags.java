package app.launcher;

/** What this build is for. It is not the bundled build, so the OK button asks for the SpineJava property. */
public final class BuildFlags {
	public static final boolean windows = Platform.isWindows;
	public static final boolean mac = Platform.isMac;
	public static final boolean linux = Platform.isLinux;
	public static final boolean alternateBuild = false;
	public static final boolean bundled = false;
}
