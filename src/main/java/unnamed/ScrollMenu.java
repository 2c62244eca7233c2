/*
 * Draws a strip of numbered tabs that can slide up past its top edge and back down. Items are
 * added and removed only at the end. layoutItems spreads them evenly across the view width and
 * shifts them by scrollAmount. paintItems animates scrollAmount toward shown or hidden depending
 * on pinned, clips to the part in view and draws the tab images. handleAction changes focus only
 * while the strip is expanded; with a single item the strip has no extent, draws nothing and
 * cannot be expanded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollMenu
extends Menu {
    private boolean expanded;
    /**
     * While set, the strip slides back fully into view; while clear, it slides up.
     */
    private boolean pinned;
    /**
     * Scroll distance still to go; paintItems moves it into scrollAmount step by step, so their
     * sum is where the strip comes to rest.
     */
    private int scrollOffset;
    /**
     * Current vertical shift: 0 when fully shown, negative while slid up.
     */
    private int scrollAmount;

    public ScrollMenu() {
        super.setMargins(0, 0, 1);
    }

    /**
     * Returns false and clears both flags when there is only one item. Expanding also pins the
     * strip, and collapsing unpins it.
     */
    final boolean setExpanded(boolean p_expanded) {
        if (this.items.length <= 1) {
            this.expanded = false;
            this.pinned = false;
            return false;
        }
        this.expanded = p_expanded;
        this.setMode(this.expanded ? 1 : 0);
        this.pinned = this.expanded;
        return true;
    }

    final boolean isExpanded() {
        return this.expanded;
    }

    final void setPinned(boolean p_pinned) {
        if (this.items.length <= 1) {
            return;
        }
        this.pinned = p_pinned;
    }

    final void setWidth(int p_width) {
        // The strip takes the height of one tab image.
        super.setSize(p_width, BrowserScreen.titleImageSeven.getHeight());
    }

    final int getExtent() {
        if (this.items.length <= 1) {
            return 0;
        }
        // Height in view: a strip 20 high slid up to scrollAmount -16 shows 4 pixels.
        return this.height + this.scrollAmount;
    }

    final int getOffset() {
        return this.scrollOffset;
    }

    final void setOrigin(int p_x, int p_y) {
        this.anchorX = p_x;
        // The view origin is offset from the anchor by the margins.
        this.viewX = this.anchorX + this.marginLeft;
        this.anchorY = p_y;
        this.viewY = this.anchorY + this.marginTop;
        this.layoutItems();
    }

    final void addItem() {
        if (this.items == null) {
            this.items = new Widget[1];
        } else {
            Widget[] updatedItems = new Widget[this.items.length + 1];
            System.arraycopy(this.items, 0, updatedItems, 0, this.items.length);
            this.items = updatedItems;
        }
        Widget newItem = new Widget();
        // The label is the new item count, so items read 1, 2, 3 in order.
        newItem.initText(new StringBuffer().append(this.items.length).toString(), BrowserScreen.highlightColor, BrowserScreen.highlightColor);
        this.items[this.items.length - 1] = newItem;
        // Resets the scroll so the strip rests fully shown before it is laid out again.
        this.scrollAmount = 0;
        this.scrollOffset = 0;
        this.layoutItems();
    }

    /**
     * Drops the last item but never the only one. Focus on the dropped item moves to the new last
     * one, and a lone item left is collapsed and unpinned.
     */
    final void removeItem() {
        if (this.items == null || this.items.length <= 1) return;
        Widget[] updatedItems = new Widget[this.items.length - 1];
        System.arraycopy(this.items, 0, updatedItems, 0, updatedItems.length);
        this.items = updatedItems;
        if (this.focusIndex >= this.items.length) this.focusIndex = this.items.length - 1;
        if (this.items.length <= 1) this.expanded = this.pinned = false;
        this.layoutItems();
    }

    private void layoutItems() {
        if (this.items == null) {
            return;
        }
        // -100 marks no selection, and it is turned into the first item.
        if (this.selectedIndex == -100)
            this.selectedIndex = 0;
        if (this.items.length <= 1) {
            // A lone item is measured but not positioned, since paintItems never draws it.
            this.items[0].layoutContent(-1, -1, BrowserScreen.textFont);
            return;
        }
        Widget lastItem;
        (lastItem = this.items[this.items.length - 1]).setPadding(0, 0);
        lastItem.layoutContent(-1, -1, BrowserScreen.textFont);
        // split the view width evenly; the last item takes the leftover pixels
        int itemWidth = (this.viewWidth + this.itemSpacing) / this.items.length - this.itemSpacing;
        // View width 101, spacing 2 and three items give itemWidth 103 / 3 - 2 = 32. The row then
        // uses 3 * 34 - 2 = 100 pixels, and the last item gets the remaining 1, making it 33 wide.
        int remainder = this.viewWidth - (this.items.length * (itemWidth + this.itemSpacing) - this.itemSpacing);
        // The last item's label has the highest number, and its unpadded width sets one padding
        // that centers every label.
        int padding = (itemWidth - lastItem.width) >> 1;
        for (int i = 0; i < this.items.length - 1; ++i) {
            this.items[i].setPadding(padding, 0);
            this.items[i].setSize(itemWidth, -1);
        }
        this.items[this.items.length - 1].setPadding(padding, 0);
        this.items[this.items.length - 1].setSize(itemWidth + remainder, -1);
        this.applyScroll();
    }

    private void applyScroll() {
        if (this.items == null) {
            return;
        }
        // Places the items at the view origin moved down by scrollAmount, which is negative while
        // the strip is slid up.
        this.layoutItems(this.viewX, this.viewY + this.scrollAmount);
    }

    final void paintItems(Graphics g) {
        if (this.items.length <= 1) {
            return;
        }
        // Moves one step of the remaining scroll into scrollAmount before drawing, which keeps
        // scrollAmount + scrollOffset unchanged.
        if (this.scrollOffset != 0) {
            int step;
            this.scrollOffset -= step = GraphicsUtil.smoothScroll(this.scrollOffset, 4);
            this.scrollAmount += step;
            this.applyScroll();
        }
        // Starts the next slide once the last one has finished. Pinned and slid up, it slides down
        // by height - 4; unpinned and fully shown, it slides up by the same amount. With height 20
        // the hidden strip rests at scrollAmount -16, leaving 4 pixels in view.
        if (this.pinned && this.scrollAmount < 0 && this.scrollOffset == 0) {
            this.scrollOffset = this.height - 4;
        } else if (!this.pinned && this.scrollAmount == 0) {
            this.scrollOffset = 4 - this.height;
        }
        // Clips to the part in view, so a tab shifted up by scrollAmount is cut off at the strip's
        // top.
        g.setClip(this.anchorX, this.anchorY, this.width, this.height + this.scrollAmount);
        ScrollMenu this_ = this;
        for (int index = 0; index < this_.items.length; ++index) {
            Image leftImage;
            Image midImage;
            Image rightImage;
            // The focused tab uses one image set while expanded and another while collapsed; every
            // other tab uses a third set.
            if (index == this_.focusIndex) {
                if (this_.expanded) {
                    leftImage = BrowserScreen.titleImageSix;
                    midImage = BrowserScreen.titleImageSeven;
                    rightImage = BrowserScreen.titleImageEight;
                } else {
                    leftImage = BrowserScreen.titleImageZero;
                    midImage = BrowserScreen.titleImageOne;
                    rightImage = BrowserScreen.titleImageTwo;
                }
            } else {
                leftImage = BrowserScreen.titleImageThree;
                midImage = BrowserScreen.titleImageFour;
                rightImage = BrowserScreen.titleImageFive;
            }
            // The middle image is tiled between the caps, across the item width minus twice the
            // left cap width, and both caps are then drawn over its ends.
            GraphicsUtil.fillTiled(g, this_.items[index].left + leftImage.getWidth(), this_.anchorY + this_.scrollAmount, this_.items[index].width - (leftImage.getWidth() << 1), this_.height, midImage);
            g.drawImage(leftImage, this_.items[index].left, this_.anchorY + this_.scrollAmount, 0);
            g.drawImage(rightImage, this_.items[index].left + this_.items[index].width - rightImage.getWidth(), this_.anchorY + this_.scrollAmount, 0);
        }
        // The items are drawn under a clip of the view area cut to the same height in view.
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.scrollAmount);
        this.paintWithScroll(g);
    }

    final boolean handleAction(int p_mappedEvent) {
        // Returns false while collapsed, leaving the event to the caller.
        if (!this.expanded) {
            return false;
        }
        switch (p_mappedEvent) {
            // Events -2 and -1 are only reported through scrollOutput and leave focus alone.
            case -2: {
                this.scrollOutput = -2;
                return true;
            }
            case -1: {
                this.scrollOutput = -1;
                return true;
            }
        }
        boolean handled = false;
        ScrollMenu this_ = this;
        int previousIndex = this_.focusIndex;
        switch (p_mappedEvent) {
            case -5: {
                this_.scrollOutput = -5;
                handled = true;
                break;
            }
            case -4: {
                // -4 moves focus to the next item and -3 to the previous one, each wrapping at the
                // ends; -5 reports through scrollOutput and keeps focus.
                if (this_.focusIndex < this_.items.length - 1) {
                    ++this_.focusIndex;
                    handled = true;
                    break;
                }
                this_.focusIndex = 0;
                handled = true;
                break;
            }
            case -3: {
                if (this_.focusIndex > 0) {
                    --this_.focusIndex;
                    handled = true;
                    break;
                }
                this_.focusIndex = this_.items.length - 1;
                handled = true;
                break;
            }
        }
        // Moves the highlight from the old focus to the new one. For -5 both are the same item,
        // which stays highlighted; other events return false.
        if (handled) {
            this_.items[previousIndex].highlight = 0;
            this_.items[this_.focusIndex].highlight = 1;
        }
        return handled;
    }
}
