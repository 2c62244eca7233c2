package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu item with a grid position. It paints no background of its own, only its widget content.
 */
final class LabelItem
extends Widget {
    int gridRow;
    int gridCol;

    public LabelItem(int c, int r) {
        this.gridCol = c;
        this.gridRow = r;
    }

    final void addText(String p_text) {
        super.initText(p_text, CommandBar.clearColor, CommandBar.clearColor);
    }

    protected final void paintBackground(Graphics p_g, boolean p_selected, int p_x, int p_y, int p_width, int p_height) {
    }

    protected final void paint(Graphics p_g) {
        super.paintWidget(p_g, this.left, this.top, this.width, this.height);
    }
}
