package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  PopupMenu,支持树型子菜单
 */
public final class PopupMenu extends ListView
{
	private int boundX;
	private int boundY;
	private int boundWidth;
	private int boundHeight;
	private PopupMenu subMenu;
	// 子菜单的颜色
	private int normalTextColor;
	private int selectedTextColor;
	private int disabledColor;
	private int backgroundColor;
	private int borderColor;
	private int highlightColor;
	// 可用的宽度
	private int availableWidth;
	// 焦点颜色降到指定颜色的步骤数
	private int highlightStep;
	
	public static final Widget createItem(String text, int target, int command)
	{
		return createItem(text, target, command, false, false);
	}
	
	// 创建菜单项
	public static final Widget createItem(String text, int target, int command, boolean checked, boolean locked)
	{
		if (text == null)
		{
			return null;
		}
		TreeNode localTreeNode = new TreeNode(target, command, checked, locked);
		localTreeNode.addText(text);
		return localTreeNode;
	}
	
	// 设置父结点的子结点
	public static final void setSubItems(Widget paramWidget, Widget[] paramArrayOfWidget)
	{
		if (paramWidget == null || paramArrayOfWidget == null)
		{
			return;
		}
		((TreeNode)paramWidget).children = new TreeNode[paramArrayOfWidget.length];
		for (int i = 0; i < paramArrayOfWidget.length; i = i + 1)
		{
			((TreeNode)paramWidget).children[i] = ((TreeNode)paramArrayOfWidget[i]);
		}
	}
	
	public PopupMenu(Font font, int textColor, int selectedTextColor, int disabledColor, int backgroundColor, int borderColor, int highlightColor)
	{
		this.font = font;
		setMargins(2, 2, 0);
		normalTextColor = textColor;
		this.selectedTextColor = selectedTextColor;
		this.disabledColor = disabledColor;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
		this.highlightColor = highlightColor;
	}
	
	// 设置菜单项初始为编号
	public final void setItems(Widget[] paramArrayOfWidget)
	{
		if (paramArrayOfWidget == null)
		{
			return;
		}
		TreeNode[] arrayOfTreeNode = new TreeNode[paramArrayOfWidget.length];
		for (int i = 0; i < arrayOfTreeNode.length; i = i + 1)
		{
			arrayOfTreeNode[i] = ((TreeNode)paramArrayOfWidget[i]);
			// Items already starting with their number are not prefixed again, so a second
			// setItems keeps "3. Stop" as is. Item 1 with a text like "1x" is also left
			// unnumbered.
			if (!arrayOfTreeNode[i].items[0].text.startsWith(i + 1 + ""))
			{
				arrayOfTreeNode[i].setText(i + 1 + ". " + arrayOfTreeNode[i].items[0].text);
			}
			// Items with the disabled flag set get disabledColor for both colors; such items also
			// block select, submenu opening and close.
			arrayOfTreeNode[i].setColors(arrayOfTreeNode[i].disabled ? disabledColor : normalTextColor, arrayOfTreeNode[i].disabled ? disabledColor : selectedTextColor);
		}
		super.setItems(arrayOfTreeNode);
	}
	
	// 从给定的参数中创建菜单项
	public final void initItems(int[] paramArrayOfInt1, String[] paramArrayOfString, int[] paramArrayOfInt2)
	{
		TreeNode[] arrayOfTreeNode = new TreeNode[paramArrayOfString.length];
		for (int i = 0; i < arrayOfTreeNode.length; i = i + 1)
		{
			arrayOfTreeNode[i] = new TreeNode(paramArrayOfInt1[i], paramArrayOfInt2[i], false, false);
			arrayOfTreeNode[i].addText(paramArrayOfString[i]);
			arrayOfTreeNode[i].setColors(arrayOfTreeNode[i].disabled ? disabledColor : normalTextColor, arrayOfTreeNode[i].disabled ? disabledColor : selectedTextColor);
		}
		super.setItems(arrayOfTreeNode);
	}
	
	/**
	 * Queries go to the deepest open submenu, so the caller always sees the item the user is
	 * actually on.
	 */
	public final boolean isCurrentItemLocked()
	{
		if (subMenu != null)
		{
			return subMenu.isCurrentItemLocked();
		}
		return ((TreeNode)items[focusIndex]).disabled;
	}
	
	public final int getCurrentCommand()
	{
		if (subMenu != null)
		{
			return subMenu.getCurrentCommand();
		}
		return ((TreeNode)items[focusIndex]).command;
	}
	
	public final boolean hasSubItems()
	{
		if (((TreeNode)items[focusIndex]).children != null && subMenu == null)
		{
			return true;
		}
		return false;
	}
	
	public final int getCurrentTarget()
	{
		if (subMenu != null)
		{
			return subMenu.getCurrentTarget();
		}
		return ((TreeNode)items[focusIndex]).target;
	}
	
	public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		boundX = paramInt1;
		boundY = paramInt2;
		boundWidth = paramInt3;
		boundHeight = paramInt4;
	}
	
	public final void setWidth(int paramInt)
	{
		availableWidth = paramInt;
		int i = availableWidth;
		int j = measureHeight();
		// width2 is 13 px wider than width, leaving room for the check mark and submenu triangle at
		// the right edge. If the content fits the bounds but is wider than the value passed in,
		// the menu sizes to the content: content 100 and margin 2 give width 104 and width2 117.
		// Otherwise it takes the passed value, or boundWidth when the content does not fit.
		if (j <= boundWidth && j + (marginLeft << 1) + 13 <= boundWidth)
		{
			if (j > availableWidth || j + (marginLeft << 1) + 13 > availableWidth)
			{
				viewWidth = j;
				width = viewWidth + (marginLeft << 1);
				width2 = width + 13;
				return;
			}
		}
		else
		{
			i = boundWidth;
		}
		width2 = i;
		width = width2 - 13;
		viewWidth = width - (marginLeft << 1);
	}
	
	public final void adjustHeight(int paramInt)
	{
		if (super.initVisible(paramInt, 5, true))
		{
			// When the list must scroll, 16 px are added to the frame height for the two triangles
			// drawBackground draws at top and bottom.
			height2 = 16;
			scrolling = true;
		}
		height2 = height2 + height;
	}
	
	public final void setPosition(int x, int y, int alignment)
	{
		super.setPosition(x, y, alignment);
	}
	
	public final void paintItems(Graphics g)
	{
		super.paintItems(g);
		if (subMenu != null)
		{
			subMenu.paintItems(g);
		}
	}
	
	// 画ListView背景
	protected final void drawBackground(Graphics g)
	{
		drawFrame(g, backgroundColor, borderColor, normalTextColor);
	}
	
	// 画ListView的项（焦点背景,勾选标记,子项提示符）
	protected final void drawItem(Graphics g, int index, int itemX, int itemY, int itemWidth, int itemHeight)
	{
		boolean bool = index == focusIndex;
		if (bool)
		{
			int p = highlightColor;
			if (!Application.a.effectEnabled)
			{
				if (highlightStep <= 5)
				{
					int t = backgroundColor;
					int j = highlightColor;
					int i = highlightStep;
					int n = t >> 16 & 0xFF, i1 = t >> 8 & 0xFF, i2 = t & 0xFF;
					int i3 = j >> 16 & 0xFF, i4 = j >> 8 & 0xFF, i5 = j & 0xFF;
					int r, s, u;
					// Each channel moves highlightStep/8 of the way from background to highlight.
					// Step 0 gives the background and step 5 gives 5/8; step 6 gives the highlight
					// color. Example: background channel 0x00, highlight 0x80, step 4 gives
					// 0 + (128*4 >> 3) = 64.
					n = n + (((i3 - n) * i) >> 3);
					i1 = i1 + (((i4 - i1) * i) >> 3);
					i2 = i2 + (((i5 - i2) * i) >> 3);
					r = n;
					s = i1;
					u = i2;
					p = r << 16 | s << 8 | u;
				}
				else
				{
					p = highlightColor;
				}
				// The step stops at 6, so after a focus move the fill brightens over six paints
				// and then holds the highlight color.
				if (highlightStep <= 5)
				{
					highlightStep = highlightStep + 1;
				}
				else
				{
					highlightStep = 6;
				}
			}
			else
			{
				highlightStep = 5;
			}
			g.setColor(p);
			g.fillRect(itemX + 1, itemY, itemWidth - 2, itemHeight);
		}
		if (((TreeNode)items[index]).checked)
		{
			g.setColor(bool ? items[index].colorSelected : items[index].colorNormal);
			int i = x + width2 - 7 - 6;
			int j = items[index].top + 3;
			// The mark spans x + width2 - 11 to x + width2 - 4, inside the 13 px reserved by
			// setWidth. The translate is undone so later drawing is not offset.
			g.translate(i - 12, j);
			g.fillRect(14, 5, 1, 1);
			g.drawLine(15, 5, 17, 7);
			g.drawLine(17, 7, 21, 3);
			g.drawLine(16, 7, 17, 8);
			g.drawLine(17, 8, 18, 7);
			g.translate(-i + 12, -j);
		}
		if (((TreeNode)items[index]).children != null)
		{
			GraphicsUtil.drawTriangle(g, 3, x + width2 - 6, items[index].top + (items[index].height >> 1), bool ? items[index].colorSelected : items[index].colorNormal, 4);
		}
	}
	
	public final void close()
	{
		// While the focused item has the disabled flag set, the menu stays open. With a submenu
		// open, closing removes the submenu chain and keeps this menu; the handler is told at
		// every level.
		if (items != null && ((TreeNode)items[focusIndex]).disabled)
		{
			return;
		}
		Application.a.canvas.menuScreen.onMenuClosed();
		if (subMenu != null)
		{
			subMenu.close();
			subMenu = null;
		}
		else
		{
			setMode(0);
			items = null;
		}
	}
	
	public final int takeScrollDelta()
	{
		if (subMenu != null)
		{
			return subMenu.takeScrollDelta();
		}
		return super.takeScrollDelta();
	}
	
	public final boolean moveFocus(int paramInt)
	{
		if (items == null)
		{
			return false;
		}
		switch(paramInt)
		{
			case -3:
			{
				// Left with exactly one submenu level open closes it. With no submenu, the key is
				// handed to the menu bar through scrollOutput.
				if (subMenu != null && subMenu.subMenu == null)
				{
					close();
					return true;
				}
				if (subMenu == null)
				{
					// 菜单栏的向左导航
					scrollOutput = -3;
					return true;
				}
			}
			case -4:
			{
				// Right opens a submenu only for an unflagged item with children; otherwise the
				// key is consumed and nothing opens.
				TreeNode localTreeNode = (TreeNode)items[focusIndex];
				if (localTreeNode.disabled || localTreeNode.children == null)
				{
					return true;
				}
				if (subMenu == null)
				{
					openSubMenu();
					return true;
				}
			}
		}
		if (subMenu != null)
		{
			return subMenu.moveFocus(paramInt);
		}
		if (super.moveFocus(paramInt))
		{
			// Restarts the focus fade from the background color on every successful move.
			highlightStep = 0;
			return true;
		}
		return false;
	}
	
	// 处理用户的输入
	public final boolean handleSelect(int paramInt)
	{
		if (subMenu != null)
		{
			return subMenu.handleSelect(paramInt);
		}
		if (items == null)
		{
			return false;
		}
		
		if (paramInt > 48 && paramInt <= 57)
		{
			// Digit keys 1 to 9 (codes 49 to 57) jump to the item with that number, e.g. '3'
			// selects index 2, and are then treated as a select (-5). A digit past the last item
			// is passed on unchanged.
			int i = paramInt - '0' - 1;
			if (i < items.length)
			{
				items[focusIndex].highlight = 0;
				focusIndex = i;
				items[focusIndex].highlight = 1;
				paramInt = -5;
			}
		}
		if (((TreeNode)items[focusIndex]).disabled)
		{
			return false;
		}
		boolean handled = super.handleSelect(paramInt);
		// hasSubItems is false while a submenu is open, so a press opens at most one level; false
		// is returned after opening.
		if (handled && (hasSubItems()))
		{
			openSubMenu();
			return false;
		}
		return handled;
	}
	
	private void openSubMenu()
	{
		subMenu = new PopupMenu(font, normalTextColor, selectedTextColor, disabledColor, backgroundColor, borderColor, highlightColor);
		subMenu.setBounds(boundX, boundY, boundWidth, boundHeight);
		subMenu.setItems(((TreeNode)items[focusIndex]).children);
		subMenu.setWidth(availableWidth);
		subMenu.setMode(1);
		int p = 0;
		int i = items[focusIndex].top;
		// j is the room from the focused item's top down to the bottom bound. The submenu goes up
		// (p = 2) only when its content plus 20 does not fit below and more room lies above.
		int j = boundY + boundHeight - i;
		if (j < subMenu.contentHeight + 20 && j < boundHeight - j)
		{
			subMenu.adjustHeight(boundHeight - j + 20);
			p = 2;
		}
		else
		{
			subMenu.adjustHeight(j + 20);
			p = 1;
		}
		// The submenu overlaps the parent by 10 px. If it does not fit on the right and the left
		// has more room, p becomes 3 or 4 and x is clamped to the left bound. Otherwise x is
		// shifted left just enough to end at the right bound.
		int k = x + width2 - 10;
		int m = boundX + boundWidth - k;
		if (m < subMenu.width2 && m < boundWidth - m)
		{
			p = p == 2 ? 4 : 3;
			if (k < boundX)
			{
				k = boundX;
			}
		}
		else if (k + subMenu.width2 > boundX + boundWidth)
		{
			k = boundX + boundWidth - subMenu.width2;
		}
		subMenu.setPosition(k, i, p);
	}
}
