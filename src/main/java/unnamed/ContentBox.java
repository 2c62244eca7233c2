/*
 * Shows a timed message box holding one of three kinds of content: a single frame cut from an
 * image strip, a vertical stack of text widgets, or a single wrapped label. setContent picks the
 * kind and derives the box size from the content. setPosition should run after it, since anchoring
 * subtracts that size and then places the widgets. Each paint draws the box until the display
 * time, counted from the first paint, has run out, and then clears the visible flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ContentBox
{
	private int posX;

	private int posY;

	int width;

	int height;

	private Object content;

	private Font font;

	private boolean visible;

	private long duration;

	long delay;

	long startTime;

	private int kind;

	private int frameIndex;

	private int frameCount;

	/** ===================================================
	 * 设置消息框的内容
	 * @param text 文字内容
	 * @param lines 多行文字
	 * @param image 图像
	 * @param index 当前帧索引
	 * @param total 总帧数
	 * @param font 字体
	 * @param duration 显示时间
	 * @param delay 显示延迟
	 * @param type 类型：1 图像，2 多行文字，3 单个文字框
	 * =================================================== */
	final void setContent(String text, String[] lines,
		Image image, int index, int total, Font font, long duration,
		long delay, int type)
	{
		//设置基本数据
		this.font = font;
		this.visible = true;
		this.duration = duration;
		this.delay = delay;
		this.frameIndex = index;
		this.frameCount = total;
		this.kind = type;

		switch (this.kind)
		{
		// The strip holds frameCount frames side by side, so one frame is as wide as the strip
		// divided by the count; for example, a 96 px strip with 4 frames gives a 24 px box, and a
		// count of zero throws ArithmeticException.
		case 1:
			//计算图像消息框的宽，高
			this.width = image.getWidth() / this.frameCount;
			this.height = image.getHeight();
			this.content = image;
			break;

		case 2:
			Widget[] widgets = new Widget[lines.length];
			//确定各个文本框的宽、高
			for (int i = 0; i < widgets.length; i++)
			{
				widgets[i] = new Widget();
				widgets[i].setPadding(2, 1);
				widgets[i].initText(lines[i], 3355443, 3355443);
				widgets[i].layoutContent(-1, -1, this.font);
				// The box grows to the widest line and to the sum of all line heights, starting
				// from whatever width and height the box already holds.
				this.width = this.width < widgets[i].width ? widgets[i].width
					: this.width;
				this.height += widgets[i].height;
			}
			this.content = widgets;
			break;

		case 3:
			Widget label = new Widget();
			label.setPadding(2, 2);
			// The label is laid out to the box's current width.
			label.setSize(this.width, -1);
			label.initLabel(text, 3355443, 3355443);
			label.layoutContent(label.contentWidth, -1, this.font);
			this.width = label.width;
			this.height = label.height;
			this.content = label;
			break;
		}
	}

	/** ===================================================
	 * 设置消息框的位置
	 * @param destX 目标X
	 * @param destY 目标Y
	 * @param anchor 锚点：1 左上，2 左下，3 右上，4 右下
	 * =================================================== */
	final void setPosition(int destX, int destY, int anchor)
	{
		// Any other anchor leaves the previous position in place. For anchor 4 at (100, 80) with a
		// 40x20 box, the top-left corner becomes (60, 60).
		switch (anchor)
		{
		case 1:
			this.posX = destX;
			this.posY = destY;
			break;

		case 2:
			this.posX = destX;
			this.posY = destY - this.height;
			break;

		case 3:
			this.posX = destX - this.width;
			this.posY = destY;
			break;

		case 4:
			this.posX = destX - this.width;
			this.posY = destY - this.height;
			break;
		}

		switch (this.kind)
		{
		case 2:
			Widget[] widgets = (Widget[])this.content;
			int y = this.posY;
			// The lines are stacked downward from the top edge, each starting where the previous
			// one ended.
			for (int i = 0; i < widgets.length; i++)
			{
				widgets[i].placeAt(this.posX, y);
				y += widgets[i].height;
			}

			break;

		case 3:
			Widget widget = (Widget)this.content;
			widget.placeAt(this.posX, this.posY);
			break;
		}
	}

	/** ---------------------Methods for visibility------------------- */
	final boolean isVisible()
	{
		return this.visible;
	}

	final void hide(boolean immediate)
	{
		this.visible = false;
	}

	/** ---------------------Methods for drawing------------------- */
	final void paint(Graphics g)
	{
		if (!this.visible)
		{
			return;
		}

		// The display time starts at the first visible paint, not at setContent.
		if (this.startTime == 0)
		{
			this.startTime = System.currentTimeMillis();
		}

		g.setFont(this.font);
		// This replaces any clip the caller set, and the new clip stays in effect after paint
		// returns.
		g.setClip(this.posX, this.posY, this.width, this.height);
		switch (this.kind)
		{
		case 1:
			GraphicsUtil.drawImageFrame(g, (Image)this.content, this.posX,
				this.posY, ((Image)this.content).getWidth() / this.frameCount,
				((Image)this.content).getHeight(), this.frameIndex,
				this.frameCount, true);

			break;

		case 2:
			this.drawBorder(g);
			for (int i = 0; i < ((Widget[])this.content).length; i++)
			{
				((Widget[])this.content)[i].paintWidget(g, this.posX,
					this.posY, this.width, this.height);
			}
			break;

		case 3:
			this.drawBorder(g);
			((Widget)this.content).paintWidget(g, this.posX, this.posY,
				this.width, this.height);
			break;
		}

		//判断持续时间
		if (System.currentTimeMillis() - this.startTime >= this.duration)
		{
			this.visible = false;
		}
	}

	/** 画边框 */
	private void drawBorder(Graphics g)
	{
		g.setColor(3355443);
		// drawRect covers width + 1 pixels, so passing width - 1 keeps the outline inside the box.
		g.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
		g.setColor(15790320);
		g.fillRect(this.posX + 1, this.posY + 1, this.width - 2,
			this.height - 2);
	}
}
