/*
 * Draws a horizontal progress bar with an optional centred label, and animates the fill toward the
 * set value. setLabel fixes the maximum and colours and should come before setSize, because a
 * label makes the height the font height plus 2. setPosition treats y as the bottom edge. Between
 * setValue calls, each paint moves the fill one pixel at a time toward the width of the next value
 * step.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    private int x, y;
    private int width, height;
    private int value, max;
    
    private int filledWidth; // 当前已完成宽度
    private int backColor, fillColor;
    private int labelColor;
    private Font font = GraphicsUtil.currentFont;
    private String label;
    private int labelWidth;
    
    public final void setLabel(String label, int maxValue, int back, int fill, int labelColor) {
        if(label != null) {
            this.labelColor = labelColor;
            this.label = label;
            labelWidth = font.stringWidth(label);
        }
        // A maxValue below 1 becomes 5, which also keeps the divisions in paint from dividing by
        // zero.
        if(maxValue < 1) {
            this.max = 5;
        } else {
            this.max = maxValue;
        }
        backColor = back;
        fillColor = fill;
    }
    
    public final void setSize(int width, int height) {
        this.width = width;
        if(label != null) {
            this.height = font.getHeight() + 2;
        } else {
            this.height = height;
        }
    }
    
    public final void setPosition(int x, int y, int align) {
        this.x = x;
        // align is not used; y is taken as the bottom edge.
        this.y = y - height;
    }
    
    public final void setValue(int v) {
        // Clamps the value to the range 0..max.
        if(v < 0 ) {
            value = 0;
        } else if(v > max) {
            value = max;
        } else {
            value = v;
        }
    }
    
    public final void paint(Graphics g) {
        // Example: width 100, max 5, value 2 jumps the fill up to 40. Each later paint then adds
        // one pixel toward 60, the width for value 3.
        if(filledWidth < (width * value / max)) {
            filledWidth = width * value / max;
        }
        // The caller's clip is saved here and restored at the end, so the bar's clip does not
        // carry over.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        g.setClip(x, y, width, height);
        
        g.setColor(backColor);
        g.fillRect(x, y, width, height);
        
        g.setColor(fillColor);
        g.fillRect(x, y, filledWidth, height);
        
        if(filledWidth < width * (value + 1) / max) {
            filledWidth++;
        } else if(filledWidth > width) {
            filledWidth = width;
        } else {
            filledWidth = width * (value + 1) / max;
        }
        
        if(label != null) {
            g.setFont(GraphicsUtil.currentFont);
            g.setColor(labelColor);
            g.drawString(label, x + ((width - labelWidth) >> 1), y + 1, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
}
