/*
 * Describes an image by its filename, pixel size and named crop rectangles, without holding any
 * pixel data. A description comes either from probing an image stream for its size or from an XML
 * index that lists many images, each with optional subrect children. Crop rects read from XML go
 * through addCropRect, the same check used by callers adding them directly.
 */
package nl.zalrerio.game.image;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zalrerio.common.Log;
import nl.zalrerio.common.io.ImageInfo;
import nl.zalrerio.common.xml.XmlElement;
import nl.zalrerio.common.xml.XmlReader;
import nl.zalrerio.common.xml.XmlUtil;

import org.xml.sax.SAXException;

public class ImageDesc {

	private final String filename;
	private final int width, height;
	/**
	 * Kept in insertion order; ids are not checked for duplicates.
	 */
	private final List<CropRect> subRects;
	
	public ImageDesc(String fn, int w, int h) {
		this.filename = fn;
		this.width = w;
		this.height = h;
		this.subRects = new ArrayList<CropRect>(0);
	}
	
	public static ImageDesc fromImageFile(String filename, InputStream in)
		throws IOException
	{
		ImageInfo ii = new ImageInfo();
		ii.setInput(in);
		// Only the size is taken from the probe; a failed check becomes an IOException.
		if (!ii.check()) {
			throw new IOException("Unknown image format");
		}
		return new ImageDesc(filename, ii.getWidth(), ii.getHeight());
	}
		
	public static Map<String, ImageDesc> fromXML(String pathPrefix, InputStream in) {
		Map<String, ImageDesc> map = new HashMap<String, ImageDesc>();
		
		XmlReader reader = new XmlReader();
		try {
			// Images are read from the children of the document's first element; that element's
			// own name is not checked.
			XmlElement root = reader.read(in).getFirstElementChild();
			for (XmlElement imageE : root.getChildren("image")) {
				String filename = imageE.getAttribute("filename");
				// A missing width or height becomes 0, and addCropRect then refuses any subrect
				// with a positive width or height for that image.
				int width = XmlUtil.getIntAttribute(imageE, "width", 0);
				int height = XmlUtil.getIntAttribute(imageE, "height", 0);
				
				// Names missing, starting with '!' or containing '#' (with the prefix) are skipped.
				// '#' is also refused in crop ids.
				if (filename == null || filename.startsWith("!") || (pathPrefix + filename).indexOf('#') >= 0) {
					Log.warning("Invalid image entry: "+filename);
					continue;
				}
				// The prefixed name is the map key, so a later entry with the same name replaces
				// the earlier one.
				filename = pathPrefix + filename;
				
				ImageDesc img = new ImageDesc(filename, width, height);
				map.put(img.getFilename(), img);
				
				for (XmlElement subrectE : imageE.getChildren("subrect")) {
					boolean error = false;
					String id = subrectE.getAttribute("id");
					try {
						String rectString = subrectE.getAttribute("rect");
						// rect is "x,y,width,height" with optional spaces, e.g. "0, 16, 32, 32";
						// any other count of parts, or a part that is not a number, marks the
						// entry bad.
						String rp[] = (rectString != null ? rectString.split(",") : new String[0]);
						if (id == null || rp.length != 4) {
							error = true;
						} else {
							Rectangle rect = new Rectangle(
									Integer.parseInt(rp[0].trim()), Integer.parseInt(rp[1].trim()),
									Integer.parseInt(rp[2].trim()), Integer.parseInt(rp[3].trim()));
							img.addCropRect(id, rect);
						}
					} catch (Exception e) {
						// Also catches the IllegalArgumentException from addCropRect, so one bad
						// subrect is logged and skipped while the image itself is kept.
						error = true;
					}
					if (error) {
						Log.warning("Invalid subrect entry in image ("+filename+"): "+id);
					}
				}
			}
		} catch (SAXException se) {
			// After a parse or read failure the images gathered so far are still returned.
			Log.error(se);
		} catch (IOException ioe) {
			Log.error(ioe);
		}
		
		return map;
	}
	
	//Functions
	public CropRect addCropRect(String id, Rectangle r) {
		// A rect is accepted when the id has no '#', x and y are non-negative, and its width and
		// height are each no larger than the image's.
		if (id == null || id.indexOf('#') >= 0 || r.x < 0 || r.y < 0
				|| r.width > width || r.height > height)
		{
			throw new IllegalArgumentException();
		}
		
		CropRect cr = new CropRect(id, r);
		subRects.add(cr);
		return cr;
	}
	
	//Getters
	public String getFilename() { return filename; }
	
	public int getWidth() { return width; }
	
	public int getHeight() { return height; }
	
	public Collection<CropRect> getCropRects() {
		// Read-only view backed by the live list, so rects added later show through.
		return Collections.unmodifiableCollection(subRects);
	}
		
	//Inner Classes
	public static class CropRect {
		
		private final String id;
		private final Rectangle rect;
		
		public CropRect(String id, Rectangle r) {
			this.id = id;
			// Rectangle is mutable, so it is copied here and in getRect, and callers cannot change
			// the stored rect.
			this.rect = new Rectangle(r);
		}
		
		//Getters
		public String getId() { return id; }
		
		public Rectangle getRect() {
			return new Rectangle(rect);
		}
		
	}
	
}
