/*
 * Holds a list of Widget items shown in a clipped view: measureItems sizes them and picks the
 * first focusable one, setPosition stacks them vertically and layoutItems lines them up
 * horizontally, both offset by scrollDelta. handleKey moves the focus or adds to pendingScroll,
 * and each paint call moves part of pendingScroll into scrollDelta and repositions the items,
 * which animates the scroll. selectedIndex doubles as the item state: it is copied into the
 * focused item's highlight, and keys are only handled while it is 1. setMargins must precede
 * setSize, and measureItems must run before items are positioned.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {
    // -100 means the items have not been measured yet
    public int selectedIndex = -100;
    /**
     * Index of the focused item; measureItems sets it to the first item with highlight above -1,
     * or to 0.
     */
    public int focusIndex = -1;
    /**
     * Current scroll offset in pixels, added to every item position; pendingScroll is the part of
     * a requested scroll not yet applied.
     */
    public int scrollDelta;
    public int pendingScroll;
    public int marginLeft;
    public int marginTop;
    public int itemSpacing;
    public int anchorX;
    public int anchorY;
    public int width;
    public int height;
    public int contentHeight;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public Widget[] items;
    public int scrollOutput;

    public final void setMargins(final int left, final int top, final int spacing) {
        this.marginLeft = left;
        this.marginTop = top;
        this.itemSpacing = spacing;
    }

    /**
     * The view is the size less a margin on each side; example: width 200 with marginLeft 5 gives
     * viewWidth 190. A height of zero or less keeps the old height.
     */
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.viewWidth = this.width - (this.marginLeft << 1);
        if (height > 0) {
            this.height = height;
            this.viewHeight = this.height - (this.marginTop << 1);
        }
    }

    public final boolean setMode(final int state) {
        this.selectedIndex = state;
        if (this.items == null) {
            return false;
        }
        // Items with highlight -1 are unfocusable and are left as they are.
        if (focusIndex >= 0 && this.items[focusIndex].highlight > -1) {
            this.items[focusIndex].highlight = this.selectedIndex;
        }
        return true;
    }

    /**
     * Returns the accumulated value and clears it, so each amount is reported only once.
     */
    public int takeScrollDelta() {
        int delta = this.scrollOutput;
        this.scrollOutput = 0;
        return delta;
    }

    public final int measureItems( final Font font, final int width, final int scrollSpeed) {
        if (this.items == null) {
            return 0;
        }
        if (this.selectedIndex == -100) {
            this.selectedIndex = 0;
        }
        this.contentHeight = 0;
        int maxWidth = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (focusIndex == -1 && this.items[i].highlight > -1) {
                focusIndex = i;
            }
            // A focused highlight of 1 is reset to 0 before measuring; other values are kept.
            this.items[i].highlight = ((this.items[i].highlight == 1) ? 0 : this.items[i].highlight);
            this.items[i].layoutContent( width, -1, font );
            maxWidth = ((this.items[i].width > maxWidth) ? this.items[i].width : maxWidth);
            // Spacing follows each item and the last one is subtracted below; example: heights 20
            // and 30 with spacing 4 give 54.
            this.contentHeight += this.items[i].height + this.itemSpacing;
        }
        focusIndex = ((focusIndex == -1) ? 0 : focusIndex);
        this.contentHeight -= this.itemSpacing;
        return maxWidth;
    }

    // lays the items out in a row, each one centred vertically
    public final void layoutItems(final int x, final int y) {
        if (this.selectedIndex == -100) {
            return;
        }
        // Each item is centred vertically in the view; example: viewHeight 40 and an item height
        // of 20 place it 10 below y.
        this.items[0].placeAt( x + this.scrollDelta, y + 
                                   (this.viewHeight - this.items[0].height) / 2 );
        for (int i = 1; i < this.items.length; ++i) {
            this.items[i].placeAt( this.items[i - 1].left + this.items[i - 1].width + 
                                       this.itemSpacing, y + 
                                       (this.viewHeight - this.items[i].height) / 2 );
        }
    }

    public final void setPosition(final int left, final int top) {
        if (this.items == null) {
            return;
        }
        anchorX = left;
        viewX = this.anchorX + this.marginLeft;
        anchorY = top;
        viewY = this.anchorY + this.marginTop;
        if (this.selectedIndex == -100) {
            return;
        }
        // Items are stacked from the top of the view, shifted by the scroll offset, each
        // itemSpacing apart.
        int currentTop = this.viewY + this.scrollDelta;
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].placeAt( this.viewX, currentTop );
            currentTop += this.items[i].height + this.itemSpacing;
        }
    }

    public final void paintWithScroll(final Graphics clip) {
        // setClip replaces the caller's clip here, while paintScrolled only narrows it with
        // clipRect.
        clip.setClip( this.viewX, this.viewY, this.viewWidth, this.viewHeight );
        if (this.pendingScroll != 0) {
            // Each frame moves one smoothScroll step from pendingScroll into scrollDelta, so their
            // sum stays the scroll target.
            final int step = GraphicsUtil.smoothScroll(this.pendingScroll, 5);
            this.pendingScroll -= step;
            this.scrollDelta += step;
            this.layoutItems(this.viewX, this.viewY);
        }
        this.paintItems(clip);
    }

    public final void paintScrolled(final Graphics clip) {
        if (this.items == null) {
            return;
        }
        clip.clipRect( this.viewX, this.viewY, this.viewWidth, this.viewHeight );
        if (this.pendingScroll != 0) {
            int step = GraphicsUtil.smoothScroll(this.pendingScroll, 4);
            this.pendingScroll -= step;
            this.scrollDelta += step;
            this.setPosition( this.anchorX, this.anchorY );
        }
        this.paintItems(clip);
    }

    private void paintItems(final Graphics clip) {
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].paintWidget( clip, this.viewX, this.viewY, this.viewWidth, this.viewHeight );
        }
    }

    // moves the focus to the next visible, enabled item in the given direction
    private boolean moveSelection(final boolean down, final Font font) {
        if (this.items == null) {
            return false;
        }
        for (int i = this.focusIndex; down ? (i < this.items.length - 1) : (i > 0);) {
            i += (down ? 1 : -1);
            // An item counts as visible if at least one font height of it lies inside the view
            // once the pending scroll is applied; it must also have a highlight above -1.
            if (this.items[i].top + this.items[i].height + this.pendingScroll - font.getHeight() >= this.viewY && this.items[i].top + font.getHeight() + this.pendingScroll <= this.viewY + this.viewHeight && this.items[i].highlight > -1) {
                this.items[this.focusIndex].highlight = 0;
                this.items[this.focusIndex = i].highlight = 1;
                return true;
            }
        }
        return false;
    }

    public final boolean handleKey(final int keyCode, final Font font) {
        // Once the menu is in state 1, every key returns true, even the ones it ignores.
        if (this.selectedIndex != 1 || this.items == null) {
            return false;
        }
        switch (keyCode) {
        case -2: // down
            if (this.moveSelection(true, font)) {
                return true;
            }
            // Scroll one line (font height plus 1) while that much content remains below the view;
            // otherwise snap so the last item ends at the view bottom. Example: contentHeight 300,
            // viewHeight 100, scrollDelta -150 and font height 14 give 300-150-14-1 = 135 >= 100,
            // so pendingScroll drops by 15.
            if (this.contentHeight + this.scrollDelta + this.pendingScroll - font.getHeight() - 1 >= this.viewHeight) {
                this.pendingScroll -= (font.getHeight() + 1);
                break;
            }
            if (this.contentHeight > this.viewHeight) {
                this.pendingScroll += this.pendingScroll;
                this.pendingScroll = -(this.contentHeight + this.scrollDelta - this.viewHeight);
            }
            break;
        case -1: // up
            if (this.moveSelection(false, font)) {
                return true;
            }
            // Scroll up one line if that stays at or above the top; otherwise aim at a scrollDelta
            // of 0.
            if (this.scrollDelta + this.pendingScroll + font.getHeight() + 1 <= 0) {
                this.pendingScroll += (font.getHeight() + 1);
                break;
            }
            if (this.contentHeight > this.viewHeight) {
                this.pendingScroll = -(this.scrollDelta );
            }
            break;
        case 55: // key 7: page down
            if (this.contentHeight <= this.viewHeight) {
                this.moveSelection(true, font);
                break;
            }
            // Scroll a page less one line while at least that much remains; otherwise scroll
            // exactly to the end of the content.
            if (this.contentHeight + this.scrollDelta + this.pendingScroll + font.getHeight() - 2 * this.viewHeight >= 0) {
                this.pendingScroll -= this.viewHeight - font.getHeight();
            }
            else {
                this.pendingScroll -= (this.contentHeight + this.scrollDelta + this.pendingScroll - this.viewHeight);
            }
            this.moveSelection(true, font);
            break;
        case 57: // key 9: to the end
            if (this.contentHeight <= this.viewHeight) {
                this.moveSelection(true, font);
                break;
            }
            // The scroll target becomes viewHeight - contentHeight, putting the last item at the
            // bottom.
            this.pendingScroll -= (this.scrollDelta + this.contentHeight - this.viewHeight + this.pendingScroll);
            this.moveSelection(true, font);
            break;
        case 51: // key 3: to the start
            if (this.contentHeight <= this.viewHeight) {
                this.moveSelection(false, font);
                break;
            }
            // The scroll target becomes 0, the top of the content.
            this.pendingScroll -= (this.scrollDelta + this.pendingScroll);
            this.moveSelection(false, font);
            break;
        case 49: // key 1: page up
            if (this.scrollDelta + this.pendingScroll - font.getHeight() + this.viewHeight <= 0) {
                this.pendingScroll += (this.viewHeight - font.getHeight());
            }
            else if (this.contentHeight > this.viewHeight) {
                this.pendingScroll = -this.scrollDelta;
            }
            this.moveSelection(false, font);
            break;
        default:
            break;
        }
        return true;
    }
}
