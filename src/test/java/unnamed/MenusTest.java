/*
 * Tests the option menu's submenu picks, the scroll bar's thumb painting, and how tab-strip focus
 * behaves after a tab is removed. Each test builds its widget directly and reads back either its
 * codes or its pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/* The options menu with a submenu, and the pop panel's scroll bar. */
public class MenusTest {
    @BeforeClass
    public static void setUp() {
        TestDevice.init();
    }

    @Test
    public void submenuPickGivesTheItemsCode() {
        // Items are built from a label, a target and a command; the submenu's 19 and 18 are the
        // codes BrowserTest posts to open a window and move to the next one.
        Widget windows = PopupMenu.createItem("窗口", 0, 0);
        PopupMenu.setSubItems(windows, new Widget[] { PopupMenu.createItem("新建", 3, 19), PopupMenu.createItem("下一个", 3, 18) });
        PopupMenu menu = new PopupMenu(Font.getDefaultFont(), 0, 0xffffff, 0x808080, 0xeeeeee, 0, 0x5d85b6);
        menu.setBounds(0, 0, 240, 300);
        menu.setItems(new Widget[] { PopupMenu.createItem("打开", 3, 16), windows });
        menu.setWidth(120);
        menu.adjustHeight(300);
        menu.setPosition(0, 300, 2);
        menu.setMode(1);
        // The first downward move reaches 窗口. Firing on it opens the submenu and returns false,
        // and firing on a leaf returns true.
        menu.moveFocus(-2);
        assertFalse(menu.handleSelect(-5)); // opens 窗口
        menu.moveFocus(-2);
        assertTrue(menu.handleSelect(-5));
        // The picked leaf, 下一个, reports the target and command it was created with.
        assertEquals(3, menu.getCurrentTarget());
        assertEquals(18, menu.getCurrentCommand());
    }

    @Test
    public void panelScrollBarPaintsItsThumb() {
        Image image = Image.createImage(10, 100);
        ScrollBar bar = new ScrollBar();
        bar.setup(4, 100, 50);
        bar.setMaxValue(200);
        bar.setPosition(0, 0);
        // At value 0 the thumb sits at the top, so pixel (1, 5) lies inside it and must be in the
        // thumb colour.
        bar.setValue(0);
        bar.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 1, 5, 1, 1);
        assertEquals(HistoryBookmarkScreen.colorDeepTeal, pixel[0] & 0xffffff);
    }

    @Test
    public void tabStripFocusFollowsTheLastTabRemoved() {
        BrowserScreen.textFont = Font.getDefaultFont();
        ScrollMenu strip = new ScrollMenu();
        strip.addItem();
        strip.addItem();
        strip.addItem();
        // Focus is on the last of three tabs, the one removeItem takes away.
        strip.focusIndex = 2;
        assertTrue(strip.setExpanded(true));
        strip.removeItem();
        // With the focused index gone, action -4 must still succeed and leave focus on index 0
        // rather than past the end.
        assertTrue(strip.handleAction(-4));
        assertEquals(0, strip.focusIndex);
    }
}
