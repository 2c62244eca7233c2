/*
 * Checks widget sizing and painting against the emulator's default font and a 10x100 off-screen
 * image. Expected widths come from font.stringWidth rather than fixed numbers, so they follow the
 * font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/* Text wrapping, widget layout, scroll bars and the notice position. */
public class WidgetsTest {
    private static Font font;

    @BeforeClass
    public static void setUp() {
        TestDevice.init();
        font = Font.getDefaultFont();
    }

    @Test(timeout = 5000)
    public void textNarrowerThanOneCharacterGetsOneCharacterALine() {
        // Width 0 is narrower than any character: "ab c" gives four lines with c last, and the
        // timeout catches a wrap loop that never advances.
        String[] lines = GraphicsUtil.wrapText("ab c", font, 0, 0);
        assertEquals(4, lines.length);
        assertEquals("c", lines[3]);
    }

    @Test
    public void labelsAndWrappedTextAreSized() {
        Widget label = new Widget();
        label.initLabel("一二三四五六七八九十一二三四五六", 0, 0);
        label.setSize(60, -1);
        label.layoutAll(font);
        // Fifteen characters at width 60 must wrap to more than two lines.
        assertTrue(label.height > 2 * font.getHeight());

        Widget2 part = new Widget2();
        part.setWrappedText("文字");
        part.computeSize(0, -1, font); // unlimited width
        assertEquals(font.stringWidth("文字"), part.width);
        // With a null picture the width comes from the text P alone.
        part.setPicture(null, "P");
        part.computeSize(-1, -1, font);
        assertEquals(font.stringWidth("P"), part.width);
    }

    @Test
    public void scrollBarsRestoreTheClipAndPaintTheirThumb() {
        Image image = Image.createImage(10, 100);
        Graphics g = image.getGraphics();
        ScrollBar bar = new ScrollBar();
        bar.setup(4, 8, 50); // too short for a thumb
        bar.setMaxValue(200);
        bar.setPosition(0, 0);
        bar.paint(g);
        // The clip must again cover the whole 100-pixel image after paint, even though this bar
        // drew no thumb.
        assertEquals(100, g.getClipHeight());

        BrowserScreen.menuColorFive = 0x00ff00;
        PageScrollBar text = new PageScrollBar();
        text.setup(0, 100, 50);
        text.setMaxValue(200);
        text.setPosition(0, 0);
        text.setValue(0);
        text.paint(g);
        int[] pixel = new int[1];
        // The test expects menuColorFive at x 1, y 5; the alpha byte is masked off since getRGB
        // returns ARGB.
        image.getRGB(pixel, 0, 1, 1, 5, 1, 1);
        assertEquals(0x00ff00, pixel[0] & 0xffffff);
    }

    @Test
    public void noticeKeepsItsHeight() {
        Notifier notifier = new Notifier();
        notifier.setSize(160, 40);
        // getSize(false) must give the height set by setSize.
        assertEquals(40, notifier.getSize(false));
    }
}
