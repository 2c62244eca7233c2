package unnamed;

import javax.microedition.lcdui.Graphics;

/** ===================================================
* 用于正文滚动条的ProgressBar
=================================================== */
final class PageScrollBar extends ScrollBar
{
	/** 设置metrics数据 */
	protected final void setup(int size, int barHeight, int viewLength)
	{
		//设置宽度
		this.trackWidth = 4;
		// barHeight becomes trackHeight. The track itself is fixed at 4 px, with a 2 px
		// thumb inset by 1 px.
		this.trackHeight = barHeight;
		this.thumbWidth = this.trackWidth - 2;
		this.thumbHeight = this.trackHeight;
		this.thumbFaceWidth = this.thumbWidth;
		this.viewLength = viewLength;
	}

	/** 设置trackbar的位置 */
	protected final void setPosition(int x, int y)
	{
		// Call after setup if thumb geometry depends on the metrics.
		this.trackX = x;
		this.trackY = y;
		this.thumbX = this.trackX + 1;
		this.thumbMin = this.trackY;
		this.thumbFaceX = this.thumbX;
	}

	protected final void setMaxValue(int max)
	{
		super.setMaxValue(max);
	}

	/** 画被划过的track */
	protected final void paintTrack(Graphics g, int x, int y,
		int width, int height)
	{
		g.setColor(BrowserScreen.menuColorFour);
		g.fillRect(x, y, width, height);
	}

	/** 画正常的track */
	protected final void paintThumb(Graphics g, int x, int y, int width,
		int height)
	{
		g.setColor(BrowserScreen.menuColorFive);
		g.fillRect(x, y, width, height);
	}
}
