/*
 * Models one row of a menu, dialog or toolbar drawn on a MIDP Graphics canvas. One of the init
 * methods sets the mode code, a shared static style and the padding, and fills the items array
 * with Widget2 pieces. Each shared style is created on first use and is merged into any caller
 * style whose negative colors fall back to the defaults. After that, setSize fixes the box,
 * layoutItems measures the widgets and may rewrap them or prepend a kind-6000 spacer, placeItems
 * gives each widget its x and y, and paint draws the mode's frame before each widget. The last
 * digit of the mode picks the layout branch, and the state digits pick the focus, accent and
 * selected colors.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Menu row item: picks a style per mode, lays out its widgets and paints them.
public final class MenuItem2 {

    /**
     * Three-digit code set by the init methods. layoutItems branches on its last digit (1 wrapped
     * text, 2 single dialog content, 3 horizontal row), while paint and applyStyle switch on the
     * full value.
     */
    public int mode; // mode → how the item behaves, how it displays
    /**
     * state holds the digits described below and is -1 on plain, image-text and menu items.
     * variant is the toggle position: 0 loads the first icon resource and 1 the second.
     */
    int state, variant;
    /**
     * Only ever tested against null: several paint branches draw their frame or background only
     * when a parent is set, and highlight items draw no bevels without one.
     */
    private Container parent;
    // modes: 111 → Highlight, 101 → normal, 131 → empty, 121 → spacer,
    // 222 → Dialog, 323 → Dialog with image, 232 → Alert Box, 303 → Menu,
    // 313 → Toggle, 212 → Caption, 202 → Image with text, 252 → Tab,
    // 242 → Button
    // state digits: ones → focused, tens → accent, hundreds → selected
    int posX, // x position
            posY, // y position
            width, height;
    /**
     * Set only through setPadding. setSize and the layout code subtract twice each value from the
     * outer size to get the content box, and gap separates widgets in horizontal layout.
     */
    private int padX, // pad-X → Amount of space added on the left and right sides of the menu item,
            padY, // pad-y → Amount of space added on the top and bottom sides of the menu item,
            gap,
            contentX, contentY, contentWidth, contentHeight;
    /**
     * Fixed-length array filled front to back by addItem. layoutItems may replace it with wrapped
     * lines or with a copy that has a spacer widget at index 0.
     */
    Widget2[] items;
    /**
     * Reset at the start of every paint call and set true only when the item overlaps the clip and
     * has widgets.
     */
    boolean painted;
    /**
     * Either one of the shared static styles below or a caller-supplied object merged with one of
     * them. copyStyle writes colors into this object, so a caller-supplied style is changed in
     * place.
     */
    private Declarations style;
    TextMenu layout;

    /* STYLING */
    public static Declarations plainStyle, // mode → 101
            highlightStyle, // mode → 111
            alertStyle, // mode → 222, 232, 323
            checkStyle, // mode → 242
            dimStyle, // mode → 212
            tabStyle, // mode → 252
            menuStyle, // mode → 303
            toggleStyle; // mode → 313

    /**
     * The constructor stores its subtitle argument in tooltip, and initCaption replaces title.
     */
    public String title, tooltip, subtitle;
    protected int offset;

    // Replaces the ones digit of the state; only highlight items keep the higher digits.
    final void setFocus(int focus) {
        // Clears the ones digit first. With state 110 and focus 1, a highlight item becomes 111
        // and keeps its accent and selected digits. With state -1, -1 % 10 is -1, so the
        // subtraction yields 0 before the focus digit is added.
        if (state % 10 != 0) {
            state -= state % 10;
        }
        if (mode == 111) {
            state += focus % 10;
            return;
        }
        // Every other mode drops the higher digits, so state ends as the ones digit of focus.
        state = focus % 10;
    }

    public final boolean isSelected() {
        // Selected means the hundreds digit is exactly 1. For example, 101 and 110 pass, while 11,
        // -1 and any state of 200 or more fail.
        if (state / 100 == 1) {
            return true;
        }
        return false;
    }

    /**
     * Only stores the text and the parent. The item has no mode, style or widgets until an init
     * method runs, and paint returns early while items is null.
     */
    public MenuItem2(String title, String subtitle, Container parent) {
        this.title = title;
        this.tooltip = subtitle;
        if (this.parent == null) {
            this.parent = parent;
        }
    }

    public final void initPlain(String text, Declarations style) {
        // The shared plain style is built once and reused by every later plain item.
        if (plainStyle == null) {
            plainStyle = new Declarations();
            plainStyle.color = 0x333333;
        }
        this.style = plainStyle;
        // With state -1, paint treats the item as unfocused, because -1 % 10 is -1, not 1.
        state = -1;
        mode = 101;
        // The array is sized for exactly the widgets added next, because addItem fills only free
        // slots and drops a widget once the last slot is taken.
        items = new Widget2[1];
        addText(text);
    }

    public final void initEmpty() {
        // No style is assigned here. Mode 131 makes layoutItems report a zero size, placeItems
        // stop after the first widget, and paint fall through its default branch.
        state = -1;
        mode = 131;
        items = new Widget2[1];
        addText("");
    }

    public final void initSelected(String text, Declarations style) {
        if (highlightStyle == null) {
            highlightStyle = new Declarations();
            highlightStyle.color = 0x345AAF;
            highlightStyle.highlightColor = 0xFFFFFF;
            highlightStyle.accentColor = 0xB25D8F;
            highlightStyle.edgeColor = 0x578CE0;
        }
        // A null style uses the shared highlight style. Otherwise each negative color of the
        // caller's style is replaced by the shared default and written back into that caller
        // object, and flag is forced to 0 unless it is 0 or 1.
        if (style == null) {
            this.style = highlightStyle;
        } else {
            style.color = style.color < 0 ? highlightStyle.color
                    : style.color;
            style.highlightColor = style.highlightColor < 0
                    ? highlightStyle.highlightColor : style.highlightColor;
            style.accentColor = style.accentColor < 0 ? highlightStyle.accentColor
                    : style.accentColor;
            style.edgeColor = style.edgeColor < 0 ? highlightStyle.edgeColor
                    : style.edgeColor;
            style.flag = ((style.flag == 0)
                    || (style.flag == 1)) ? style.flag : 0;
            this.style = style;
        }
        mode = 111;
        // Flag 1 widens the horizontal padding to 2 and is later passed to every widget's draw
        // call through paintItems. Otherwise the padding is left as it was.
        if (this.style.flag == 1) {
            setPadding(2, 0, 0);
        }
        items = new Widget2[1];
        addText(text);
    }

    public final void initSpacer() {
        // A single kind-6000 widget. layoutItems measures it and gives the row zero width and a
        // height of the widget's height plus vertical padding.
        mode = 121;
        items = new Widget2[1];
        Widget2 item = new Widget2();
        item.kind = 6000;
        addItem(item);
    }

    public final void initDialog(String text, Declarations style) {
        // applyAlertStyle is given null, so the shared alert style is used.
        applyAlertStyle(null);
        mode = 222;
        setPadding(3, 2, 0);
        items = new Widget2[1];
        addText(text);
    }

    public final void initDialogImage(IconImage image, String caption,
            Declarations style) {
        applyAlertStyle(null);
        mode = 323;
        setPadding(3, 2, 0);
        // Two slots when an image is given, so the picture takes index 0 and the caption follows
        // it. Without an image only the text is stored.
        if (image != null) {
            items = new Widget2[2];
            addImage(image, null, null);
        } else {
            items = new Widget2[1];
        }
        addText(caption);
    }

    public final void initHeader(String text, Declarations style) {
        applyAlertStyle(null);
        // Mode 232 makes layoutItems size the box to at least three font lines on the first
        // layout.
        mode = 232;
        setPadding(3, 2, 0);
        items = new Widget2[1];
        Widget2 item = new Widget2();
        // Unlike the other dialog modes, the text is set through setWrappedText, not setPlainText.
        item.setWrappedText(text);
        addItem(item);
    }

    /**
     * The shared default is built once. A caller style keeps its non-negative colors, and its
     * negative ones take the default. Every call in this class passes null.
     */
    private void applyAlertStyle(Declarations style) {
        if (alertStyle == null) {
            alertStyle = new Declarations();
            alertStyle.color = 0xB6B7B7;
            alertStyle.highlightColor = 0xFFFFFF;
            alertStyle.normalColor = 0xDFEEFE;
            alertStyle.edgeColor = 0x578CE0;
        }
        if (style == null) {
            this.style = alertStyle;
        } else {
            style.color = style.color < 0 ? alertStyle.color
                    : style.color;
            style.highlightColor = style.highlightColor < 0
                    ? alertStyle.highlightColor : style.highlightColor;
            style.normalColor = style.normalColor < 0 ? alertStyle.normalColor
                    : style.normalColor;
            style.edgeColor = style.edgeColor < 0 ? alertStyle.edgeColor
                    : style.edgeColor;
            this.style = style;
        }
    }

    public final void initImageText(IconImage image, byte[] bytes,
            String label, Declarations style) {
        // The picture comes from bytes: addImage gets null for the image, and it decodes bytes
        // into the widget content when they are present.
        applyDimStyle(null);
        mode = 202;
        setPadding(2, 2, 0);
        state = -1;
        items = new Widget2[1];
        addImage(null, bytes, label);
    }

    public final void initCaption(String title, Declarations style) {
        applyDimStyle(style);
        this.title = title;
        // Creates no widgets itself. If no earlier init filled items, it stays null, so paint
        // returns before drawing and getEdgeSpace returns 0.
        state = 0;
        mode = 212;
    }

    /**
     * Unlike the alert helper, only color, highlightColor and edgeColor are merged here.
     */
    private void applyDimStyle(Declarations style) {
        if (dimStyle == null) {
            dimStyle = new Declarations();
            dimStyle.color = 0x000000;
            dimStyle.highlightColor = 0x000000;
            dimStyle.edgeColor = 0x3D96DF;
        }
        if (style == null) {
            this.style = dimStyle;
        } else {
            style.color = style.color < 0 ? dimStyle.color
                    : style.color;
            style.highlightColor = style.highlightColor < 0
                    ? dimStyle.highlightColor : style.highlightColor;
            style.edgeColor = style.edgeColor < 0 ? dimStyle.edgeColor
                    : style.edgeColor;
            this.style = style;
        }
    }

    public final void initImageCaption(IconImage image, byte[] bytes,
            String label, Declarations style) {
        // Same as initImageText except for mode 212, which paints a focus bevel, and state, which
        // is left unchanged.
        applyDimStyle(null);
        mode = 212;
        setPadding(2, 2, 0);
        items = new Widget2[1];
        addImage(null, bytes, label);
    }

    public final void initTab(String text, Declarations style) {
        if (tabStyle == null) {
            tabStyle = new Declarations();
            tabStyle.color = 0xB6B7B7;
            tabStyle.highlightColor = 0xFFFFFF;
            tabStyle.normalColor = 0xDFEEFE;
            tabStyle.edgeColor = 0x578CE0;
        }
        this.style = tabStyle;
        // Mode 252 makes setSize add 30 pixels to the requested width. paint draws the arrow strip
        // on the right of the box.
        mode = 252;
        setPadding(3, 1, 0);
        items = new Widget2[1];
        addText(text);
    }

    public final void initButton(String text, Declarations style) {
        if (checkStyle == null) {
            checkStyle = new Declarations();
            checkStyle.color = 0x458AEA;
            checkStyle.highlightColor = 0xFFFFFF;
            checkStyle.normalColor = 0xEBF7FE;
            checkStyle.edgeColor = 0xC0E5F6;
            checkStyle.accentColor = 0xC7DBF4;
        }
        this.style = checkStyle;
        // Mode 242 makes placeItems center the label whenever it is narrower than the content box.
        mode = 242;
        setPadding(3, 2, 0);
        items = new Widget2[1];
        addText(text);
    }

    public final void initMenu(String label, Declarations style) {
        if (menuStyle == null) {
            menuStyle = new Declarations();
            menuStyle.color = 0x000000;
            menuStyle.normalColor = 0xE5ECF9;
            menuStyle.flag = 0;
        }
        if (style == null) {
            this.style = menuStyle;
        } else {
            style.color = style.color < 0 ? menuStyle.color
                    : style.color;
            style.highlightColor = style.highlightColor < 0
                    ? menuStyle.highlightColor : style.highlightColor;
            style.normalColor = style.normalColor < 0 ? menuStyle.normalColor
                    : style.normalColor;
            style.flag = ((style.flag == 0)
                    || (style.flag == 1)) ? style.flag : 0;
            this.style = style;
        }
        mode = 303;
        state = -1;
        // Flag 1 gives two pixels of horizontal padding instead of one and is passed on to each
        // widget's draw call.
        if (this.style.flag == 1) {
            setPadding(2, 1, 0);
        } else {
            setPadding(1, 1, 0);
        }
        items = new Widget2[1];
        // The widget is stored directly instead of through addItem, using setWrappedText.
        items[0] = new Widget2();
        items[0].setWrappedText(label);
    }

    public final void initToggle(IconImage img, String label, Declarations style) {
        if (toggleStyle == null) {
            toggleStyle = new Declarations();
            toggleStyle.color = 0x000000;
            toggleStyle.highlightColor = 0xFFFFFF;
            toggleStyle.edgeColor = 0x232C39;
            toggleStyle.accentColor = 0;
        }
        if (style == null) {
            this.style = toggleStyle;
        } else {
            style.color = style.color < 0 ? toggleStyle.color
                    : style.color;
            style.highlightColor = style.highlightColor < 0
                    ? toggleStyle.highlightColor : style.highlightColor;
            style.edgeColor = style.edgeColor < 0 ? toggleStyle.edgeColor
                    : style.edgeColor;
            // For toggles, accentColor holds the starting position, 0 or 1, not a color. Any other
            // value falls back to 0.
            style.accentColor = ((style.accentColor == 0)
                    || (style.accentColor == 1)) ? style.accentColor : 0;
            this.style = style;
        }
        mode = 313;
        variant = (this.style.accentColor == 0
                || this.style.accentColor == 1) ? this.style.accentColor : 0;
        // A gap of 4 pixels separates the icon from the label in horizontal layout.
        setPadding(1, 2, 4);
        IconImage icon = null;
        // If the resource fails to load, the toggle keeps a single text widget.
        try {
            icon = new IconImage("/div1.png");
        } catch (Exception _ex) {
            icon = null;
        }
        if (icon != null) {
            items = new Widget2[2];
            Widget2 iconWidget = new Widget2();
            iconWidget.setPicture(icon, "");
            items[0] = iconWidget;
        } else {
            items = new Widget2[1];
        }
        addText(label);
        // Variant 0 means on, so the matching resource is loaded again through updateIcon.
        // updateIcon replaces only a widget whose kind is 5000.
        updateIcon(variant == 0);
    }

    final void updateIcon(boolean toggleOn) {
        String resource;
        // variant is recorded before the search, so it changes even when no picture widget is
        // found or the resource fails to load.
        if (toggleOn) {
            variant = 0;
            resource = "/div1.png";
        } else {
            variant = 1;
            resource = "/div2.png";
        }
        int iconIndex;
        boolean found = false;
        // Scans from the end for the last widget of kind 5000, the kind that addImage assigns.
        for (iconIndex = items.length - 1; iconIndex >= 0; iconIndex--) {
            if (items[iconIndex].kind == 5000) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        IconImage sprite = null;
        try {
            sprite = new IconImage(resource);
        } catch (Exception _ex) {
            sprite = null;
        }
        if (sprite == null) {
            return;
        }
        items[iconIndex].setPicture(sprite, "");
    }

    private void addText(String txt) {
        Widget2 texts;
        texts = new Widget2();
        texts.setPlainText(txt);
        addItem(texts);
    }

    private void addImage(IconImage image, byte[] bytes, String label) {
        Widget2 item;
        item = new Widget2();
        item.setPicture(image, label);
        Widget2 picture = item;
        picture.kind = 5000;
        picture.text = label;
        // A decoding failure leaves content null instead of passing the exception on.
        if (bytes != null) {
            try {
                picture.content = new IconImage(bytes);
            } catch (Exception _ex) {
                picture.content = null;
            }
        }

        addItem(picture);
    }

    /**
     * Copies the current shared style of this mode into the item's style, so an item holding a
     * caller style picks up the shared colors. flag is not copied, and modes not listed are left
     * unchanged.
     */
    public final void applyStyle() {
        switch (mode) {
            case 101:
                copyStyle(plainStyle);
                break;
            case 111:
                copyStyle(highlightStyle);
                break;
            case 222:
            case 232:
            case 323:
                copyStyle(alertStyle);
                break;
            case 212:
                copyStyle(dimStyle);
                break;
            case 252:
                copyStyle(tabStyle);
                break;
            case 242:
                copyStyle(checkStyle);
                break;
            case 303:
                copyStyle(menuStyle);
                break;
            case 313:
                copyStyle(toggleStyle);
                break;
            default:
                break;
        }
    }

    private void copyStyle(Declarations style) {
        // Skips the copy when the item already uses the shared object, where copying would change
        // nothing.
        if (this.style == style) {
            return;
        }
        this.style.color = style.color;
        this.style.highlightColor = style.highlightColor;
        this.style.accentColor = style.accentColor;
        this.style.normalColor = style.normalColor;
        this.style.edgeColor = style.edgeColor;
    }

    private void addItem(Widget2 item) {
        // Works only while the last slot is empty, and then fills the first null slot. Once the
        // array is full, further widgets are dropped silently, and a null array is ignored.
        if ((items != null) && (items[items.length - 1] == null)) {
            for (int index = 0; index < items.length; index++) {
                if (items[index] == null) {
                    items[index] = item;
                    break;
                }
            }
        }
    }

    private void setPadding(int padX, int padY, int gap) {
        this.padX = padX;
        this.padY = padY;
        this.gap = gap;
    }

    /**
     * A zero or negative dimension leaves the old value, so a caller can set just one. For
     * example, a tab with padX 3 asked for width 100 gets width 130 and contentWidth 124.
     */
    public final void setSize(int w, int h) {
        if (w > 0) {
            width = mode == 252 ? w + 30 : w;
            contentWidth = width - 2 * padX;
        }
        if (h > 0) {
            height = h;
            contentHeight = height - 2 * padY;
        }
    }

    public final void updateLayout(Font font) {
        // Width is passed as both the available and the maximum width, and posX as both the parent
        // x and the item's own x.
        layoutItems(width, width, font);
        placeItems(posX, posX, posY, height);
    }

    /**
     * Edge -1 gives the space of the first widget row, or the full height in horizontal and header
     * modes unless a spacer leads. Edge 1 gives the last row, edge 0 what lies between them, and
     * any other edge 0. For example, a text item 60 high with padY 2 and first and last widgets 12
     * high gives 60 - 16 - 12 - 4 = 28 for edge 0.
     */
    final int getEdgeSpace(int edge) {
        if (items == null) {
            return 0;
        }
        switch (edge) {
            case -1:
                if (((mode % 10) != 3) && (mode != 232)) {
                    return items[0].height + 2 * padY;
                }
                return items[0].kind == 6000
                        ? items[0].height + 2 * padY
                        : height;
            case 0:
                int space = 0;
                // A leading spacer counts as -2 instead of a padded widget height.
                space = (items[0].kind != 6000 ? items[0].height + (padY << 1) : -2);
                return (((mode == 232) || ((mode % 10) == 3)))
                        ? height
                        - space - height
                        : height
                        - space
                        - items[items.length - 1].height
                        - 2 * padY;
            case 1:
                return (((mode == 232) || ((mode % 10) == 3)))
                        ? height
                        : items[items.length - 1].height + 2 * padY;
        }
        return 0;
    }

    /**
     * Returns -1 when there is no room and 0 when the content fits. It returns 1 for a spacer row,
     * 2 when a spacer widget now leads so that placeItems starts the content on a new line, and 3
     * when text wrapped onto several lines.
     */
    protected final int layoutItems(int availW, int maxW, Font font) {
        int item = 0; // result code; -1 when there is no room
        int textWidth, lineWidth;
        Widget2[] lineItems;
        switch (mode % 10) {
            case 1: // multiline text mode
                if (mode == 131) { // empty
                    width = 0;
                    height = 0;
                    return 0;
                }
                if (mode == 121) { // spacer
                    items[0].computeSize(-1, -1, font);
                    width = 0;
                    contentHeight = items[0].height;
                    height = contentHeight + (2 * padY);
                    return 1;
                }
                // A maximum width larger than the available width counts as no room.
                if (availW <= 0 || maxW > availW) {
                    return -1;
                }
                Widget2 spacer = null;
                // too narrow for a single character: move the text below a spacer
                if (maxW - (padX << 1) < font.charWidth('正')) {
                    spacer = new Widget2();
                    spacer.kind = 6000;
                    spacer.computeSize(-1, -1, font);
                    // Once the content starts on a fresh line, it may use the full available
                    // width.
                    maxW = availW;
                    item = 2;
                }
                lineItems = items;
                textWidth = availW - 2 * padX;
                // The first line is limited to maxW minus one side of padding, the others to
                // availW minus both sides. Both widths are passed to GraphicsUtil.wrapText.
                lineWidth = maxW - padX;
                // Several widgets are first merged into one plain text, with spacers skipped, so
                // the whole string wraps as a unit.
                if (lineItems.length > 1) {
                    StringBuffer buf;
                    buf = new StringBuffer();
                    for (int i = 0; i < lineItems.length; i++) {
                        if (lineItems[i].kind != 6000) {
                            buf.append(lineItems[i].text);
                        }
                    }
                    Widget2[] tempItems = new Widget2[1];
                    tempItems[0] = new Widget2();
                    tempItems[0].setPlainText(buf.toString());
                    lineItems = tempItems;
                }
                // Only text wider than lineWidth is split, and each resulting line becomes its own
                // plain-text widget.
                if (font.stringWidth(lineItems[0].text) > lineWidth) {
                    String[] lines = GraphicsUtil.wrapText(lineItems[0].text,
                            font, lineWidth, textWidth);
                    lineItems = new Widget2[lines.length];
                    for (int i = 0; i < lineItems.length; i++) {
                        lineItems[i] = new Widget2();
                        lineItems[i].setPlainText(lines[i]);
                    }
                }
                for (int i = 0; i < lineItems.length; i++) {
                    lineItems[i].computeSize(-1, -1, font);
                }
                items = lineItems;
                // When wrapping produced several lines and no spacer was needed, the result is 3.
                // In every other case, a spacer created above is placed at index 0.
                if (items.length > 1 && item != 2) {
                    item = 3;
                } else {
                    if (spacer != null) {
                        Widget2[] arrayItems = new Widget2[items.length + 1];
                        arrayItems[0] = spacer;
                        System.arraycopy(items, 0, arrayItems, 1,
                                items.length);
                        items = arrayItems;
                    }
                }
                int vGap;
                vGap = 2 + (2 * padY);
                // With code 2, the spacer at index 0 is left out of the content size.
                int index = item == 2 ? 1 : 0;
                contentWidth = 0;
                contentHeight = 0;
                for (; index < items.length; index++) {
                    // The first line sets the width from its own measure. Any later line makes the
                    // content span the whole available width minus padding.
                    contentWidth = (contentWidth == 0)
                            ? items[index].width
                            : availW - (2 * padX);
                    contentHeight += items[index].height + vGap;
                }
                contentHeight -= vGap;
                width = contentWidth + (2 * padX);
                height = contentHeight + (2 * padY);
                return item;
            case 2: // not multiline, for dialogs
                if ((availW <= 0) || (maxW > availW)) {
                    return -1;
                }
                // The last widget is measured against the fixed content width. On the first layout
                // it is measured against the available width minus padding.
                items[items.length - 1].computeSize(contentWidth == 0 ? availW - 2 * padX
                        : contentWidth, -1, font);
                // On its first layout, a header takes the available width minus padding as its
                // outer width and a height of at least three font lines. For example, with a font
                // height of 14 and a text 20 high, the height becomes 42.
                if ((mode == 232) && (contentWidth == 0)) {
                    setSize(availW - 2 * padX,
                            items[items.length - 1].height < font.getHeight() * 3
                                    ? (font.getHeight() * 3)
                                    : items[items.length - 1].height);
                }
                // The height is derived only once, so a later call keeps the earlier
                // contentHeight.
                if (contentHeight == 0) {
                    contentHeight = items[items.length - 1].height;
                    height = contentHeight + (2 * padY);
                }
                // Recomputed on the first layout or when the content no longer fits. It is clamped
                // to the available width, and content that is not a picture is at least four wide
                // characters across.
                if ((contentWidth == 0) || (contentWidth > availW - (2 * padX))) {
                    contentWidth = (items[items.length - 1].width > availW - (2 * padX))
                            ? availW - (2 * padX)
                            : items[items.length - 1].width;
                    int charWidth = font.charWidth('正');
                    if (items[items.length - 1].kind != 5000) {
                        contentWidth = contentWidth < charWidth * 4 ? charWidth
                                * 4
                                : contentWidth;
                    }
                    width = contentWidth + (2 * padX);
                }
                // If the rest of the row cannot hold the content, the last widget is put after a
                // new spacer and 2 is returned. Only those two widgets remain in items.
                if (maxW - (2 * padX) < contentWidth) {
                    lineItems = new Widget2[2];
                    lineItems[0] = new Widget2();
                    lineItems[0].kind = 6000;
                    lineItems[0].computeSize(-1, -1, font);
                    lineItems[1] = items[items.length - 1];
                    items = null;
                    items = lineItems;
                    return 2;
                }
                return 0;
            case 3: // horizontal mode
                return layoutFixedWidth(availW, maxW, font);
        }
        return -1;
    }

    /**
     * Measures every widget against the content width. The row takes the whole contentMax width
     * and is as tall as its tallest widget plus padding. When viewSize is smaller, a spacer is put
     * in front unless one already leads, and 2 is returned so placeItems starts the row on a new
     * line.
     */
    private int layoutFixedWidth(int contentMax, int viewSize, Font font) {
        if (contentMax <= 0) {
            return -1;
        }
        contentHeight = 0;
        contentWidth = contentMax - 2 * padX;
        for (int i = 0; i < items.length; i++) {
            items[i].computeSize(contentWidth, -1, font);
            contentHeight = contentHeight < items[i].height
                    ? items[i].height : contentHeight;
        }
        width = contentMax;
        height = contentHeight + (2 * padY);
        if (viewSize < contentMax) {
            if (items[0].kind != 6000) {
                Widget2 filler = new Widget2();
                Widget2 invisible = filler;
                Widget2 invisibleRef = invisible;
                invisible.kind = 6000;
                invisibleRef.computeSize(-1, -1, font);
                Widget2[] expanded = new Widget2[items.length + 1];
                expanded[0] = invisibleRef;
                System.arraycopy(items, 0, expanded, 1, items.length);
                items = expanded;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Metrics 1 and 2 give a widget's padded origin, using the item's own position for index 0.
     * Metric 3 gives its padded width, or the whole width for single-widget, dialog and horizontal
     * items. Metric 4 gives its padded height, or the whole height for headers. An index past the
     * end or an unknown metric gives 0.
     */
    protected final int getItemMetric(int metric, int index) {
        if (index > items.length - 1) {
            return 0;
        }
        switch (metric) {
            case 1:
                return index == 0
                        ? posX
                        : items[index].x - padX;
            case 2:
                return index == 0
                        ? posY
                        : items[index].y - padY;
            case 3:
                return ((mode % 10) == 3) || (items.length == 1)
                        || ((mode % 10) == 2)
                                ? width
                                : items[index].width + (2 * padX);
            case 4:
                return mode == 232
                        ? height
                        : items[index].height + (2 * padY);
        }

        return 0;
    }

    /**
     * Needs layoutItems to have run first, because it reads widget sizes and any spacer that
     * layoutItems inserted. items must hold at least one widget.
     */
    protected final void placeItems(int parentX, int originalX, int originalY,
            int rowHeight) {
        posX = originalX;
        posY = originalY;
        contentX = posX + padX;
        contentY = posY + padY;
        items[0].x = contentX;
        items[0].y = contentY;
        // Spacer and empty rows need only their first widget positioned.
        if ((mode == 121) || (mode == 131)) {
            return;
        }
        // A leading spacer means the content wraps. The item restarts at parentX just below the
        // spacer, and with exactly two widgets it is pushed further down by rowHeight minus
        // getEdgeSpace(1).
        if (items[0].kind == 6000) {
            posX = parentX;
            posY = contentY + items[0].height + padY + 2;
            posY = items.length == 2 ? posY
                    + rowHeight - getEdgeSpace(1) : posY;
            contentX = posX + padX;
            contentY = posY + padY;
        }
        // Buttons center their label in the whole box when it is narrower than the content width.
        // With width 60 and a label 30 wide, x becomes posX + 14.
        if ((mode == 242)
                && (items[items.length - 1].width < contentWidth)) {
            items[items.length - 1].x = posX
                    + (width - items[items.length - 1].width) / 2 - 1;
            items[items.length - 1].y = posY
                    + (height - items[items.length - 1].height) / 2 - 1;
            return;
        }
        int pos;
        // Widgets run left to right from parentX plus padding, each centered vertically in the
        // content height and followed by gap pixels. A leading spacer keeps the place set above.
        if ((mode % 10) == 3) {
            pos = parentX + padX;
            if (items[0].kind != 6000) {
                items[0].x = pos;
                items[0].y = contentY
                        + ((contentHeight - items[0].height) / 2);
                pos += items[0].width + gap;
            }
            for (int i = 1; i < items.length; i++) {
                items[i].x = pos;
                pos += items[i].width + gap;
                items[i].y = contentY
                        + ((contentHeight - items[i].height) / 2);
            }
            return;
        }
        // Other modes stack widgets with 2 plus twice padY between them. Except in headers, the
        // last widget is then moved down by rowHeight minus padding and its own height, which
        // lines it up with the bottom of the row.
        for (int i = 1; i < items.length; i++) {
            items[i].x = parentX + padX;
            items[i].y = items[i - 1].y + items[i - 1].height + 2
                    + (padY << 1);
            if ((i == (items.length - 1)) && (mode != 232)) {
                items[i].y += rowHeight - (padY << 1);
                items[i].y -= items[i].height;
            }
        }
    }

    /**
     * Skips items outside the clip rectangle in either direction and records in painted whether
     * drawing went ahead.
     */
    protected final void paint(Graphics g, int clipX, int clipY, int clipW,
            int clipH) {
        painted = false;
        if ((posX >= clipX + clipW) || (posX + width <= clipX)) {
            return;
        }
        if ((posY >= clipY + clipH) || (posY + height <= clipY)) {
            return;
        }
        if (items == null) {
            return;
        }
        painted = true;
        // Only a ones digit of 1 counts as focused, so -1 and 0 are both unfocused.
        boolean focused = (state % 10) == 1;
        int drawColor;
        int savedX, savedY, savedW, savedH;
        switch (mode) {
            case 101: // normal
                // Plain items pass the clip rectangle on to each widget's drawWithin call instead
                // of using paintItems.
                drawColor = focused ? style.highlightColor : style.color;
                for (int i = 0; i < items.length; i++) {
                    items[i].drawWithin(g, clipX, clipY, clipW, clipH,
                            drawColor, false);
                }
                return;
            case 111: // highlighted
                // A bevel is drawn around each widget's padded box, only when a parent is set, and
                // not when the edge color is negative.
                for (int i = 0; i < items.length && parent != null; i++) {
                    int edges = focused
                            ? (((state / 100) == 1)
                                    ? 0x12E5F8
                                    : style.edgeColor)
                            : style.normalColor;
                    int bX = items[i].x - padX;
                    int bY = items[i].y - padY;
                    int bW = items[i].width + (2 * padX);
                    int bH = items[i].height + (2 * padY);
                    if (bW > 0 && bH > 0 && edges >= 0) {
                        g.setColor(edges);
                        GraphicsUtil.drawBevel(g, bX, bY, bW, bH, 2);
                    }
                }
                // Focus wins first, then the accent digit, then the selected digit. state / 10
                // equals 1 only for 10 to 19, so state 110 gets the selected color.
                drawColor = focused
                        ? style.highlightColor
                        : (state / 10) == 1
                                ? style.accentColor
                                : (state / 100) == 1
                                        ? 0x12E5F8
                                        : style.color;
                paintItems(g, drawColor, style.flag == 1);
                return;
            case 202: // It's picture with text
                paintItems(g, style.color, false);
                return;
            case 212: // its a caption
                paintItems(g, focused ? style.highlightColor : style.color, false);
                if (parent != null) {
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    // Focus is shown as a double bevel, the second one pixel inside the first.
                    if (focused) {
                        g.setColor(style.edgeColor);
                        GraphicsUtil.drawBevel(g, posX, posY, width, height, 3);
                        GraphicsUtil.drawBevel(g, posX + 1, posY + 1, width - 2,
                                height - 2, 3);
                    }
                }
                return;
            case 222: // its dialog with text
            case 232: // alert without any supporting image
            case 323: // it is dialog with supporting image
                // The fill and both frames are drawn only with a parent, and focus changes the
                // fill and the outer frame color.
                if (parent != null) {
                    drawColor = focused ? style.edgeColor : style.normalColor;
                    if (width > 0 && height > 0) {
                        g.setColor(drawColor);
                        g.fillRect(posX, posY, width, height);
                        g.setColor(0x777777);
                        g.drawRect(posX + 1, posY + 1, width - 2, height - 2); // inner rect
                        g.setColor(focused ? 0xB6B7B7 : 0x7FA8CA);
                        g.drawRect(posX, posY, width - 1, height - 1); // outer rect
                    }
                }
                // The clip is saved and narrowed to the content box so content cannot spill over
                // the frame. It is restored afterwards so later items are not clipped.
                savedX = g.getClipX();
                savedY = g.getClipY();
                savedW = g.getClipWidth();
                savedH = g.getClipHeight();
                g.clipRect(contentX, contentY, contentWidth,
                        contentHeight);
                paintItems(g, focused ? style.highlightColor : style.color, false);
                g.setClip(savedX, savedY, savedW, savedH);
                return;
            case 242: // its a button
                if (parent != null && width > 0 && height > 0) {
                    g.setColor(focused ? style.edgeColor : style.normalColor);
                    GraphicsUtil.drawBevel(g, posX, posY, width, height, 2);
                    g.setColor(style.color);
                    GraphicsUtil.drawBevel(g, posX, posY, width, height, 3);
                    if (focused) {
                        g.setColor(style.accentColor);
                        g.drawRect(posX + 1, posY + 1, width - 3,
                                height - 3);
                    }
                }
                savedX = g.getClipX();
                savedY = g.getClipY();
                savedW = g.getClipWidth();
                savedH = g.getClipHeight();
                g.clipRect(contentX, contentY, contentWidth,
                        contentHeight);
                Widget2 label = items[items.length - 1];
                int labelY = label.y;
                int labelX = label.x;
                // focused buttons draw their label one pixel lower and to the right
                if (focused) {
                    label.y = labelY + 1;
                    label.x = labelX + 1;
                }
                paintItems(g, focused ? style.highlightColor : style.color, false);
                // The label's position is restored after drawing so the one-pixel shift does not
                // build up over repeated paints.
                label.x = labelX;
                label.y = labelY;
                g.setClip(savedX, savedY, savedW, savedH);
                return;
            case 252: // tab
                if (parent != null) {
                    drawColor = focused ? style.edgeColor : style.normalColor;
                    if (width > 0 && height > 0) {
                        g.setColor(drawColor);
                        g.fillRect(posX, posY, width, height);
                        g.setColor(0x777777);
                        g.drawRect(posX + 1, posY + 1, width - 2, height - 2);
                        g.setColor(focused ? 0xB6B7B7 : 0x7FA8CA);
                        g.drawRect(posX, posY, width - 1, height - 1);
                        // The arrow lies inside the extra 30 pixels that setSize added. When
                        // focused, an 11-pixel strip at the right edge is filled and the arrow is
                        // drawn again over it.
                        GraphicsUtil.drawTriangle(g, 1, posX + width - 1 - 2
                                - 4, posY
                                        + ((height - 4) >> 1) + 4, 0xB6B7B7, 4);
                        if (focused) {
                            g.drawRect(posX, posY, width - 7 - 4 - 1, height - 1);
                            g.setColor(0xB4DBF9);
                            g.fillRect(posX + width - 1 - 11, posY + 1, 11, height - 2);
                            GraphicsUtil.drawTriangle(g, 1, posX + width - 1 - 2
                                    - 4, posY
                                            + ((height - 4) >> 1) + 4, 0, 4);
                        }
                    }
                }
                savedX = g.getClipX();
                savedY = g.getClipY();
                savedW = g.getClipWidth();
                savedH = g.getClipHeight();
                // The clip stops 12 pixels short of the content width so the text stays clear of
                // the arrow strip.
                g.clipRect(contentX, contentY,
                        contentWidth - 12, contentHeight);
                paintItems(g, focused ? style.highlightColor : style.color, false);
                g.setClip(savedX, savedY, savedW, savedH);
                return;
            case 303: // menu mode
                if (parent != null) {
                    // Menu rows fill their background with normalColor and then draw their widgets
                    // with the style flag.
                    g.setColor(style.normalColor);
                    g.fillRect(posX, posY, width, height);
                }
                paintItems(g, style.color, style.flag == 1);
                return;
            case 313: // Toggle
                if (parent != null) {
                    drawColor = focused ? style.edgeColor : style.normalColor;
                    if (width > 0 && height > 0) {
                        if (focused) {
                            g.setColor(drawColor);
                            GraphicsUtil.drawBevel(g, posX, posY + 1, width,
                                    height - 2, 2);
                        }
                        // dashed bottom line
                        g.setColor(0x78A3D2);
                        // Dashes are 4 pixels long and start every 5 pixels. A width of 52 gives
                        // 10 dashes, the last one starting at posX + 45.
                        for (int i = 0; i < width / 5; i++) {
                            g.fillRect(posX + (i * 5), posY + height - 1, 4, 1);
                        }
                    }
                }
                paintItems(g, focused ? style.highlightColor : style.color, false);
                return;
            default:
                return;
        }
    }

    /**
     * Draws every widget with the same color and flag, at the positions set by the last placeItems
     * call.
     */
    private void paintItems(Graphics g, int color, boolean flag) {
        for (int i = 0; i < items.length; i++) {
            items[i].draw(g, color, flag);
        }
    }

}
