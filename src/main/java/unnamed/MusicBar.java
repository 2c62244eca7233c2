/*
 * Draws a media player strip: a bordered background, a blinking button, a five-step level
 * indicator, a spectrum box with falling peak markers, and a thin progress line. The owner calls
 * setWidth and setBounds before paint, because paint relies on the barX, barWidth, top and height
 * values they set. setState picks what the spectrum box shows, and setPosition moves the progress
 * line only while the state is 50. The spectrum arrays are built on the next paint after setWidth
 * clears them. Flags on Application.a control the button blinking and the buffering tip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player strip: a three-frame button, a five-step level indicator, a spectrum box and a ProgressBar
 * progress line. If an image fails to load, progressBar stays null and the sizing and paint methods
 * return early.
 */
final class MusicBar {
    private int left;
    private int top;
    private int width;
    private int height;
    private String statusText;
    private ProgressBar progressBar;
    private Image background;
    private Image button;
    private int barX;
    private int barWidth;
    private int level;
    private int state;
    private long lastBlinkTime;
    private int blinkFrame = 1;
    private Image barImage;
    private int[] heights;
    private int[] peaks;

    MusicBar() {
        try {
            this.background = GraphicsUtil.createStrip(Image.createImage("/MuBck.png"), 8);
            // The strip is two pixels taller than the background image, which leaves room for the
            // one-pixel border that paint draws.
            this.height = this.background.getHeight() + 2;
            this.button = Image.createImage("/MuButton.png");
        } catch(Exception e) { return; }

        this.progressBar = new ProgressBar();
        progressBar.setLabel(null, 9, 0xFFFFFF, 0x10427F, 0);
        // Starts in state 40 at 0%, so the label shows the buffering text. The previous state is
        // 0, so no tip can be shown here.
        this.setState(40, 0);
    }

    final void setWidth(int newWidth) {
        this.width = newWidth;
        if(this.button == null) return;

        // The button image holds three frames side by side, so width / 3 is one frame, and the 16
        // pixels are the 8-pixel margins on each side of the button. For example, width 240 with a
        // 90-pixel button gives 240 - 30 - 16 = 194.
        this.barWidth = this.width - this.button.getWidth() / 3 - 16;
        this.progressBar.setSize(this.barWidth, 2);
        // The next paint counts the spectrum columns again for the new width.
        this.heights = null;
    }

    final void setBounds(int x, int y, int width) {
        this.left = x;
        // y is the bottom edge, so the strip sits directly above it.
        this.top = y - this.height;
        if(this.button == null) return;

        // The bar starts after the 8-pixel margin and one button frame, which matches the
        // allowance made in setWidth.
        this.barX = this.left + 8 + this.button.getWidth() / 3;
        // The progress line sits 5 pixels above the bottom of the strip.
        this.progressBar.setPosition(this.barX, this.top + this.height - 5, 1);
    }

    final void setLevel(int newLevel) {
        // Clamps the value to 0..5, which is the number of lit steps in the indicator.
        if(newLevel < 0) newLevel = 0;
        this.level = newLevel > 5 ? 5 : newLevel;
    }

    public final void setPosition(int position) {
        // Progress is ignored unless the bar exists and the state is playing (50).
        if(this.progressBar == null || this.state != 50) return;
        progressBar.setValue(position);
    }

    final void setState(int newState, int progress) {
        // Known codes are 10, 40 (which appends the buffering percentage), 50, 60 and 70. Any
        // other code keeps the old label but still becomes the state.
        switch(newState) {
        case 10:
            this.statusText = "停止";
            break;
        case 40:
            this.statusText = new StringBuffer("缓冲").append(progress).append("%").toString();
            break;
        case 50:
            this.statusText = "播放";
            break;
        case 60:
            this.statusText = "暂停";
            break;
        case 70:
            this.statusText = "错误";
            break;
        }

        // Leaving the playing state flattens every spectrum column to the minimum height of 2.
        if(newState != 50 && this.state == 50 && this.heights != null)
            for(int i = 0; i < this.heights.length; i++)
                this.heights[i] = 2;
        // playback fell back to buffering: suggest a larger music buffer
        if(this.state == 50 && newState == 40 && progress == 0)
            if(Application.a.showTips && !Application.a.bufferTipShown) {
                // The tip appears only when tips are enabled and bufferTipShown is false.
                Application.a.canvas.overlay.dismissAll();
                // The overlay is two thirds of the strip width; for a width of 240, 240 / 3 << 1 =
                // 160.
                Application.a.canvas.overlay.setSize(this.width / 3 << 1, -1);
                Application.a.canvas.overlay.showText("提示:缓冲太频繁,请尝试通过\"系统设置\"中调整音乐缓冲区大小", 6000, 100);
                // Centres the overlay horizontally over the strip, at the strip's top edge.
                Application.a.canvas.overlay.queuePending(this.left + (this.width - Application.a.canvas.overlay.getSize(true)) / 2, this.top, 2);
            }
        // The state is stored last so that the checks above compare against the previous state.
        this.state = newState;
    }

    final void paint(Graphics g) {
        g.setClip(this.left, this.top, this.width, this.height);
        if(this.background == null) return;

        GraphicsUtil.fillTiled(g, this.left + 1, this.top + 1, this.width - 2, this.height, this.background);
        g.setColor(0x296BD5);
        g.drawRect(this.left, this.top, this.width - 1, this.height - 1);

        // First pass draws frame 0, then the second pass draws the blink frame over it. The blink
        // frame alternates between 1 and 2 every 10 seconds until the player keys have been used,
        // and after that it stays at 1.
        for(int i = 0; i < 2; i++) {
            GraphicsUtil.drawImageFrame(g, this.button, this.left + 8, this.top + (this.height - this.button.getHeight()) / 2,
                    this.button.getWidth() / 3, this.button.getHeight(), i == 0 ? 0 : this.blinkFrame, 3, true);
            // The first paint seeds the blink timer.
            this.lastBlinkTime = this.lastBlinkTime == 0 ? System.currentTimeMillis() : this.lastBlinkTime;
            if(!Application.a.playerKeysUsed && System.currentTimeMillis() - this.lastBlinkTime > 10000) {
                this.blinkFrame = this.blinkFrame == 1 ? 2 : 1;
                this.lastBlinkTime = System.currentTimeMillis();
            }
            else if(Application.a.playerKeysUsed) this.blinkFrame = 1;
        }

        int indX = this.left + 8 + 8;
        int indY = this.top + (this.height - this.button.getHeight()) / 2 + this.button.getHeight() - 10;
        // Draws five bars stepping upward 5 pixels apart. Bar i is (i + 1) * 2 pixels wide and
        // centred on indX. Bars below level use the first colour and the rest use the second.
        for(int i = 0; i < 5; i++) {
            indY -= 5;
            if(i < this.level) g.setColor(0xFA8B06);
            else g.setColor(0xFFFF17);
            g.fillRect(indX - (i + 1), indY, i + 1 << 1, 2);
        }

        this.progressBar.paint(g);

        // Vertically centres a 27-pixel box in the space above the progress margin; for a height
        // of 40, (40 - 34) / 2 = 3.
        int barY = this.top + (this.height - 5 - 2 - 27) / 2;
        g.setColor(0xffffff);
        // The outline runs one pixel outside the box, which is inset 10 pixels from each end of
        // the bar.
        g.drawRect(this.barX + 10 - 1, barY - 1, this.barWidth - 20 + 1, 28);
        int x = this.barX + 10, y = barY, w = this.barWidth - 20, h = 27;

        if(this.heights == null || this.peaks == null) {
            // Each column is 2 pixels wide with a 2-pixel gap, a 4-pixel pitch. For barWidth 194,
            // w = 174 and count = 172 / 4 = 43.
            int count = (w - 4 + 2) / 4;
            this.heights = new int[count];
            this.peaks = new int[count];

            for(int i = 0; i < this.heights.length; i++) {
                this.heights[i] = 2;
                this.peaks[i] = this.heights[i] + 2;
            }
        }
        if(this.barImage == null) this.barImage = GraphicsUtil.createGradientImage(32, h, 0x10427F, 0x65ACFC, true);
        if(this.heights == null) return;

        GraphicsUtil.fillTiled(g, x, y, w, h, this.barImage);

        if(this.state == 50) {
            // spectrum: four random anchor heights, linearly interpolated in between
            int barHeight = h - 3;
            // The anchors are at 0, length / 3, twice that, and the last index; for 43 columns
            // these are 0, 14, 28 and 42.
            int mid1 = this.heights.length / 3;
            this.heights[0] = randomLevel(1) * barHeight / 10;
            this.heights[mid1] = randomLevel(2) * barHeight / 10;
            this.heights[mid1 << 1] = randomLevel(3) * barHeight / 10;
            this.heights[this.heights.length - 1] = randomLevel(4) * barHeight / 10;
            for(int i = 1; i < this.heights.length - 1; i++) {
                if(i == mid1 || i == mid1 << 1) continue;
                // For example, with heights[0] = 4 and heights[14] = 18, column 7 gets 4 + 14 * 7
                // / 14 = 11.
                if(i < mid1) this.heights[i] = this.heights[0] + (this.heights[mid1] - this.heights[0]) * i / mid1;
                else if(i < mid1 << 1) this.heights[i] = this.heights[mid1] + (this.heights[mid1 << 1] - this.heights[mid1]) * (i - mid1) / mid1;
                else this.heights[i] = this.heights[mid1 << 1] + (this.heights[this.heights.length - 1] - this.heights[mid1 << 1]) * (i - (mid1 << 1)) / (this.heights.length - (mid1 << 1));
            }

            for(int i = 0; i < this.heights.length; i++) {
                // Adds a small random offset, randomInRange(0, 5) - 2, to every column. Each peak
                // is then lifted to at least 2 above its column.
                int k = UrlUtil.randomInRange(0, 5) - 2;
                this.heights[i] += k;
                this.peaks[i] = this.peaks[i] < this.heights[i] + 2 ? this.heights[i] + 2 : this.peaks[i];
            }
        }
        else {
            // When not playing, the status label is drawn at the top left of the box, and the
            // columns still draw below it at their stored heights.
            g.setColor(0xC2D6F8);
            g.drawString(this.statusText, x + 1, y + 1, 0);
        }

        int fillerWidth = 2;

        // Centres the row of columns. The row spans 4 * count - 2 pixels, so 43 columns give 170
        // pixels in a width of 174, and startX = x + 2.
        int startX = x + (w - ((fillerWidth * 2) * this.heights.length - fillerWidth)) / 2;
        int fillerX;
        for(int i = 0; i < this.heights.length; i++) {
            fillerX = startX + i * (fillerWidth * 2);
            GraphicsUtil.drawGradient(g, fillerX, y + h - this.heights[i], fillerWidth, this.heights[i],
                    0xFFFF17, 0xFA8B06, true);

            // peak markers fall one pixel per frame
            g.setColor(0xFFFF17);
            g.fillRect(fillerX, y + h - this.peaks[i], fillerWidth, 1);
            // A peak stops falling once it is 2 pixels above its column.
            this.peaks[i] = this.heights[i] + 2 < this.peaks[i] ? this.peaks[i] - 1 : this.peaks[i];
        }
    }

    /**
     * Picks one of four bands from a random baseLevel, then a range for the given anchor. Index 1
     * has the highest lower bounds, so the left end of the spectrum tends to be taller. An index
     * outside 1..4 returns 0.
     */
    private static int randomLevel(int index) {
        int result = 0;
        int baseLevel = UrlUtil.randomInRange(1, 100);

        if(baseLevel < 11) switch(index) {
            case 1:
                result = UrlUtil.randomInRange(1, 11);
                break;
            case 2:
                result = UrlUtil.randomInRange(1, 11);
                break;
            case 3:
                result = UrlUtil.randomInRange(2, 9);
                break;
            case 4:
                result = UrlUtil.randomInRange(2, 7);
                break;
            }
        else if(baseLevel < 26) switch(index) {
        case 1:
            result = UrlUtil.randomInRange(5, 10);
            break;
        case 2:
            result = UrlUtil.randomInRange(4, 10);
            break;
        case 3:
            result = UrlUtil.randomInRange(1, 7);
            break;
        case 4:
            result = UrlUtil.randomInRange(1, 6);
            break;
        }
        else if(baseLevel < 51) switch(index) {
            case 1:
                result = UrlUtil.randomInRange(6, 11);
                break;
            case 2:
                result = UrlUtil.randomInRange(5, 9);
                break;
            case 3:
                result = UrlUtil.randomInRange(2, 7);
                break;
            case 4:
                result = UrlUtil.randomInRange(2, 5);
                break;
            }
        else  switch(index) {
            case 1:
                result = UrlUtil.randomInRange(7, 11);
                break;
            case 2:
                result = UrlUtil.randomInRange(5, 9);
                break;
            case 3:
                result = UrlUtil.randomInRange(3, 7);
                break;
            case 4:
                result = UrlUtil.randomInRange(1, 5);
                break;
            }

        return result;
    }
}
