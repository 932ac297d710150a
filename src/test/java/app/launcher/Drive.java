package app.launcher;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Starts the launcher as its main does, then takes steps behind its checks, printing what the window shows and any dialog
 * (which it closes). Run by the tests as a separate process: Drive STEP... -- LAUNCHER_ARGUMENT... */
public class Drive {
	static volatile String shown = "";

	public static void main (String[] args) throws Exception {
		int split = Arrays.asList(args).indexOf("--");
		Thread watcher = new Thread(Drive::watch);
		watcher.setDaemon(true);
		watcher.start();
		Launcher.main(Arrays.copyOfRange(args, split + 1, args.length));
		while (Launcher.instance == null)
			Thread.sleep(20);
		for (String step : Arrays.copyOf(args, split))
			step(Launcher.instance, step.split("=", 2)[0], step.contains("=") ? step.split("=", 2)[1] : "");
		System.out.println("DONE");
		Runtime.getRuntime().halt(0);
	}

	static void step (Launcher launcher, String name, String value) throws Exception {
		String[] values = value.split(",");
		switch (name) {
		case "wait":
			for (long end = System.currentTimeMillis() + 60000; !shown.contains(value);) {
				if (System.currentTimeMillis() > end) {
					System.out.println("TIMEOUT waiting for: " + value);
					Runtime.getRuntime().halt(3);
				}
				Thread.sleep(20);
			}
			return;
		case "sleep":
			Thread.sleep(Long.parseLong(value));
			return;
		case "empty":
			new FileOutputStream(Platform.getUpdatesFile(value)).close();
			return;
		case "throw":
			new Thread(() -> {
				throw new IllegalStateException("Thrown by the test.");
			}).start();
			return;
		}
		EventQueue.invokeAndWait( () -> {
			try {
				switch (name) {
				case "type" -> launcher.codeField.getDocument().insertString(launcher.codeField.getDocument().getLength(), value, null);
				case "enter" -> {
					for (KeyListener listener : launcher.codeField.getKeyListeners())
						listener.keyPressed(new KeyEvent(launcher.codeField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				}
				case "click" -> { // OK and Retry share a place, as do Cancel and Close. Painting enables the buttons shown.
					launcher.paintImmediately(0, 0, launcher.getWidth(), launcher.getHeight());
					int x = launcher.scaleX(value.equals("OK") || value.equals("Retry") ? 256 + 28 : 319 + 28) + launcher.widthPadding;
					int y = launcher.scaleY(283 + 11) + launcher.heightPadding;
					for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
						launcher.dispatchEvent(new MouseEvent(launcher, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
				}
				case "submit" -> launcher.submitCode();
				case "batch" -> Launcher.options.runBatch = true;
				case "load" -> launcher.startLoad(values[0], null, values.length > 1 ? Long.parseLong(values[1]) : 0);
				case "download" -> launcher.startDownload(values[0], values[1]);
				default -> throw new IllegalArgumentException(name);
				}
				show(launcher);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	static String field (Launcher launcher, String name) throws Exception {
		Field field = Launcher.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String)field.get(launcher);
	}

	/** Prints the window's text and state when they have changed, and the text of any dialog, which it then closes. */
	static void show (Launcher launcher) throws Exception {
		String now = "SHOWN: " + field(launcher, "titleText") + " | " + field(launcher, "line1Text") + " | " + field(launcher, "line2Text")
			+ " | " + launcher.statusText + " | field " + launcher.codeField.isVisible() + " " + launcher.codeField.getText() + " | ok "
			+ launcher.okEnabled + " | retry " + launcher.retryEnabled + " | cancel " + launcher.cancelMode + " | window "
			+ (launcher.frame != null && launcher.frame.isDisplayable());
		if (!now.equals(shown)) System.out.println(shown = now);
		for (Window window : Window.getWindows()) {
			if (!(window instanceof JDialog) || !window.isShowing()) continue;
			JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
			System.out.println("DIALOG: " + ((JDialog)window).getTitle() + ": " + pane.getMessage());
			window.dispose();
		}
	}

	static void watch () {
		while (true) {
			try {
				Thread.sleep(20);
				Launcher launcher = Launcher.instance;
				if (launcher != null) EventQueue.invokeAndWait( () -> {
					try {
						show(launcher);
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
}
