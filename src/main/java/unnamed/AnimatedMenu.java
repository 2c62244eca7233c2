/*
 * Shows a menu panel that opens with one of three fill animations and then draws a framed panel
 * with a gradient title bar, its scrolled items, an optional scroll bar and an optional popup
 * list. setBounds and setOrigin fix the geometry, and they must run before setContents, because
 * refresh positions the items from anchorX and anchorY. Keys are passed to the popup while it is
 * open. Picking a popup entry writes the chosen value and label back onto the item that opened it,
 * which is held in pendingSelection. paintItems is meant to be called every frame, and each call
 * moves the animation on by one step until finished is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class AnimatedMenu extends Menu
{

    AnimatedMenu(Font font)
    {
        this.font = font;
        setMargins(3, 2, 4);
    }

    final void setBounds(int width, int height)
    {
        width3 = width;
        height3 = height;
        // Keeps 4 pixels across for the scroll bar, which refresh builds 4 wide. It also keeps one
        // font line plus marginTop down for the title bar. For example, a bound 176 wide leaves
        // items 172 wide.
        super.setSize(width - 4, height - font.getHeight() - marginTop);
    }

    final void setOrigin(int initialX, int initialY)
    {
        anchorX = initialX;
        top = initialY;
        // top is the panel's top edge, where the title is drawn, while anchorY is where the item
        // list starts. viewX and viewY add the margins on top of those.
        anchorY = initialY + font.getHeight() + marginTop;
        viewX = anchorX + marginLeft;
        viewY = anchorY + marginTop;
    }

    public final void setContents(ButtonItem contents[], String header, int transitionId, boolean enableWarnings)
    {
        warnEnabled = enableWarnings;
        // Any id outside 1 to 3 is replaced by UrlUtil.randomInRange(1, 3), so paintItems only
        // meets transition values produced by that call or values from 1 to 3.
        if((transition = transitionId) <= 0 || transition >= 4)
            transition = UrlUtil.randomInRange(1, 3);
        title = header;
        items = contents;
        refresh();
        ButtonItem.setWidth(viewWidth);
    }

    private void refresh()
    {
        // Lays out every item for the current view width, then places them. A scroll bar is
        // created only when the measured content is taller than the view, and any older one is
        // dropped otherwise.
        measureItems(font, viewWidth, -1);
        setPosition(anchorX, anchorY);
        if(contentHeight > viewHeight)
        {
            scrollBar = new ScrollBar();
            if(scrollBar != null)
            {
                scrollBar.setup(4, height, viewHeight);
                scrollBar.setMaxValue(contentHeight);
                // The bar sits just right of the item area at anchorX + width, inside the 4 pixels
                // kept by setBounds.
                scrollBar.setPosition(anchorX + width, anchorY);
                scrollBar.setValue(scrollDelta);
            }
        } else
        {
            scrollBar = null;
        }
        setMode(selectedIndex);
    }

    final void moveSelection(boolean up)
    {
        // Swaps the focused item with its neighbour; the focus moves with the item.
        // At either end it swaps with itself.
        if(items.length <= 1)
            return;
        // Only the order of items changes here, so their sizes stay valid. Repositioning is
        // enough, and no refresh is needed.
        ButtonItem temp = (ButtonItem)items[focusIndex];
        int nextFocus = focusIndex;
        if(up)
            nextFocus = --nextFocus < 0 ? 0 : nextFocus;
        else
            nextFocus = ++nextFocus < items.length ? nextFocus : items.length - 1;
        items[focusIndex] = items[nextFocus];
        items[nextFocus] = temp;
        focusIndex = nextFocus;
        for(int idx = 0; idx < items.length; idx++)
            items[idx].highlight = 0;
        items[focusIndex].highlight = 1;
        setPosition(anchorX, anchorY);
    }

    final String removeSelected(boolean flag)
    {
        // With one or no items, or when flag is set, the whole list becomes null and null is
        // returned, so callers must expect items to be null afterwards.
        if(items.length <= 1 || flag)
        {
            items = null;
            return null;
        }
        ButtonItem replacement[] = new ButtonItem[items.length - 1];
        System.arraycopy(items, 0, replacement, 0, focusIndex);
        if(focusIndex + 1 < items.length)
            System.arraycopy(items, focusIndex + 1, replacement, focusIndex, items.length - focusIndex - 1);
        // Example: with 4 items and focus 2, items 0 and 1 are copied and item 3 moves into slot
        // 2. The text of the old item 2 is returned and focus becomes 1. A focus of 0 stays 0.
        String removedText = ((ButtonItem)items[focusIndex]).text;
        items = replacement;
        focusIndex = focusIndex > 0 ? focusIndex - 1 : 0;
        refresh();
        return removedText;
    }

    final void paintItems(Graphics G)
    {
        G.setClip(anchorX, top, width3, height3);
        G.setColor(HistoryBookmarkScreen.colorPaleCream);
        // run one step of the opening animation; the full panel is painted once it has finished
        boolean skipFill;
        switch(transition)
        {
        case 2: // '\002'
            if(finished)
            {
                skipFill = true;
                break;
            }
            if(progress < height3)
            {
                // smoothScroll takes the remaining distance, so the fill rises from the bottom
                // edge in shrinking steps. Once progress reaches height3, the next call sets
                // finished.
                int step = GraphicsUtil.smoothScroll(height3 - progress, 10);
                progress += step;
                G.fillRect(anchorX, (top + height3) - progress, width3, progress);
            } else
            {
                progress = 0;
                finished = true;
            }
            skipFill = finished;
            break;

        case 1: // '\001'
            if(finished)
            {
                skipFill = true;
                break;
            }
            // The centred rectangle grows by thirds. With height3 = 200, progress 1, 2 and 3 give
            // heights 68, 134 and 200. At progress 0 only the remainder of 2 is drawn.
            int curW = width3 / 3 * progress + width3 % 3;
            int curH = height3 / 3 * progress + height3 % 3;
            G.fillRect(anchorX + (width3 - curW) / 2, top + (height3 - curH) / 2, curW, curH);
            // finished is set on the same call that draws the full size, and the panel below is
            // then painted over it straight away.
            if(progress >= 3)
            {
                progress = 0;
                finished = true;
            }
            progress++;
            skipFill = finished;
            break;

        case 3: // '\003'
            if(finished)
            {
                skipFill = true;
                break;
            }
            if(progress < height3 && !phaseTwo)
            {
                int step = GraphicsUtil.smoothScroll(height3 - progress, 10);
                progress += step;
                // Phase one raises a band 10 pixels tall. It switches to phase two only when
                // progress lands exactly on height3. Phase two then fills downward from the top
                // edge.
                G.fillRect(anchorX, (top + height3) - progress, width, 10);
                if(height3 == progress)
                {
                    phaseTwo = true;
                    progress = 0;
                }
            } else
            if(phaseTwo)
            {
                int step = GraphicsUtil.smoothScroll(height3 - progress, 10);
                progress += step;
                G.fillRect(anchorX, top, width3, progress);
                if(height3 == progress)
                {
                    finished = true;
                    phaseTwo = false;
                    progress = 0;
                }
            }
            skipFill = finished;
            break;

        default:
            skipFill = false;
            break;
        }
        // The panel is drawn only once the animation has finished. An unfinished step, or the
        // default case, leaves just the partial fill from above.
        if(!skipFill)
            return;
        G.fillRect(anchorX, top, width3, height3);
        if(scrollBar != null)
            scrollBar.paint(G);
        G.setColor(HistoryBookmarkScreen.colorSlateBlue);
        G.drawRect(anchorX, top, width3 - 1, height3 - 1);
        G.setFont(font);
        // The title bar is two stacked horizontal gradients, each half a font line tall, followed
        // by a 1-pixel separator line.
        GraphicsUtil.drawGradient(G, viewX, top + marginTop, width, font.getHeight() / 2, HistoryBookmarkScreen.colorWarmSand, HistoryBookmarkScreen.colorRose, true);
        GraphicsUtil.drawGradient(G, viewX, top + marginTop + font.getHeight() / 2, width, font.getHeight() / 2, HistoryBookmarkScreen.colorStone, HistoryBookmarkScreen.colorBlush, true);
        G.setColor(HistoryBookmarkScreen.colorMistGray);
        G.fillRect(viewX, top + marginTop + font.getHeight(), width, 1);
        G.setColor(HistoryBookmarkScreen.colorMidnight);
        // Centres the title in the item width. For example, width 172 and a title 60 wide give an
        // offset of 56 from viewX.
        G.drawString(title, viewX + (width - font.stringWidth(title) >> 1), top + marginTop, 0);
        super.paintScrolled(G);
        // The popup is painted last so that it overlaps the items and the scroll bar.
        if(popupActive)
            popup.paintItems(G);
    }

    final boolean keyPressed(int keyCode)
    {
        // Keys are ignored unless the menu is in mode 1, which is the mode setMode(selectedIndex)
        // applies in refresh.
        if(selectedIndex != 1)
            return false;
        if(popupActive)
            return popup.moveFocus(keyCode);
        switch(keyCode)
        {
        default:
            break;

        // Numeric keys 8 and 2 are translated to -2 and -1, so handleKey treats them like those
        // key codes.
        case 56: // '8'
            keyCode = -2;
            break;

        case 50: // '2'
            keyCode = -1;
            break;
        }
        boolean ret = handleKey(keyCode, font);
        if(scrollBar != null)
            scrollBar.setValue(scrollDelta + pendingScroll);
        return ret;
    }

    final boolean handleSelect(int keyCode)
    {
        if(popupActive)
        {
            if(popup.handleSelect(keyCode))
            {
                // pendingSelection holds the item, then its ids, then its labels, in the order
                // stored when the popup was opened.
                ButtonItem updatedItem = (ButtonItem)pendingSelection[0];
                String ids[] = (String[])pendingSelection[1];
                String labels[] = (String[])pendingSelection[2];
                // The id becomes the item's note and the label becomes its visible text. The item
                // is then laid out again, because the text width may have changed.
                String newValue = ids[popup.focusIndex];
                updatedItem.setNote(newValue);
                newValue = labels[popup.focusIndex];
                updatedItem.text = newValue;
                updatedItem.layoutAll(font);
                pendingSelection = null;
                popup = null;
                popupActive = false;
                if(warnEnabled)
                {
                    boolean needsWarning = false;
                    // Warnings depend on the menu row that owns the popup. Rows 21 and 23 warn
                    // above 3, and row 26 warns above 128. In those rows the chosen label must be
                    // numeric, or parseInt throws NumberFormatException.
                    switch(focusIndex)
                    {
                    case 23: // '\027'
                        int backlight = Integer.parseInt(newValue);
                        needsWarning = backlight > 3;
                        break;

                    case 21: // '\025'
                        int brightness = Integer.parseInt(newValue);
                        needsWarning = brightness > 3;
                        break;

                    case 26: // '\032'
                        needsWarning = Integer.parseInt(newValue) > 128;
                        break;

                    case 18: // '\022'
                    case 20: // '\024'
                    case 22: // '\026'
                    default:
                        needsWarning = false;
                        break;
                    }
                    if(needsWarning)
                    {
                        // The overlay gets two thirds of the item width, so a width of 172 gives
                        // 114. The text is shown for 4000 ms and centred over the item area.
                        Application.a.canvas.overlay.setSize(width / 3 << 1, -1);
                        Application.a.canvas.overlay.showText("\u63d0\u793a:\u6ce8\u610f,\u60a8\u5f53\u524d\u9009\u62e9\u7684\u8bbe\u7f6e,\u53ef\u80fd\u5bfc\u81f4\u7a0b\u5e8f\u5f02\u5e38!", 4000L, 1000L);
                        Application.a.canvas.overlay.queuePending(anchorX + (width - Application.a.canvas.overlay.getSize(true)) / 2, anchorY + (height - Application.a.canvas.overlay.getSize(false)) / 2, 1);
                    }
                }
                // Both popup paths return false, including the one where an entry was chosen.
                return false;
            }
            return false;
        }
        switch(keyCode)
        {
        case 53: // '5'
            keyCode = -5;
            break;
        default:
            break;
        }
        boolean scrollActive = false;
        if(selectedIndex == 1 && items != null && keyCode == -5)
        {
            // The select code is stored in scrollOutput. The focused item acts only if
            // takeScrollDelta() hands back -5.
            scrollOutput = keyCode;
            scrollActive = true;
        }
        if(scrollActive && takeScrollDelta() == -5)
        {
            ButtonItem widget = (ButtonItem)items[focusIndex];
            // The tens digit of layout picks the item kind, so a layout of 43 is handled as 40.
            // Kinds 10 and 50 do nothing.
            switch(widget.layout - widget.layout % 10)
            {
            case 40: // '('
                if(widget != null && widget.subtext != null)
                {
                    // options are encoded as a sequence of "label*value*#" entries
                    String options = widget.subtext;
                    int optionCount = 0;
                    for(int idx = 0; idx < options.length(); idx++)
                        if(options.charAt(idx) == '#')
                            optionCount++;

                    String ids[] = new String [optionCount];
                    String labels[] = new String [optionCount];
                    // Example: "Low*1*#High*2*#" gives the labels Low and High and the ids 1 and
                    // 2. Each entry needs two '*' before its '#', or substring throws.
                    for(int idx = 0; idx < optionCount; idx++)
                    {
                        int pos = options.indexOf('#');
                        String token = options.substring(0, pos + 1);
                        options = options.substring(pos + 1);
                        pos = token.indexOf('*');
                        String labelText = token.substring(0, pos);
                        token = token.substring(pos + 1);
                        pos = token.indexOf('*');
                        String valueText = token.substring(0, pos);
                        token = token.substring(pos + 1);
                        labels[idx] = labelText;
                        ids[idx] = valueText;
                    }

                    popup = new ColoredListView(font);
                    popup.setEntries(ids, labels, BrowserScreen.menuColorSix, BrowserScreen.menuColorSeven, BrowserScreen.menuColorEight, BrowserScreen.menuColorNine, BrowserScreen.menuColorTen);
                    popup.setWidth(widget.width);
                    int listHeight = popup.getListHeight();
                    int spaceBelow = (viewY + viewHeight) - widget.top - widget.height;
                    // The list opens upward, anchored at the item's top, only when the space below
                    // is too small for it and the space above is larger. Otherwise it opens below,
                    // capped to the space below.
                    if(spaceBelow < listHeight && spaceBelow < widget.top - viewY)
                    {
                        popup.setMaxHeight(widget.top - viewY);
                        popup.setPosition(widget.left, widget.top, 2);
                    } else
                    {
                        popup.setMaxHeight(spaceBelow);
                        popup.setPosition(widget.left, widget.top + widget.height, 1);
                    }
                    popup.setMode(1);
                    pendingSelection = new Object[3];
                    pendingSelection[0] = widget;
                    pendingSelection[1] = ids;
                    pendingSelection[2] = labels;
                    popupActive = true;
                }
                break;

            case 20: // '\024'
                // The field is prompted with its current text and a limit of 15. It is updated
                // only when promptInput returns true.
                if(UrlUtil.promptInput("\u8bf7\u8f93\u5165\u7535\u8bdd\u53f7\u7801", widget.getText(), 15, 3))
                    widget.setText(UrlUtil.inputResult);
                break;

            case 30: // '\036'
                if(UrlUtil.promptInput("\u8bf7\u8f93\u5165\u77ed\u4fe1\u5185\u5bb9", widget.getText(), 128, 0))
                {
                    String input = UrlUtil.inputResult;
                    Font fontType = font;
                    // Only layouts ending in 4 store the input, and they store it in the first
                    // sub-item, which is then measured again at the item's content size.
                    if(input != null && widget.layout % 10 == 4)
                    {
                        widget.items[0].text = input;
                        widget.items[0].computeSize(widget.contentWidth, widget.contentHeight, fontType);
                    }
                }
                break;

            case 10: // '\n'
            case 50: // '2'
            default:
                break;
            }
            // Returns true whenever select reached a focused item, even when its kind did nothing.
            return true;
        }
        return false;
    }

    /**
     * Null whenever the content fits in the view.
     */
    private ScrollBar scrollBar;
    private int top;
    private Font font;
    /**
     * width3 and height3 are the full panel size given to setBounds, and they are used for the
     * clip, the frame and the animation.
     */
    public int width3;
    public int height3;
    private ColoredListView popup;
    private Object pendingSelection[];
    private boolean popupActive;
    private int transition;
    /**
     * progress counts the animation's steps or pixels and is reset to 0 whenever a phase ends.
     */
    private int progress;
    private boolean phaseTwo;
    /**
     * Once this is set, paintItems skips the animation and draws the full panel on every later
     * call.
     */
    private boolean finished;
    private String title;
    private boolean warnEnabled;
}
