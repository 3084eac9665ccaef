import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents a single menu entry with text, image, or toggle option.
// Kinds: 0=text, 1=label, 2=multi-line text, 3=image, 4=option selector, 5=plain text.

public final class MenuItem {

    public byte kind;
    private Object value;
    private int caption;
    private int stringIndex;
    public int font;
    public int itemHeight;
    private boolean visible;
    private boolean selectable;
    public byte selectedIndex;
    public Menu owner;

    /**
     * Entry i holds 2*i bars, e.g. index 3 holds six.
     */
    public static final String[] tallyMarks =
            {"", "II", "IIII", "IIIIII", "IIIIIIII"};

    // Creates a text item taken from the string table.
    public MenuItem(int stringIndex) {
        this.caption = -1;
        this.stringIndex = -1;
        this.visible = true;
        this.selectable = true;
        this.selectedIndex = 0;
        if (stringIndex >= 0) {
            this.stringIndex = stringIndex;
        }
        this.kind = 0;
        this.font = this.fontForKind();
        this.computeWidth();
        this.itemHeight = this.computeHeight();
    }

    // Creates an item with the given kind and value.
    public MenuItem(byte kind, Object value) {
        this.caption = -1;
        this.stringIndex = -1;
        this.visible = true;
        this.selectable = true;
        this.selectedIndex = 0;
        this.kind = kind;
        this.value = value;
        this.font = this.fontForKind();
        this.computeWidth();
        this.itemHeight = this.computeHeight();
    }

    // Sets the caption string and recalculates height.
    public final void setCaption(int stringIndex) {
        this.caption = stringIndex;
        this.itemHeight = this.computeHeight();
    }

    // Returns the font index appropriate for this item's kind.
    private int fontForKind() {
        switch (this.kind) {
            case 0:
            case 4:
            case 5:
                return 0;
            case 1:
            case 2:
                return 3;
            default:
                return 3;
        }
    }

    // Computes the vertical height of this item based on its kind.
    private int computeHeight() {
        // Hidden items measure 0. A caption adds one font-0 line above the content.
        int height = 0;
        if (this.visible) {
            if (this.caption >= 0) {
                height = TextRenderer.lineHeight(0);
            }
            switch (this.kind) {
                case 0: {
                    // The string-table index takes precedence over the value. Kind 0 with neither
                    // string nor index measures 0, even with a caption.
                    if (this.value instanceof String || this.stringIndex >= 0) {
                        return height + TextRenderer.fontHeight(this.font);
                    }
                    if (this.value instanceof String[]) {
                        // One line per string, e.g. line height 12 and 3 strings give 36.
                        return height + TextRenderer.fontHeight(this.font) * ((String[]) this.value).length;
                    }
                    break;
                }
                case 1:
                case 5: {
                    return height + TextRenderer.fontHeight(this.font);
                }
                case 2: {
                    // Kind 2 requires a String[] value.
                    return height + TextRenderer.fontHeight(this.font) * ((String[]) this.value).length;
                }
                // An image item without an image measures 0, even with a caption.
                case 3: {
                    if (this.value != null) {
                        return height + ((Image) this.value).getHeight();
                    }
                    break;
                }
                case 4: {
                    return height + TextRenderer.fontHeight(this.font);
                }
            }
        }
        return 0;
    }

    // Computes the horizontal width of this item based on its kind.
    private int computeWidth() {
        if (this.visible) {
            switch (this.kind) {
                case 0:
                case 4: {
                    if (this.stringIndex >= 0) {
                        return TextRenderer.textWidth(this.font,
                                GameCanvas.strings[this.stringIndex]);
                    }
                    if (this.value instanceof String) {
                        return TextRenderer.textWidth(this.font,
                                (String) this.value);
                    }
                    break;
                }
                case 1:
                case 5: {
                    return TextRenderer.textWidth(this.font,
                            (String) this.value);
                }
                case 3: {
                    if (this.value != null) {
                        return ((Image) this.value).getWidth();
                    }
                    break;
                }
            }
        }
        return 0;
    }

    // Draws this item at position (x, y) with the given anchor.
    public final void draw(Graphics g, int x, int y, int anchor) {
        if (!this.visible) {
            return;
        }
        if (this.caption >= 0) {
            TextRenderer.drawText(this.font, GameCanvas.strings[this.caption], x, y, anchor);
            // Shifts the content down by the same font-0 line that computeHeight() added.
            y += TextRenderer.lineHeight(0);
        }
        switch (this.kind) {
            case 0: {
                if (this.stringIndex >= 0) {
                    TextRenderer.drawText(this.font,
                            GameCanvas.strings[this.stringIndex], x, y, anchor);
                    break;
                }
                if (this.value instanceof String[]) {
                    // One line per string, as computeHeight() counts them.
                    final String[] lines = (String[]) this.value;
                    for (int i = 0; i < lines.length; ++i) {
                        TextRenderer.drawText(this.font, lines[i], x, y + i * TextRenderer.fontHeight(this.font), anchor);
                    }
                    break;
                }
                TextRenderer.drawText(this.font, (String) this.value, x, y, anchor);
                break;
            }
            case 1:
            case 5: {
                TextRenderer.drawText(this.font, (String) this.value, x, y, anchor);
                break;
            }
            case 2: {
                final String[] lines = (String[]) this.value;
                final int lineHeight = TextRenderer.fontHeight(this.font);
                for (int i = 0; i < lines.length; ++i) {
                    TextRenderer.drawText(this.font, lines[i], x, y, anchor);
                    y += lineHeight;
                }
                break;
            }
            case 3: {
                if (this.value != null) {
                    g.drawImage((Image) this.value, x, y, anchor);
                    break;
                }
                break;
            }
            case 4: {
                if (this.value instanceof String[]) {
                    // selectedIndex must be within the option array. An int[] holds string-table
                    // indices, not text.
                    TextRenderer.drawText(this.font, ((String[]) this.value)[this.selectedIndex], x, y, anchor);
                    break;
                }
                if (this.value instanceof int[]) {
                    TextRenderer.drawText(this.font, GameCanvas.strings[((int[]) this.value)[this.selectedIndex]], x, y, anchor);
                    break;
                }
                break;
            }
        }
    }

    // Sets visibility and recalculates dimensions.
    public final void setVisible(boolean visible) {
        this.visible = visible;
        // Hidden items then measure 0; a menu's contentHeight changes only on its next layout().
        this.itemHeight = this.computeHeight();
        this.computeWidth();
    }

    // Returns whether this item is visible.
    public final boolean isVisible() {
        return this.visible;
    }

    // Sets selectable state and adjusts font accordingly.
    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // This replaces the kind-based font with 0 or 2; itemHeight is not recomputed.
        this.font = (selectable ? 0 : 2);
    }

    // Returns whether this item can be selected.
    public final boolean isSelectable() {
        return this.selectable;
    }

    // Cycles the selected option in a toggle item (kind 4).
    public final void cycleOption(int keyCode) {
        // Only option items cycle. KEY_NUM6 moves forward and KEY_NUM4 backward, both wrapping, e.g.
        // 3 options at index 2 forward gives 0. Other keys are ignored.
        if (this.kind != 4) {
            return;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            if (this.value instanceof String[]) {
                final String[] options;
                if (++this.selectedIndex > (options = (String[]) this.value).length - 1) {
                    this.selectedIndex = 0;
                }
                return;
            }
            if (this.value instanceof int[]) {
                final int[] options;
                if (++this.selectedIndex > (options = (int[]) this.value).length - 1) {
                    this.selectedIndex = 0;
                }
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM4) {
            if (this.value instanceof String[]) {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (((String[]) this.value).length - 1);
                }
            } else if (this.value instanceof int[]) {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (((int[]) this.value).length - 1);
                }
            }
        }
    }
}
