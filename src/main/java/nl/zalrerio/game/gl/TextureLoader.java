/*
 * Decodes image streams into ARGB pixel arrays sized for a texture, either on the calling thread
 * through load or in the background through addTask. Background jobs run on the supplied thread
 * pool, and their futures are kept in a map keyed by filename. popLoaded later collects finished
 * jobs and removes them from the map, so each result is handed out once. Every access to the map
 * is synchronized on the loader, so tasks can be added from one thread and polled from another.
 */
package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import nl.zalrerio.game.Log;

public class TextureLoader {

	private ThreadPoolExecutor threadpool;
	/**
	 * Pending and finished jobs by filename; an entry stays until popLoaded finds it done or
	 * cancelled, or clear replaces the map.
	 */
	private Map<String, Future<ImageInfo>> loading;
	
	public TextureLoader(ThreadPoolExecutor tpool) {
		this.threadpool = tpool;
		// Uses the private helper, so no subclass override of clear runs during construction.
		clear0();
	}
	
	//Functions
	public void clear() {
		// Futures in the old map are not cancelled; their results are just no longer returned by
		// popLoaded.
		clear0();
	}
	
	private void clear0() {
		synchronized (this) {
			loading = new HashMap<String, Future<ImageInfo>>();
		}
	}
	
	/**
	 * Requests are deduplicated by filename. While an entry for the name is still in the map, its
	 * existing future is returned and the new stream is closed unread.
	 */
	public Future<ImageInfo> addTask(String filename, InputStream in, int maxSize,
			boolean texNPOTSupported)
	{
		synchronized (this) {
			if (loading.containsKey(filename)) {
				try { if (in != null) in.close(); } catch (IOException ioe) { }
				return loading.get(filename);
			}
			
			Callable<ImageInfo> t = new TextureLoaderTask(filename, in, maxSize, texNPOTSupported);
			// The submit and put happen under the same lock as the containsKey check, so two calls
			// for one name cannot both submit.
			Future<ImageInfo> future = threadpool.submit(t);
			loading.put(filename, future);
			return future;
		}
	}
	
	public ImageInfo load(String filename, InputStream in, int maxSize,
			boolean texNPOTSupported)
	{
		TextureLoaderTask t = new TextureLoaderTask(filename, in, maxSize, texNPOTSupported);
		// Runs on the calling thread; returns null if decoding fails and closes the stream either
		// way.
		return t.call();		
	}
	
	private static ImageInfo process(String filename, InputStream in, int maxSize,
			boolean texNPOTSupported) throws IOException
	{
		final BufferedImage image = ImageIO.read(in);
		if (image == null) {
			throw new IOException("Unknown image format: " + filename);
		}
		
		final int origW = image.getWidth();
		final int origH = image.getHeight();
		int w = origW, h = origH;
		Dimension ts = GLTexUtil.getTextureSize(texNPOTSupported, w, h);

		int argb[];
		// When the texture fits, getRGB uses the texture width as scanline stride, so the image
		// lands in the top-left of a texWidth x texHeight array and the remaining cells stay 0.
		if (ts.width <= maxSize && ts.height <= maxSize) {
			//No shrinking required
			argb = image.getRGB(0, 0, w, h, new int[ts.width * ts.height], 0, ts.width);
		} else {
			//Requested size too big, shrink image to fit maximum texture size
			argb = image.getRGB(0, 0, origW, origH, new int[origW * origH], 0, origW);
			// Each axis is clamped on its own, so the aspect ratio is not kept: a 3000x1000 image
			// with maxSize 2048 gives w=2048, h=1000.
			w = Math.min(w, maxSize);
			h = Math.min(h, maxSize);
			ts.width = Math.min(ts.width, maxSize);
			ts.height = Math.min(ts.height, maxSize);
			
			int shrunkARGB[] = new int[w * h];
			GLTexUtil.resizeNearest(shrunkARGB, argb, origW, origH, w, h);
			
			// The shrunk pixels go into a zeroed buffer of the clamped texture size, so argb again
			// has texWidth*texHeight entries.
			argb = new int[ts.width * ts.height];
			GLTexUtil.copyDataIntoImage(shrunkARGB, 0, argb, 0, ts.width, 0, 0, w, h);			
		}
		// Works on the whole texture-sized buffer, not just the image area.
		GLTexUtil.fixWhiteHalos(IntBuffer.wrap(argb), ts.width, ts.height);
		
		// Carries the original size, the size of the pixels actually stored, and the buffer size.
		return new ImageInfo(filename, origW, origH, argb, w, h, ts.width, ts.height);
	}
	
	public ImageInfo[] popLoaded() {
		synchronized (this) {
			List<ImageInfo> result = new ArrayList<ImageInfo>(2);
			
			Iterator<Map.Entry<String, Future<ImageInfo>>> itr = loading.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Future<ImageInfo>> entry = itr.next();
				Future<ImageInfo> future = entry.getValue();				
				// Null or cancelled entries are dropped without a result.
				if (future == null || future.isCancelled()) {
					itr.remove();
					continue;
				}
				
				// A finished job is removed whether get returned, threw or was interrupted;
				// failures are logged, and a null result from a failed decode adds nothing.
				// Unfinished jobs stay for a later call.
				if (future.isDone()) {
					try {
						ImageInfo ii = future.get();
						if (ii != null) {
							result.add(ii);
						}
					} catch (InterruptedException ie) {
						//Ignore
					} catch (ExecutionException ee) {
						Log.error(ee);
					}
					itr.remove();
				}
			}
			return result.toArray(new ImageInfo[result.size()]);
		}		
	}
	
	//Inner Classes
	private static class TextureLoaderTask implements Callable<ImageInfo> {
		
		private String filename;
		private InputStream in;
		private int maxTextureSize;
		private boolean texNPOTSupported;
		
		public TextureLoaderTask(String filename, InputStream in, int maxSize,
				boolean texNPOTSupported) 
		{
			this.filename = filename;
			this.in = in;
			this.maxTextureSize = maxSize;
			this.texNPOTSupported = texNPOTSupported;
		}
		
		@Override
		public ImageInfo call() {
			// An IOException becomes a logged null, and the stream is closed in every case, so
			// whoever passed it in gives up ownership of it.
			try {
				return process(filename, in, maxTextureSize, texNPOTSupported);
			} catch (IOException ioe) {
				Log.error(ioe);
				return null;
			} finally {
				try { if (in != null) in.close(); } catch (IOException ioe) { }
			}
		}
		
	}
	
	/**
	 * Decoded result handed to the caller; argb holds texWidth*texHeight pixels.
	 */
	public static class ImageInfo {
		//NOTE: This class should be effectively immutable
		
		//Original Info
		final String filename;
		final int origW, origH;
		
		//Image Data
		final int argb[];
		final int width, height;
		final int texWidth, texHeight;
		
		public ImageInfo(String filename, int ow, int oh, int[] argb, int w, int h,
				int tw, int th)
		{
			this.filename = filename;
			this.origW = ow;
			this.origH = oh;
			this.argb = argb;
			this.width = w;
			this.height = h;
			this.texWidth = tw;
			this.texHeight = th;
		}
		
	}

}
