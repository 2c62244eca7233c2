/*
 * Each test builds a state through EngineCase's post, frame and key calls. It then reads the
 * result back from static fields, from private fields reached by reflection, or from screen
 * pixels. The helper sections() stands in for a login reply by filling the parallel a.names,
 * a.values and a.offsets arrays before toMainScreen. The private LoadTask.parseAdResponse is
 * called by reflection to plant an ad without any network. The @After method clears the statics
 * that such set-ups leave behind.
 */
package Application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import unnamed.BrowserPage;
import unnamed.Clock;
import unnamed.GameLoop;
import unnamed.GraphicsUtil;
import unnamed.KeyCheckView;
import unnamed.LoadTask;
import unnamed.Menu;
import unnamed.HistoryEntry;
import unnamed.SettingsScreen;
import unnamed.Widget;
import unnamed.WmlParser;

/* Key calibration, traffic, carousel sections, ticker, notices, back and refresh, through the engine's frame steps. */
public class ScreensTest extends EngineCase {
    @After
    public void dropSharedState() { // the sections, the login flag and the visit log would reach other tests
        a.imageData = null;
        a.initialized = false;
        a.timestamps = null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private BrowserPage tab() throws Exception {
        // Returns the first entry of the private tabs array on the content area.
        return ((BrowserPage[]) field(canvas.contentArea, "tabs"))[0];
    }

    /* two sections as the login reply leaves them, the carousel focused */
    private void sections() throws Exception {
        // names holds each section's URL and values holds its title at the same index.
        a.names = new String[] { "http://s.example/a", "http://s.example/b" };
        a.values = new String[] { "甲", "乙" };
        a.offsets = new int[] { 0, 1 };
        a.count = 0;
        // readAllBytes requires Java 9 or later on the test classpath.
        a.imageData = getClass().getResourceAsStream("/MArrow.png").readAllBytes();
        // The items must load before toMainScreen, which leaves the carousel as screen 6 on top.
        canvas.carousel.loadItems();
        toMainScreen();
        assertEquals(6, top());
    }

    @Test
    public void keyCalibrationRefusesARepeatAndUsesTheNewKeys() {
        toMainScreen();
        post(7, 12, null); // 设置 > 按键校验
        // Eight presses arrive, but the repeated -21 is refused, so seven distinct keys fill the
        // seven slots in the order asserted below.
        for (int key : new int[] { -21, -22, -21, -23, -24, -25, -26, -27 }) {
            canvas.keyPressed(key); // the second -21 is refused
        }
        frame();
        assertArrayEquals(new int[] { -21, -22, -23, -24, -25, -26, -27 }, new int[] { GameLoop.leftSoftKey,
                GameLoop.downKey, GameLoop.fireKey, GameLoop.rightSoftKey, GameLoop.upKey, GameLoop.leftKey, GameLoop.rightKey });
        // No popup remains, and pendingSaveFlags[4] shows that the new keys were queued for
        // saving.
        assertTrue(canvas.popup == null && SettingsScreen.pendingSaveFlags[4]); // SaveTask 400 asked for
    }

    @Test
    public void keyImageAloneOnASizedIntroIsCentred() throws Exception {
        KeyCheckView view = new KeyCheckView(new int[7], true, GraphicsUtil.currentFont);
        view.setSize(240, 320);
        view.setImage(Image.createImage("/key/0.png"));
        Image shot = Image.createImage(240, 320);
        view.paint(shot.getGraphics());
        int[] pixel = new int[1];
        // Samples the centre pixel of the 240 by 320 view, where a centred image must cover the
        // background colour.
        shot.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertNotEquals(0x23201c, pixel[0] & 0xffffff); // the image, not the bare background
    }

    @Test
    public void trafficDialogShowsTheFourTotals() throws Exception {
        toMainScreen();
        a.elapsedTime = 3072;
        a.lastUpdateTime = 5676;
        // The session total is 3072 + 5676 = 8748 bytes, and adding lastSaveTime brings the month
        // total to 3146000 bytes.
        a.lastSaveTime = 3146000 - 3072 - 5676; // month total 3 MB and 272 bytes
        post(11, 5, null); // 工具 > 查看流量
        Widget[] rows = ((Menu) field(field(canvas, "toolPanel"), "dialogPanel")).items;
        String[] texts = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            texts[i] = rows[i].getText();
        }
        // 3072 / 1024 = 3.00, 5676 / 1024 ≈ 5.54, 8748 / 1024 ≈ 8.54, and 3146000 bytes rounds to
        // 3.00 MB.
        assertArrayEquals(new String[] { "上传流量:3.00Kb", "下载流量:5.54Kb", "您本次总流量:8.54Kb", "您本月总流量:3.00Mb" }, texts);
        assertEquals(2, top());
    }

    @Test
    public void rightOnTheCarouselOpensTheNextSection() throws Exception {
        sections();
        // -4 is the right key in the codes that toMainScreen installs.
        canvas.keyPressed(-4);
        frame();
        assertEquals("乙", ((Widget) field(canvas.titleBar, "text")).getText());
        assertEquals("http://s.example/b", tab().pendingUrl);
    }

    @Test
    public void zeroCyclesFocusToTheTickerWhoseAdPostsItsLink() throws Exception {
        Field minute = Clock.class.getDeclaredField("lastMinute");
        minute.setAccessible(true);
        minute.setInt(Clock.getInstance(), -1); // the shared clock hands the time row to one ticker a minute
        sections();
        Method ads = LoadTask.class.getDeclaredMethod("parseAdResponse", String.class);
        ads.setAccessible(true);
        // The reply holds one ad whose id is the link and whose value is the text shown.
        ads.invoke(null, "<c><k>adver</k><nd><type>statead</type><nds><nums>1</nums><nd><type>0</type>"
                + "<id>http://ad.example/</id><value>广告</value></nd></nds></nd></c>");
        // run() is called directly, so the task finishes on the test thread before any keys are
        // pressed.
        new LoadTask(600).run();
        for (int screenId : new int[] { 7, 9 }) {
            // 48 is the character code of the digit key 0, and each press moves focus on: first to
            // screen 7, then to screen 9.
            canvas.keyPressed(48);
            frame();
            assertEquals(screenId, top());
        }
        // Releasing -5 on the focused ticker posts command 15 with the ad's link as the payload.
        canvas.keyReleased(-5);
        assertEquals(15, canvas.ticker.pendingItem.flags);
        assertEquals("http://ad.example/", canvas.ticker.pendingItem.payload);
    }

    private int noticePixels() {
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int n = 0;
        for (int p : rgb) {
            // Only exact matches count, and the test compares against a baseline count rather than
            // zero, because other drawing may use the same grey.
            n += (p & 0xffffff) == 0xf0f0f0 ? 1 : 0; // the notice box's fill
        }
        return n;
    }

    @Test
    public void noticeShowsAndGoesAfterItsTime() throws Exception {
        toMainScreen();
        int before = noticePixels();
        canvas.startScreen.showMessage("提示:测试", false);
        // Two frames after showMessage give the notice a chance to be laid out and painted.
        frame();
        frame();
        assertTrue(noticePixels() > before);
        // The sleep outlasts the notice's display time, so the next frames must bring the count
        // back to the baseline.
        Thread.sleep(6000);
        frame();
        frame();
        assertEquals(before, noticePixels());
    }

    @Test
    public void backShowsThePreviousPageAndRefreshReloadsIt() throws Exception {
        a.initialized = true; // logged in: the browser shows pages, not its start-up text
        a.pagesPerWindow = 3; // the history depth the start-up load leaves
        toMainScreen();
        for (String name : new String[] { "rms://a", "rms://b" }) { // local names keep the reload off the network
            HistoryEntry entry = new HistoryEntry(name, new WmlParser().parse(("<wml><card><p><a href=\"http://x/"
                    + name.charAt(6) + "\">链接</a></p></card></wml>").toCharArray(), name, true));
            // Both entries carry the same index, 200, and command 26 pushes each one as a new
            // page.
            entry.index = 200;
            post(3, 26, entry);
        }
        post(3, 2, null); // 导航 > 后退
        // After going back from page b, the focused link's text is page a's href.
        assertEquals("http://x/a", tab().getFocusedElementText());
        post(3, 20, null); // 导航 > 刷新
        assertEquals("rms://a", tab().pendingUrl);
    }
}
