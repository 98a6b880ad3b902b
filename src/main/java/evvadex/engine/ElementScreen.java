/*
 * Keeps a screen's sprites, loaded from an XML layout or added in code, in a name-keyed map plus
 * an array sorted by ascending depth, and drives them through that array: advanceElements updates
 * them, drawElements paints them back to front, and dispatchInput offers touches to touchable
 * ones. Touch hits and button clicks are queued as small events (type 9 and type 8, with the
 * sprite's array index in extra) and replayed through the subclass's onInput during
 * advanceElements. After each change to the map the array must be rebuilt, which both layout
 * loaders and addElement do. Subclasses supply the onLayoutReady, onEnter, onUpdate, onInput and
 * onDraw hooks.
 */
package evvadex.engine;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import evvadex.huntress.GameState;

public abstract class ElementScreen {
    protected boolean loaded = false;
    private static LayerComparator orderComparator = new LayerComparator();
    /**
     * Six preallocated events are reused every frame; queueCommand overwrites their fields instead
     * of allocating new ones.
     */
    private GameView.InputEvent[] commandQueue = new GameView.InputEvent[]{
        new GameView.InputEvent(), new GameView.InputEvent(), new GameView.InputEvent(),
        new GameView.InputEvent(), new GameView.InputEvent(), new GameView.InputEvent()
    };
    private int commandCount = 0;
    public boolean visible = true;
    /**
     * A TreeMap iterates in name order, which rebuildSortedElements relies on to break ties
     * between equal depths.
     */
    protected TreeMap<String, Sprite> elementsByName = null;
    protected Sprite[] sortedElements = null;

    public ElementScreen() {
        elementsByName = new TreeMap<String, Sprite>();
        sortedElements = new Sprite[0];
    }

    public abstract void onLayoutReady();

    private void queueCommand(int cmdType, int targetIndex) {
        // Once commandCount reaches 6, the queue length, further commands are dropped until the
        // next flush, so a seventh hit or click in one frame is lost.
        if (commandCount > commandQueue.length - 1) return;
        commandQueue[commandCount].extra = targetIndex;
        commandQueue[commandCount].type = cmdType;
        commandCount++;
    }

    private void clearCommands() { commandCount = 0; }

    /**
     * Copies the map's values in name order and then sorts them by depth. Arrays.sort on objects
     * is stable, so sprites with equal depth stay in name order: depths a=1, b=0, c=1 give the
     * order b, a, c.
     */
    private void rebuildSortedElements() {
        sortedElements = new Sprite[elementsByName.size()];
        if (elementsByName.size() > 0) {
            int i = 0;
            for (Map.Entry<String, Sprite> entry : elementsByName.entrySet()) {
                sortedElements[i] = entry.getValue();
                i++;
            }
        }
        Arrays.sort(sortedElements, orderComparator);
    }

    /**
     * Only type 4 events are offered to sprites. Each touchable sprite whose onTouch returns true
     * queues a type 9 command carrying its index in sortedElements, so overlapping sprites can
     * each queue one. Those commands reach onInput only on the next flush, while the original
     * event is passed on at once.
     */
    public boolean dispatchInput(GameView.InputEvent input) {
        if (input.type == 4 && elementsByName.size() > 0) {
            for (int i = 0; i < sortedElements.length; i++) {
                Sprite sprite = sortedElements[i];
                if (sprite instanceof TouchableSprite) {
                    if (input.type == 4 && ((TouchableSprite) sprite).onTouch(input))
                        queueCommand(9, i);
                }
            }
        }
        return onInput(input);
    }

    public abstract void onUpdate(float dt);

    /**
     * Adds every supported child of the root to the map without clearing earlier elements, so a
     * name that is already present is replaced. autoOrder is threaded through parseElement, so
     * elements without an order attribute get depths 0, 1, 2 in document order.
     */
    public void loadLayout(String xmlPath) throws XmlPullParserException {
        NodeList children = GameState.resourceLoader.loadXml(xmlPath).getDocumentElement().getChildNodes();
        int autoOrder = 0;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                autoOrder = parseElement((Element) children.item(i), autoOrder);
                try { Thread.sleep(1L); } catch (InterruptedException ex) {}
            }
        }
        // The sorted array is built before onLayoutReady so that the hook can reach elements by
        // index; loaded is still false while the hook runs.
        rebuildSortedElements();
        onLayoutReady();
        loaded = true;
        System.gc();
    }

    public abstract void onDraw(Canvas canvas);

    public Sprite[] getSortedElements() { return sortedElements; }

    public boolean isLoaded() { return loaded; }

    /**
     * Sorts by depth, then rewrites each depth to its array position, which compacts fractional or
     * sparse values: depths 0, 2.001, 1 sort to 0, 1, 2.001 and become 0, 1, 2.
     */
    public void reindexElements() {
        if (elementsByName.size() > 0) {
            Arrays.sort(sortedElements, orderComparator);
        }
        for (int i = 0; i < sortedElements.length; i++) {
            sortedElements[i].setDepth(i);
        }
    }

    public void setData(Object data) {}

    public Object getData() {
        return null;
    }

    public void setTouchable(boolean touchable) {
        for (int i = 0; i < sortedElements.length; i++) {
            if (sortedElements[i] instanceof TouchableSprite)
                ((TouchableSprite) sortedElements[i]).setTouchable(touchable);
        }
    }

    /**
     * Returns fallback for null, empty or unparsable text, because a parse exception leaves
     * fallback unchanged; the hex and float variants below follow the same rule.
     */
    private int parseIntOr(String raw, int fallback) {
        if (raw == null || raw.length() == 0) return fallback;
        try { fallback = Integer.parseInt(raw); } catch (Exception e) {}
        return fallback;
    }

    /**
     * Delivers queued commands to onInput in the order they were queued, then empties the queue.
     * The event objects are reused, so onInput must not keep references to them.
     */
    public void flushCommands() {
        for (int i = 0; i < commandCount; i++) {
            onInput(commandQueue[i]);
        }
        clearCommands();
    }

    /**
     * Parses base 16, so FF00FF00 gives 4278255360; callers cast the result to int to get an ARGB
     * value.
     */
    private long parseHexLongOr(String raw, long fallback) {
        if (raw == null || raw.length() == 0) return fallback;
        try { fallback = Long.parseLong(raw, 16); } catch (Exception e) {}
        return fallback;
    }

    public abstract boolean onInput(GameView.InputEvent input);

    private float parseFloatOr(String raw, float fallback) {
        if (raw == null || raw.length() == 0) return fallback;
        try { fallback = Float.parseFloat(raw); } catch (Exception e) {}
        return fallback;
    }

    public abstract void onEnter();

    /**
     * Updates every element, then collects button clicks as type 8 commands. These are flushed
     * together with touch commands queued by dispatchInput, all before onUpdate runs. The extra
     * index refers to sortedElements as it stood when the command was queued, so adding or
     * reordering elements in between changes which sprite it names.
     */
    public void advanceElements(float dt) {
        for (int i = 0; i < sortedElements.length; i++) {
            sortedElements[i].update(dt);
        }
        if (elementsByName.size() > 0) {
            for (int i = 0; i < sortedElements.length; i++) {
                Sprite sprite = sortedElements[i];
                if (sprite instanceof Button && ((Button) sprite).consumeClicked())
                    queueCommand(8, i);
            }
            flushCommands();
        }
        onUpdate(dt);
    }

    public void clearElements() {
        for (int i = 0; i < sortedElements.length; i++) {
            sortedElements[i].free();
        }
        elementsByName.clear();
        sortedElements = new Sprite[0];
        // Timer tasks registered with this screen as their owner are cancelled together with the
        // elements.
        GameState.timerService.cancelTasksOf(this);
        // Each element is freed before the map and array are emptied. The screen counts as
        // unloaded until the next layout load.
        loaded = false;
    }

    /**
     * Works like loadLayout but keeps only root children whose name attribute appears in
     * allowedNames. The caller's array is sorted in place because binarySearch needs sorted input.
     * A missing name reads as an empty string and never yields an element, since parseElement
     * skips empty names.
     */
    public void loadLayoutFiltered(String xmlPath, String[] allowedNames) throws XmlPullParserException {
        Arrays.sort(allowedNames);
        NodeList children = GameState.resourceLoader.loadXml(xmlPath).getDocumentElement().getChildNodes();
        int autoOrder = 0;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element elem = (Element) children.item(i);
                int matchIdx = Arrays.binarySearch(allowedNames, elem.getAttribute("name"));
                if (matchIdx >= 0) {
                    autoOrder = parseElement(elem, autoOrder);
                }
                try { Thread.sleep(1L); } catch (InterruptedException ex) {}
            }
        }
        rebuildSortedElements();
        onLayoutReady();
        loaded = true;
        System.gc();
    }

    /**
     * Logs the miss and returns null when no element has that name, so callers must check for
     * null.
     */
    public Sprite getElementByName(String name) {
        Sprite sprite = elementsByName.get(name);
        if (sprite == null) {
            GameState.logInfo("Element '" + name + "' not found!");
        }
        return sprite;
    }

    public void setActive(boolean active) {
        for (int i = 0; i < sortedElements.length; i++) {
            sortedElements[i].setVisible(active);
        }
    }

    /**
     * Draws in array order, lowest depth first, so sprites with a higher depth appear on top.
     */
    protected void drawElements(Canvas canvas) {
        if (sortedElements == null) return;
        for (int i = 0; i < sortedElements.length; i++) {
            if (sortedElements[i] != null)
                sortedElements[i].draw(canvas);
        }
    }

    /**
     * Builds one sprite and adds it to the map only; the sorted array changes at the caller's
     * later rebuild. Returns the next automatic depth, which stays unchanged when the element is
     * skipped or has an explicit order.
     */
    public int parseElement(Element xmlElem, int autoOrder) throws XmlPullParserException {
        if (!(xmlElem.getTagName().equals("sprite") || xmlElem.getTagName().equals("animation")
            || xmlElem.getTagName().equals("button") || xmlElem.getTagName().equals("text"))) {
            return autoOrder;
        }
        String name = xmlElem.getAttribute("name");
        String path = xmlElem.getAttribute("path");
        // getAttribute returns an empty string for a missing attribute, so a flag is true only for
        // the literal text true.
        boolean multi = xmlElem.getAttribute("multi").equals("true");
        boolean opaque = xmlElem.getAttribute("opaque").equals("true");
        // -1 means no explicit order; the element then takes the current autoOrder as its depth.
        int depth = parseIntOr(xmlElem.getAttribute("order"), -1);
        String caption = xmlElem.getAttribute("caption");
        String alignment = xmlElem.getAttribute("text_align");

        if (name.length() <= 0) return autoOrder;

        int srcX = parseIntOr(xmlElem.getAttribute("x"), -1);
        int srcY = parseIntOr(xmlElem.getAttribute("y"), -1);
        int srcWidth = parseIntOr(xmlElem.getAttribute("w"), -1);
        int srcHeight = parseIntOr(xmlElem.getAttribute("h"), -1);
        int posX = parseIntOr(xmlElem.getAttribute("pos_x"), 0);
        int posY = parseIntOr(xmlElem.getAttribute("pos_y"), 0);
        int colsPerRow = -1;
        if (xmlElem.hasAttribute("frames_per_line"))
            colsPerRow = parseIntOr(xmlElem.getAttribute("frames_per_line"), -1);
        int totalFrames = -1;
        if (xmlElem.hasAttribute("frames_total"))
            totalFrames = parseIntOr(xmlElem.getAttribute("frames_total"), -1);
        float fontScale = parseFloatOr(xmlElem.getAttribute("size"), -1.0F);
        // Long.MAX_VALUE marks "no color", since no value that fits in an int reaches it.
        long colorSentinel = parseHexLongOr(xmlElem.getAttribute("color"), Long.MAX_VALUE);
        String font = xmlElem.getAttribute("font");

        Sprite sprite = null;

        // A button needs a path. Without both frame attributes it gets a single frame (1 per row,
        // 1 in total). Label offsets default to 0 and are always applied.
        if (xmlElem.getTagName().equals("button") && path.length() > 0) {
            if (colsPerRow == -1 || totalFrames == -1)
                sprite = new Button(name, path, font, 1, 1, caption);
            else
                sprite = new Button(name, path, font, colsPerRow, totalFrames, caption);
            int lblOffX = parseIntOr(xmlElem.getAttribute("offset_x"), 0);
            int lblOffY = parseIntOr(xmlElem.getAttribute("offset_y"), 0);
            if (colorSentinel != Long.MAX_VALUE)
                ((Button) sprite).setLabelColor((int) colorSentinel);
            if (fontScale != -1.0F)
                ((Button) sprite).setLabelScale(fontScale);
            ((Button) sprite).setLabelPosition(lblOffX, lblOffY);
            // LEFT, CENTER and RIGHT map to 0, 1 and 2; any other value keeps the default
            // alignment, and the text branch below uses the same mapping.
            if (alignment.length() > 0) {
                if (alignment.equals("LEFT")) ((Button) sprite).setLabelAlign(0);
                if (alignment.equals("CENTER")) ((Button) sprite).setLabelAlign(1);
                if (alignment.equals("RIGHT")) ((Button) sprite).setLabelAlign(2);
            }
        }

        // Text elements need no path. The color's channels are scaled to 0..1: 80FF0000 gives
        // alpha 128/255 ≈ 0.502, red 1, green 0 and blue 0. The caption is applied after font,
        // color and scale are set.
        if (xmlElem.getTagName().equals("text")) {
            sprite = new TextSprite(name);
            ((TextSprite) sprite).setFont(font);
            if (colorSentinel != Long.MAX_VALUE) {
                float r = Color.red((int) colorSentinel) / 255.0F;
                float g = Color.green((int) colorSentinel) / 255.0F;
                float b = Color.blue((int) colorSentinel) / 255.0F;
                float a = Color.alpha((int) colorSentinel) / 255.0F;
                ((TextSprite) sprite).setColor(a, r, g, b);
            }
            if (fontScale != -1.0F)
                ((TextSprite) sprite).setFontScale(fontScale);
            ((TextSprite) sprite).updateText(caption);
            if (alignment.length() > 0) {
                if (alignment.equals("LEFT")) ((TextSprite) sprite).setAlign(0);
                if (alignment.equals("CENTER")) ((TextSprite) sprite).setAlign(1);
                if (alignment.equals("RIGHT")) ((TextSprite) sprite).setAlign(2);
            }
        }

        // Without both frame attributes only a sprite tag creates anything: the whole image, or a
        // region when all of x, y, w and h are given. An animation without them leaves sprite null
        // and is skipped.
        if ((xmlElem.getTagName().equals("animation") || xmlElem.getTagName().equals("sprite")) && path.length() > 0) {
            if (colsPerRow == -1 || totalFrames == -1) {
                if (xmlElem.getTagName().equals("sprite")) {
                    if (srcX == -1 || srcY == -1 || srcWidth == -1 || srcHeight == -1)
                        sprite = new GlSprite(name, path, opaque);
                    else
                        sprite = new GlSprite(name, path, srcX, srcY, srcWidth, srcHeight, opaque);
                }
            } else {
                if (xmlElem.getTagName().equals("animation"))
                    sprite = new AnimatedSprite(name, path, colsPerRow, totalFrames, opaque, multi);
                if (xmlElem.getTagName().equals("sprite"))
                    sprite = new GlSprite(name, path, colsPerRow, totalFrames, opaque, multi);
            }
        }

        // A skipped element uses up no automatic depth.
        if (sprite == null) return autoOrder;

        sprite.setPosition(posX, posY);
        // An explicit order does not advance autoOrder, so it can equal an automatic depth;
        // sorting then falls back to name order.
        if (Float.compare(depth, -1.0F) != 0) {
            sprite.setDepth(depth);
        } else {
            sprite.setDepth(autoOrder);
            autoOrder++;
        }

        // xref names a blend mode by its index in Sprite.BLEND_MODE_NAMES. An unknown name selects
        // 16, and an absent attribute leaves the sprite's default mode.
        String blendXref = xmlElem.getAttribute("xref");
        if (blendXref.length() > 0) {
            int blendMode = -1;
            for (int i = 0; i < Sprite.BLEND_MODE_NAMES.length; i++) {
                if (blendXref.equals(Sprite.BLEND_MODE_NAMES[i])) {
                    blendMode = i;
                    break;
                }
            }
            sprite.setBlendMode(blendMode == -1 ? 16 : blendMode);
        }

        // A duplicate name replaces the earlier sprite in the map after a console warning.
        if (elementsByName.get(name) != null)
            System.out.println("Element " + name + " already exist! Replacing.");
        elementsByName.put(name, sprite);
        return autoOrder;
    }

    /**
     * The index refers to sortedElements; an out-of-range index gives false, and elementNameEquals
     * below behaves the same way.
     */
    public boolean elementNameStartsWith(int index, String prefix) {
        Sprite sprite = getElementAt(index);
        if (sprite == null) return false;
        return sprite.getName().startsWith(prefix);
    }

    /**
     * Elements with a null or empty name are ignored. A depth of -1 counts as unset and becomes
     * one above the last, highest element, so a top depth of 5 gives 6; on an empty screen it
     * stays -1. The whole sorted array is rebuilt on each call.
     */
    public void addElement(Sprite sprite) {
        if (sprite.getName() == null) return;
        if (sprite.getName().equals("")) return;
        if (elementsByName.get(sprite.getName()) != null)
            System.out.println("Element " + sprite.getName() + " already exist! Replacing.");
        if (sprite.getDepth() == -1.0F && sortedElements.length > 0)
            sprite.setDepth(sortedElements[sortedElements.length - 1].getDepth() + 1.0F);
        elementsByName.put(sprite.getName(), sprite);
        rebuildSortedElements();
    }

    public Sprite getElementAt(int index) {
        if (index < 0 || index >= sortedElements.length) return null;
        return sortedElements[index];
    }

    public boolean elementNameEquals(int index, String name) {
        Sprite sprite = getElementAt(index);
        if (sprite == null) return false;
        return sprite.getName().equals(name);
    }

    /**
     * Sets the depth to 0.001 above the current top and reindexes, so depths end as consecutive
     * integers with this element last. Nothing happens when the element is missing or already
     * last.
     */
    public void bringToFront(String name) {
        Sprite sprite = getElementByName(name);
        if (sprite == null) return;
        if (sprite == sortedElements[sortedElements.length - 1]) return;
        sprite.setDepth(sortedElements[sortedElements.length - 1].getDepth() + 0.001F);
        reindexElements();
    }

    /**
     * Orders by ascending depth and returns 0 for equal depths, so a stable sort keeps their
     * existing order.
     */
    private static class LayerComparator implements Comparator<Sprite> {
        @Override
        public int compare(Sprite lhs, Sprite rhs) {
            if (lhs.getDepth() < rhs.getDepth()) return -1;
            if (lhs.getDepth() == rhs.getDepth()) return 0;
            return 1;
        }
    }
}
