// Stand-in for the maker's utility library class nl.zalrerio.common.components.GuiUtil (not served
// by any registry).
package nl.zalrerio.common.components;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

public class GuiUtil {

	/**
	 * Switches the default screen to the display mode closest to the size, where the screen
	 * allows changing it.
	 * @return <code>true</code> when the mode was changed.
	 */
	public static boolean trySetDisplayMode(Dimension size) {
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (!gd.isDisplayChangeSupported()) {
			return false;
		}
		DisplayMode current = gd.getDisplayMode();
		DisplayMode best = null;
		long bestDist = Long.MAX_VALUE;
		for (DisplayMode dm : gd.getDisplayModes()) {
			long dw = dm.getWidth() - size.width, dh = dm.getHeight() - size.height;
			long dist = 4 * (dw * dw + dh * dh);
			// Among modes of one size, the current bit depth and refresh rate win.
			if (dm.getBitDepth() != current.getBitDepth()) dist++;
			if (dm.getRefreshRate() != current.getRefreshRate()) dist++;
			if (dist < bestDist) {
				best = dm;
				bestDist = dist;
			}
		}
		if (best == null || best.equals(current)) {
			return false;
		}
		try {
			gd.setDisplayMode(best);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

}
