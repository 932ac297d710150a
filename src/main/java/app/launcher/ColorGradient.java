package app.launcher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** 256 colors from one color to another. */
public final class ColorGradient {
	public final List<Color> colors = new ArrayList<Color>(256);

	public ColorGradient (Color from, Color to) {
		for (int i = 0; i < 256; i++) {
			float t = i / 255f;
			colors.add(new Color(Math.round(from.getRed() + (to.getRed() - from.getRed()) * t),
				Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * t),
				Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * t)));
		}
	}
}
