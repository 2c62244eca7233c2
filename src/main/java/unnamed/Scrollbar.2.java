package unnamed;

import javax.microedition.lcdui.Graphics;

final class Scrollbar extends ScrollBar {

    protected final void init(int size, int viewLength, int trackLength) {
        // The track is 4 pixels wide, with a 2-pixel thumb inset one pixel. The thumb starts as
        // tall as the view.
        trackWidth = 4;
        trackHeight = viewLength;
        thumbWidth = trackWidth - 2;
        thumbHeight = trackHeight;
        thumbOffset = thumbWidth;
        this.trackLength = trackLength;
    }
    
    protected final void setPosition(int x, int y) {
        trackX = x;
        trackY = y;
        
        thumbX = trackX + 1;
        thumbMin = trackY;
        thumbImage = thumbX;
    }
    
    protected final void setMaxValue(int scrollLength) {
        super.setMaxValue(scrollLength);
    }


    /**
     * Draws nothing; only paintBar fills.
     */
    protected final void paintItem(Graphics g, int offset, int end, int x, int y) {
        
    }

    /**
     * Fills with the shared scheme color.
     */
    protected final void paintBar(Graphics g, int x, int y, int width, int height) {
        g.setColor(ColorScheme.scrollBarColor);
        g.fillRect(x, y, width, height);
    }

}
