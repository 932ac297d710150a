/*
 * Draws a launcher button inside scaled bounds; the constructor scales position and size through
 * the launcher and registers a HoverTracker and ButtonMouseHandler on it. draw paints nothing
 * unless enabled, then picks the down, over or up frame, checking pressed before hovered, and
 * centers the label.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class LauncherButton {
	private String label;
	final Rectangle bounds;
	boolean hovered;
	boolean pressed;
	/**
	 * Starts false, so the button is not drawn until a caller sets it.
	 */
	public boolean enabled;
	final Launcher launcher;
	private int textX;

	public LauncherButton(Launcher launcher, String label, int x, int y, int width, int height) {
		this.launcher = launcher;
		textX = -1;
		this.label = label;
		bounds = new Rectangle(launcher.scaleX(x), launcher.scaleY(y), launcher.scaleX(width),
				launcher.scaleY(height));
		launcher.addMouseMotionListener(new HoverTracker(this, launcher));
		launcher.addMouseListener(new ButtonMouseHandler(this, launcher));
	}

	public final void draw(Graphics g) {
		if(!enabled)
			return;
		g.setColor(Color.WHITE);
		NinePatchFrame frame = pressed ? launcher.downButton : hovered ? launcher.overButton : launcher.upButton;
		frame.drawFrame(g, bounds.x, bounds.y, bounds.width, bounds.height);
		// The centered label position is computed once, on first draw.
		if(textX == -1) {
			int textWidth = launcher.fontMetrics.stringWidth(label);
			// Integer halves: width 100 and text width 37 give 50 - 18 = 32, so odd widths round
			// down before Math.round sees them.
			textX = bounds.x + Math.round(bounds.width / 2 - textWidth / 2);
		}
		int textY = bounds.y + bounds.height / 2 + launcher.ascent / 2 - launcher.scaleY(2.0F);
		// Moves the label down one scaled unit while pressed.
		if(pressed) textY += launcher.scaleY(1.0F);
		g.drawString(label, textX, textY);
	}

	void onClick() {
	}

}
