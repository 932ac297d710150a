package app.launcher;

final class FlagResetTask implements java.lang.Runnable {
	private FileUpdater owner;
	
	FlagResetTask (FileUpdater updater) {
		owner = updater;
	}
	
	@Override
	public final void run () {
		// Clears the busy flag of the owning updater's launcher.
		owner.launcher.busy = false;
	}
}
