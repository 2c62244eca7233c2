package unnamed;

/**
 * Popup menu entry: the target and command it posts when picked, its submenu entries, a check
 * mark flag and a flag that disables it.
 */
final class TreeNode
extends Widget {
    int command;
    int target;
    TreeNode[] children;
    boolean disabled;
    boolean checked;

    public TreeNode(int target, int command, boolean checked, boolean disabled) {
        this.target = target;
        this.command = command;
        this.disabled = disabled;
        this.checked = checked;
    }

    protected final void addText(String p_text) {
        super.initText(p_text, 0, 0);
    }
}
