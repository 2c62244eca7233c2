/*
 * Tests HistoryBookmarkScreen's bookmark, history, dial and settings panels. Commands are posted
 * as slots built with 10, and rows are driven through onKeyUp and onKeyDown. The open panel is the
 * private popupMenu, read by reflection. Entry lists are saved as text with serializeEntries and
 * read back with parseEntries; a fresh screen is built for each round trip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import Application.a;

/* Bookmark, history, dial and settings panels of HistoryBookmarkScreen, driven by its codes and keys. */
public class HistoryBookmarkScreenTest {
    @BeforeClass
    public static void setUp() {
        TestDevice.init();
        GraphicsUtil.selectFont(3);
    }

    private static HistoryBookmarkScreen screen() {
        HistoryBookmarkScreen s = new HistoryBookmarkScreen();
        s.onShow();
        s.setScreenSize(240, 300);
        return s;
    }

    private static void post(HistoryBookmarkScreen s, int flags, Object payload) {
        s.setFocusItem(TestDevice.slot(10, flags, payload));
        // Codes up to 7 are followed by reactivating the screen, as the panel-opening codes 2, 3,
        // 4 and 6 in these tests are.
        if (flags <= 7) {
            s.setActive(true);
        }
    }

    private static AnimatedMenu panel(HistoryBookmarkScreen s) throws Exception {
        Field f = HistoryBookmarkScreen.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        return (AnimatedMenu) f.get(s);
    }

    // focus a row, then fire on it (opens a choice list) and take the n-th choice
    private static void choose(HistoryBookmarkScreen s, int row, int choice) throws Exception {
        AnimatedMenu m = panel(s);
        m.items[m.focusIndex].highlight = 0;
        m.items[m.focusIndex = row].highlight = 1;
        s.onKeyUp(-5);
        for (int i = 0; i < choice; i++) {
            s.onKeyDown(-2);
        }
        s.onKeyUp(-5);
    }

    @Test
    public void bookmarksDeletedAndMovedAreSavedAndAllReadBack() throws Exception {
        HistoryBookmarkScreen s = screen();
        // Code 8 adds a bookmark from a {url, title} pair, and code 2 opens the list with the
        // newest one focused.
        post(s, 8, new String[] { "http://a/", "A" });
        post(s, 8, new String[] { "http://b/", "B" });
        post(s, 8, new String[] { "http://c/", "C" });
        post(s, 2, null);
        // The flag is cleared first, so the assertion proves that the delete or the move set it.
        a.bookmarksChanged = false;
        post(s, 10, null); // 删除 the focused, newest one
        post(s, 15, null); // 下移
        assertEquals(1, panel(s).focusIndex);
        assertTrue(a.bookmarksChanged);
        // Each entry is saved as title, '}', url, ']'.
        assertEquals("B}http://b/]A}http://a/]", s.serializeEntries(false));

        HistoryBookmarkScreen t = screen();
        t.parseEntries(false, "a}1]b}2]c}3]d}4]e}5]");
        assertEquals("a}1]b}2]c}3]d}4]e}5]", t.serializeEntries(false));

        // The title holds ']', '}' and a backslash, and the URL holds "[]", so the round trip
        // shows that delimiters inside fields survive being saved and read back.
        post(t, 8, new String[] { "http://x/?a[]=1", "标题]}\\" }); // the delimiters in a title and a URL
        String saved = t.serializeEntries(false);
        HistoryBookmarkScreen u = screen();
        u.parseEntries(false, saved);
        assertEquals(saved, u.serializeEntries(false));
    }

    @Test
    public void historyListsNewestFirstAndOpensIt() throws Exception {
        HistoryBookmarkScreen s = screen();
        // Code 9 adds a history entry, and code 3 opens the history list with the newest entry
        // first and focused.
        post(s, 9, new String[] { "http://old/", "Old" });
        post(s, 9, new String[] { "http://new/", "New" });
        post(s, 3, null);
        // Firing on a row returns true and leaves a slot built with 3 and code 15, carrying the
        // URL, for the owner to act on.
        assertTrue(s.onKeyUp(-5));
        assertEquals(3, s.pendingItem.length);
        assertEquals(15, s.pendingItem.flags);
        assertEquals("http://new/", s.pendingItem.payload);
    }

    @Test
    public void dialPanelPostsItsCallCode() throws Exception {
        HistoryBookmarkScreen s = screen();
        // Code 6 opens the dial panel, whose items[1] is the number field.
        post(s, 6, null);
        panel(s).items[1].setText("13800138000");
        s.onKeyDown(-2); // from the number field to the button
        assertTrue(s.onKeyUp(-5));
        assertEquals(10, s.pendingItem.length);
        assertEquals(18, s.pendingItem.flags);
    }

    @Test
    public void settingsKeepTheirChoices() throws Exception {
        // These fields are set before the panel is built, since with them it has 31 rows.
        a.platform = a.platformCopy = null; // a device without a platform name
        a.userAgentString = "(ua)";
        a.browserName = "Opera";
        a.gatewayName = "OPENWAVE";
        a.layoutMode = a.screenMode = 3;
        a.memoryLimit = 65536;
        HistoryBookmarkScreen s = screen();
        post(s, 4, null);
        assertEquals(31, panel(s).items.length);
        choose(s, 19, 1); // UA tag 否: a warning row must not parse it
        choose(s, 13, 2); // User-Agent 蓝鲸
        // Code 17 applies the settings. The panel is then reopened to check that row 13 shows the
        // choice made before.
        post(s, 17, null);
        assertEquals("(ua)", a.platformCopy);
        assertEquals(false, a.flagAq);
        post(s, 4, null);
        assertEquals("d", ((ButtonItem) panel(s).items[13]).text);
    }
}
