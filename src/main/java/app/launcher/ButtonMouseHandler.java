package app.launcher;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Presses a button on a press inside it and clicks it on a release inside it. */
final class ButtonMouseHandler extends MouseAdapter {
	private Launcher launcher;
	private LauncherButton button;

	ButtonMouseHandler (LauncherButton button, Launcher launcher) {
		this.button = button;
		this.launcher = launcher;
	}

	private boolean inside (MouseEvent e) {
		return button.enabled && button.bounds.contains(e.getX() - launcher.widthPadding, e.getY() - launcher.heightPadding);
	}

	@Override
	public final void mousePressed (MouseEvent e) {
		if (!inside(e)) return;
		button.pressed = true;
		launcher.repaint();
	}

	@Override
	public final void mouseReleased (MouseEvent e) {
		if (!button.pressed) return;
		button.pressed = false;
		launcher.repaint();
		if (inside(e)) button.onClick();
	}
}
