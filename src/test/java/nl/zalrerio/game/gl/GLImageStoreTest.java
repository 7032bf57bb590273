/*
 * Checks the image store end to end on a real GL context. Each test writes PNG or img.xml files,
 * calls load(), asks the store for images, and runs frame() so that pending uploads happen. It
 * then draws with drawRow and compares the pixels read back. Expected colours follow from png
 * splitting the width evenly among the colours: for 4 pixels and two colours, x*2/4 gives red for
 * columns 0–1 and blue for 2–3. Some tests also force a lost context, eviction or garbage
 * collection and check that textures come back on later frames.
 */
package nl.zalrerio.game.gl;

import static org.junit.Assert.*;

import java.awt.Insets;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * Images: textures from img/, img.xml, packed generated images, copies, dynamic textures, the
 * memory budget and buffer objects, drawn on a real GL context and read back.
 */
public class GLImageStoreTest extends ImageStoreTestBase {

	@Test
	public void loadsImageFileBlocking() throws Exception {
		load();
		png("a.png", 4, 2, RED, BLUE);
		// A blocking request has the size ready at once, but the texture is only uploaded by the
		// frame() two lines down.
		GLImage img = store.getImage("a.png", true);
		assertEquals(4, img.getWidth());
		assertEquals(2, img.getHeight());
		frame();
		assertArrayEquals(new int[] {RED, RED, BLUE, BLUE}, drawRow(img, 0, 0, 1, 2, 3));
		// A non-blocking request for the same id returns the cached image, not a new one.
		assertSame(img, store.getImage("a.png", false));

		// The rect of an image file stays with its texture when an image lets go of it
		img.dispose();
		// dispose() leaves a file image's texture in place, unlike generated images further down.
		assertNotNull(img.getTexture());
		// A lost context: the next frame creates and uploads the texture again
		rm.cleanup(ctx.gl);
		frame();
		// After cleanup, one frame recreates and re-uploads the texture; offsets 1 and 3 of row 1
		// fall in the red and blue halves.
		assertArrayEquals(new int[] {RED, BLUE}, drawRow(img, 1, 0, 3));

		assertNull(store.getImage("missing.png", true));
	}

	@Test
	public void loadsImageFileInBackground() throws Exception {
		load();
		png("b.png", 2, 2, GREEN);
		GLImage img = store.getImage("b.png", false);
		assertTrue(store.isTextureLoaded("b.png"));
		// A non-blocking request returns straight away with the texture still LOADING, so drawing
		// it leaves the pixel BLACK.
		assertEquals(TextureState.LOADING, img.getTexture().getState());
		assertArrayEquals(new int[] {BLACK}, drawRow(img, 0, 0));
		waitActive(img);
		assertArrayEquals(new int[] {GREEN, GREEN}, drawRow(img, 1, 0, 1));
	}

	@Test
	public void readsSizesAndCropRectsFromImgXml() throws Exception {
		// The img.xml has to exist before load() reads the resources; its subrect "right" covers x
		// 2 to 3 of the 4-pixel image.
		text("sub/img.xml", "<images><image filename=\"c.png\" width=\"4\" height=\"2\">"
				+ "<subrect id=\"right\" rect=\"2, 0, 2, 2\"/></image></images>");
		png("sub/c.png", 4, 2, RED, BLUE);
		load();
		GLImage right = store.getImage("sub/c.png#right", false);
		assertEquals(2, right.getWidth());
		assertEquals(4, store.getImage("sub/c.png", false).getWidth());
		waitActive(right);
		// The subrect is 2 wide, so offset 2 lies past the drawn image and reads back BLACK.
		assertArrayEquals(new int[] {BLUE, BLUE, BLACK}, drawRow(right, 1, 0, 1, 2));
		assertNull(store.getImage("sub/c.png#left", false));
	}

	@Test
	public void packsGeneratedImagesIntoSharedTextures() throws Exception {
		load();
		// A false fourth argument packs the image into a shared texture; blue passes true and gets
		// a texture of its own.
		GLImage red = store.addGeneratedImage(IntBuffer.wrap(fill(4, RED)), 2, 2, false, false);
		GLImage green = store.addGeneratedImage(IntBuffer.wrap(fill(4, GREEN)), 2, 2, false, false);
		GLImage blue = store.addGeneratedImage(IntBuffer.wrap(fill(4, BLUE)), 2, 2, true, false);
		GLTexture shared = red.getTexture(), own = blue.getTexture();
		assertSame(shared, green.getTexture());
		assertNotSame(shared, own);
		frame();
		assertArrayEquals(new int[] {RED, RED, BLACK}, drawRow(red, 1, 0, 1, 2));
		assertArrayEquals(new int[] {GREEN, GREEN}, drawRow(green, 1, 0, 1));
		assertArrayEquals(new int[] {BLUE, BLUE}, drawRow(blue, 1, 0, 1));

		// A disposed image frees its area for the next one; an emptied own texture is dropped
		Rectangle area = new Rectangle(red.getTexRect().getRect());
		red.dispose();
		blue.dispose();
		assertNull(red.getTexture());
		GLImage white = store.addGeneratedImage(IntBuffer.wrap(fill(4, WHITE)), 2, 2, false, false);
		// White has the same 2x2 size as red, so it takes exactly the area red freed.
		assertEquals(area, white.getTexRect().getRect());
		frame();
		assertArrayEquals(new int[] {WHITE, WHITE}, drawRow(white, 1, 0, 1));
		assertFalse(Arrays.asList(store.getTextures()).contains(own));

		// Disposing the store disposes the rects of generated images
		store.dispose();
		assertNull(green.getTexture());
	}

	@Test
	public void keepsTheRectOfAnImageAskedForAgainAfterCollection() throws Exception {
		load();
		GLImage img = store.addGeneratedImage(IntBuffer.wrap(fill(4, RED)), 2, 2, false, false);
		String id = img.getId();
		WeakReference<GLImage> weak = new WeakReference<GLImage>(img);
		img = null;
		// Calls System.gc() at most 20 times; the loop also ends if the image is never collected.
		for (int n = 0; n < 20 && weak.get() != null; n++) {
			System.gc();
		}
		img = store.getImage(id, false);
		// Sleeps between frames give update time to give the id its texture again.
		for (int n = 0; n < 5; n++) {
			Thread.sleep(20);
			frame();
		}
		assertNotNull(img.getTexture());
		assertArrayEquals(new int[] {RED}, drawRow(img, 1, 1));
	}

	@Test
	public void packedTexturesTakeOnlyImagesThatFitAndCopiesKeepTheirIds() {
		GLPackedTexture tex = new GLPackedTexture("p", 64, 64);
		// A 65-pixel width, or a 66-pixel height, exceeds the 64x64 texture, so addImage returns
		// null.
		assertNull(tex.addImage(IntBuffer.allocate(65 * 8), 65, 8, false));
		assertNull(tex.addImage(IntBuffer.allocate(8 * 66), 8, 66, false));
		GLTexRect a = tex.addImage(IntBuffer.wrap(fill(64, RED)), 8, 8, false);
		GLPackedTexture copy = new GLPackedTexture("q", tex);
		// The copy holds the rect copied from tex plus the new one, and the new rect gets an id
		// different from a.
		GLTexRect b = copy.addImage(IntBuffer.wrap(fill(64, RED)), 8, 8, false);
		assertNotEquals(a.getId(), b.getId());
		assertEquals(2, copy.getRects().size());
	}

	@Test
	public void loadsNothingFromAnUnknownImageFormat() {
		// Three bytes match no image format, so load returns null.
		assertNull(new TextureLoader(null).load("x.png",
				new ByteArrayInputStream(new byte[] {1, 2, 3}), 64, true));
	}

	@Test
	public void copiesAndDerivesImages() throws Exception {
		load();
		png("d.png", 4, 2, RED, BLUE);
		GLImage file = store.getImage("d.png", true);
		// The derived image's id is the file id plus "#" and the name, and the store registers it
		// under that id.
		GLImage derived = file.derive(store, "right", 2, 0, 2, 2);
		assertEquals("d.png#right", derived.getId());
		assertSame(derived, store.getImage("d.png#right", false));
		// A part of the image with a transparent border of one pixel
		GLImage framed = store.createCopy(file, new Rectangle(2, 0, 2, 2), new Insets(1, 1, 1, 1),
				false, false);
		assertEquals(4, framed.getWidth());
		// Images in a texture of their own are copied into a shared one, others are themselves
		GLImage own = store.addGeneratedImage(IntBuffer.wrap(fill(4, GREEN)), 2, 2, true, false);
		GLImage copy = own.copy();
		assertNotSame(own.getTexture(), copy.getTexture());
		assertSame(file, file.copy());
		frame();
		assertArrayEquals(new int[] {BLUE, BLUE}, drawRow(derived, 1, 0, 1));
		assertArrayEquals(new int[] {BLACK, BLUE, BLUE, BLACK}, drawRow(framed, 1, 0, 1, 2, 3));
		assertArrayEquals(new int[] {BLACK}, drawRow(framed, 0, 1));
		assertArrayEquals(new int[] {GREEN, GREEN}, drawRow(copy, 1, 0, 1));
	}

	@Test
	public void updatesDynamicTextures() throws Exception {
		load();
		// Null pixels with both flags true give a 4x4 dynamic texture of its own.
		GLImage img = store.addGeneratedImage(null, 4, 4, true, true);
		GLDynamicTexture tex = (GLDynamicTexture)img.getTexture();
		frame();
		// This first content, set after one frame, shows at the next draw without another frame.
		tex.setRGB(ctx.glm, fill(16, RED), false);
		assertArrayEquals(new int[] {RED, RED}, drawRow(img, 1, 0, 3));
		frame();
		// Later contents go through a pixel buffer object, copied in a later update
		tex.setRGB(ctx.glm, fill(16, GREEN), false);
		assertTrue(tex.isStreaming());
		// Runs at most five frames waiting for the pixel-buffer copy to finish.
		for (int n = 0; n < 5 && tex.isStreaming(); n++) {
			frame();
		}
		assertFalse(tex.isStreaming());
		assertArrayEquals(new int[] {GREEN, GREEN}, drawRow(img, 1, 0, 3));
	}

	@Test
	public void evictsIdleTexturesOverTheMemoryBudget() throws Exception {
		load();
		png("e.png", 4, 4, RED);
		GLImage img = store.getImage("e.png", true);
		frame();
		// 4x4 pixels at 4 bytes each is 64 bytes.
		assertEquals(4 * 4 * 4, store.calculateMemoryUsage());
		// Without a budget, a texture idle for a second is evicted
		store.setTextureMemory(0);
		// Sleeping 1.1 seconds puts the texture over the one-second idle limit before the frame
		// that evicts it.
		Thread.sleep(1100);
		frame();
		assertEquals(0, store.calculateMemoryUsage());
		assertFalse(store.isTextureLoaded("e.png"));
		// Drawing it asks for a reload
		assertArrayEquals(new int[] {BLACK}, drawRow(img, 1, 1));
		waitActive(img);
		assertArrayEquals(new int[] {RED}, drawRow(img, 1, 1));
	}

	@Test
	public void createsAndReleasesBufferObjects() throws Exception {
		load();
		GLBufferObject buf = store.createBufferObject();
		// A one-element array lets the anonymous listener count dispose calls.
		final int[] disposed = new int[1];
		buf.addResourceListener(new GLResourceListener() {
			@Override
			public void onDisposed() {
				disposed[0]++;
			}
		});
		frame();
		assertNotEquals(0, buf.getBufferPointer());
		// Cleanup zeroes the pointer and fires onDisposed once; the next frame creates a new
		// buffer.
		rm.cleanup(ctx.gl);
		assertEquals(0, buf.getBufferPointer());
		assertEquals(1, disposed[0]);
		frame();
		assertNotEquals(0, buf.getBufferPointer());
		// Once collected, the next frame releases it
		buf = null;
		// Garbage collection followed by a frame should cause the second dispose; the loop allows
		// 20 tries.
		for (int n = 0; n < 20 && disposed[0] < 2; n++) {
			System.gc();
			frame();
		}
		assertEquals(2, disposed[0]);
	}

	@Test
	public void fitsTexturesToPowerOfTwoAndMaximumSizes() throws Exception {
		GLInfo info = ctx.glm.getGLInfo();
		// Without NPOT support and with a 4-pixel maximum, the 3x3 image is padded to a 4-wide
		// texture and the 8x8 one is shrunk to 4.
		info.texNPOTSupported = false;
		info.maxTextureSize = 4;
		text("img.xml", "<images><image filename=\"big.png\" width=\"8\" height=\"8\">"
				+ "<subrect id=\"right\" rect=\"4,0,4,8\"/></image></images>");
		png("big.png", 8, 8, RED, BLUE);
		png("odd.png", 3, 3, GREEN);
		load();
		GLImage odd = store.getImage("odd.png", true);
		GLImage big = store.getImage("big.png", true);
		GLImage right = store.getImage("big.png#right", true);
		assertEquals(4, odd.getTexture().getTexWidth());
		assertEquals(4, big.getTexture().getTexWidth());
		// Shrunk into the largest texture, the images keep their own sizes
		assertEquals(8, big.getWidth());
		assertEquals(4, right.getWidth());
		// Shrinking by half maps the subrect 4,0,4,8 to 2,0,2,4 in the texture.
		assertEquals(new Rectangle(2, 0, 2, 4), right.getTexRect().getRect());
		frame();
		// odd still draws 3 wide, so offset 3 reads BLACK.
		assertArrayEquals(new int[] {GREEN, GREEN, BLACK}, drawRow(odd, 1, 0, 2, 3));
		// big draws at its own 8x8 size; on row 4, offset 0 is red and offset 7 is blue.
		assertArrayEquals(new int[] {RED, BLUE}, drawRow(big, 4, 0, 7));
		assertArrayEquals(new int[] {BLUE, BLUE}, drawRow(right, 4, 1, 2));
	}

}
