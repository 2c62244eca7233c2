/*
 * A 12-pixel scroll bar with an arrow button at each end. setup reserves the two 12×12 end
 * squares, so the thumb moves only in the span between them. setPosition starts that span just
 * below the top button. paintTrack draws both buttons over the track, and paintThumb draws a
 * bordered thumb with a centred grip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class BarButtonRenderer extends ScrollBar {

	@Override
	protected final void setup(int size, int barHeight, int viewLength) {
		this.trackWidth = 12;
		this.trackHeight = barHeight;
		this.thumbWidth = this.trackWidth;
		// The thumb range leaves out both end squares, each trackWidth tall. For example,
		// barHeight 100 gives 100 - 24 = 76 pixels of travel, starting 12 pixels below trackY.
		this.thumbHeight = this.trackHeight - (this.trackWidth << 1);
		this.thumbFaceWidth = this.thumbWidth - 2;
		this.viewLength = viewLength;
	}
	
	@Override
	protected final void setPosition(int barX, int barY) {
		this.trackX = barX;
		this.trackY = barY;
		this.thumbX = this.trackX;
		this.thumbMin = this.trackY + this.trackWidth;
		this.thumbFaceX = this.thumbX + 1;
	}
	
	@Override
	protected final void setMaxValue(int maxValue) {
		super.setMaxValue(maxValue);
	}
	
	@Override
	protected final void paintTrack(Graphics g, int bx, int by, int bw, int bh) {
		g.setColor(0xdedbe1);
		g.fillRect(bx, by, bw, bh);
		g.setColor(0x7e8895);
		// Each button gets a grey divider line on its inner edge, at rows by+11 and by+bh-12 for a
		// 12-pixel width, plus a 10×10 light face inset by 1 pixel.
		g.fillRect(bx + 1, by + bw - 1, bw - 2, 1);
		g.setColor(0xb4dbf9);
		g.fillRect(bx + 1, by + 1, bw - 2, bw - 2);
		g.setColor(0x7e8895);
		g.fillRect(bx + 1, by + bh - bw, bw - 2, 1);
		g.setColor(0xb4dbf9);
		g.fillRect(bx + 1, by + bh - (bw - 1), bw - 2, bw - 2);
		GraphicsUtil.drawTriangle(g, 0, bx + ((bw - 2) >> 1), by + ((bw - 4) >> 1), 0, 4);
		GraphicsUtil.drawTriangle(g, 1, bx + ((bw - 2) >> 1), by + bh - ((bw - 4) >> 1), 0, 4);
	}

	@Override
	protected final void paintThumb(Graphics g, int tx, int ty, int tw, int th) {
		g.setColor(0xbcddf0);
		g.fillRect(tx, ty, tw, th);
		// The top border is skipped when the thumb sits at the start of its range, because the top
		// button's divider line is right above it. The bottom border follows the same rule at the
		// end of the range.
		if (ty != this.thumbMin) {
			g.setColor(0x7e8895);
			g.fillRect(tx, ty, tw, 1);
		}
		if (ty + th != this.thumbMin + this.thumbHeight) {
			g.setColor(0x7e8895);
			g.fillRect(tx, ty + th - 1, tw, 1);
		}
		g.setColor(0xffffff);
		g.fillRect(tx, ty + 1, tw, 1);
		g.setColor(0xffffff);
		// The grip is a 4×7 white block centred in the thumb, crossed by grey lines at rows 1, 3
		// and 5.
		g.fillRect(tx + ((tw - 4) >> 1), ty + ((th - 7) >> 1), 4, 7);
		g.setColor(0x7e8895);
		g.fillRect(tx + ((tw - 4) >> 1), ty + ((th - 7) >> 1) + 1, 4, 1);
		g.fillRect(tx + ((tw - 4) >> 1), ty + ((th - 7) >> 1) + 3, 4, 1);
		g.fillRect(tx + ((tw - 4) >> 1), ty + ((th - 7) >> 1) + 5, 4, 1);
	}

}
