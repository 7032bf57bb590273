/*
 * Debug overlay that shows every loaded texture in a grid, or only one chosen texture, and
 * outlines each texture's packed subimages with pulsing colored boxes. update toggles visibility
 * with F12 and picks or clears a selection with F11. draw rebuilds the textures map each frame and
 * stores each cell's screen bounds in it, and the next update uses those bounds to hit-test the
 * mouse. setResourceStore must be called before anything is drawn, since it supplies both the
 * texture list and the text renderer.
 */
package nl.zalrerio.game.debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import nl.zalrerio.common.FastMath;
import nl.zalrerio.common.GraphicsUtil;
import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.gl.GLTexRect;
import nl.zalrerio.game.gl.GLTexture;
import nl.zalrerio.game.gl.TextureState;
import nl.zalrerio.game.input.UserInput;
import nl.zalrerio.game.text.ParagraphRenderer;
import nl.zalrerio.game.text.StyledText;
import nl.zalrerio.game.text.TextStyle;
import nl.zalrerio.game.text.layout.ParagraphLayouter;
import nl.zalrerio.game.text.layout.TextLayout;

public class TextureViewer {

	private GLImageStore resourceStore;
	private ParagraphRenderer pr;
	/**
	 * Accumulated dt; it drives the background hue and the subimage pulse phases.
	 */
	private float time;
	private boolean show;
	
	/**
	 * Ordered by texture id with nulls last, so the grid order stays stable between frames;
	 * textures with equal ids compare as equal and share a single entry.
	 */
	private Map<GLTexture, Rectangle> textures = new TreeMap<GLTexture, Rectangle>(new Comparator<GLTexture>() {
		@Override
		public int compare(GLTexture tex1, GLTexture tex2) {
			if (tex1 == null) return (tex2 == null ? 0 : +1);
			if (tex2 == null) return -1;
			return tex1.getId().compareTo(tex2.getId());
		}
	});
	/**
	 * When non-null, draw shows only this texture, filling the whole screen.
	 */
	private GLTexture selected;
	
	public TextureViewer() {
		
	}
	
	//Functions
	public void update(UserInput input, float dt) {
		time += dt;
		
		if (input.consumeKey(KeyEvent.VK_F12)) {
			show = !show;
			// Clearing the selection here means reopening the overlay always starts at the full
			// grid.
			selected = null;
		}
		
		if (input.consumeKey(KeyEvent.VK_F11)) {
			if (selected == null) {
				for (Entry<GLTexture, Rectangle> entry : textures.entrySet()) {
					// The bounds were recorded by the previous draw, so the hit-test matches what
					// is on screen; with no match, selected stays null.
					if (entry.getValue().contains(input.getMouseX(), input.getMouseY())) {
						selected = entry.getKey();
						break;
					}
				}
			} else {
				selected = null;
			}
		}
	}
	
	public void draw(GLManager glm, int w, int h) {
		if (!show) return;
		
		glm.pushColor();
		glm.setColor(0f, 0f, 0f, .5f);
		// A null texture makes fillRect draw a flat color, here a half-transparent black dim over
		// the whole screen.
		glm.setTexture(null);
		glm.fillRect(0f, 0f, w, h);
		glm.setColor(1f, 1f, 1f, 1f);
				
		// The hue is time/12, so the cell background cycles through all hues once every 12 units
		// of accumulated time.
		Color bgColor = new Color(Color.HSBtoRGB(time / 12f, 0.25f, 0.75f));

		textures.clear();
		if (resourceStore != null) {
			//Get list of textures to display
			if (selected == null) {
				for (GLTexture tx : resourceStore.getTextures()) {
					// Unloaded textures are skipped because they have no pixels to show.
					if (tx.getState() != TextureState.UNLOADED) {
						textures.put(tx, new Rectangle());
					}
				}			
			} else {
				textures.put(selected, new Rectangle());
			}
		
			//Draw textures
			Dimension cells = layout(w, h, textures.size());
			// The square cell side is the largest that lets the grid fit, and the grid is then
			// centered. For 800x600 with 4 textures, layout gives 2x2, s = min(400, 300) = 300, xo
			// = 100 and yo = 0.
			float s = Math.min((float)w/cells.width, (float)h/cells.height);
			float xo = (w - s*cells.width)/2;
			float yo = (h - s*cells.height)/2;			
			
			Iterator<Entry<GLTexture, Rectangle>> it = textures.entrySet().iterator();
			for (int y = 0; y < cells.height; y++) {
				// it.hasNext stops the last row early when the grid has more cells than textures.
				for (int x = 0; x < cells.width && it.hasNext(); x++) {
					Entry<GLTexture, Rectangle> entry = it.next();
					GLTexture texture = entry.getKey();
					
					//Draw border and bg
					int sx = (int)(xo + x*s), sy = (int)(yo + y*s);
					// Drawing below uses cell-local coordinates; the translate is undone at the
					// end of the cell.
					glm.translate(sx, sy);
					int tw = Math.round(s), th = Math.round(s);
					entry.setValue(new Rectangle(sx, sy, tw, th)); //record current texture bounds for mouse selection
					
					glm.setTexture(null);
					glm.setColor(GraphicsUtil.setAlpha(bgColor, 220));
					glm.fillRect(0, 0, tw, th);

					//Draw texture
					drawTexture(glm, texture, tw, th);
					
					glm.translate(-sx, -sy);
				}
			}
		}
				
		glm.setTexture(null);
		glm.popColor();
	}
	
	protected void drawTexture(GLManager glm, GLTexture tex, int w, int h) {
		final float twf, thf;
		// Clamped to 1 so the divisions by twf and thf below never divide by zero.
		int tw = Math.max(1, tex.getTexWidth());
		int th = Math.max(1, tex.getTexHeight());
		twf = tw;
		thf = th;
		
		glm.setTexture(null);
		glm.pushColor();		

		//Texture info
		String text = String.format("%s (%dx%d)", tex.getId(), tw, th);
		// The text starts 5 px down and the bar is the text height plus 10, leaving 5 px above and
		// below the label.
		pr.setBounds(new Rectangle(0, 5, w, h));
		TextLayout tl = pr.getLayout(glm, new StyledText(text));
		int topbarH = Math.round(tl.getHeight() + 10f);
		glm.setColor(0f, 0f, 0f, .9f);
		glm.fillRect(0f, 0f, w, topbarH);
		
		glm.setColor(1f, 1f, 1f, 1f);
		pr.drawLayout(glm, tl);

		//Texture
		Dimension d = GraphicsUtil.getProportionalScale(tex.getTexWidth(), tex.getTexHeight(), w, h-topbarH);
		int dx = (w-d.width)/2, dy = ((h-topbarH)-d.height)/2;
		glm.setTexture(tex);
		glm.fillRect(dx, topbarH+dy, d.width, d.height);
		
		/*  Calculate subimage layers
		 */
		Rectangle bounds[] = new Rectangle[tex.getRects().size()];
		int layers[] = new int[tex.getRects().size()];
		int t = 0;
		for (GLTexRect texRect : tex.getRects()) {
			bounds[t] = new Rectangle(texRect.getRect());
			
			//Size cannot be negative
			if (bounds[t].width < 0) {
				bounds[t].x += bounds[t].width;
				bounds[t].width = -bounds[t].width;
			}
			if (bounds[t].height < 0) {
				bounds[t].y += bounds[t].height;
				bounds[t].height = -bounds[t].height;
			}
			t++;
		}
		
        int maxLayer = 0;
        // Each subimage's layer is one more than the highest layer of any earlier subimage it
        // overlaps, so overlapping boxes get different layers while non-overlapping ones stay at
        // 0.
        for (int x = 0; x < bounds.length; x++) {
                int layer = 0;
                for (int y = 0; y < x; y++) {
                        if (bounds[x].intersects(bounds[y])) {
                                layer = Math.max(layer, layers[y]+1);
                        }
                }
                layers[x] = layer;
                maxLayer = Math.max(maxLayer, layer);
        }		
		
		//Subimages
		t = 0;
		for (GLTexRect texRect : tex.getRects()) {
			// A hue of t/6 gives neighboring subimages distinct colors, repeating every six.
			Color c = new Color(Color.HSBtoRGB(t / 6f, 1f, 1f));
			// The layer shifts the pulse phase so overlapping boxes flash at different times; with
			// maxLayer 1, layer 1 is offset by PI/3. The alpha is 200*sin^8, near zero most of the
			// time with short peaks up to 200.
			float toff = FastMath.PI * layers[t] / (maxLayer+2);
			glm.setColor(GraphicsUtil.setAlpha(c, (int)Math.max(0,
					200 * FastMath.pow(FastMath.sin(time+toff), 8))));
						
			Rectangle r = texRect.getRect();
			glm.setTexture(null);
			// Subimage pixel coordinates are scaled from the texture size to the drawn size and
			// offset to the drawn image.
			glm.fillRect(dx + d.width*r.x/twf, topbarH+dy + d.height*r.y/thf, d.width*r.width/twf, d.height*r.height/thf);
			t++;
		}
		
		//Finish
		glm.popColor();
	}
	
	/**
	 * Tries every column count from elems down to 1 and keeps the grid with the largest cells.
	 * Rows are the fewest that let columns*rows cover elems. The division by elems scales every
	 * candidate equally. On ties the later candidate, with fewer columns, wins. For example,
	 * 800x600 with 4 textures: 2x2 gives 300, which beats 3x2 at 266 and 4x1 at 200.
	 */
	protected Dimension layout(float w, float h, int elems) {
		// The starting candidate is one row holding every element.
		Dimension best = new Dimension(elems, 1);
		float bestSize = Math.min(w/best.width/elems, h/best.height/elems);
		
		Dimension d = new Dimension(elems, 1);
		while (d.width > 1) {
			// Rows start at elems and are reduced while one fewer row still covers all elements,
			// which gives the ceiling of elems/columns; 5 elements in 2 columns gives 3 rows.
			Dimension nd = new Dimension(d.width-1, elems);
			while (nd.width*(nd.height-1) >= elems) nd.height--;
			
			float elemSize = Math.min(w/nd.width/elems, h/nd.height/elems);
			// Using >= lets a later candidate with fewer columns win ties.
			if (elemSize >= bestSize) {
				best.setSize(nd);
				bestSize = elemSize;
			}
			
			d.width--;
		}
		
		return best;
	}
	
	//Setters
	public void setResourceStore(GLImageStore rs) {
		// The renderer is rebuilt only when the store changes, and pr stays null until a store is
		// set.
		if (resourceStore != rs) {
			resourceStore = rs;
			
			pr = new ParagraphRenderer(rs, new ParagraphLayouter());
			// Labels use a 12-point plain sans-serif style.
			pr.setDefaultStyle(new TextStyle("sans serif", Font.PLAIN, 12f, 8));
		}
	}
	
}
