package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Soft-key label with the (target, command) code it posts. It paints no background of its own,
 * only its widget content.
 */
final class LabelItem
extends Widget {
    int command;
    int target;

    public LabelItem(int target, int command) {
        this.target = target;
        this.command = command;
    }

    final void addText(String p_text) {
        super.initText(p_text, CommandBar.textColor, CommandBar.textColor);
    }

    protected final void paintBackground(Graphics p_g, boolean p_selected, int p_x, int p_y, int p_width, int p_height) {
    }

    protected final void paint(Graphics p_g) {
        super.paintWidget(p_g, this.left, this.top, this.width, this.height);
    }
}
