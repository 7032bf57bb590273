// Stand-in for the maker's utility library class nl.zalrerio.common.io.ImageInfo (not served by any
// registry): an image's size read from its header, through the JDK's ImageIO readers.
package nl.zalrerio.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageInfo {

	private InputStream in;
	private int width, height;

	public void setInput(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the header of the input; the pixels are not decoded. The input is not closed.
	 * @return <code>true</code> when the format is known and the size was read.
	 */
	public boolean check() {
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(in);
			if (iis == null) {
				return false;
			}
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
				if (!readers.hasNext()) {
					return false;
				}
				ImageReader reader = readers.next();
				try {
					reader.setInput(iis, true, true);
					width = reader.getWidth(0);
					height = reader.getHeight(0);
				} finally {
					reader.dispose();
				}
				return true;
			} finally {
				iis.close();
			}
		} catch (IOException ioe) {
			return false;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
