/*
 * Runnable that passes the held FileUpdater's label to its launcher's setStatus, with the first
 * two arguments null.
 */
package app.launcher;

final class ActionRunnable implements Runnable {
	private FileUpdater context;

	ActionRunnable (FileUpdater context) {
		this.context = context;
	}

	@Override
	public final void run () {
		context.launcher.setStatus(null, null, context.label);
	}
}
