package unnamed;

/**
 * Menu item with a grid position, child nodes, and visibility and focus flags.
 */
final class TreeNode
extends Widget {
    int row;
    int col;
    TreeNode[] children;
    boolean visible;
    boolean focusable;

    public TreeNode(int c, int r, boolean focus, boolean visibility) {
        this.col = c;
        this.row = r;
        this.visible = visibility;
        this.focusable = focus;
    }

    protected final void addText(String p_text) {
        super.initText(p_text, 0, 0);
    }
}
