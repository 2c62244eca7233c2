/*
 * A slim scroll bar with no arrow buttons. setup fixes a 4-pixel track and a thumb that may span
 * the full bar height. setPosition places the track and thumb from the bar's corner. The paint
 * methods fill each rectangle with a single colour taken from TrafficDialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class BarBackgroundRenderer extends ScrollBar {

	@Override
	protected final void setup(int size, int barHeight, int viewLength) {
		this.trackWidth = 4;
		this.trackHeight = barHeight;
		// The thumb is 2 pixels narrower than the track, and setPosition shifts it right by 1,
		// which leaves a 1-pixel strip of track on each side.
		this.thumbWidth = this.trackWidth - 2;
		this.thumbHeight = this.trackHeight;
		this.thumbFaceWidth = this.thumbWidth;
		this.viewLength = viewLength;
	}
	
	@Override
	protected final void setPosition(int barX, int barY) {
		this.trackX = barX;
		this.trackY = barY;
		this.thumbX = this.trackX + 1;
		this.thumbMin = this.trackY;
		this.thumbFaceX = this.thumbX;
	}
	
	@Override
	protected final void setMaxValue(int maxValue) {
		super.setMaxValue(maxValue);
	}
	
	@Override
	protected final void paintTrack(Graphics g, int bx, int by, int bw, int bh) {
		// Track and thumb take their colours from the dialog skin's scroll colours.
		g.setColor(TrafficDialog.unusedColor);
		g.fillRect(bx, by, bw, bh);
	}

	@Override
	protected final void paintThumb(Graphics g, int sx, int sy, int sw, int sh) {
		g.setColor(TrafficDialog.textColor);
		g.fillRect(sx, sy, sw, sh);
	}

}
