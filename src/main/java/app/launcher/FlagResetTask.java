package app.launcher;

final class FlagResetTask implements java.lang.Runnable {
	private FileUpdater owner;
	
	FlagResetTask (FileUpdater updater) {
		owner = updater;
	}
	
	@Override
	public final void run () {
		// Clears the cancelMode flag of the owning updater's launcher.
		owner.launcher.cancelMode = false;
	}
}
