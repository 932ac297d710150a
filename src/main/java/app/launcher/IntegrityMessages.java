package app.launcher;

public final class IntegrityMessages {
	/** Message containing "integrity check failed". */
	public static String shortMessage = "Integrity check failed";
	/** Message starting with "Spine integrity check failed." */
	public static String spineMessage = "Spine integrity check failed.";
	/**
	 * Message starting with "ERROR: Spine integrity check failed.", built from spineMessage when the
	 * class loads, so later changes to spineMessage don't reach it.
	 */
	public static String errorMessage = "ERROR: " + spineMessage;
	public static String reinstallMessage = "Please reinstall Spine.";

}
