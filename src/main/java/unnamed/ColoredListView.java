package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-level choice list opened over an option field: plain rows, no numbering, no submenus.
 */
final class ColoredListView extends ListView
{
	private int backColor;
	private int frameColor;
	private int selBackColor;
	private int textColor;

	ColoredListView(Font font)
	{
		this.font = font;
		setMargins(2, 2, 0);
	}

	// shown are the row texts; the caller keeps the values and reads them back by focusIndex
	final void setEntries(String[] shown, String[] values, int back, int frame, int selBack, int text, int selText)
	{
		backColor = back;
		frameColor = frame;
		selBackColor = selBack;
		textColor = text;
		Widget[] rows = new Widget[shown.length];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = new Widget();
			rows[i].initText(shown[i], text, selText);
		}
		setItems(rows);
	}

	protected final void setWidth(int width)
	{
		measureHeight();
		super.setWidth(width);
	}

	// the height of the whole list with its margins; valid after setWidth
	final int getListHeight()
	{
		return contentHeight + (marginTop << 1);
	}

	// like PopupMenu.adjustHeight: rows that do not fit scroll between two triangles
	final void setMaxHeight(int maxHeight)
	{
		scrolling = initVisible(maxHeight, -1, true);
		height2 = height + (scrolling ? 16 : 0);
	}

	protected final void drawBackground(Graphics g)
	{
		drawFrame(g, backColor, frameColor, textColor);
	}

	protected final void drawItem(Graphics g, int index, int x, int y, int width, int height)
	{
		if (index == focusIndex)
		{
			g.setColor(selBackColor);
			g.fillRect(x + 1, y, width - 2, height);
		}
	}
}
