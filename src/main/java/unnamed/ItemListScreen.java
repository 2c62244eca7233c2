package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* Screen 1 of the engine: hosts the options (8,2) and shortcut (8,3) popup menus and posts the code of the picked item. */
public final class ItemListScreen extends Screen {
	public static Font font = GraphicsUtil.currentFont;
	// skin "menu": frame, Back, SelBack, F, SelF and NOprate
	public static int colorHighlight = 0x5d85b6;
	public static int colorFocus = 0xeef3fa;
	public static int colorText = 0x6684af;
	public static int colorBorder = 0x000000;
	public static int colorWhite = 0xffffff;
	public static int colorSelected = 0xa0a0a0;

	private PopupMenu menu;
	private ResultSlot picked;
	private boolean visible;
	private boolean active;
	private int pressedKey;
	private int left;
	private int top;
	private int width;
	private int height;

	public final void onShow() {
		this.pendingItem = new ResultSlot();
	}

	/** Left "选择" (8,4) picks the focused item, right "返回" (8,1) closes the menu. */
	public static LabelItem[] createSoftKeys() {
		LabelItem[] keys = new LabelItem[2];
		keys[0] = new LabelItem(8, 4);
		keys[0].addText("选择");
		keys[1] = new LabelItem(8, 1);
		keys[1].addText("返回");
		return keys;
	}

	public final void setFocusItem(ResultSlot slot) {
		if (slot.start != 100 || slot.length != 8) {
			return;
		}
		if (slot.flags == 2) {
			this.show(Application.a.canvas.getOptionsMenu());
		} else if (slot.flags == 3) {
			this.show(Application.a.canvas.getExtraItems());
		} else if (slot.flags == 4 && this.menu != null) {
			this.select(-5);
		} else if (slot.flags == 1) {
			this.close();
		}
		slot.reset();
	}

	/** The menu opens above the soft-key bar at the left edge, at least half the width wide. */
	private void show(Widget[] items) {
		if (items == null || this.menu != null) {
			return;
		}
		this.menu = new PopupMenu(font, colorBorder, colorWhite, colorSelected, colorFocus, colorHighlight, colorText);
		this.menu.setBounds(this.left, this.top, this.width, this.height);
		this.menu.setItems(items);
		this.menu.setWidth(this.width / 2);
		this.menu.adjustHeight(this.height);
		this.menu.setPosition(this.left, this.top + this.height, 2);
		this.menu.setMode(1);
		this.pressedKey = 0;
		this.state = 1;
	}

	/** A pick of a leaf is kept until the menu is off the stack, then refresh posts it. */
	private boolean select(int keyCode) {
		if (!this.menu.handleSelect(keyCode)) {
			return false;
		}
		this.picked = new ResultSlot();
		this.picked.length = this.menu.getCurrentTarget();
		this.picked.flags = this.menu.getCurrentCommand();
		this.close();
		return true;
	}

	private void close() {
		this.menu = null;
		this.state = 2;
	}

	/** A closed submenu leaves its area on the page below, which is then repainted. */
	public final void onMenuClosed() {
		Application.a.canvas.contentArea.requestRepaint();
	}

	public final void refresh() {
		// Posting after the pop lets a pick that opens a menu again (快捷菜单) find this screen closed.
		if (this.picked != null && this.state == 0) {
			this.picked.start = 100;
			this.pendingItem = this.picked;
			this.picked = null;
		}
	}

	public final void onHide() {
	}

	public final boolean onKeyDown(int keyCode) {
		if (!this.active || this.menu == null) {
			return false;
		}
		this.pressedKey = keyCode;
		return this.menu.moveFocus(keyCode);
	}

	public final boolean onKeyPress(int keyCode) {
		return this.onKeyDown(keyCode);
	}

	/**
	 * Fire and the digit keys act on release, so the screen below never sees that release. A
	 * release counts only after its press reached the open menu, so the key that opened it picks
	 * nothing.
	 */
	public final boolean onKeyUp(int keyCode) {
		if (!this.active || this.menu == null || keyCode != this.pressedKey) {
			return false;
		}
		return this.select(keyCode);
	}

	public final boolean setActive(boolean b) {
		this.active = b && this.menu != null;
		return this.menu != null;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void setVisible(boolean bVisible) {
		this.visible = bVisible;
	}

	public final void setSize(int newWidth, int newHeight) {
		font = GraphicsUtil.currentFont;
		this.width = newWidth;
		this.height = newHeight;
	}

	public final void setPosition(int x, int y) {
		this.left = x;
		this.top = y;
	}

	public final void paint(Graphics g) {
		if (!this.visible || this.menu == null) {
			return;
		}
		this.menu.paintItems(g);
	}

	public final void reset() {
	}
}
