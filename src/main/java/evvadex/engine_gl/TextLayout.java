/*
 * Lays out and draws multi-line text through a paint wrapper onto a render target. setText splits
 * the string at '\n' and '\r', reads per-line color codes and '~' markers, and measures the lines
 * with measureLines. When maxWidth is set, it then shrinks the text size and, if needed, the
 * horizontal scale to fit. draw selects the glyph source's target, draws optional shadow copies
 * and then the text line by line through drawLine. The typeface is cached in static fields shared
 * by all instances, and setGlyphSource must be called before draw.
 */
package evvadex.engine_gl;

import app.graphics.PaintState;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextLayout {
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * ARGB color of the shadow; draw divides its alpha among the shadow copies.
     */
    public int shadowColor = 0;
    /**
     * Half-width in pixels of the square of shadow copies, where 0 disables the shadow;
     * measureLines also adds twice this value to the height.
     */
    public int shadowOffset = 0;
    public float shadowRadius = 0.0F;
    public int[] gradientColors = null;
    public float[] gradientStops = null;
    private TextMetrics metrics = new TextLayout.TextMetrics();
    private String text = null;
    private String[] lines = null;
    /**
     * Per-line ARGB color, taken from a leading color code or from defaultColor; it is applied
     * only in the main draw pass.
     */
    private int[] lineColors = null;
    /**
     * Set for lines containing '~'; drawLine does not advance the vertical position after such a
     * line, so the next line is drawn at the same y.
     */
    private boolean[] lineCentered = null;
    /**
     * Set for lines ended by '\r'; drawLine adds a quarter of the line step after them.
     */
    private boolean[] lineSpaced = null;
    private PaintState paint = null;
    private TextureSource glyphSource = null;
    private int defaultColor = -1;
    private int alignment = 0;
    /**
     * 0 means no width limit; otherwise setText fits the widest line to this many pixels.
     */
    private int maxWidth = 0;
    /**
     * Lower bound for the size factor that setText may apply when text is wider than maxWidth; a
     * value of 1 or more disables size reduction.
     */
    private float scale = 1.0F;
    // the size given to setTextSize; setText may draw smaller to fit maxWidth
    private float textSize = 10.0F;
    private String fontSpec = "";
    private Rect textBounds = new Rect();
    private float lineSpacing = 1.0F;
    private Rect lineBounds = new Rect();
    private float[] matrix = null;
    /**
     * One-entry typeface cache shared by all instances, keyed by the font spec string.
     */
    private static String cachedFontSpec = "";
    private static Typeface cachedTypeface;
    /**
     * When set before setMaxWidth, the width limit is stored as 0, so setText never shrinks or
     * squeezes the text.
     */
    public static boolean noScaling;

    public TextLayout() {
        this.paint = new PaintState();
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(10.0F);
        this.paint.setStyle(0);
        this.paint.setAlignment(0);
        // setText("") leaves empty line arrays, so draw renders nothing until text is set.
        this.setText("");
    }

    private void updateGradient() {
        if (this.text != null) {
            if (this.gradientColors != null) {
                this.paint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
                // The gradient runs vertically from the bottom of the text bounds to their top,
                // placed at offsetX and offsetY.
                this.paint.setGradient(this.offsetX, this.offsetY + this.textBounds.bottom, this.offsetX, this.offsetY + this.textBounds.top, this.gradientColors, this.gradientStops);
            } else {
                this.paint.resetShader();
            }
        }

    }

    public void setShadow(int color, int offsetPx, float radius) {
        this.shadowColor = color;
        this.shadowOffset = offsetPx;
        this.shadowRadius = radius;
        this.notifyChanged();
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }

        this.text = text;
        if (text != null && text.length() != 0) {
            // Counting pass: each '\n' or '\r' adds a line, so "\r\n" counts as two breaks and
            // yields an empty line between them.
            int lines = 1;

            int split = 0;
            int start = 0;
            while (split != -1) {
                split = text.indexOf('\n', start);
                int cr = text.indexOf('\r', start);
                if (cr != -1 && (cr < split || split == -1)) {
                    split = cr;
                }

                if (split != -1) {
                    ++lines;
                    start = split + 1;
                }
            }

            this.lines = new String[lines];
            this.lineColors = new int[this.lines.length];
            this.lineCentered = new boolean[this.lines.length];
            this.lineSpaced = new boolean[this.lines.length];
            this.lineColors[0] = this.defaultColor;
            if (this.lines.length > 0) {
                split = 0;
                int findori = 0;
                int line = 0;

                while (split != -1) {
                    int split2;
                    // a line may start with a "^AARRGGBB" color code
                    if (text.indexOf('^', findori) == findori) {
                        // The code is used only when nine characters remain and all eight after
                        // '^' are hex digits; otherwise the line keeps the default color and the
                        // '^' stays in its text.
                        if (findori + 9 <= text.length()) {
                            boolean failed = false;

                            for(int i = 0; i < 8; ++i) {
                                char chr = text.charAt(findori + 1 + i);
                                if (!Character.isDigit(chr) && (chr < 'A' || chr > 'F') && (chr < 'a' || chr > 'f')) {
                                    failed = true;
                                    break;
                                }
                            }

                            long val = -1L;

                            try {
                                val = Long.parseLong(text.substring(findori + 1, findori + 1 + 8), 16);
                            } catch (Exception ex) {
                                failed = true;
                            }

                            if (!failed) {
                                // Narrowing keeps the low 32 bits as an ARGB int, so ^FF00FF00
                                // stores opaque green.
                                this.lineColors[line] = (int)val;
                                findori += 9;
                            } else {
                                this.lineColors[line] = this.defaultColor;
                            }
                        } else {
                            this.lineColors[line] = this.defaultColor;
                        }
                    } else {
                        this.lineColors[line] = this.defaultColor;
                    }

                    split = text.indexOf('\n', findori);
                    split2 = text.indexOf('\r', findori);
                    // When a '\r' comes before the next '\n', it ends this line and marks the line
                    // for extra spacing.
                    if (split2 != -1 && (split2 < split || split == -1)) {
                        this.lineSpaced[line] = true;
                        split = split2;
                    } else {
                        this.lineSpaced[line] = false;
                    }

                    if (split == -1) {
                        if (findori != text.length()) {
                            this.lines[line] = text.substring(findori, text.length());
                        } else {
                            // Empty lines become a single space, so they still have text bounds to
                            // measure.
                            this.lines[line] = " ";
                        }
                    } else {
                        if (split <= findori) {
                            this.lines[line] = " ";
                        } else {
                            this.lines[line] = text.substring(findori, split);
                        }
                    }

                    // a line marked with '~' loses its first and last character ("~" alone
                    // becomes empty)
                    if (this.lines[line].indexOf('~', 0) != -1) {
                        this.lineCentered[line] = true;
                        this.lines[line] = this.lines[line].substring(1, MathUtil.max(1, this.lines[line].length() - 1));
                    } else {
                        this.lineCentered[line] = false;
                    }

                    // after the last line (split -1) the loop ends, so these go unused
                    ++line;
                    findori = split + 1;
                }
            } else {
                this.lines[0] = text;
            }
        } else {
            this.lines = new String[0];
            this.lineColors = new int[0];
            this.lineCentered = new boolean[0];
            this.lineSpaced = new boolean[0];
        }

        // Horizontal scaling and text size are reset before measuring, so a squeeze or shrink
        // applied to earlier text does not affect this measurement.
        this.setTextScaleX(1.0F);
        this.paint.setTextSize(this.textSize);
        this.measureLines(true);
        float widthFactor;
        // Size pass, only when scale is below 1: the size is reduced by maxWidth/width but not
        // below scale. For example, textSize 20, width 160, maxWidth 100 and scale 0.8 give a
        // factor of 0.625, which is raised to 0.8, so the size becomes 16.
        if (this.maxWidth != 0 && this.metrics.width > this.maxWidth && this.scale < 1.0F) {
            widthFactor = (float)this.maxWidth / (float)this.metrics.width;
            if (widthFactor < this.scale) {
                widthFactor = this.scale;
            }

            this.paint.setTextSize(this.textSize * widthFactor);
            this.measureLines(true);
        }

        // Squeeze pass: any remaining overflow is removed by horizontal scaling with a 2% margin;
        // if the text still measures 128, scaleX becomes 100/128*0.98, about 0.77.
        if (this.maxWidth != 0 && this.metrics.width > this.maxWidth) {
            widthFactor = (float)this.maxWidth;
            widthFactor /= (float)this.metrics.width;
            widthFactor *= 0.98F;
            this.setTextScaleX(widthFactor);
        }

        this.updateGradient();
        this.notifyChanged();
    }

    public int getAlignment() {
        return this.alignment;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public final String getFontSpec() {
        return this.fontSpec;
    }

    public float getTextSize() {
        return this.textSize;
    }

    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public float getScale() {
        return this.scale;
    }

    public PaintState getPaint() {
        return this.paint;
    }

    public String getText() {
        return this.text;
    }

    public TextLayout.TextMetrics getMetrics() {
        return this.metrics;
    }

    public void setLineSpacing(float spacing) {
        this.lineSpacing = spacing;
    }

    public int getDefaultColor() {
        return this.defaultColor;
    }

    private void applyTypeface(String fontSpec) {
        if (fontSpec.length() == 0) {
            fontSpec = "<regular><normal>";
        }

        Typeface tf;
        // Only the last spec is cached, so alternating between two specs recreates the typeface
        // each time.
        if (cachedTypeface != null && cachedFontSpec.equals(fontSpec)) {
            tf = cachedTypeface;
        } else {

            char firstChar = fontSpec.charAt(0);
            // A spec starting with '<' names a system family and style; anything else is an asset
            // path, and a failed asset load falls back to regular sans-serif.
            if (firstChar == '<') {
                tf = this.createTypeface(fontSpec);
            } else {
                AssetManager mgr = evvadex.huntress.Game.gameActivity.getAssets();

                try {
                    tf = Typeface.createFromAsset(mgr, fontSpec);
                } catch (Exception ex) {
                    tf = this.createTypeface("<regular><normal>");
                }
            }

            cachedTypeface = tf;
            cachedFontSpec = fontSpec;
        }

        if (tf != null) {
            this.paint.getPaint().setTypeface(tf);
        }

    }

    public void setMaxWidth(int maxWidth) {
        if (noScaling) {
            this.maxWidth = 0;
        } else {
            this.maxWidth = maxWidth;
        }

    }

    /**
     * Passing null colors makes updateGradient clear the shader instead of setting one.
     */
    public void setGradient(int[] colors, float[] positions) {
        if (this.gradientColors != null) {
            this.gradientColors = null;
            this.gradientStops = null;
        }

        this.gradientColors = colors;
        this.gradientStops = positions;
        this.updateGradient();
    }

    /**
     * Reads the first <...> tag as the family and the last as the style. Regular, light and
     * condensed map to sans-serif, sans-serif-light and sans-serif-condensed, and normal, bold and
     * italic map to styles 0, 1 and 2; for example, "<light><bold>" gives bold sans-serif-light.
     * 62 and 60 are the character codes of '>' and '<'.
     */
    private Typeface createTypeface(String fontSpec) {
        Typeface tf;
        String[] radVal = new String[]{"regular", "light", "condensed"};
        String[] radVal_bold = new String[]{"normal", "bold", "italic"};
        String[] radVal_variant = new String[]{"sans-serif", "sans-serif-light", "sans-serif-condensed"};
        int[] tf_radVal_bold = new int[]{0, 1, 2};
        String spec_a = fontSpec.substring(1, fontSpec.indexOf(62));
        String spec_b = fontSpec.substring(fontSpec.lastIndexOf(60) + 1, fontSpec.length() - 1);
        // Taking the max with 0 turns a negative lookup result into the first entry.
        int a = MathUtil.max(ArrayUtils.indexOfString(radVal, spec_a), 0);
        int b = MathUtil.max(ArrayUtils.indexOfString(radVal_bold, spec_b), 0);
        tf = Typeface.create(radVal_variant[a], tf_radVal_bold[b]);
        return tf;
    }

    /**
     * Only rebuilds the gradient shader from the current text bounds and offsets.
     */
    public void redraw() {
        this.updateGradient();
    }

    public void setAlignment(int align) {
        this.paint.setAlignment(align);
        this.alignment = align;
    }

    public void setTextScaleX(float scaleX) {
        this.paint.setTextScaleX(scaleX);
    }

    public void setFontSpec(String fontSpec) {
        this.fontSpec = fontSpec;
        this.applyTypeface(fontSpec);
    }

    /**
     * Fills metrics from each line's text bounds. With calcOffsets, the first line contributes its
     * bound height and every later line one lineStep; without it, every line contributes a
     * lineStep. The last line's bottom and twice the shadow offset are then added; for example,
     * two lines with top -15, bottom 4 and a line step of 22 give 19 + 22 + 4 = 45.
     */
    public void measureLines(boolean calcOffsets) {
        int totalHeight = 0 + this.shadowOffset * 2;
        // Font spacing times lineSpacing, truncated to whole pixels.
        int lineStep = (int)(this.getPaint().getFontSpacing() * this.lineSpacing);
        this.metrics.ascentTop = 0.0F;
        float[] measure = new float[1];
        // measure[0] receives the advance of one space, used below to add back leading and
        // trailing spaces.
        this.getPaint().getTextWidths(" ", measure);
        int maxLineW = 0;

        int firstLineTop = 0;
        int maxBottom = 0;
        for(int i = 0; i < this.lines.length; ++i) {
            this.getPaint().getTextBounds(this.lines[i], 0, this.lines[i].length(), this.lineBounds);
            if (i == 0 && calcOffsets) {
                totalHeight += this.lineBounds.height();
            } else {
                totalHeight += lineStep;
            }

            if (i == 0) {
                // Bounds top is negative above the baseline, so this is the first line's height
                // above its baseline.
                firstLineTop = (int)((float)(-this.lineBounds.top));
            }

            if (i == this.lines.length - 1) {
                totalHeight += this.lineBounds.bottom;
            }

            if (this.lineBounds.top < this.metrics.ascentTop) {
                this.metrics.ascentTop = (float)this.lineBounds.top;
            }

            if (this.lineBounds.bottom > maxBottom) {
                maxBottom = this.lineBounds.bottom;
            }

            int spacesBefore = 0;
            int spacesAfter = 0;
            if (this.lines[i].length() > 0) {
                for(int j = 0; j < this.lines[i].length() && this.lines[i].charAt(j) == ' '; ++j) {
                    ++spacesBefore;
                }

                for(int j = this.lines[i].length() - 1; j >= 0 && this.lines[i].charAt(j) == ' '; --j) {
                    ++spacesAfter;
                }
            }

            // leading and trailing spaces are not part of the text bounds
            int lineWidth = this.lineBounds.width() + (int)(measure[0] * (float)(spacesBefore + spacesAfter));
            if (lineWidth > maxLineW) {
                maxLineW = lineWidth;
            }
        }

        this.metrics.width = maxLineW;
        this.metrics.height = totalHeight;
        this.metrics.baseline = firstLineTop;
        // Spans from the highest top over all lines to the lowest bottom.
        this.metrics.descentSpan = (float)(maxBottom - this.metrics.ascentTop);
        this.metrics.lineStep = (float)lineStep;
    }

    public void setGlyphSource(TextureSource source) {
        this.glyphSource = source;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    /**
     * Draws every line at offsetX + xoffs, with y starting at offsetY + yoffs and advancing per
     * line. restoreColor applies each line's own color; shadow passes pass false so the shadow
     * color stays set.
     */
    private void drawLine(float xoffs, float yoffs, boolean restoreColor) {
        int step = (int) this.getPaint().getFontSpacing();
        // Here the font spacing is truncated before lineSpacing is applied.
        int lineStep = (int)((float)step * this.lineSpacing);
        int yOffset = 0;

        for(int i = 0; i < this.lines.length; ++i) {
            if (restoreColor) {
                this.paint.setColor(this.lineColors[i]);
            }

            Display.renderer.drawText(this.lines[i], (float)this.offsetX + xoffs, (float)(yOffset + this.offsetY) + yoffs, this.getPaint());
            if (!this.lineCentered[i]) {
                yOffset += lineStep;
            }

            if (this.lineSpaced[i]) {
                yOffset += lineStep / 4;
            }
        }

    }

    /**
     * Stored for setText, which resets the paint to this size before fitting.
     */
    public void setTextSize(float size) {
        this.textSize = size;
        this.paint.setTextSize(size);
    }

    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    public void draw() {
        int shadowDist = this.shadowOffset;
        // The matrix, if set, replaces the renderer transform; otherwise the transform is reset.
        Display.renderer.selectTarget(this.glyphSource.getTarget());
        if (this.matrix != null) {
            Display.renderer.setMatrix(this.matrix, 0);
        } else {
            Display.renderer.resetMatrix();
        }

        this.paint.setMode(3);
        if (shadowDist != 0) {
            // Shadow alpha is divided by the square of the offset, and (2d+1)^2 copies are drawn
            // on a grid from -d to d, each also shifted by shadowRadius; for example, alpha 255
            // with offset 2 gives 25 copies at alpha 63.
            int shadowAlpha = (this.shadowColor >> 24 & 255) / (shadowDist * shadowDist);
            // The gradient shader is cleared so shadow copies use the flat shadow color.
            // updateGradient restores it before the main pass.
            this.paint.resetShader();
            this.paint.setColor((this.shadowColor & 16777215) + (shadowAlpha << 24));
            int bx = -shadowDist;

            for(int bi = bx; bi <= shadowDist; ++bi) {
                for(int i = bx; i <= shadowDist; ++i) {
                    this.drawLine((float)bi + this.shadowRadius, (float)i + this.shadowRadius, false);
                }
            }
        }

        // Main pass: defaultColor is set first and drawLine replaces it per line; updateGradient
        // reapplies the shader when gradientColors is set.
        this.paint.setColor(this.defaultColor);
        this.updateGradient();
        this.drawLine(0.0F, 0.0F, true);
        Display.renderer.selectTarget(-1);
    }

    private void notifyChanged() {
    }

    /**
     * Results of measureLines: the text block's width and height in pixels, baseline as the first
     * line's ascent, ascentTop as the highest bounds top (0 or negative), descentSpan from that
     * top to the lowest bottom, and lineStep as the line advance.
     */
    public static class TextMetrics {
        public int width = 0;
        public int height = 0;
        public int baseline = 0;
        public float ascentTop = 0.0F;
        public float lineStep;
        public float descentSpan;

        public TextMetrics() {
        }
    }
}
