/*
 * Renders text from a bitmap font atlas as a batch of tiles, one tile per visible character.
 * loadFont reads the font description from an XML resource, loads the atlas texture and scales the
 * cell size and glyph widths. layoutText then measures each line, resizes the batch to the glyph
 * count, fills the per-glyph position, cell, color and visibility arrays, and uploads them. A
 * monospaced font advances by the cell width, while a proportional font advances by glyphWidths,
 * indexed through codeTable. loadFont must run before layoutText, because layout reads codeTable,
 * glyphWidths and the cell size.
 */
package evvadex.engine_gl;

import app.graphics.Log;
import app.graphics.XmlTree;
import evvadex.engine.ByteUtil;

public class BitmapFont extends TileBatch {
    /**
     * Vertical step between lines, taken from the line_height attribute; layoutText places line n
     * at n times this value.
     */
    private int lineHeight = 0;
    /**
     * True when the font description has no widths attribute, in which case every glyph advances
     * by cellWidth.
     */
    private boolean monospaced = true;
    /**
     * 0 starts each line at offsetX, 1 centers it on offsetX and 2 makes it end at offsetX; any
     * other value starts from the current pen position plus offsetX.
     */
    private int alignment = 0;
    /**
     * Characters in atlas cell order; a character's position in this string is its cell index.
     */
    private String codeTable = null;
    private int[] glyphWidths = null;
    /**
     * Width of each line from the measuring pass of layoutText, indexed by line number and read
     * back for center and right alignment.
     */
    private int[] lineWidths = new int[64];
    public float[] baseColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
    private String assetName = "";
    private int textureMode = 1;
    private float scale = 1.0F;
    /**
     * Working color during layout; it is reset to baseColor at the start of each layout and
     * changed by color codes.
     */
    private float[] currentColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Asset name, textureMode and scale are stored before loading so clone can reload the same font.
     * If the resource fails to load or has no font node, nothing else changes.
     */
    public void loadFont(String assetName, int textureMode, float fontScale) {
        this.assetName = assetName;
        this.scale = fontScale;
        this.textureMode = textureMode;
        XmlTree tree = new XmlTree();
        if (!tree.loadResource(assetName, 0)) {
            return;
        }
        int children = tree.getChildCount(tree.getRootIndex());
        int fontNode = tree.getFirstChild(tree.getRootIndex());
        if (children == 0) {
            Log.write(2, "smpxg", "Text not loaded:" + assetName);
            return;
        }

        // A non-empty widths attribute makes the font proportional; each width is multiplied by
        // fontScale and truncated, so 13 at scale 1.5 becomes 19.
        if (tree.getAttribute(fontNode, "widths").length() != 0) {
            this.glyphWidths = ByteUtil.parseIntArray(tree.getAttribute(fontNode, "widths"), false);
            for(int i = 0; i < this.glyphWidths.length; ++i) {
                this.glyphWidths[i] = (int)((float)this.glyphWidths[i] * fontScale);
            }

            this.monospaced = false;
        } else {
            this.monospaced = true;
        }

        this.codeTable = tree.getAttribute(fontNode, "codetable");
        int cellW = Integer.parseInt(tree.getAttribute(fontNode, "sizex"));
        int cellH = Integer.parseInt(tree.getAttribute(fontNode, "sizey"));
        int frames = Integer.parseInt(tree.getAttribute(fontNode, "frames_total"));
        int cols = Integer.parseInt(tree.getAttribute(fontNode, "frames_per_line"));
        // Only the exact value "true" enables this flag, which is passed to the texture loader.
        boolean safeBlend = tree.getAttribute(fontNode, "unpremult_alpha").length() != 0 && tree.getAttribute(fontNode, "unpremult_alpha").equals("true");
        int texId = TextureManager.load(tree.getAttribute(fontNode, "pic"), safeBlend, textureMode, 1.0F);
        this.lineHeight = Integer.parseInt(tree.getAttribute(fontNode, "line_height"));
        this.setAtlas(texId, frames, cols, cellW, cellH);
        // setAtlas sets the cell size from sizex and sizey; that size is then scaled and rounded
        // so advances match the scaled glyph widths.
        this.cellWidth = MathUtil.round(this.cellWidth * fontScale);
        this.cellHeight = MathUtil.round(fontScale * this.cellHeight);
    }

    @Override
    public BitmapFont clone() {
        // The new font reloads the same resource with the stored mode and scale, then copies the
        // layout settings; its working color and line widths start fresh.
        BitmapFont clone = new BitmapFont();
        clone.loadFont(this.assetName, this.textureMode, this.scale);
        clone.monospaced = this.monospaced;
        clone.alignment = this.alignment;
        clone.baseColor = ArrayUtils.copyOf(this.baseColor);
        return clone;
    }

    /**
     * A count of -1 means the whole array. When changed is true, the batch is resized to the glyph
     * count if needed and the buffers are re-uploaded; when false, only the arrays are rewritten
     * and the batch is bound.
     */
    public void layoutText(char[] text, int count, boolean changed) {
        if (count == -1) {
            count = text.length;
        }

        int glyphCount = 0;
        int currentLine = 0;
        int currentLineWidth = 0;
        int maxLineWidth = 0;
        int pen = 0;
        // First pass: counts glyphs and records each line's width. Tabs add nothing here, and a
        // newline starts a new line without producing a glyph.
        while (pen < count) {
            if (text[pen] != '\t') {
                if (text[pen] == '\n') {
                    ++currentLine;
                    ++pen;
                    currentLineWidth = 0;
                    continue;
                }

                // skip a "^AARRGGBB" color code
                if (text[pen] == '^') {
                    // The whole code is skipped as nine characters, so it yields neither a glyph
                    // nor any width.
                    pen += 9;
                    continue;
                }

                ++glyphCount;
                if (this.monospaced) {
                    currentLineWidth = (int)((float)currentLineWidth + this.cellWidth);
                } else {
                    currentLineWidth += this.glyphWidths[this.glyphIndex(text[pen])];
                }

                if (currentLineWidth > maxLineWidth) {
                    maxLineWidth = currentLineWidth;
                }

                // Rewritten after every glyph, so it ends up holding the full width of this line.
                this.lineWidths[currentLine] = currentLineWidth;
            }

            ++pen;
        }

        if (changed && this.count != glyphCount) {
            this.resize(glyphCount);
        }

        // Every layout starts in the base color, so a color code only affects later glyphs within
        // the same call.
        for(int i = 0; i < 4; ++i) {
            this.currentColor[i] = this.baseColor[i];
        }

        pen = 0;
        boolean atLineStart = true;
        currentLine = 0;
        int index = 0;
        int glyph = 0;

        while(pen < count) {
            int cellIndex;
            // Each line's start x is chosen once, before its first character; for example, a
            // 120-pixel line centered with offsetX 200 starts at 140.
            if (atLineStart) {
                int lineStart;
                switch(this.alignment) {
                    case 0:
                        lineStart = 0;
                        break;
                    case 1:
                        lineStart = -this.lineWidths[currentLine] / 2;
                        break;
                    case 2:
                        lineStart = -this.lineWidths[currentLine];
                        break;
                    default:
                        lineStart = index;
                }

                index = (int)(lineStart + this.offsetX);
                atLineStart = false;
            }

            if (text[pen] == '\t') {
                // A tab moves the pen three cells to the right without emitting a glyph.
                index = (int)((float)index + this.cellWidth * 3.0F);
                ++pen;
            } else if (text[pen] == '\n') {
                ++currentLine;
                atLineStart = true;
                ++pen;
            } else {
                if (text[pen] == '^') {
                    // "^AARRGGBB" sets the color of the following glyphs
                    String hex = String.copyValueOf(text, pen + 1, 8);
                    long val = Long.parseLong(hex, 16);
                    // The masks move the bytes of the AARRGGBB value into RGBA order, scaled to
                    // 0..1; for example, ^FF00FF00 gives red 0, green 1, blue 0 and alpha 1.
                    this.currentColor[0] = (float)((val & 16711680L) >> 16) / 255.0F;
                    this.currentColor[1] = (float)((val & 65280L) >> 8) / 255.0F;
                    this.currentColor[2] = (float)((val & 255L) >> 0) / 255.0F;
                    this.currentColor[3] = (float)((val & -16777216L) >> 24) / 255.0F;
                    pen += 9;
                } else {
                    cellIndex = this.glyphIndex(text[pen]);
                    float charOffset = 0.0F;
                    if (!this.monospaced) {
                        // In a proportional font the cell is shifted left by half its unused
                        // width; with cellWidth 32 and a glyph 20 wide, the cell starts 6 pixels
                        // before the pen.
                        charOffset -= (float)Math.round((this.cellWidth - (float)this.glyphWidths[cellIndex]) / 2.0F);
                    }

                    this.posX[glyph] = (float)index + 0.0F + charOffset;
                    // Line n sits at n times lineHeight, with no vertical offset added here.
                    this.posY[glyph] = (float)(this.lineHeight * currentLine);
                    this.cellIndex[glyph] = cellIndex;
                    this.scaleX[glyph] = 1.0F;
                    this.scaleY[glyph] = 1.0F;
                    this.angles[glyph] = 0.0F;
                    this.colors[glyph * 4 + 0] = this.currentColor[0];
                    this.colors[glyph * 4 + 1] = this.currentColor[1];
                    this.colors[glyph * 4 + 2] = this.currentColor[2];
                    this.colors[glyph * 4 + 3] = this.currentColor[3];
                    this.visible[glyph] = true;
                    if (this.monospaced) {
                        index = (int)((float)index + this.cellWidth);
                    } else {
                        index += this.glyphWidths[cellIndex];
                    }

                    ++glyph;
                    ++pen;
                }
            }
        }

        this.bind();
        if (changed) {
            this.updateBuffers(true, true, true);
        }
    }

    /**
     * Linear search of codeTable; a character missing from it maps to cell 0, the same cell as the
     * first table character.
     */
    private int glyphIndex(char ch) {
        for(int i = 0; i < this.codeTable.length(); ++i) {
            if (this.codeTable.charAt(i) == ch) {
                return i;
            }
        }

        return 0;
    }
}
