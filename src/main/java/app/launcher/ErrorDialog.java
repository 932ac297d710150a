package app.launcher;

import javax.swing.JOptionPane;

/** Shows an unexpected error, then sends the report, which ends the program. */
final class ErrorDialog implements Runnable {
	private Throwable error;
	private String version;

	ErrorDialog (Throwable error, String version) {
		this.error = error;
		this.version = version;
	}

	@Override
	public final void run () {
		String message = "An unexpected error has occurred.";
		JOptionPane.showMessageDialog(null, message + "\n" + error, "Error", JOptionPane.ERROR_MESSAGE);
		CrashReporter.submitReport(message, error, version, true);
	}
}
