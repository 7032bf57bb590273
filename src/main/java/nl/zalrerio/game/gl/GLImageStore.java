/*
 * Caches textures loaded from image files under the "img/" prefix, packed textures built from
 * generated pixels, text renderers and GL buffer objects, and hands out GLImage handles by id.
 * init must run before any loading, because it reads the img.xml descriptions and creates the
 * texture loader and glyph producer. Each update disposes buffer refs whose resource is gone and
 * installs pixels that the background loader has finished. While the summed texture memory is over
 * budget, it also evicts cached textures and renderers that have been idle past the cleanup time.
 * Images are held weakly, so once one is collected, cleanupGarbage disposes the texture rect for
 * its id.
 */
package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.media.opengl.GL2ES1;

import nl.zalrerio.game.Log;
import nl.zalrerio.game.ResourceManager;
import nl.zalrerio.game.image.ImageDesc;
import nl.zalrerio.game.text.FontManager;
import nl.zalrerio.game.text.GlyphProducer;
import nl.zalrerio.game.text.TextRenderer;
import nl.zalrerio.game.text.TextRendererKey;
import nl.zalrerio.game.text.TextStyle;

public class GLImageStore {

	private ResourceManager resourceManager;
	private GLInfo glInfo;
	private Map<String, GLTexture> textures;
	private Map<String, ImageDesc> imageDescs;
	private Map<String, ImageRef> images;
	/**
	 * Eviction candidates, rebuilt on every update and polled in GarbageComparator order.
	 */
	private PriorityQueue<GLCached> potentialGarbage;
	/**
	 * Textures that the next cleanupGarbage disposes and then cleans up with a GL context.
	 */
	private List<GLTexture> garbage;
	private GlyphProducer glyphProducer;
	private Map<TextRendererKey, TextRenderer> textRenderers;
	private ShaderManager shaderManager;
	private List<GLRef<? extends Object>> glRefs;
	/**
	 * Files whose load failure has already been logged, so getTexture warns once per file.
	 */
	private Set<String> errorTextures;
	private TextureLoader textureLoader;
	private ReferenceQueue<GLImage> imageRefQueue;
	private ReferenceQueue<Object> glRefQueue;
	private String filePrefix;
	/**
	 * Pre-incremented before use, so the first generated id is "!gen0001".
	 */
	private int autoincrement;
	/**
	 * Clock of the latest update; GarbageComparator reads it, so one update ranks all candidates
	 * against the same instant.
	 */
	private long time;
	/**
	 * Milliseconds an item must go unused before update may evict it.
	 */
	private long unusedCleanupTime;
	/**
	 * A budget of zero or less makes update cut the idle threshold to at most 1000 ms.
	 */
	private int textureMemory;
	/**
	 * Minimum side requested for a shared packed texture.
	 */
	private int generatedTexDefaultSize;
	
	//Constructor
	public GLImageStore(ResourceManager rm) {
		resourceManager = rm;
		
		textures = new HashMap<String, GLTexture>();
		imageDescs = new HashMap<String, ImageDesc>();
		images = new HashMap<String, ImageRef>();
		potentialGarbage = new PriorityQueue<GLCached>(2, new GarbageComparator());
		garbage = new ArrayList<GLTexture>();
		textRenderers = new HashMap<TextRendererKey, TextRenderer>();
		shaderManager = new ShaderManager(rm);
		glRefs = new LinkedList<GLRef<? extends Object>>();
		errorTextures = new HashSet<String>();
		imageRefQueue = new ReferenceQueue<GLImage>();
		glRefQueue = new ReferenceQueue<Object>();
		filePrefix = "img/";
		time = System.currentTimeMillis();
		unusedCleanupTime = 10000;
		textureMemory = 64<<20; //64 MiB
		generatedTexDefaultSize = 512;
	}
	
	//Functions
	public void dispose() {
		textureLoader.clear();
		for (GLTexture tex : textures.values().toArray(new GLTexture[0])) {
			tex.dispose();
		}
		textures.clear();
		for (TextRenderer tr : textRenderers.values().toArray(new TextRenderer[0])) {
			tr.dispose();
		}
		textRenderers.clear();
	}
	
	public void init(GLInfo info) {
		glInfo = info;
		
		//Load image descriptions
		for (String imgPath : resourceManager.getFolderContents("img")) {
			// Matches an img.xml at any depth in the folder listing.
			if (imgPath.equals("img.xml") || imgPath.endsWith("/img.xml")) {
				InputStream in = null;
				try {
					in = resourceManager.getInputStream(imgPath);
					// Strips the first four characters and keeps the folder part, so
					// "img/ui/img.xml" gives "ui/" (lastIndexOf is 6, substring(4, 7)).
					String folderPrefix = imgPath.substring(4, imgPath.lastIndexOf('/')+1);
					Map<String, ImageDesc> map = ImageDesc.fromXML(folderPrefix, in);
					for (Map.Entry<String, ImageDesc> entry : map.entrySet()) {
						// A key found in a later file overwrites an earlier description.
						imageDescs.put(entry.getKey(), entry.getValue());
					}
				} catch (IOException ioe) {
					Log.error("Error loading image descs file: "+ioe);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ioe) {
						//Ignore
					}
				}
			}
		}
		
		textureLoader = new TextureLoader(resourceManager.getThreadPool());
		
		glyphProducer = new GlyphProducer(getGeneratedTextureDefaultSize());
	}
	
	public void update(GL2ES1 gl) {
		time = System.currentTimeMillis();
		
		int mem = calculateMemoryUsage();
		int maxMem = textureMemory;
		// With the default 10000 ms and a budget of zero or less, this gives 1000 ms.
		long cleanupTime = maxMem > 0 ? unusedCleanupTime : Math.min(1000, unusedCleanupTime);
		
		shaderManager.update(gl, glInfo);
		
		for (Iterator<GLRef<? extends Object>> it = glRefs.iterator(); it.hasNext(); ) {
			GLRef<? extends Object> ref = it.next();
			GLResource resource = ref.get();
			// The referent was collected, so the GL side is freed while a context is available and
			// the ref is dropped.
			if (resource == null) {
				ref.dispose(gl);
				it.remove();
			} else {
				resource.update(gl);
			}
		}
				
		updateLoadedTextures();
		
		potentialGarbage.clear();
		for (Iterator<Map.Entry<String, GLTexture>> it = textures.entrySet().iterator(); it.hasNext(); ) {
			GLTexture t = it.next().getValue();
			t.update(gl);
			if (t instanceof GLCached) {
				GLCached tex = (GLCached)t;
				// A recently used texture that asked for a load goes through getTexture without
				// blocking, which only starts a load if the texture is still UNLOADED.
				if (time - tex.getLastUsedTime() < cleanupTime) {
					//Used recently
					if (t.isLoadRequested()) {
						getTexture(t.getId(), false);
					}
					continue;
				} else if (t.isGarbageCollectible()) {
					//Potential garbage
					potentialGarbage.add(tex);
				}
			} else {
				// A non-cached texture with no rects leaves the map now and is disposed in
				// cleanupGarbage.
				if (t.getRects().isEmpty() && t.isGarbageCollectible()) {
					//Garbage
					garbage.add(t);
					it.remove();
				}
			}
		}
		
		for (TextRenderer tr : textRenderers.values()) {
			if (time - tr.getLastUsedTime() >= cleanupTime) {
				potentialGarbage.add(tr);
			}
		}
		
		// Stops as soon as usage fits. For example, at 70 MiB with a 64 MiB budget and an 8 MiB
		// top candidate, one eviction brings usage to 62 MiB. Evicted textures stay in the map and
		// can reload later.
		while (mem > maxMem && !potentialGarbage.isEmpty()) {
			GLCached c = potentialGarbage.poll();
			mem -= c.getMemoryUsage();
			c.dispose();
		}
		
		cleanupGarbage(gl);
	}
	
	public void cleanup(GL2ES1 gl) {
		cleanupGarbage(gl);
		
		for (GLTexture tex : textures.values()) {
			tex.cleanup(gl);
		}
		
		shaderManager.cleanup(gl);
		
		for (GLRef<? extends Object> ref : glRefs) {
			GLResource resource = ref.get();
			if (resource != null) {
				resource.cleanup(gl);
			}
		}
	}
		
	protected void cleanupGarbage(GL2ES1 gl) {
		Reference<? extends GLImage> imgref = null;
		// Each collected GLImage still in the map releases its texture rect, looked up without
		// loading so cleanup never starts a reload; an id requested again since keeps its rect.
		while ((imgref = imageRefQueue.poll()) != null) {
			if (imgref instanceof ImageRef) {
				ImageRef ir = (ImageRef)imgref;
				GLTexRect tr = (images.remove(ir.getId(), ir) ? getTexRect(ir.getId(), false, false) : null);
				if (tr != null) {
					tr.dispose();
				}
			}
		}
		for (GLTexture tex : garbage) {
			// Disposed first, then its GL state is cleaned up with the passed context.
			tex.dispose();
			tex.cleanup(gl);
		}
		garbage.clear();
	}
	
	protected void updateLoadedTextures() {
		TextureLoader.ImageInfo[] loaded = textureLoader.popLoaded();
		if (loaded != null) {
			for (TextureLoader.ImageInfo info : loaded) {
				initLoadedTexture(info);
			}
		}
	}
	protected void initLoadedTexture(TextureLoader.ImageInfo info) {
		GLImageTexture tex = (GLImageTexture)textures.get(info.filename);
		// If the loader's row width matches the texture width, the array is wrapped as is.
		// Otherwise the image is copied into a zeroed buffer of the full texture size, with the
		// texture width as the row stride.
		if (tex.getTexWidth() == info.texWidth) {
			tex.setRGB(IntBuffer.wrap(info.argb));
		} else {
			IntBuffer argb = IntBuffer.allocate(tex.getTexWidth() * tex.getTexHeight());
			GLTexUtil.copyDataIntoImage(info.argb, 0, argb, 0, tex.getTexWidth(), 0, 0, info.width, info.height);
			tex.setRGB(argb);
		}		
	}
	
	protected GLTexture loadTexture(String filename, boolean blockUntilLoaded) throws IOException {
		GLTexture tex = textures.get(filename);
		if (tex == null) {
			//Image not loaded yet

			//Check imageDescs for image description
			ImageDesc desc = imageDescs.get(filename);
			// With no description from img.xml, one is built from the image file header and cached
			// for later loads.
			if (desc == null) {
				//Generate default image desc
				InputStream in = null;
				try {
					in = getImageInputStream(filename);
					desc = ImageDesc.fromImageFile(filename, in);
					imageDescs.put(filename, desc);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ioe) {
						//Ignore
					}
				}
			}
			
			// The texture size comes from GLTexUtil and each side is clamped to the GL maximum, so
			// the texture can be smaller than the image.
			Dimension ts = GLTexUtil.getTextureSize(glInfo.texNPOTSupported, desc.getWidth(), desc.getHeight());
			ts.width = Math.min(ts.width, glInfo.maxTextureSize);
			ts.height = Math.min(ts.height, glInfo.maxTextureSize);
			
			tex = new GLImageTexture(resourceManager, filename, ts.width, ts.height, desc);
			textures.put(filename, tex);
		}
		
		if (tex.getState() == TextureState.UNLOADED) {
			tex.setState(TextureState.LOADING);
		}
		
		// The blocking path reads and installs the pixels on this thread. A null result becomes an
		// IOException, which getTexture logs.
		if (blockUntilLoaded) {
			TextureLoader.ImageInfo ii = textureLoader.load(filename,
				getImageInputStream(filename), glInfo.maxTextureSize,
				glInfo.texNPOTSupported);
			if (ii != null) {
				initLoadedTexture(ii);				
			} else {
				throw new IOException("TextureLoader returned null");
			}
			
			if (tex.getState() == TextureState.LOADING) {
				Log.warning("Error loading texture, blocking aborted.");
			}
		} else {
			// The result is installed by updateLoadedTextures during a later update.
			textureLoader.addTask(filename, getImageInputStream(filename),
					glInfo.maxTextureSize, glInfo.texNPOTSupported);
		}
		
		return tex;
	}
	
	/**
	 * Sums in int bytes; each texture reports what it currently holds, so image textures whose
	 * pixels were dropped count as 0.
	 */
	public int calculateMemoryUsage() {
		int mem = 0;
		
		for (GLTexture tex : textures.values()) {
			mem += tex.getMemoryUsage();
		}
		
		return mem;
	}

	GLPackedTexture createPackedTexture(int w, int h, boolean privateTexture, boolean dynamic) {
		Dimension ts = GLTexUtil.getTextureSize(glInfo.texNPOTSupported, w, h);
		ts.width = Math.min(ts.width, glInfo.maxTextureSize);
		ts.height = Math.min(ts.height, glInfo.maxTextureSize);
		
		// With autoincrement at 6, this produces "!gen0007".
		String id = String.format("!gen%04d", ++autoincrement);
		GLPackedTexture tex;
		if (dynamic) {
			tex = new GLDynamicTexture(id, ts.width, ts.height);
		} else {
			tex = new GLPackedTexture(id, ts.width, ts.height);
		}
		// An entry replaced under the same id is disposed and queued as garbage.
		GLTexture old = textures.put(tex.getId(), tex);
		if (old != null) {
			old.dispose();
			garbage.add(old);
			Log.warning("Somehow overwrote another texture while generating a texture. This is -not- supposed to happen.");
		}
		return tex;
	}
	
	public GLImage createCopy(GLImage src, Rectangle subRect, Insets insets, boolean privateTexture, boolean dynamic) {
		GLTexRect tr = src.getTexRect();
		Rectangle r = tr.getRect();
		Dimension origSize = tr.getOrigSize();
		
		if (insets == null) insets = new Insets(0, 0, 0, 0);
		
		// This is the ratio of the original size to the stored size; an image 200 wide stored in
		// 100 texels gives sx = 2.
		float sx = (float)origSize.width / (float)r.width;
		float sy = (float)origSize.height / (float)r.height;
		
		if (subRect != null) r = subRect;
		int w = r.width + insets.left + insets.right;
		int h = r.height + insets.top + insets.bottom;
		IntBuffer pixels = IntBuffer.allocate(w * h);
		// Pixels land at offset top*w+left with row stride w, so the inset margins stay zero.
		src.getARGB(pixels, insets.top * w + insets.left, w, r);
		
		GLImage result = addGeneratedImage(pixels, w, h, privateTexture, dynamic);
		origSize = result.getTexRect().getOrigSize();
		// Scales the new rect's original size in place by the source ratios, so a copy of a
		// downscaled image reports its full size.
		origSize.setSize(Math.round(origSize.width * sx), Math.round(origSize.height * sy));		
		return result;
	}
	
	public GLImage addGeneratedImage(IntBuffer argb, int w, int h, boolean privateTexture, boolean dynamic) {
		GLTexRect texRect = null;
		
		//Find available rectangle in one of the GLPackedTextures
		if (!privateTexture) {
			// Takes the first packed texture, in map order, that has room; private images skip
			// sharing.
			for (GLTexture t : textures.values()) {
				if (t instanceof GLPackedTexture) {
					GLPackedTexture tex = (GLPackedTexture)t;
					texRect = tex.addImage(argb, w, h, false);
					if (texRect != null) break;
				}
			}
		}
		
		if (texRect == null) {
			//Not found, create a new GLPackedTexture
			
			boolean downScaled = false;
			int origW = w, origH = h;
			
			// A shared 100x40 image requests a 512x512 texture so later images can pack into it,
			// while a private image gets a texture sized to fit.
			GLPackedTexture tex = createPackedTexture(
				(privateTexture ? w : Math.max(w, generatedTexDefaultSize)),
				(privateTexture ? h : Math.max(h, generatedTexDefaultSize)),
				privateTexture, dynamic);			

			// The GL limit clamped the texture, so the pixels are shrunk with nearest-neighbour
			// sampling. The rect's original size still reports the requested size.
			if (tex.getTexWidth() < w || tex.getTexHeight() < h) {
				downScaled = true;
				w = Math.min(w, tex.getTexWidth());
				h = Math.min(h, tex.getTexHeight());

				if (argb != null) {
					IntBuffer out = IntBuffer.allocate(w * h);
					GLTexUtil.resizeNearest(out, argb, origW, origH, w, h);
					argb = out;
				}
			}
			
			texRect = tex.addImage(argb, w, h, privateTexture);
			if (texRect == null) {
				throw new RuntimeException(String.format(
					"Adding generated image failed: (%dx%d)", w, h));
			}
			if (downScaled) {
				texRect.getOrigSize().setSize(origW, origH);
			}

			// Sealing keeps other images out of a private texture.
			if (privateTexture) tex.seal();
		}
		
		GLImage image = new GLImage(resourceManager, texRect);
		// Registering weakly lets cleanupGarbage free the rect once the image is collected.
		ImageRef ref = new ImageRef(image, imageRefQueue);
		images.put(image.getId(), ref);		
		return image;
	}

	public GLBufferObject createBufferObject() {
		if (!glInfo.pboSupported) {
			return null;
		}

		GLBufferObject buf = new GLBufferObject();		
		// The tracked ref lets update free the GL buffer once this object is collected.
		glRefs.add(buf.createRef(glRefQueue));
		return buf;		
	}
	
	public String getPathPrefix() {
		return filePrefix;
	}
	
	public GLTexture getTexture(String filename, boolean blockUntilLoaded) {
		GLTexture tex = textures.get(filename);
		
		// On failure the old entry, or null, is returned, so callers must handle both.
		if (tex == null || tex.getState() == TextureState.UNLOADED) {		
			try {
				tex = loadTexture(filename, blockUntilLoaded);
			} catch (IOException ioe) {
				//Only log the failure once per texture
				if (!errorTextures.contains(filename)) {
					errorTextures.add(filename);
					Log.warning("Unable to load texture :: "+ioe);
				}
			}
		}
		
		return tex;		
	}

	public GLImage getImage(String id, boolean blockUntilLoaded) {
		if (id == null) {
			return null;
		}
		
		ImageRef ref = images.get(id);
		// A live cached image is reused; a collected one is rebuilt from its rect.
		GLImage image = (ref != null ? ref.get() : null);
		if (image != null) {
			return image;
		}

		GLTexRect tr = getTexRect(id, true, blockUntilLoaded);
		if (tr == null) {
			return null;
		}
		
		image = new GLImage(resourceManager, tr);
		ref = new ImageRef(image, imageRefQueue);
		images.put(id, ref);
		return image;
	}	
	protected GLTexRect getTexRect(String id, boolean loadIfNeeded, boolean blockUntilLoaded) {
		// "a.png#icon" splits into file "a.png" and subrect "icon"; without '#', the subrect is
		// null, meaning the base rect.
		int index = id.indexOf('#');
		String filename = (index < 0 ? id : id.substring(0, index));
		String subrect = (index < 0 ? null : id.substring(index+1));

		GLTexture tex = (loadIfNeeded ? getTexture(filename, blockUntilLoaded) : textures.get(filename));			
		return (tex != null ? tex.getTexRect(subrect) : null);
	}
	
	public TextRenderer getTextRenderer(TextStyle style) {
		return getTextRenderer(TextRendererKey.fromStyle(style));
	}
	private TextRenderer getTextRenderer(TextRendererKey key) {
		TextRenderer tr = textRenderers.get(key);
		if (tr == null) {
			FontManager fm = resourceManager.getFontManager();
			Font font = fm.getFont(key.getFontName(), key.getFontStyle(), key.getFontSize());
			
			tr = new TextRenderer(this, key, font, glyphProducer);
			textRenderers.put(key, tr);
		}
		return tr;
	}
	public void addTextRenderer(TextRendererKey key, TextRenderer tr) {
		if (tr == null) {
			return;
		}
		
		TextRenderer oldTR = textRenderers.get(key);
		// The same instance is kept untouched; a different one replaces the old renderer, which is
		// disposed first.
		if (oldTR == tr) {
			//Replacing renderer with itself
			return;
		}
		
		if (oldTR != null) {
			removeTextRenderer(key);
		}
		textRenderers.put(key, tr);
	}
	public void removeTextRenderer(TextRendererKey key) {
		TextRenderer tr = textRenderers.remove(key);
		if (tr != null) {
			tr.dispose();
		}
	}
	
	public InputStream getImageInputStream(String filename) throws IOException {
		return resourceManager.getInputStream(filePrefix + filename);
	}	
	
	public GLTexture[] getTextures() {
		return textures.values().toArray(new GLTexture[textures.size()]);
	}
	
	//Getters
	public int getGeneratedTextureDefaultSize() {
		return generatedTexDefaultSize;
	}
	
	public ShaderManager getShaderManager() {
		return shaderManager;
	}
	
	public boolean isTextureLoaded(String path) {
		GLTexture tex = textures.get(path);
		if (tex != null) {
			// Any state other than UNLOADED counts, including LOADING.
			if (tex.getState() != TextureState.UNLOADED) {
				return true;
			}
		}
		return false;
	}
	
	//Setters
	public int getTextureMemory() {
		return textureMemory;
	}
	public void setTextureMemory(int mem) {
		textureMemory = mem;
	}
	
	//Inner Classes
	/**
	 * Weak reference to an image, enqueued once the image is collected; keeps the image's id.
	 */
	private static class ImageRef extends WeakReference<GLImage> {

		private final String id;

		public ImageRef(GLImage image, ReferenceQueue<GLImage> q) {
			super(image, q);
			id = image.getId();
		}

		public String getId() {
			return id;
		}

	}

	/**
	 * Ranks larger (in KiB) and longer-idle (in ms) items first by summing the two differences.
	 * With A at 2048 KiB idle 20000 ms and B at 4096 KiB idle 12000 ms, compare(A, B) = 2048 -
	 * 8000 = -5952, so A is polled first.
	 */
	private class GarbageComparator implements Comparator<GLCached> {
		
		@Override
		public int compare(GLCached tex1, GLCached tex2) {
			int mem1 = (tex1.getMemoryUsage() >> 10);
			int mem2 = (tex2.getMemoryUsage() >> 10);
			
			int t1 = (int)(time - tex1.getLastUsedTime());
			int t2 = (int)(time - tex2.getLastUsedTime());
			
			return (mem2 - mem1) + (t2 - t1);
		}
		
	}
	
}
