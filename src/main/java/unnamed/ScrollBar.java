package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollBar {
     protected int trackX;
     protected int trackY;
     protected int trackWidth;
     protected int trackHeight;
     protected int viewLength;
     protected int thumbX;
     protected int thumbMin;
     protected int thumbWidth;
     protected int thumbHeight;
     private int thumbPos;
     private int thumbLength;
     protected int thumbFaceX;
     private int maxValue;
     protected int thumbFaceWidth;


    protected void setPosition(int x, int y) {
        trackX = x;
        trackY = y;
        thumbX = trackX + 1;
        thumbMin = trackY;
        thumbFaceX = thumbX;
    }

    /** A 4-pixel track, with a 2-pixel thumb inset one pixel that starts as tall as the view. */
    protected void setup(int size, int barLength, int viewLength) {
        trackWidth = 4;
        trackHeight = barLength;
        thumbWidth = trackWidth - 2;
        thumbHeight = trackHeight;
        thumbFaceWidth = thumbWidth;
        this.viewLength = viewLength;
    }

    /**
     * A thumbHeight of 10 or less gives a zero-length thumb, which disables setValue and thumb
     * painting. Otherwise the thumb is proportional and at least 10. Example: viewLength 100,
     * thumbHeight 200, maxValue 400 gives 50. A maxValue of 0 would divide by zero.
     */
    protected void setMaxValue(int maxValue) {
        if (thumbHeight <= 10) {
            thumbLength = 0;
        } else {
            this.maxValue = maxValue;
            thumbLength = viewLength * thumbHeight / maxValue;
            if (thumbLength < 10) {
                thumbLength = 10;
            }
        }

    }

    /**
     * Example: value -150, thumbHeight 200, thumbLength 50, maxValue 400, viewLength 100 gives
     * 150*150/300 = 75 past thumbMin. maxValue must differ from viewLength.
     */
    public final void setValue(int value) {
        if (thumbLength == 0) {
            return;
        }

        thumbPos = -value * (thumbHeight - thumbLength) / (maxValue - viewLength) + thumbMin;
    }

    protected void paintTrack(Graphics g, int x, int y, int width, int height) {
    }

    protected void paintThumb(Graphics g, int x, int y, int width, int height) {
        g.setColor(HistoryBookmarkScreen.colorDeepTeal);
        g.fillRect(x, y, width, height);
    }

    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(trackX, trackY, trackWidth, trackHeight);
        paintTrack(g, trackX, trackY, trackWidth, trackHeight);
        if (thumbLength == 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }

        // Clamps so the thumb always stays inside thumbMin..thumbMin+thumbHeight, whatever
        // setValue computed.
        if (thumbPos < thumbMin) {
            thumbPos = thumbMin;
        } else if (thumbPos + thumbLength > thumbMin + thumbHeight) {
            thumbPos = thumbMin + thumbHeight - thumbLength;
        }
        g.setClip(thumbX, thumbMin, thumbWidth, thumbHeight);
        paintThumb(g, thumbFaceX, thumbPos, thumbFaceWidth, thumbLength);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
