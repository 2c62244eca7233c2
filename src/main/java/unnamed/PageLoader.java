/*
 * Runs one page load on its own thread and ends, in most branches, by giving the owner a
 * HistoryEntry through setPendingPage, either a parsed page or a local failure page. run calls
 * load, which routes by the form of the URL: platform launches, local files or record stores, a
 * posted login, or an HTTP fetch through HttpRequest whose response-type header picks the HTML or
 * WML parser, the download dialog or the chunked envelope. The envelope's chunks are read by a
 * StreamLoader thread that fills kinds, names and data and sets loaded or finished, which this
 * thread polls. cancel may arrive from another thread, and the stages check cancelled before they
 * show anything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

// Page loader of one browser window: fetches owner.pendingUrl (or logs in), parses it and hands the page on.
final class PageLoader extends Thread {

    // connectWithRetry has found an access point
    private static boolean connected;

    /**
     * The window whose pendingUrl is loaded and which receives the result; its navMode also
     * decides the state of the new entry.
     */
    private BrowserPage owner;
    // 100 loads owner.pendingUrl; 200 (a page committed or shown again) has nothing to load
    private int kind;
    /**
     * Set in run's finally block, so it turns true after success, failure, cancellation or any
     * throwable alike.
     */
    private boolean done;
    /**
     * Set by cancel from another thread and checked after each blocking step, so a superseded load
     * shows neither a page nor a failure.
     */
    private boolean cancelled;
    /**
     * The request in use; deliver replaces it for each image fetch, so cancel and the final stop
     * reach only the latest one.
     */
    private HttpRequest fetcher;
    private StreamLoader loader;
    // 0 idle, 1..6 as the load goes on
    int progress;
    // the chunks of an "app" reply, filled by StreamLoader
    int[] kinds;
    String[] names;
    byte[][] data;

    /**
     * Any kind other than 100 makes run end at once with done set and nothing loaded.
     */
    PageLoader(BrowserPage owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    final boolean isDone() {
        return done;
    }

    /**
     * Besides the flag, it cancels the live request and marks the stream loader finished, so the
     * polling loop in readEnvelope stops within one 10 ms sleep.
     */
    final void cancel() {
        cancelled = true;
        if (fetcher != null) fetcher.cancel();
        if (loader != null) loader.finished = true;
    }

    public final void run() {
        try {
            if (kind == 100 && owner.pendingUrl != null) load(owner.pendingUrl);
        } catch (Throwable e) {
            if (!cancelled) showFailure(owner.pendingUrl, "页面加载失败!");
        } finally {
            if (fetcher != null) fetcher.stop();
            done = true;
        }
    }

    private void load(String target) throws Exception {
        progress = 1;
        // 下载: the file goes to the platform; "http://" may have been put in front by navigate
        int p = target.indexOf("browser://");
        if (p >= 0) {
            UrlUtil.launchUri(target.substring(p + 10));
            return;
        }
        if (target.startsWith("mms://")) {
            UrlUtil.launchUri(target);
            return;
        }
        // Local pages skip the network check and are parsed as UTF-8 WML with the target itself as
        // base.
        if (target.startsWith("file://") || target.startsWith("rms://")) {
            byte[] bytes = readLocal(target);
            if (bytes == null) {
                showFailure(target, "页面加载失败!");
                return;
            }
            deliver(target, new WmlParser().parse(new String(bytes, "UTF-8").toCharArray(), target, true));
            return;
        }
        boolean login = target.startsWith("login://");
        String url = target;
        String body = null;
        int method = 100;
        // For a login the rest of the target is ignored; the request goes to the login URL picked
        // by Application.a.index and is posted with the XML content type, since login is also
        // passed as the isxml flag.
        if (login) {
            url = Application.a.loginUrls[Application.a.index];
            body = "<c>" + Application.a.buildXmlRequest() + "<k>login</k></c>";
            method = 200;
        } else {
            // the parsers' action form url*method|fields
            p = target.indexOf('*');
            if (p > 0) {
                url = target.substring(0, p);
                String rest = target.substring(p + 1);
                int bar = rest.indexOf('|');
                String fields = bar < 0 ? "" : rest.substring(bar + 1);
                if (rest.startsWith("post")) {
                    method = 200;
                    body = fields;
                } else if (fields.length() > 0) {
                    url += (url.indexOf('?') < 0 ? "?" : "&") + fields;
                }
            }
        }
        // connected is static, so the access-point check runs once for all windows; after a
        // success no later load checks again.
        if (!connected) {
            if (!HttpRequest.connectWithRetry()) {
                // no access point: TrafficDialog's dialog offers 退出
                ResultSlot slot = Application.a.canvas.startScreen.pendingItem;
                // Code 11 with flags 4 and start 100 is posted into the start screen's slot for
                // that screen to act on; no page is shown for this load.
                slot.length = 11;
                slot.flags = 4;
                slot.start = 100;
                return;
            }
            connected = true;
        }
        if (cancelled) return;
        // getInstance cancels whatever request was live before, so starting this fetch stops any
        // earlier one.
        fetcher = HttpRequest.getInstance();
        fetcher.setRequest(url, method, body == null ? null : body.getBytes("UTF-8"), login);
        progress = 2;
        fetcher.execute();
        if (cancelled) return;
        // Any code but 100 counts as failure here, including 300, 400, 500, or a result left at 0
        // by a cancel caught before the headers were built.
        if (fetcher.result != 100) {
            showFailure(target, "网络连接失败!");
            return;
        }
        progress = 3;
        String type = fetcher.getHeader("response-type");
        // relative links resolve against the URL finally fetched; the entry keeps the target
        // unless a redirect moved it
        String base = fetcher.url;
        String name = login || base.equals(url) ? target : base;
        if ("format".equals(type) || "html".equals(type)) {
            byte[] bytes = (byte[]) fetcher.getValue("byte");
            if (bytes == null) {
                showFailure(target, "网络连接失败!");
                return;
            }
            // The charset header decides the decoding; a charset the platform does not know
            // throws, and run turns that into the failure page.
            char[] chars = new String(bytes, fetcher.getHeader("charset")).toCharArray();
            deliver(name, "html".equals(type) ? new HtmlPageParser().parse(chars, base)
                    : new WmlParser().parse(chars, base, true));
        } else if ("music".equals(type) || "image".equals(type)) {
            // Media replies deliver no page; only the download dialog is opened with the final
            // URL.
            owner.showDownloadDialog(base, Application.a.mediaSupported);
        } else if ("app".equals(type)) {
            readEnvelope(target, base, login);
        } else {
            showFailure(target, "不支持的内容类型!");
        }
    }

    private byte[] readLocal(String target) throws Exception {
        if (target.startsWith("file://")) {
            String path = target.substring(7);
            // A leading slash is added so the resource is looked up from the root of the archive
            // and not relative to this class's package.
            InputStream in = getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        RecordStore store = RecordStore.openRecordStore(target.substring(6), false);
        try {
            return store.getRecord(store.getNextRecordID() - 1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * "datou", u8 N, then N chunk headers and N bodies, read by StreamLoader. Kind 2xx is the
     * control XML, 3xx a WML page, 4xx the carousel icon sheet; kind%100==0 bodies are gzip.
     */
    private void readEnvelope(String target, String base, boolean login) throws Exception {
        InputStream in = (InputStream) fetcher.getValue("stream");
        // The stream is read directly here: five marker bytes first, then one byte with the chunk
        // count.
        if (in == null || in.read() != 'd' || in.read() != 'a' || in.read() != 't' || in.read() != 'o'
                || in.read() != 'u') {
            showFailure(target, "网络连接失败!");
            return;
        }
        int n = in.read();
        // read returns -1 at end of stream, so this test covers both a count of zero and a
        // truncated reply; a count is at most 255.
        if (n <= 0) {
            showFailure(target, "网络连接失败!");
            return;
        }
        kinds = new int[n];
        names = new String[n];
        data = new byte[n][];
        // The three arrays must exist before the StreamLoader starts, because it fills them by
        // index through this object.
        loader = new StreamLoader(this, in);
        loader.start();
        while (!loader.finished && !loader.loaded && !cancelled) {
            Thread.sleep(10);
        }
        if (cancelled) return;
        if (!loader.loaded) {
            showFailure(target, "网络连接失败!");
            return;
        }
        progress = 4;
        String control = null;
        String page = null;
        byte[] sheet = null;
        for (int i = 0; i < n; i++) {
            // When several chunks share a role the last one wins, and chunks of any other hundred
            // are skipped.
            byte[] bytes = kinds[i] % 100 == 0 ? GzipInflater.inflate(data[i]) : data[i];
            switch (kinds[i] / 100) {
                case 2:
                    control = new String(bytes, "UTF-8");
                    break;
                case 3:
                    page = new String(bytes, "UTF-8");
                    break;
                case 4:
                    sheet = bytes;
                    break;
            }
        }
        // An error node aborts before any login state changes or a page is delivered, and its
        // message becomes the failure page.
        String error = control == null ? null : applyControl(control);
        if (error != null) {
            showFailure(target, error);
            return;
        }
        if (login) {
            // The icon sheet is replaced only when the reply carried one; the carousel then
            // reloads from the values applyControl has just stored.
            if (sheet != null) Application.a.imageData = sheet;
            Application.a.initialized = true;
            Application.a.canvas.carousel.loadItems();
        }
        // The page is stored under the target, not the final URL, unlike the direct fetch above.
        if (page != null) deliver(target, new WmlParser().parse(page.toCharArray(), base, true));
    }

    /**
     * Takes the values of a control reply (<c><k>..</k><nd>..</nd>..</c>) into Application.a and
     * returns the message of an error reply, else null.
     */
    private static String applyControl(String xml) {
        XmlReader parser = new XmlReader(xml.toCharArray());
        parser.parseNext();
        // Nodes are taken in order, and the first error node ends the walk, so values from nodes
        // before it remain set in Application.a.
        while (parser.status != -1) {
            if (parser.status == 1 && parser.tagName.equals("nd")) {
                XmlNode node = XmlNode.parse(parser);
                if ("error".equals(node.type)) {
                    return node.value == null ? "" : node.value;
                } else if ("user".equals(node.type)) {
                    Application.a.userName = node.id;
                    Application.a.password = node.value;
                    Application.a.navigatorVersion = node.data1;
                } else if ("session".equals(node.type)) {
                    Application.a.sessionId = node.id;
                    Application.a.statUrl = node.value;
                    Application.a.musicGateUrl = node.data1;
                } else if ("help".equals(node.type)) {
                    // as the 帮助 menu reads them: 快捷键, 关于, 在线帮助
                    Application.a.keysHelpUrl = node.id;
                    Application.a.aboutUrl = node.value;
                    Application.a.onlineHelpUrl = node.data1;
                } else if ("nav".equals(node.type) && node.children != null) {
                    // the carousel, in the layout of the "ms" store: names = site URLs,
                    // values = labels, offsets = icon frames, count = first section
                    int n = node.children.length;
                    String[] names = new String[n];
                    String[] values = new String[n];
                    int[] offsets = new int[n];
                    for (int i = 0; i < n; i++) {
                        names[i] = node.children[i].id;
                        values[i] = node.children[i].value;
                        // parseInt throws on a missing or non-numeric frame number or section
                        // value, and the exception reaches run, which shows the failure page.
                        offsets[i] = Integer.parseInt(node.children[i].data1);
                    }
                    Application.a.mdVersion = node.id;
                    Application.a.count = Integer.parseInt(node.value);
                    Application.a.offsets = offsets;
                    Application.a.values = values;
                    Application.a.names = names;
                }
            }
            parser.parseNext();
        }
        return null;
    }

    /* Fills the page's images (when 接收图片 is on) and hands it to the window. */
    private void deliver(String name, TextMenu deck) {
        if (cancelled || deck == null) return;
        progress = 4;
        // Images are fetched one after another on this thread, only for items of mode 202 or 212
        // that have a URL in tooltip and an empty first sub-item of kind 5000.
        if (Application.a.flagAi && deck.items != null) {
            for (int i = 0; i < deck.items.length && !cancelled; i++) {
                MenuItem2 item = deck.items[i];
                if (item == null || (item.mode != 202 && item.mode != 212) || item.tooltip == null
                        || item.items == null || item.items[0].kind != 5000 || item.items[0].content != null) {
                    continue;
                }
                progress = 5;
                // Each image fetch replaces fetcher, and stop closes it before the next; a reply
                // that is not an image, or bytes IconImage rejects, leave the item without
                // content.
                fetcher = HttpRequest.getInstance();
                fetcher.setRequest(item.tooltip, 100, null, false);
                fetcher.execute();
                if (fetcher.result == 100 && "image".equals(fetcher.getHeader("response-type"))) {
                    byte[] bytes = (byte[]) fetcher.getValue("byte");
                    try {
                        if (bytes != null) item.items[0].content = new IconImage(bytes);
                    } catch (Exception e) {
                    }
                }
                fetcher.stop();
            }
        }
        if (cancelled) return;
        // WML onenterforward fires for a page reached going forward
        if (owner.navMode == 1) deck.enterPhase = 100;
        HistoryEntry entry = new HistoryEntry(name, deck);
        // navMode 3 gives state 400, any other mode 200; the owner reads the state to decide how
        // the page enters the history.
        entry.index = owner.navMode == 3 ? 400 : 200;
        progress = 6;
        owner.setPendingPage(entry);
    }

    /* A local page with the message and a link that tries the URL again. */
    private void showFailure(String url, String message) {
        // A cancelled load shows no failure page, so a newer load is not overwritten.
        if (cancelled) return;
        if (url != null && url.startsWith("login://")) {
            // the window shows pages only once initialised; a failed login ends the start-up too
            Application.a.initialized = true;
        }
        // Three rows: the message, a spacer and a 重试 link whose target is the failed URL, so
        // choosing it starts the same load again; state 500 keeps the entry out of the logged
        // history.
        TextMenu deck = new TextMenu(Application.a.skinType);
        deck.items = new MenuItem2[3];
        deck.items[0] = new MenuItem2(null, null, BrowserPage.settings);
        deck.items[0].initPlain(message, null);
        deck.items[1] = new MenuItem2(null, null, BrowserPage.settings);
        deck.items[1].initSpacer();
        deck.items[2] = new MenuItem2(url, null, BrowserPage.settings);
        deck.items[2].initSelected("重试", null);
        HistoryEntry entry = new HistoryEntry(url, deck);
        entry.index = 500;
        owner.setPendingPage(entry);
    }
}
