/*
 * Runs the client's network code against a local HttpServer bound to the gateway address. setUp
 * builds the server and the client's global state, and serve answers each path by exact match and
 * records what the client sent. The tests then compare those recordings and the fields of a with
 * expected values. The server's handler threads write the static recording fields, and the test
 * methods read them after their client calls return. Replies for the portal's control paths are
 * packed by envelope, with gzip applied per part by the caller.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import Application.Main;
import Application.a;

/* The network path against a 127.0.0.1 stand-in gateway: fetch, portal login, download hand-off. */
public class PageLoaderTest {
    /**
     * Served gzipped at /b and plain as the second login part; the fetch test compares the
     * inflated bytes with it, so any change must still round-trip through UTF-8.
     */
    private static final String PAGE = "<wml><card title=\"起始页\"><p>你好</p></card></wml>";
    private static HttpServer server;
    /**
     * PNG bytes built in setUp, served for every /i/ path and as the third login part, and
     * compared byte for byte with a.imageData.
     */
    private static byte[] sheet;
    /**
     * Written by serve on the server's threads and read by the tests after the client call
     * returns; each holds only the latest request to its path.
     */
    private static String cookieAtB, loginRequest, statRequest;
    /**
     * Paths of every /i/ request in arrival order, never cleared, so the exact-list assertion in
     * the statistics test counts image requests from all tests in this class.
     */
    private static final java.util.List<String> images = new java.util.ArrayList<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        // Set only when absent, so a gateway given on the command line takes precedence; it has
        // effect only if set before HttpFetcher first reads it.
        if (System.getProperty("wap.gateway") == null) {
            System.setProperty("wap.gateway", "127.0.0.1:8199");
        }
        String gateway = HttpFetcher.GATEWAY; // read once, by whichever test came first
        assertTrue("the gateway must be local: " + gateway, gateway.startsWith("127.0.0.1:"));
        HttpFetcher.hostMode = 0;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(32, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        sheet = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(gateway.substring(10))), 10);
        // A single context for "/" sends every path to serve, which picks the reply by exact path
        // or by the /i/ prefix.
        server.createContext("/", PageLoaderTest::serve);
        server.start();
        new Main();
        a.platform = "MicroEmulator-2.0";
        a.flagAi = true;
        a.canvas.carousel = new CarouselScreen();
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    /**
     * Answers one exchange by path and records the request parts the tests check; a path not
     * listed here gets status 200 with no body.
     */
    private static void serve(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        String host = x.getRequestHeaders().getFirst("X-Online-Host");
        byte[] body = new byte[0];
        if (path.equals("/a")) {
            // A redirect that also sets a cookie; the fetch test passes only if the client stores
            // sid=42 and sends it with the request for /b.
            x.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            x.getResponseHeaders().add("Location", "/b");
            // Length -1 tells HttpServer that no body follows; the early return skips the shared
            // send at the end, which would send headers a second time.
            x.sendResponseHeaders(302, -1);
            x.close();
            return;
        } else if (path.equals("/b")) {
            cookieAtB = x.getRequestHeaders().getFirst("Cookie");
            // Compressed and marked with Content-Encoding gzip, so the body equals PAGE only if
            // the client inflates it.
            body = gzip(PAGE.getBytes("UTF-8"));
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            x.getResponseHeaders().add("Content-Type", "text/vnd.wap.wml; charset=utf-8");
        } else if (path.equals("/wapng23/login.do")) {
            // Host header, content type and body joined by spaces; the login test checks the start
            // and the end of this string.
            loginRequest = host + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(x.getRequestBody().readAllBytes(), "UTF-8");
            // Control reply with user, session, help and nav nodes; the login test expects each
            // id, value and data1 in a field of a, e.g. the nav node's 7 and 1 in a.mdVersion and
            // a.count.
            String control = "<c><k>login</k><nd><type>user</type><id>guest1</id><value>12345678</value><data1>2</data1></nd>"
                    + "<nd><type>session</type><id>S1</id><value>http://wap.portal.example/stat.do</value>"
                    + "<data1>http://wap.portal.example/music.do</data1></nd><nd><type>help</type><id>http://h/keys</id>"
                    + "<value>http://h/about</value><data1>http://h/online</data1></nd><nd><type>nav</type><id>7</id>"
                    + "<value>1</value><nds><nums>2</nums><nd><id>http://wap.portal.example/</id><value>首页</value>"
                    + "<data1>0</data1></nd><nd><id>http://wap.portal.example/news</id><value>新闻</value><data1>1</data1>"
                    + "</nd></nds></nd></c>";
            // Three parts: the gzipped control XML as kind 200, the start page as 301 and the
            // image sheet as 401; page and sheet go uncompressed.
            body = envelope(new int[] {200, 301, 401}, gzip(control.getBytes("UTF-8")), PAGE.getBytes("UTF-8"), sheet);
            x.getResponseHeaders().add("Content-Type", "application/octet-stream");
        } else if (path.equals("/stat.do")) {
            // Kept so the statistics test can search it for the stat key and the twenty encoded
            // entries.
            statRequest = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            // Ad reply naming two images, full.png in the fullad node and b.png in the second
            // statead entry; the statistics test expects them requested in that order.
            String ads = "<c><k>adver</k><nd><type>fullad</type><value>AD</value><data1>http://wap.portal.example/i/full.png"
                    + "</data1><nds><nums>1</nums><nd><id>http://wap.portal.example/m</id><data1>0:0:8:8</data1>"
                    + "<data2>FF0000</data2></nd></nds></nd><nd><type>statead</type><data1>t</data1><nds><nums>2</nums>"
                    + "<nd><type>0</type><id>http://wap.portal.example/t</id><value>TEXT</value></nd><nd><type>2</type>"
                    + "<id>http://wap.portal.example/p</id><data1>http://wap.portal.example/i/b.png</data1></nd></nds></nd></c>";
            body = envelope(new int[] {200}, gzip(ads.getBytes("UTF-8")));
            x.getResponseHeaders().add("Content-Type", "application/octet-stream");
        } else if (path.startsWith("/i/")) {
            images.add(path);
            body = sheet;
            x.getResponseHeaders().add("Content-Type", "image/png");
        }
        // -1 for an empty body, because 0 would make HttpServer use chunked encoding; unmatched
        // paths arrive here with the empty array.
        x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static byte[] gzip(byte[] data) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    /**
     * Packs "datou", one count byte, then per part its kind, the name "c" plus index, start and
     * end offset, then all bodies back to back. Offsets count from the first body: bodies of 10,
     * 20 and 30 bytes get 0-10, 10-30 and 30-60. The count is written as one byte, so at most 255
     * parts fit.
     */
    private static byte[] envelope(int[] kinds, byte[]... bodies) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("datou".getBytes());
        out.write(kinds.length);
        int offset = 0;
        for (int i = 0; i < kinds.length; i++) {
            StreamIo.writeInt(kinds[i], out);
            StreamIo.writeString("c" + i, out);
            StreamIo.writeInt(offset, out);
            // The += inside the argument makes each end offset the next part's start.
            StreamIo.writeInt(offset += bodies[i].length, out);
        }
        for (byte[] b : bodies) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * One execute covers /a and /b: the final url, the inflated body and the cookie recorded at /b
     * show that the redirect, decompression and cookie store all ran.
     */
    @Test
    public void fetchSendsCookieBackFollowsRedirectAndInflates() throws Exception {
        HttpRequest f = HttpRequest.getInstance();
        f.setRequest("http://wap.portal.example/a", 100, null, false);
        f.execute();
        // The 100 given to setRequest comes back unchanged in result.
        assertEquals(100, f.result);
        assertEquals("http://wap.portal.example/b", f.url);
        assertEquals("format", f.getHeader("response-type"));
        assertEquals(PAGE, new String((byte[]) f.getValue("byte"), "UTF-8"));
        assertEquals("sid=42", cookieAtB);
    }

    /**
     * run is called directly, so the whole login happens on the test thread and every server
     * recording exists before the assertions start.
     */
    @Test
    public void loginSetsTheSessionValuesAndShowsTheStartPage() throws Exception {
        BrowserPage page = new BrowserPage();
        page.pendingUrl = "login://login";
        PageLoader task = new PageLoader(page, 100);
        task.run();
        assertTrue(loginRequest, loginRequest.startsWith("wap.portal.example text/xml <c><srqh><user>"));
        assertTrue(loginRequest, loginRequest.endsWith("</srqh><k>login</k></c>"));
        assertEquals("guest1 12345678 2", a.userName + " " + a.password + " " + a.navigatorVersion);
        assertEquals("S1 http://wap.portal.example/stat.do http://wap.portal.example/music.do",
                a.sessionId + " " + a.statUrl + " " + a.musicGateUrl);
        assertEquals("http://h/keys http://h/about http://h/online", a.keysHelpUrl + " " + a.aboutUrl + " " + a.onlineHelpUrl);
        // The nav entries fill parallel arrays in the order sent: id into names, value into values
        // and data1 into offsets.
        assertArrayEquals(new String[] {"http://wap.portal.example/", "http://wap.portal.example/news"}, a.names);
        assertArrayEquals(new String[] {"首页", "新闻"}, a.values);
        assertArrayEquals(new int[] {0, 1}, a.offsets);
        assertEquals("7 1", a.mdVersion + " " + a.count);
        assertArrayEquals(sheet, a.imageData);
        assertTrue(a.initialized && task.isDone());
        // nextPage is private, so reflection reads what PageLoader queued: the login URL under
        // index 200 with its data.
        Field next = BrowserPage.class.getDeclaredField("nextPage");
        next.setAccessible(true);
        HistoryEntry entry = (HistoryEntry) next.get(page);
        assertEquals("login://login", entry.name);
        assertEquals(200, entry.index);
        assertNotNull(entry.data);
    }

    /**
     * After twenty log entries the test expects pendingLoadFlags[0]. LoadTask 500 then posts the
     * entries to statUrl, the ad reply sets pendingLoadFlags[1], and LoadTask 600 requests the two
     * ad images.
     */
    @Test
    public void statisticsUploadBringsTheAds() throws Exception {
        a.canvas.startScreen = new SettingsScreen();
        a.canvas.startScreen.onShow();
        a.canvas.ticker = new ChatView();
        // Set here so this test does not depend on the login test having run first.
        a.statUrl = "http://wap.portal.example/stat.do";
        for (int i = 0; i < 20; i++) {
            SettingsScreen.addLogEntry("http://wap.portal.example/p" + i);
        }
        assertTrue(SettingsScreen.pendingLoadFlags[0]);
        new LoadTask(500).run();
        assertTrue(statRequest, statRequest.contains("<k>stat</k><nd><type>statistic</type>"));
        // Entries go percent-encoded in data1 in the order added, with the count 20 in nums.
        assertTrue(statRequest, statRequest.contains("<nums>20</nums><nd><data1>http%3A%2F%2Fwap.portal.example%2Fp0</data1>"));
        assertTrue(SettingsScreen.pendingLoadFlags[1]);
        new LoadTask(600).run();
        assertEquals("[/i/full.png, /i/b.png]", images.toString());
        assertTrue(a.canvas.startScreen.isListMode());
    }

    /**
     * requests is cleared because TestDevice keeps platform requests from all tests; afterwards it
     * must hold exactly the two made here.
     */
    @Test
    public void downloadAndSmsArePlatformRequests() {
        TestDevice.requests.clear();
        BrowserPage page = new BrowserPage();
        page.pendingUrl = "http://browser://http://wap.portal.example/song.mp3";
        new PageLoader(page, 100).run();
        // The SMS body is UTF-8 percent-encoded into an sms: URL, so 你好 becomes six escaped bytes.
        UrlUtil.sendSms("13800000000", "你好", false);
        assertEquals("[http://wap.portal.example/song.mp3, sms:13800000000?body=%E4%BD%A0%E5%A5%BD]",
                TestDevice.requests.toString());
    }
}
