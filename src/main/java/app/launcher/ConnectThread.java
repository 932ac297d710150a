package app.launcher;

import java.awt.EventQueue;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Shows the connecting message if the check is still connecting after about a second. */
public final class ConnectThread extends Thread {
	final Launcher launcher;
	final String message;

	public ConnectThread (Launcher launcher, String name, String message) {
		super(name);
		this.launcher = launcher;
		this.message = message;
	}

	@Override
	public final void run () {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignored) {
		}
		EventQueue.invokeLater(new ReportTask(this));
	}
}
