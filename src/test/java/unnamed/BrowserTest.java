/*
 * Tests the browser in an off-screen window: WML, HTML and CSS parsing, card jumps, form posts
 * with variables, copy commands, multiple windows, cookie expiry, retry and redirect behaviour
 * against a local socket gateway, and thread stopping. Pages are parsed into a TextMenu and
 * committed through show, which hands a BrowserPage a HistoryEntry and paints it once.
 * Window-level tests instead drive a BrowserScreen by posting codes through TestDevice.slot. All
 * tests share the static settings from setUp, which run once for the class before any test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Application.a;

/* Pages parsed, shown and used in a window: WML cards, CSS, HTML, forms, copy and windows. */
public class BrowserTest {
    /**
     * Runs once for the class, so every test sees the same font, screen mode and window limits;
     * the font and mode are set before updateFont is called.
     */
    @BeforeClass
    public static void setUp() {
        TestDevice.init();
        GraphicsUtil.selectFont(3);
        a.screenMode = 3;
        BrowserScreen.updateFont();
        // With a limit of three windows, the window test opens exactly as many as allowed.
        a.pagesPerWindow = 5;
        a.maxWindows = 3;
        a.initialized = true;
    }

    /**
     * Gives a parsed deck its own 240x200 page. The page receives the deck as a pending
     * HistoryEntry, and update commits it. It is then painted once into an image of the same size,
     * so later calls read a page that has been laid out and focused.
     */
    private static BrowserPage show(TextMenu deck) {
        BrowserPage page = new BrowserPage();
        page.setEnabled(true);
        page.setBounds(240, 200, BrowserScreen.textFont);
        HistoryEntry entry = new HistoryEntry(null, deck);
        entry.index = 500; // a local page: nothing is reported to the history screen
        page.setPendingPage(entry);
        page.update();
        page.setAcceptingInput(true);
        page.paint(Image.createImage(240, 200).getGraphics());
        return page;
    }

    /**
     * Returns the first item whose mode matches, or null if none does. Callers read .tooltip
     * straight away, so a missing item fails the test with a NullPointerException; mode 202 is the
     * one whose tooltip the tests expect to hold an image source.
     */
    private static MenuItem2 item(TextMenu deck, int mode) {
        for (int i = 0; i < deck.items.length; i++) {
            if (deck.items[i].mode == mode) {
                return deck.items[i];
            }
        }
        return null;
    }

    @Test
    public void wmlDeckIsShownAndJumpsToItsSecondCard() {
        TextMenu deck = new WmlParser().parse(("<?xml version=\"1.0\"?><wml><card id=\"home\" title=\"首页\" ontimer=\"next.wml\" onenterforward=\"f.wml\">"
                + "<timer value=\"30\"/><p>欢迎<br/><img src=\"logo.png\" alt=\"标志\"/><a href=\"/news.wml\">新闻</a>"
                + "<a href=\"#more\">更多</a></p></card><card id=\"more\" title=\"更多\"><p>第二张<br/><a href=\"#home\">回</a></p></card></wml>")
                .toCharArray(), "http://wap.example/d/index.wml", true);
        // The card title becomes the deck label, and the timer value of 30 lands in anchor.
        assertEquals("首页", deck.label);
        assertEquals(30, deck.anchor);
        assertEquals("http://wap.example/d/next.wml", deck.shortcutNames[0]);
        assertEquals("http://wap.example/d/logo.png", item(deck, 202).tooltip);
        deck.enterPhase = 100; // as the loader marks a page reached going forward
        BrowserPage page = show(deck);
        // Because enterPhase marks the page as reached going forward, committing it queues the
        // card's onenterforward target rather than staying put.
        assertEquals("http://wap.example/d/f.wml", page.pendingUrl);
        assertEquals("http://wap.example/news.wml", page.getFocusedElementText());
        // A fragment link jumps within the deck to the "more" card, whose only link, "#home", then
        // has focus and is kept as written rather than resolved.
        page.openUrlFresh("#more", false);
        assertEquals("#home", page.getFocusedElementText());
    }

    @Test(timeout = 5000)
    public void styleBlockColoursTheLinks() throws Exception {
        // The h1,h2 group matches no element in the body, but parsing it must not disturb the
        // rules after it.
        TextMenu deck = new WmlParser().parse(("<html><head><style type=\"text/css\">h1,h2{color:#c00000}\n"
                + "a{color:#008000}\n#top{color:#ff6600}</style></head><body><a href=\"a\">一</a><br/>"
                + "<a id=\"top\" href=\"b\">二</a></body></html>").toCharArray(), "http://wap.example/", true);
        // The resolved style is private, so it is read by reflection.
        Field style = MenuItem2.class.getDeclaredField("style");
        style.setAccessible(true);
        assertEquals(0x008000, ((Declarations) style.get(deck.items[0])).color);
        // items[2] is the second link: the #top id rule gives it 0xff6600, overriding the 0x008000
        // the element rule gave the first link.
        assertEquals(0xff6600, ((Declarations) style.get(deck.items[2])).color);
    }

    @Test
    public void htmlPageShowsItsTitleTextLinkAndImage() {
        TextMenu deck = new HtmlPageParser().parse(("<html><body><center title=\"普通网页\"><p>网页</p>"
                + "<img src=\"/img/a.gif\" alt=\"动画\"/><br/><a href=\"/index.wml\">首页</a></center></body></html>")
                .toCharArray(), "http://wap.example/plain.html");
        // This parser takes the label from the title attribute of the center element, since the
        // page has no head title.
        assertEquals("普通网页", deck.label);
        assertEquals("http://wap.example/img/a.gif", item(deck, 202).tooltip);
        assertEquals("http://wap.example/index.wml", show(deck).getFocusedElementText());
    }

    @Test
    public void formPostsTypedValuesAndChosenOptionThenSetsVar() {
        TextMenu deck = new WmlParser().parse(("<wml><card><p><select name=\"city\" value=\"bj\"><option value=\"bj\">北京</option>"
                + "<option value=\"sh\">上海</option><option value=\"gz\">广州</option></select><input name=\"name\"/><input name=\"pw\" type=\"password\"/>"
                + "<anchor>提交<go method=\"post\" href=\"/echo\"><postfield name=\"n\" value=\"$(name)\"/>"
                + "<postfield name=\"c\" value=\"$(city)\"/><setvar name=\"name\" value=\"ok\"/></go></anchor>"
                + "<anchor>查<go href=\"/q\"><postfield name=\"w\" value=\"$(pw)\"/></go></anchor>"
                + "<anchor>例<go href=\"#f\"><setvar name=\"name\" value=\"小明\"/></go></anchor></p></card></wml>").toCharArray(), "http://wap.example/f.wml", true);
        BrowserPage page = show(deck);
        // The select starts on "bj", the first option. Two downward moves reach "gz", and the
        // second fire chooses it, so $(city) expands to gz.
        page.handleFireKey(-5); // the select opens its option list
        page.handleKeyPressed(-2);
        page.handleKeyPressed(-2);
        page.handleFireKey(-5);
        deck.setItemText("name", "Tom");
        deck.setItemText("pw", "x y");
        // The items run select, name, pw, then the three anchors at indices 3 to 5; the password
        // input keeps its type in tooltip.
        assertEquals("password", deck.items[2].tooltip);
        page.openUrlFresh(deck.items[3].title, false);
        // The pending URL has the form url*method|fields. $(name) and $(city) are substituted
        // before the setvar in the same go runs, so the post carries Tom, and only afterwards does
        // name become "ok".
        assertEquals("http://wap.example/echo*post|n=Tom&c=gz", page.pendingUrl);
        assertEquals("ok", deck.getItemText("name"));
        page.openUrlFresh(deck.items[4].title, false);
        // A go without a method gives "null" in the method slot, and the space in "x y" is sent as
        // %20.
        assertEquals("http://wap.example/q*null|w=x%20y", page.pendingUrl);
        page.openUrlFresh(deck.items[5].title, false);
        assertEquals("小明", deck.getItemText("name"));
    }

    /**
     * Builds a 240x280 BrowserScreen that is shown, visible and active.
     */
    private static BrowserScreen screen() {
        BrowserScreen s = new BrowserScreen();
        s.onShow();
        // resources do not load without a running MIDlet: the tab strip gets plain images
        BrowserScreen.titleImageZero = BrowserScreen.titleImageOne = BrowserScreen.titleImageTwo = BrowserScreen.titleImageThree
                = BrowserScreen.titleImageFour = BrowserScreen.titleImageFive = BrowserScreen.titleImageSix
                = BrowserScreen.titleImageSeven = BrowserScreen.titleImageEight = Image.createImage(8, 20);
        s.setVisible(true);
        s.setActive(true);
        s.setSize(240, 280);
        return s;
    }

    /**
     * Hands the screen a slot built with 3 and the given code and payload. The same codes select
     * commands here; HistoryBookmarkScreen uses 10 in place of 3.
     */
    private static void post(BrowserScreen s, int flags, Object payload) {
        s.setFocusItem(TestDevice.slot(3, flags, payload));
    }

    // gives the current window a page named url and commits it
    private static void load(BrowserScreen s, String url, String wml) throws Exception {
        HistoryEntry entry = new HistoryEntry(url, new WmlParser().parse(wml.toCharArray(), url, true));
        entry.index = 500;
        post(s, 26, entry);
        Field tabs = BrowserScreen.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        BrowserPage[] pages = (BrowserPage[]) tabs.get(s);
        for (int i = 0; i < pages.length; i++) {
            pages[i].update();
        }
        s.requestRepaint();
        s.paint(Image.createImage(240, 300).getGraphics());
        s.setActive(true);
    }

    @Test
    public void copyCommandsPutPageTextInTheClipboard() throws Exception {
        BrowserScreen s = screen();
        load(s, "http://wap.example/", "<wml><card><p>你好<a href=\"/x\">链接</a></p></card></wml>");
        // After code 9 the focused link's text is expected, after 11 its resolved URL, after 12
        // all the page's text joined, and after 8 the page's own URL.
        post(s, 9, null);
        assertEquals("链接", a.clipboard);
        post(s, 11, null);
        assertEquals("http://wap.example/x", a.clipboard);
        post(s, 12, null);
        assertEquals("你好链接", a.clipboard);
        post(s, 8, null);
        assertEquals("http://wap.example/", a.clipboard);
    }

    @Test
    public void windowsKeepTheirPagesAndClosingReturnsToTheLastUsed() throws Exception {
        BrowserScreen s = screen();
        load(s, "http://a/", "<wml><card><p>A</p></card></wml>");
        // Code 19 opens a new window, which the next load fills, leaving three windows: a, b and
        // c.
        post(s, 19, null);
        load(s, "http://b/", "<wml><card><p>B</p></card></wml>");
        post(s, 19, null);
        load(s, "http://c/", "<wml><card><p>C</p></card></wml>");
        // Starting from c, the next command wraps to a and then moves on to b.
        post(s, 18, null); // next: a
        post(s, 18, null); // next: b
        post(s, 8, null);
        assertEquals("http://b/", a.clipboard);
        // Closing b returns to the window used before it, a, not to c, which sits next to it in
        // order.
        post(s, 4, null); // close b: back to a, used before it
        post(s, 8, null);
        assertEquals("http://a/", a.clipboard);
    }

    @Test
    public void cookieExpiryDatesKeepTheirWeekdayCommaAndAreGmt() {
        TimeZone zone = TimeZone.getDefault();
        // Under GMT+8, an expiry one hour ahead read as local time would fall seven hours in the
        // past, so "kept" survives only if the date is taken as GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // a device east of Greenwich
        try {
            SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            long now = System.currentTimeMillis();
            String soon = gmt.format(new Date(now + 3600000));
            // The expired cookie uses the dashed dd-MMM-yyyy form and the kept one the spaced
            // form, so both layouts are parsed.
            gmt.applyPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'");
            CookieJar.getInstance().addCookies("c.example", "/a/b.wml", new String[] {
                "kept=1; expires=" + soon + "; path=/", "gone=2; expires=" + gmt.format(new Date(now - 3600000)) + "; path=/"});
            Hashtable request = new Hashtable();
            request.put("domain", "c.example");
            request.put("uri", "/x");
            // The request path /x lies under path=/, so only expiry decides which cookie is sent.
            CookieJar.getInstance().applyCookies(request);
            assertEquals("kept=1", request.get("Cookie"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aUrlEndingInADollarSignIsLoaded() {
        BrowserPage page = new BrowserPage();
        page.openUrlFresh("http://wap.example/a?x=$", false);
        // The trailing $ names no variable and is dropped, while the rest of the query is kept.
        assertEquals("http://wap.example/a?x=", page.pendingUrl);
    }

    /* A GET the gateway answers with 500 is tried three times, each attempt's connection closed; a redirected POST is sent once. */
    @Test(timeout = 20000)
    public void failedAttemptsCloseTheirConnectionsAndRedirectsAreNotRepeated() throws Exception {
        // The gateway address is fixed the first time HttpFetcher.GATEWAY is read, so the property
        // is set only if unset, and the port is taken from whatever value was read.
        if (System.getProperty("wap.gateway") == null) {
            System.setProperty("wap.gateway", "127.0.0.1:8199");
        }
        String gateway = HttpFetcher.GATEWAY; // read once, by whichever test came first
        HttpFetcher.hostMode = 0;
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        List<String> ends = Collections.synchronizedList(new ArrayList<String>());
        try (ServerSocket server = new ServerSocket(Integer.parseInt(gateway.substring(gateway.indexOf(':') + 1)), 10,
                InetAddress.getByName("127.0.0.1"))) {
            // Accepts until the server socket is closed at the end of the try block, which ends
            // the loop through the exception. Each connection is served on its own thread so
            // retries do not wait on each other.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        new Thread(() -> {
                            try (s) {
                                InputStream in = s.getInputStream();
                                StringBuilder line = new StringBuilder();
                                // Only the request line up to " HTTP/" is read before answering,
                                // so the list records the method and path of each attempt.
                                while (line.indexOf(" HTTP/") < 0) {
                                    line.append((char) in.read());
                                }
                                requests.add(line.toString());
                                // A path containing "/r" gets a 302 and every other path gets a
                                // 500, each with a five-byte body.
                                s.getOutputStream().write(((line.indexOf("/r") > 0 ? "HTTP/1.1 302 Found\r\nLocation: /x"
                                        : "HTTP/1.1 500 Error") + "\r\nContent-Length: 5\r\n\r\nerror").getBytes());
                                s.setSoTimeout(3000);
                                // Reading stops at end of stream once the client closes. If the
                                // client leaves the socket open, the three-second timeout throws
                                // and the connection is counted as "open".
                                while (in.read() >= 0) { // the rest of the request, then the client's close
                                }
                                ends.add("closed");
                            } catch (Exception e) {
                                ends.add("open");
                            }
                        }).start();
                    }
                } catch (Exception e) {
                }
            }).start();
            new HttpFetcher().fetch("http://h.example/x", null, 100);
            new HttpFetcher().fetch("http://h.example/r", "a=1".getBytes(), 200);
            // The 500 for /x is retried until three attempts are made. The POST answered with 302
            // is sent once, and no request follows its Location.
            assertEquals("[GET /x HTTP/, GET /x HTTP/, GET /x HTTP/, POST /r HTTP/]", requests.toString());
            // The four closes are recorded on server threads after the replies are sent, so the
            // test waits for them before closing the server.
            while (ends.size() < 4) {
                Thread.sleep(50);
            }
        }
        assertEquals("[closed, closed, closed, closed]", ends.toString());
    }

    @Test(timeout = 10000)
    public void aStopRequestReachesARunningLoop() throws Exception {
        // The loop does nothing but poll isStopRequested, so it ends only if the stop request from
        // the test thread becomes visible to it.
        StoppableThread loop = new StoppableThread() {
            public void run() {
                while (!isStopRequested()) {
                }
            }
        };
        // As a daemon, a loop that never sees the stop cannot keep the JVM alive after the test
        // fails.
        loop.setDaemon(true);
        loop.start();
        Thread.sleep(1000);
        loop.requestStop();
        loop.join(3000);
        assertFalse(loop.isAlive());
    }
}
