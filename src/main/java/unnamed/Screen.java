/*
 * Abstract screen contract. It declares key handlers for down, up and press that each return a
 * boolean, show, hide, refresh and reset hooks, visibility and active-state switches, and three
 * ResultSlot fields for the focused, previously focused and outgoing items.
 */
package unnamed;

public abstract class Screen {
    /*对象状态*/
    public int state;
    public ResultSlot focusItem;
    public ResultSlot lastFocusItem;
    /* the outgoing message slot that MainCanvas.dispatch reads and broadcasts */
    public ResultSlot pendingItem;
    
    public abstract boolean onKeyDown(int keyCode);

    public abstract boolean onKeyUp(int keyCode);

    public abstract boolean onKeyPress(int keyCode);
    
    public abstract void setFocusItem(ResultSlot item);
    
    public abstract void onShow();
    
    public abstract void onHide();

    public abstract void refresh();
    
    public abstract boolean setActive(boolean b);
    
    public abstract boolean isActive();

    public abstract void setVisible(boolean bVisible);

    public abstract void reset();
}
