/*
 * Draws a title bar made of three parts: a gradient image tiled over the whole bar, a logo
 * right-aligned in the content area, and one line of white text that scrolls when it is wider than
 * the room left of the logo. setWidth sizes the bar from the taller of the font and the logo,
 * setBounds puts the content area at the margins from the origin, and setText swaps the label and
 * restarts scrolling. Each paint call moves wide text one pixel: left in state 1 until its right
 * edge meets the room's edge, back in state 2 until offset 0, then it stops in state 3. Hidden
 * bars paint nothing and report height 0.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderBar extends Screen {
    private static Font font = GraphicsUtil.currentFont;
    public static int colorLight = 14477042;
    public static int colorDark = 6651299;
    public static int colorWhite = 16777215;
    private Menu layout;
    private Image logo;
    private Image background;
    private Widget text;
    private boolean visible;
    /**
     * Horizontal shift of the text, 0 or negative; scrollState is 1 while moving left, 2 while
     * moving back and 3 when done.
     */
    private int scrollOffset;
    private int scrollState;

    public HeaderBar() {
        layout = new Menu();
        layout.setMargins(4, 2, 0);

        try {
            // If the image fails to load, logo stays null and paint reserves no room for it.
            logo = Image.createImage("/logo.png");
        } catch (IOException ex) {
        }

    }

    public final void onShow() {
        setText(null);
    }

    public final void setFocusItem(ResultSlot item) {
    }

    public final void refresh() {
        if (!visible) {
            return;
        }
    }

    public final void onHide() {
    }

    public final boolean setActive(boolean active) {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final void setText(String value) {
        if (value == null) {
            value = "\u624b\u673a\u5927\u5934";
        }

        if (text != null && value.equals(text.getText())) {
            return;
        }

        if (text == null) {
            text = new Widget();
            text.initText(value, colorWhite, colorWhite);
        } else {
            text.setText(value);
        }

        // Measures the text so that text.width and text.height are valid for the centring below
        // and for the scroll test in paint.
        text.layoutContent(-1, -1, font);
        scrollState = 1;
        scrollOffset = 0;
        updateTextPosition();
    }

    private void updateTextPosition() {
        if (text != null) {
            // Centres the text vertically: a viewHeight of 24 and a text height of 16 give y =
            // viewY + 4.
            text.placeAt(layout.viewX, layout.viewY + (layout.viewHeight - text.height) / 2);
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setWidth(int width) {
        if (layout.width == width && layout.height != 0 && font == GraphicsUtil.currentFont) {
            return;
        }

        font = GraphicsUtil.currentFont;
        // Example: font height 16 and logo height 20 give a bar 24 pixels high.
        int rowHeight = font.getHeight() > logo.getHeight() ? font.getHeight() : logo.getHeight();
        layout.setSize(width, rowHeight + 4);
        // Built only on the first sizing; a later height change keeps the old image until reset()
        // rebuilds it.
        if (background == null) {
            background = GraphicsUtil.createGradientImage(32, layout.height, colorLight, colorDark, true);
        }

    }

    public final void reset() {
        // An unsized bar (height 0) gets its background in setWidth instead.
        if (layout.height > 0) {
            background = GraphicsUtil.createGradientImage(32, layout.height, colorLight, colorDark, true);
        }
        if (text == null) {
            return;
        }

        text.setColors(colorWhite, colorWhite);
    }

    public final int getContentHeight() {
        if (!visible) {
            return 0;
        }

        return layout.height;
    }

    public final void setBounds(int x, int y) {
        // The bar sits at 0,0 whatever x and y are; the content area starts at the margins.
        layout.anchorX = 0;
        layout.anchorY = 0;
        layout.viewX = layout.anchorX + layout.marginLeft;
        layout.viewY = layout.anchorY + layout.marginTop;
        updateTextPosition();
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        if (background != null) {
            g.setClip(layout.anchorX, layout.anchorY, layout.width, layout.height);
            GraphicsUtil.fillTiled(g, layout.anchorX, layout.anchorY, layout.width, layout.height, background);
        }

        g.setClip(layout.viewX, layout.viewY, layout.viewWidth, layout.viewHeight);
        g.setFont(font);
        int reserved = 0;
        if (logo != null) {
            // The logo is right-aligned and vertically centred; >> binds looser than -, so
            // viewHeight 24 and logo height 20 give y = viewY + 2.
            g.drawImage(logo, layout.viewX + layout.viewWidth - logo.getWidth(), layout.viewY + (layout.viewHeight - logo.getHeight() >> 1), 0);
            reserved = logo.getWidth() + 10;
        }

        if (text == null) {
            return;
        }

        g.clipRect(layout.viewX, layout.viewY, layout.viewWidth - reserved, layout.viewHeight);
        int textAreaWidth = layout.viewWidth - reserved;
        // Example: with 100 pixels of room and text 130 wide, the offset goes from 0 to -30, one
        // pixel per paint, then back to 0 and stops; narrow or finished text is drawn at offset 0.
        if (text.width > textAreaWidth && scrollState != 3) {
            if (scrollOffset > textAreaWidth - text.width && scrollState == 1) {
                --scrollOffset;
                if (scrollOffset <= textAreaWidth - text.width) {
                    scrollState = 2;
                }
            } else if (scrollState == 2) {
                ++scrollOffset;
                if (scrollOffset >= 0) {
                    scrollState = 3;
                }
            }
        } else {
            scrollOffset = 0;
        }

        text.placeAt(layout.viewX + scrollOffset, text.top);
        text.paintWidget(g, layout.viewX, layout.viewY, layout.viewWidth, layout.viewHeight);
    }

    public final boolean onKeyDown(int key) {
        return false;
    }

    public final boolean onKeyUp(int key) {
        return false;
    }

    public final boolean onKeyPress(int key) {
        return false;
    }
}
