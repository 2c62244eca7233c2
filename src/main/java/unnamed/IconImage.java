/*
 * Holds a picture that draws either as a platform Image or as GIF frames kept as ARGB pixel
 * arrays. The constructors take an Image, a resource path read fully into memory, or raw bytes,
 * and the last two go through decodeData. decodeData sniffs the GIF or PNG signature and sets
 * mode: 10 for one Image, 20 for a one-frame GIF, 30 for an animated GIF. draw switches on mode,
 * and for GIF frames it calls frameImage, which turns a frame's pixels into an Image on first use
 * and caches it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconImage {
    private int width;
    private int height;
    private int mode;
    private Image image;
    private int[][] frames;
    private Image[] frameImages;
    private int[] frameDelays;
    private int frameIndex;
    /**
     * Time of the last frame change in milliseconds; 0 until the first animated draw.
     */
    private long lastFrameTime;

    public IconImage(Image image) {
        this.image = image;
        this.mode = 10;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public IconImage(String path) throws IOException {
        InputStream stream = this.getClass().getResourceAsStream(path);
        byte[] buffer = new byte[1024];
        int total = 0;
        byte[] chunk = new byte[1024];
        int read;
        try {
            while ((read = stream.read(chunk)) > -1) {
                // Grows by 1024 before a chunk would fill the buffer. total stays below
                // buffer.length and a chunk is at most 1024 bytes, so one step always makes room.
                if (total + read >= buffer.length) {
                    byte[] grown = new byte[buffer.length + 1024];
                    System.arraycopy(buffer, 0, grown, 0, buffer.length);
                    buffer = grown;
                }
                System.arraycopy(chunk, 0, buffer, total, read);
                total += read;
            }
        } finally {
            stream.close();
        }
        // Trims to the bytes actually read.
        byte[] data = new byte[total];
        System.arraycopy(buffer, 0, data, 0, total);
        this.decodeData(data);
    }

    public IconImage(byte[] data) {
        this.decodeData(data);
    }

    private void decodeData(byte[] p_data) {
        try {
            if (p_data == null) {
                throw new Exception();
            }
            // 1 = GIF, 2 = PNG
            int format = 0;
            if (p_data[0] == 71 && p_data[1] == 73 && p_data[2] == 70) {
                format = 1;
            } else if ((p_data[0] & 0xFF) == 137 && (p_data[1] & 0xFF) == 80 && (p_data[2] & 0xFF) == 78 && (p_data[3] & 0xFF) == 71 && (p_data[4] & 0xFF) == 13 && (p_data[5] & 0xFF) == 10 && (p_data[6] & 0xFF) == 26 && (p_data[7] & 0xFF) == 10) {
                format = 2;
            }
            // GIFs are decoded here only when Application.a.hasMidp2 is set. Otherwise, and for
            // data matching neither signature, the bytes go to Image.createImage unchanged.
            if (Application.a.hasMidp2 && format > 0) {
                if (format == 2) {
                    this.image = Image.createImage(p_data, 0, p_data.length);
                    this.mode = 10;
                    this.width = this.image.getWidth();
                    this.height = this.image.getHeight();
                    return;
                }
                GifDecoder gifDecoder = new GifDecoder();
                int result;
                // A nonzero result or a frame count of zero aborts with an exception that
                // decodeData rethrows to the caller.
                if ((result = gifDecoder.read(p_data)) != 0) {
                    throw new Exception();
                }
                int frameCount;
                if ((frameCount = gifDecoder.frameCount) <= 0) {
                    throw new Exception();
                }
                this.width = gifDecoder.width;
                this.height = gifDecoder.height;
                if (frameCount == 1) {
                    this.mode = 20;
                } else {
                    this.mode = 30;
                }
                this.frames = gifDecoder.frames;
                this.frameDelays = gifDecoder.delays;
                return;
            }
            this.image = Image.createImage(p_data, 0, p_data.length);
            this.mode = 10;
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void draw(Graphics p_g, int p_x, int p_y) {
        switch (this.mode) {
            case 10: {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so p_x and p_y give the top-left
                // corner.
                p_g.drawImage(this.image, p_x, p_y, 20);
                return;
            }
            case 20: {
                try {
                    p_g.drawImage(this.frameImage(0), p_x, p_y, 20);
                    return;
                }
                catch (Exception ignored) {
                    return;
                }
            }
            case 30: {
                long now = System.currentTimeMillis();
                // Advances at most one frame per draw, once the current frame's delay has passed,
                // comparing the delay with milliseconds. A lastFrameTime of 0 makes the first draw
                // switch at once and start the clock. The index wraps to 0 after the last frame.
                if (this.lastFrameTime <= 0L || now - this.lastFrameTime >= this.frameDelays[this.frameIndex]) {
                    this.lastFrameTime = now;
                    this.frameIndex = (this.frameIndex + 1) % this.frames.length;
                }
                // Exceptions from making or drawing the frame are swallowed, so that frame is
                // simply not drawn.
                try {
                    p_g.drawImage(this.frameImage(this.frameIndex), p_x, p_y, 20);
                    return;
                }
                catch (Exception ignored) {
                    return;
                }
            }
        }
    }

    // A frame as an Image, made once; drawImage keeps the translation and clip that some
    // platforms' drawRGB ignores.
    private Image frameImage(int index) {
        if (this.frameImages == null) {
            this.frameImages = new Image[this.frames.length];
        }
        if (this.frameImages[index] == null) {
            this.frameImages[index] = Image.createRGBImage(this.frames[index], this.width, this.height, true);
        }
        return this.frameImages[index];
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
