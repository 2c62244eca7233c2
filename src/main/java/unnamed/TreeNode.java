package unnamed;

/**
 * Popup menu entry: the target and command it posts when picked, its submenu entries, a check
 * mark flag and a flag that disables it.
 */
final class TreeNode
extends Widget {
    int row;
    int col;
    TreeNode[] children;
    boolean visible;
    boolean focusable;

    public TreeNode(int target, int command, boolean checked, boolean disabled) {
        this.col = target;
        this.row = command;
        this.visible = disabled;
        this.focusable = checked;
    }

    protected final void addText(String p_text) {
        super.initText(p_text, 0, 0);
    }
}
