/*
 * Shows a list of MenuItems and tracks which one is selected. Only the run from topIndex to
 * bottomIndex is shown, sized to fit the menu height minus room for the soft keys. layout() must
 * run after the items and soft keys are set: it resets that window, selects the first visible
 * item, totals the content height and calls fit(). handleKey() turns keys into move() calls, which
 * shift the selection or the window and call fit() to recompute the other end. paint() draws that
 * window, the scroll arrows and the soft keys. Selections and option changes are passed to the
 * GameCanvas handler.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Handles menu input navigation and rendering.
// Manages a list of menu items with scrolling, selection, and wrapping.
// Supports list, paged and scrolling-text layouts via style.

public final class Menu {

    /**
     * Ordered entries; selected, topIndex and bottomIndex are indices into this Vector.
     */
    Vector items;
    public int anchor;
    /**
     * Stays -1 when nothing is selectable; layout() sets it to the first visible item.
     */
    public int selected;
    private int topIndex;   // first visible item index
    private int bottomIndex; // last visible item index
    /**
     * When 1, the confirm keys scroll down while hasOverflow() is true instead of selecting.
     */
    public byte mode;
    public int headerIndex;
    /**
     * Stays -1 unless set elsewhere; 2 and 5 center the content vertically, 33 and 3 add extra
     * scroll room in style 2, and 50, 126 and 22 suppress the soft-key backgrounds.
     */
    public byte menuType;
    public int width;
    public int height;
    public int left;
    public int top;
    public int offsetX;
    /**
     * Added to top when painting; in style 2 it goes negative as the text scrolls down.
     */
    public int scrollY;
    /**
     * Height of the taller soft key, kept as a byte; layout() only ever raises it.
     */
    private byte bottomPad;
    public int contentHeight;
    public boolean wraps;
    public byte style;      // 0=list, 1=paged, 2=scrolling text
    public MenuItem leftItem;
    public MenuItem rightItem;
    public int yOffset;
    public GameCanvas handler;
    /**
     * Only summed in style 2, but hasOverflow() reads it in every style.
     */
    private int totalHeight;

    /**
     * Width is fixed at 320; headerIndex is first cleared to -1, then the parameter overwrites it.
     */
    public Menu(int topY, int menuHeight, int headerIndex) {
        this.selected = -1;
        this.bottomPad = 0;
        this.wraps = true;
        this.style = 0;
        this.yOffset = 0;
        this.items = new Vector();
        // layout() tests the HCENTER and LEFT bits to place items.
        this.anchor = Graphics.TOP | Graphics.HCENTER;
        this.headerIndex = -1;
        this.menuType = -1;
        this.width = 320;
        this.height = menuHeight;
        this.left = 0;
        this.top = topY;
        this.headerIndex = headerIndex;
    }

    // Appends an item to the menu.
    public final void addItem(MenuItem item) {
        this.items.addElement(item);
    }

    // Adds an item by creating it from type and data.
    public final void add(byte type, Object data) {
        // Type 2 expects a String[], switches to paged style and adds one kind-1 item per string;
        // every other type becomes a single item.
        if (type == 2) {
            this.style = 1;
            for (int i = 0; i < ((String[]) data).length; i++) {
                this.addItem(new MenuItem((byte) 1, ((String[]) data)[i]));
            }
            return;
        }
        this.addItem(new MenuItem(type, data));
    }

    // Computes layout and positions.
    public final void layout() {
        // Rewrites topIndex, selected and bottomIndex, so it must follow the last addItem() and
        // precede paint() or handleKey().
        this.topIndex = 0;
        this.contentHeight = 0;
        // If both bits are set, the LEFT test below wins; with width 320 HCENTER gives offsetX
        // 160, the x used for every item.
        if ((this.anchor & Graphics.HCENTER) != 0) {
            this.offsetX = 0 + (this.width >> 1);
        }
        if ((this.anchor & Graphics.LEFT) != 0) {
            this.offsetX = 0;
        }
        if (this.style != 2) {
            if (!this.items.isEmpty()) {
                // Skips hidden leading items but stops at the last index, so a list of only hidden
                // items still selects its last entry.
                while (!((MenuItem) this.items.elementAt(this.topIndex)).isVisible() && this.topIndex != this.items.size() - 1) {
                    ++this.topIndex;
                }
                this.bottomIndex = this.selected = this.topIndex;
                for (int i = 0; i < this.items.size(); ++i) {
                    MenuItem item;
                    if ((item = (MenuItem) this.items.elementAt(i)).isVisible()) {
                        // Hidden items add nothing, matching their zero itemHeight.
                        this.contentHeight += item.itemHeight;
                    }
                }
            } else {
                this.selected = -1;
            }
        } else {
            // Scrolling text treats the whole list as the window; topIndex is already 0 from the
            // reset above.
            this.selected = this.topIndex;
            this.bottomIndex = this.items.size() - 1;
            this.totalHeight = 0;
            for (int i = 0; i < this.items.size(); ++i) {
                this.totalHeight += ((MenuItem) this.items.elementAt(i)).itemHeight;
            }
            // Counts the last item twice for these types, letting the text scroll one item
            // further.
            if (this.menuType == 33 || this.menuType == 3) {
                this.totalHeight += ((MenuItem) this.items.elementAt(this.items.size() - 1)).itemHeight;
            }
            this.contentHeight = this.totalHeight;
        }
        // The pad only grows here, so a later, smaller soft key does not shrink it.
        if (this.leftItem != null && this.leftItem.itemHeight > this.bottomPad) {
            this.bottomPad = (byte) this.leftItem.itemHeight;
        }
        if (this.rightItem != null && this.rightItem.itemHeight > this.bottomPad) {
            this.bottomPad = (byte) this.rightItem.itemHeight;
        }
        // Extends bottomIndex forward from topIndex until the space runs out.
        this.fit(false);
        if (this.menuType == 2 || this.menuType == 5) {
            // Parses as (240 - contentHeight) >> 1; contentHeight 100 gives scrollY 70, centering
            // on a 240-pixel screen.
            this.scrollY = 240 - this.contentHeight >> 1;
        }
    }

    // Renders scroll indicators, soft key labels, and visible items.
    public final void paint(Graphics g) {
        // The left soft key is drawn only for a positive menuType; the right one has no such
        // check.
        if (this.leftItem != null && this.leftItem.isVisible()) {
            if (this.menuType > 0) {
                if (this.menuType != 50 && this.menuType != 126 && this.menuType != 22) {
                    // The anchors pin the soft-key backgrounds to the bottom corners.
                    g.drawImage(GameCanvas.images[42], 0, this.top + this.height + this.yOffset,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                // The label sits 7 pixels in from the edge and 1 pixel above the bottom.
                this.leftItem.draw(g, 7, this.top + this.height - 1 + this.yOffset,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (this.rightItem != null && this.rightItem.isVisible()) {
            if (this.menuType != 50 && this.menuType != 126 && this.menuType != 22) {
                g.drawImage(GameCanvas.images[43], this.width, this.top + this.height + this.yOffset,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
            this.rightItem.draw(g, 0 + this.width - 7, this.top + this.height - 1 + this.yOffset,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Up arrow: a visible item lies just before the window, or style-2 text has scrolled.
        final boolean showUp = (this.topIndex > 0 && ((MenuItem) this.items.elementAt(this.topIndex - 1)).isVisible())
                || (this.style == 2 && this.scrollY < 0);
        final boolean showDown = this.hasOverflow();
        if (showUp || showDown) {
            final Image image = GameCanvas.images[24];
            // One image holds both arrows stacked; each is shown by clipping to one half. With a
            // 20-pixel image, half is 10 and arrowY is 219.
            final int half = image.getHeight() >> 1;
            final int arrowY = 240 - (half << 1) - 1;
            if (showUp) {
                // The top half is shown, drawn 1 pixel higher.
                g.setClip(0, arrowY - 1, this.width, half);
                g.drawImage(image, 0 + (this.width >> 1), arrowY - 1, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
            if (showDown) {
                // The clip starts half an image lower while the image stays at arrowY, so only its
                // lower half shows.
                g.setClip(0, arrowY + half, this.width, half);
                g.drawImage(image, 0 + (this.width >> 1), arrowY, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 320, 240);
            }
        }
        int x = 0 + this.offsetX;
        int y = this.top + this.scrollY;
        if (this.style == 2) {
            // Clips from 8 pixels above top, leaving the soft-key pad clear.
            g.setClip(0, this.top - 8, this.width, this.height - this.top - this.bottomPad - -8 + 4);
            TextRenderer.setFont(3, 4);
        }
        MenuItem menuItem = null;
        if (!this.items.isEmpty()) {
            // Only the window is drawn; y advances by each itemHeight, and hidden items take no
            // space.
            for (int i = this.topIndex; i <= this.bottomIndex; ++i) {
                if ((menuItem = (MenuItem) this.items.elementAt(i)).kind == 0 || menuItem.kind == 4) {
                    // The highlight is drawn 7 pixels above the item, which is drawn in font 1 and
                    // then set back to its own font.
                    if (this.selected == i) {
                        g.drawImage(GameCanvas.images[40], x, y - 7, Graphics.TOP | Graphics.HCENTER);
                        final int font = menuItem.font;
                        menuItem.font = 1;
                        menuItem.draw(g, x, y, this.anchor);
                        menuItem.font = font;
                    } else {
                        menuItem.draw(g, x, y, this.anchor);
                    }
                } else {
                    menuItem.draw(g, x, y, this.anchor);
                }
                y += menuItem.itemHeight;
            }
        }
        if (this.style == 2) {
            g.setClip(0, 0, 320, 240);
        }
    }

    // Handles key input: navigation, selection, soft keys.
    public final void handleKey(int keyCode, int action) {
        // -6 drives the left soft key. KEY_NUM5 and FIRE confirm the same way.
        if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            // In mode 1 with more content below, confirm scrolls down instead and then falls
            // through to the checks below.
            if (this.mode != 1 || (this.mode == 1 && !this.hasOverflow())) {
                // A left soft key with an owner switches the canvas to that menu and reports the
                // soft key itself.
                if (this.leftItem != null && this.leftItem.isVisible() && this.leftItem.owner != null) {
                    this.handler.currentMenu = this.leftItem.owner;
                    this.handler.onItemSelected(this, this.leftItem);
                    return;
                }
                // Selecting a list item requires a left soft key; an item with an owner only
                // switches menus and is not reported.
                if (this.selected >= 0 && this.leftItem != null) {
                    final MenuItem item;
                    if ((item = (MenuItem) this.items.elementAt(this.selected)).owner != null) {
                        this.handler.currentMenu = item.owner;
                        return;
                    }
                    this.handler.onItemSelected(this, item);
                }
                return;
            }
            this.move(false);
        }
        // -7 drives the right soft key, which reports itself even without an owner.
        if (keyCode == -7) {
            final MenuItem rightItem;
            if ((rightItem = this.rightItem) != null && rightItem.isVisible()) {
                if (rightItem.owner != null) {
                    this.handler.currentMenu = rightItem.owner;
                }
                this.handler.onItemSelected(this, rightItem);
            }
        } else {
            // Repeats the move until the selection lands on an item that is visible and
            // selectable. The body runs once even for keys that do not move.
            do {
                if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                    this.move(false);
                } else if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                    this.move(true);
                }
            } while (this.items.size() != 0 && (!((MenuItem) this.items.elementAt(this.selected)).isVisible() || !((MenuItem) this.items.elementAt(this.selected)).isSelectable()));
            // KEY_NUM6 or RIGHT cycles forward, KEY_NUM4 or LEFT backward. The canvas is
            // told the new index even for items that are not kind 4.
            if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                if (this.items.size() > 0) {
                    final MenuItem item;
                    (item = (MenuItem) this.items.elementAt(this.selected)).cycleOption(Canvas.KEY_NUM6);
                    this.handler.onOptionChanged(item, item.selectedIndex);
                }
            } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                if (this.items.size() > 0) {
                    final MenuItem item;
                    (item = (MenuItem) this.items.elementAt(this.selected)).cycleOption(Canvas.KEY_NUM4);
                    this.handler.onOptionChanged(item, item.selectedIndex);
                }
            }
        }
    }

    // Moves selection up (up=true) or down (up=false).
    // Handles scrolling and wrapping.
    private void move(boolean up) {
        final int size = this.items.size();
        if (up) {
            // In styles 0 and 1, up from the first item wraps to the last if wraps is set, and
            // fit(true) refills the window backwards.
            if (this.selected <= 0 && this.style != 2) {
                if (this.wraps) {
                    this.selected = size - 1;
                    this.bottomIndex = size - 1;
                    this.fit(up);
                }
            } else if (this.style == 1) {
                // Paging up makes the new page end just before the old top and selects its last
                // item.
                if (this.topIndex - 1 >= 0) {
                    this.bottomIndex = this.topIndex - 1;
                    this.selected = this.bottomIndex;
                    this.fit(up);
                }
            } else if (this.style == 2) {
                // Each step is 16 pixels and stops at 0; scrollY -16 becomes 0.
                if (this.scrollY < 0) {
                    this.scrollY += 16;
                }
            } else {
                --this.selected;
                // Stepping above the window pulls bottomIndex up by one, and fit(true) recomputes
                // topIndex from it.
                if (this.selected < this.topIndex) {
                    --this.bottomIndex;
                    this.fit(up);
                }
            }
        } else if (this.selected < size - 1) {
            if (this.style == 1) {
                if (this.bottomIndex + 1 < size) {
                    // Paging down starts the next page right after the old bottom and selects its
                    // first item.
                    this.topIndex = this.bottomIndex + 1;
                    this.selected = this.topIndex;
                    this.fit(up);
                }
            } else if (this.style == 2) {
                // Scrolling continues while the scrolled distance is under totalHeight - height +
                // bottomPad. With 300, 200 and 20 the limit is 120, so scrollY stops at -128.
                if (-this.scrollY < this.totalHeight - this.height + this.bottomPad) {
                    this.scrollY -= 16;
                }
            } else {
                ++this.selected;
                if (this.selected > this.bottomIndex) {
                    ++this.topIndex;
                    this.fit(up);
                }
            }
        } else if (this.wraps) {
            // Wrapping resets the window to the first item, and fit(false) extends it forward.
            this.selected = 0;
            this.topIndex = 0;
            this.bottomIndex = 0;
            this.fit(up);
        }
    }

    // Adjusts visible range to fit items within menu height.
    // Accounts for soft key padding; when moving up the range is
    // extended backwards from the last visible item, else forwards.
    private void fit(boolean up) {
        final int size = this.items.size();
        // With soft keys present, bottomPad + 11 pixels are reserved; height 200 with pad 20
        // leaves 169.
        int space = this.height;
        if (this.bottomPad > 0) {
            space -= this.bottomPad + 1 + 10;
        }
        // Style 2 leaves the window as set by layout().
        if (this.style != 2) {
            if (up) {
                // Walks back from bottomIndex, moving topIndex while each item still fits;
                // zero-height hidden items always fit.
                int i = this.bottomIndex + 1;
                while (--i >= 0) {
                    final MenuItem menuItem = (MenuItem) this.items.elementAt(i);
                    if (space - menuItem.itemHeight < 0) {
                        break;
                    }
                    this.topIndex = i;
                    space -= menuItem.itemHeight;
                }
                return;
            }
            // Walks forward from topIndex, moving bottomIndex while items fit; if even the first
            // item does not fit, bottomIndex keeps its old value.
            for (int i = this.topIndex; i < size; ++i) {
                final MenuItem menuItem = (MenuItem) this.items.elementAt(i);
                if (space - menuItem.itemHeight < 0) {
                    return;
                }
                this.bottomIndex = i;
                space -= menuItem.itemHeight;
            }
        }
    }

    // Returns whether more content lies below the visible range.
    public final boolean hasOverflow() {
        // True when items lie past the window and the item after bottomIndex is visible, or when
        // scrolled text still has room below.
        return this.bottomIndex < this.items.size() - 1 && ((MenuItem) this.items.elementAt(this.bottomIndex + 1)).isVisible() || -this.scrollY < this.totalHeight - this.height + this.bottomPad;
    }
}
