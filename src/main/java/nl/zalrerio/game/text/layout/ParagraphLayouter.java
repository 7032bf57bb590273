/*
 * Breaks styled text into words and newline breaks, greedily packs them into lines no wider than
 * the given width, and returns a sealed TextLayout. Per-call state, the read position and a
 * renderer cache keyed by style, lives in fields set by doLayout and cleared at its end, so one
 * instance runs one layout at a time. Words that do not fit wait in a queue for the next line, and
 * a word wider than a whole line is split at the line width.
 */
package nl.zalrerio.game.text.layout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.text.Glyph;
import nl.zalrerio.game.text.StyledText;
import nl.zalrerio.game.text.TextRenderer;
import nl.zalrerio.game.text.TextStyle;

public class ParagraphLayouter {

    private TextStyle defaultStyle;
    private StyledText stext;
    /**
     * Index into the code point array returned by stext.getText().
     */
    private int textpos;
    private GLManager glm;
    private GLImageStore imageStore;
    private Map<TextStyle, TextRenderer> styleRendererMap;

    public static TextLayout layout(GLManager glm, GLImageStore imageStore, StyledText stext, float width,
            TextStyle defaultTextStyle, float lineSpacing) {
        ParagraphLayouter pl = new ParagraphLayouter();
        return pl.doLayout(glm, imageStore, stext, width, defaultTextStyle, lineSpacing);
    }

    /**
     * A width of zero or less disables wrapping, so every word fits.
     */
    public TextLayout doLayout(GLManager g, GLImageStore is, StyledText txt, float width, TextStyle style, float lineSpacing) {
        glm = g;
        imageStore = is;
        stext = txt;
        textpos = 0;
        defaultStyle = style;
        styleRendererMap = new HashMap<>();

        TextLayout tl = new TextLayout(lineSpacing);

        LineLayout ll = new LineLayout();
        // Shared between consecutive words whose space width is the same.
        Spacing spaceElem = null;
        // Pending elements: split remainders and words pushed back for the next line, taken before
        // any new text is read.
        Queue<LineElement> wordQ = new ArrayDeque<>(4);
        while (!wordQ.isEmpty() || textpos < stext.length()) {
            if (wordQ.isEmpty()) {
                LineElement next = nextWord();
                if (next == null) {
                    break;
                }
                wordQ.add(next);
            }
            LineElement word = wordQ.poll();

            float ww = word.getWidth();
            float spaceWidth = 0f;

            // An empty line gets no leading space. Non-Word elements such as newline breaks also
            // add none.
            if (!ll.isEmpty() && word instanceof Word) {
                spaceWidth = ((Word) word).getSpaceWidth();
                if ((spaceElem != null) && (spaceElem.getWidth() != spaceWidth)) {
                    spaceElem = null;
                }
            }

            boolean wordFits = (width <= 0 || ll.getWidth() + spaceWidth + ww <= width);
            if (wordFits) {
                if (spaceWidth > 0) {
                    if (spaceElem == null) {
                        spaceElem = new Spacing(spaceWidth, 0, false);
                    }
                    ll.addElement(spaceElem);
                }

                ll.addElement(word);
            } else {
                // Only a word wider than a whole line is split, once it starts a line. Other words
                // wait in the queue and go on the next line.
                if ((width > 0) && word.getWidth() > width && ll.isEmpty()) {
                    // Split word
                    LineElement[] parts = word.split(width);
                    word = parts[0];
                    for (int n = 1; n < parts.length; n++) {
                        wordQ.add(parts[n]);
                    }

                    // When not even one glyph fits, split returns the whole word as one part, so
                    // the layout ends and the remaining text is dropped.
                    if (word.getWidth() > width) {
                        // The first part still doesn't fit, stop the layout here
                        break;
                    }
                    ll.addElement(word);
                } else {
                    // The word is retried first on the next line.
                    wordQ.add(word);
                }
            }

            // A line closes when an element did not fit, including after a split first part, or
            // after a newline break.
            if (!wordFits || word.isLineBreaking()) {
                tl.addLine(ll);
                ll = new LineLayout();
            }
        }
        if (!ll.isEmpty()) {
            tl.addLine(ll);
        }

        // Only the fields used while reading text are cleared; defaultStyle is still needed by
        // seal below.
        glm = null;
        imageStore = null;
        styleRendererMap = null; // Release for GC
        tl.seal(width, defaultStyle);
        return tl;
    }

    /**
     * Skips whitespace and stops at the first LF, returning a line-breaking Spacing with the line
     * height of that LF's style. Each LF therefore gives its own break. Returns null at the end of
     * the text.
     */
    protected LineElement nextWord() {
        int start0 = textpos;
        int[] text = stext.getText();

        while (textpos < stext.length() && Character.isWhitespace(text[textpos])) {
            textpos++;

            // Newline if the whitespace contained a LF
            if (text[textpos - 1] == '\n') {
                return new Spacing(0, getLineHeight(textpos - 1), true);
            }
        }

        if (textpos >= stext.length()) {
            return null; // Nothing left
        }

        int start1 = textpos;
        textpos = findWordEnd(stext, start1);

        float space = 0;
        if (start0 < textpos) {
            // The space width uses the style of the word's first character; the clamp keeps the
            // index inside the array.
            space = getSpaceWidth(Math.min(text.length - 1, start1));
        }

        List<Glyph> glyphs = new ArrayList<>();
        for (int n = start1; n < textpos; n++) {
            glyphs.add(getGlyph(n));
        }
        // The substring keeps the per-character styles that Word uses for style splitting.
        return new Word(stext.substring(start1, textpos), glyphs, space);
    }

    /**
     * Returns the index of the first whitespace at or after textpos, or the text length.
     */
    protected int findWordEnd(StyledText stext, int textpos) {
        int[] text = stext.getText();
        while ((textpos < stext.length()) && !Character.isWhitespace(text[textpos])) {
            textpos++;
        }
        return textpos;
    }

    protected final float getSpaceWidth(int textpos) {
        // Measured as the visual width of a space glyph in the style at that position.
        return getTR(stext.getStyles()[textpos]).getChar(glm, ' ').getVisualBounds().width;
    }

    protected final float getLineHeight(int textpos) {
        return getTR(stext.getStyles()[textpos]).getChar(glm, ' ').getLineHeight();
    }

    protected final Glyph getGlyph(int textpos) {
        return getTR(stext.getStyles()[textpos]).getChar(glm, stext.getText()[textpos]);
    }

    protected final TextRenderer getTR(TextStyle ts) {
        // Characters with no style use the default, so they share its cached renderer.
        if (ts == null) {
            ts = defaultStyle;
        }

        TextRenderer tr = styleRendererMap.get(ts);
        if (tr == null) {
            tr = imageStore.getTextRenderer(ts);
            styleRendererMap.put(ts, tr);
        }
        return tr;
    }

}
