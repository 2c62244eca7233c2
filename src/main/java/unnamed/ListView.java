/*
 * Abstract scrolling list of Widget rows drawn as a framed popup. The setup order is: setItems,
 * then setWidth, then initVisible, which measures the rows through measureHeight and decides how
 * many fit and whether scrolling is needed, then setPosition, which places the frame and rows.
 * paintItems animates any pendingScroll by moving the rows, then draws the subclass background and
 * per-row decoration, then the widgets and scrollbar. moveFocus wraps focus around the ends and
 * sets pendingScroll so the new row comes into view. Focus, scroll and view state are kept in
 * inherited Menu fields.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListView extends Menu {

    /* 基本属性 */
    /** 显示坐标 */
    protected int x, y;

    /** 宽高 */
    protected int width2, height2;
    
    protected ScrollBar scrollBar;
    
    protected Font font;
    
    /** 条目高度 */
    private int maxItemWidth;

    /** 可见的条目数 */
    private int visibleCount;
    
    /** 是否处于滚动过程 */
    protected boolean scrolling;
    
    /**
     * 初始化菜单项
     * @param items 菜单项数组
     */
    protected void setItems(Widget[] items) {
        // A null array is ignored. Resetting maxItemWidth and contentHeight makes measureHeight
        // measure the new items.
        if (items == null) {
            return;
        }
        this.maxItemWidth = 0;
        this.items = items;
        super.contentHeight = 0;
        super.focusIndex = 0;
    }
    
    /**
     * 设置属性
     * @param width 宽度
     */
    protected void setWidth(int width) {
        this.width2 = width;
        // The height passed here is 0; the real height is set in initVisible.
        super.setSize(width, 0);
    }
    
    /**
     * Returns true only when at least one row fits and there are more rows than fit, meaning the
     * list must scroll. A negative maxVisibleItems means all rows.
     */
    protected final boolean initVisible(int availWinHeight, int maxVisibleItems, boolean isPopup) {
        if(items == null) return false;
        super.scrollDelta = 0;
        super.pendingScroll = 0;
        if (isPopup) {
            // A popup reserves 16 pixels of the available height.
            availWinHeight -= 16; // 选项高度
        }
        if (availWinHeight < 0 || maxVisibleItems == 0) {
            visibleCount = 0;
        } else {
            measureHeight();
            if (maxVisibleItems < 0) {
                viewHeight = contentHeight;
                maxVisibleItems = items.length;
            } else {
                if (maxVisibleItems > items.length) {
                    maxVisibleItems = items.length;
                    viewHeight = contentHeight;
                } else {
                    // Assumes every row has items[0]'s height. Example: 5 rows of height 20 with
                    // spacing 2 give 5*22-2 = 108.
                    viewHeight = maxVisibleItems
                            * (items[0].height + itemSpacing) - itemSpacing;
                }
            }
            /** 测试是否适合菜单的高度 */
            while (viewHeight > availWinHeight - (marginTop << 1)) {
                viewHeight -= items[0].height + itemSpacing;
                maxVisibleItems--;
            }
            // In that example height becomes 86 + 8 = 94.
            height = viewHeight + (marginTop << 1);
            visibleCount = maxVisibleItems;
        }
        if(visibleCount < 1) return false;
        scrolling = false;
        scrollBar = null;
        if(items.length > visibleCount) return true;
        return false;
    }
    
    protected final int measureHeight() {
        if(items == null) return 0;
        // -100 marks "no selection yet" and is replaced by the first row.
        if (selectedIndex == -100) {
            selectedIndex = 0;
        }
        // Measured once. maxItemWidth keeps the widest row width and, once positive, returns early
        // so contentHeight is not summed again. Needs at least one item.
        if(maxItemWidth > 0) return maxItemWidth;
        
        // Every row is laid out with the same height base: the font height plus twice items[0]'s
        // vertical padding.
        int ih = font.getHeight() + (items[0].padY << 1);
        for(int i = 0; i < items.length; i++) {
            items[i].layoutContent(-1, ih, font);
            maxItemWidth = maxItemWidth > items[i].width ? maxItemWidth : items[i].width;
            contentHeight += items[i].height + itemSpacing;
        }
        // Spacing is counted between rows only, not after the last one.
        contentHeight -= itemSpacing;
        return maxItemWidth;
    }
    
    /**
     * 设置显示坐标(抽象内部坐标)
     * @param baseX X基准坐标
     * @param baseY Y基准坐标
     * @param align 1:左上,2:左下,3:右上,4:右下
     */
    protected void setPosition(int baseX, int baseY, int align) {
        if(items == null) return;
        // Any other align value leaves x and y unchanged.
        switch (align) {
        case 1: // 从左右上坐标
            x = baseX;
            y = baseY;
            break;
        case 2: // 从左右下坐标
            x = baseX;
            y = baseY - height2;
            break;
        case 3: // 从右上坐标
            x = baseX - width2;
            y = baseY;
            break;
        case 4: // 从右下坐标
            x = baseX - width2;
            y = baseY - height2;
            break;
        }
        // When scrolling, rows start 8 pixels lower to leave room for the top triangle that
        // drawFrame draws.
        if(scrolling) {
            anchorX = x;
            anchorY = y + 8;
        } else {
            anchorX = x;
            anchorY = y;
        }
        // 设置菜单项Y坐标
        setPosition(anchorX, anchorY);
        
        if(scrollBar != null) {
            // The scrollbar sits 1 pixel inside the frame's top and right edges.
            scrollBar.setPosition(x + width2 - scrollBar.trackWidth - 1, y + 1);
            scrollBar.setValue(scrollDelta);
        }
    }

    protected abstract void drawBackground(Graphics g);

    /** The popup frame: filled, bordered, and with a triangle top and bottom when the rows scroll. */
    protected final void drawFrame(Graphics g, int backColor, int borderColor, int triangleColor) {
        g.setColor(backColor);
        g.fillRect(x, y, width2, height2);
        g.setColor(borderColor);
        g.drawRect(x, y, width2 - 1, height2 - 1);
        if (scrolling) {
            GraphicsUtil.drawTriangle(g, 0, x + (width2 >> 1), y + 2, triangleColor, 4);
            GraphicsUtil.drawTriangle(g, 1, x + (width2 >> 1), y + height2 - 2, triangleColor, 4);
        }
    }
    
    protected abstract void drawItem(Graphics g, int index, int x, int y, int width, int height);
    
    protected void paintItems(Graphics g) {
        if(items == null) return;
        int ds;
        if (pendingScroll != 0) {
            // Each paint moves a share of the remaining pendingScroll into scrollDelta and lays
            // the rows out again, so repeated paints move the rows step by step.
            ds = GraphicsUtil.smoothScroll(pendingScroll, 5);
            pendingScroll -= ds;
            scrollDelta += ds;
            setPosition(anchorX, anchorY);
        }
        // Three clips follow in turn: the whole frame for the background, the view band across the
        // full width for row decorations, and the inner view rectangle for the widgets.
        g.setClip(x, y, width2, height2);
        drawBackground(g);
        g.setClip(x, viewY, width2, viewHeight);
        for(int i = 0; i < items.length; i++) {
            drawItem(g, i, x, items[i].top, width2, items[i].height);
        }
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for(int i = 0; i < items.length; i++) {
            items[i].paintWidget(g, viewX, viewY, viewWidth, viewHeight);
        }
        if (scrollBar != null) {
            scrollBar.paint(g);
        }
    }
    
    protected boolean moveFocus(int direction) {
        if(items == null) return false;
        boolean updated = false;
        switch (direction) {
        case -1: // 向上移动焦点
            // Focus wraps: moving up from row 0 goes to the last row, and moving down from the
            // last row goes to row 0.
            items[focusIndex].highlight = 0;
            if (focusIndex <= 0) {
                focusIndex = items.length;
            }
            focusIndex--;
            // For a row not drawn yet, a row far below the view (as after wrapping to the last
            // row) is aligned to the view bottom; otherwise the rows shift down by one row height.
            if (!items[focusIndex].drawn) {
                if (items[focusIndex].top + pendingScroll + items[0].height + itemSpacing > viewY + viewHeight) {
                    pendingScroll = viewY + viewHeight
                            - (items[focusIndex].top + items[focusIndex].height);
                } else {
                    pendingScroll += items[0].height + itemSpacing;
                }
            } else if (items[focusIndex].drawn && items[focusIndex].top < viewY) {
                pendingScroll = viewY - items[focusIndex].top;
            }
            items[focusIndex].highlight = 1;
            updated = true;
            break;
        case -2: // 向下移动焦点
            items[focusIndex].highlight = 0;
            if (focusIndex >= items.length - 1) {
                focusIndex = -1;
            }
            focusIndex++;
            if (!items[focusIndex].drawn) {
                // Mirrors the upward case: after wrapping to row 0 the row is aligned to the view
                // top; otherwise the rows shift up by one row height.
                if (items[focusIndex].top + pendingScroll - items[0].height - itemSpacing < viewY) {
                    pendingScroll = viewY - items[focusIndex].top;
                } else {
                    pendingScroll -= items[0].height + itemSpacing;
                }
            } else if (items[focusIndex].drawn
                    && items[focusIndex].top + items[focusIndex].height > viewY + viewHeight) {
                pendingScroll = (viewY + viewHeight)
                        - items[focusIndex].top - items[focusIndex].height;
            }
            items[focusIndex].highlight = 1;
            updated = true;
            break;
        }
        if (scrollBar != null) {
            // The scrollbar shows the target position, including scroll that is still pending.
            scrollBar.setValue(scrollDelta + pendingScroll);
        }
        return updated;
    }
    
    protected boolean handleSelect(int keyCode) {
        // Key code -5 is passed on through scrollOutput and counts as handled.
        if (keyCode == -5) {
            scrollOutput = -5;
            return true;
        } else {
            return false;
        }
    }
}
