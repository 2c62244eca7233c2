/*
 * Runs one background job picked by an action code: 100 restores saved state from record stores at
 * startup, 500 posts usage statistics and parses an ad reply, and 600 downloads ad images and
 * hands the ads to the start screen and ticker. The static fields bubbleAds and fullScreenAd carry
 * parsed ads from a 500 run to a later 600 run, and each is set to null once applyAds has used it.
 * The fetcher field is shared with requestStop, so a stop requested from another thread can cancel
 * the HTTP request in flight. Each record loader reads the most recently added record of its store
 * and deletes the whole store when reading fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 加载数据线程
public final class LoadTask extends StoppableThread {

    /**
     * Job code fixed at construction; run handles 100, 500 and 600, and any other value only
     * reaches the shared cleanup at the end of run.
     */
    int action;

    /**
     * Kept in a field, not a local, so requestStop can cancel it from another thread; run and
     * downloadImage assign it, and run's cleanup releases it.
     */
    private HttpRequest fetcher;

    // 常驻广告: [0] data1, [1] 条目数组
    private static Object[] bubbleAds;
    // 全屏广告: [0] value, [1] 图片地址, [2] 链接数组
    private static Object[] fullScreenAd;

    /**
     * Only stores the job code; no work happens until the thread runs.
     */
    public LoadTask(int action) {
        this.action = action;
    }

    /**
     * Raises the stop flag first, so loops that poll isStopRequested end, and then cancels any
     * live request. The field is copied to a local so it cannot turn null between the check and
     * the cancel call if run clears it at the same moment.
     */
    public final void requestStop() {
        super.requestStop();
        HttpRequest current = fetcher;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Every break out of the switch reaches the cleanup below it, so a job that ends early still
     * releases its request.
     */
    public final void run() {
        switch (action) {
            case 100:
                // Start time used to pad the whole load to at least 3 seconds.
                long loadStartTime = System.currentTimeMillis();

                // 加载 ms 记录
                loadMsRecord();
                // 加载 us 记录
                loadUsRecord();
                // 加载 key 记录
                loadKeyRecord();
                // 加载 out 记录
                loadOutRecord();
                // 加载 co 记录
                loadCoRecord();
                // 读取并重写 su 记录
                saveSuRecord();
                // 加载 hi 记录
                loadHiRecord();
                // 加载 bo 记录
                loadBoRecord();

                // 导航数据已存在时重新加载
                if (Application.a.names != null) {
                    // names is filled by loadMsRecord, which runs first, so this branch depends on
                    // that store having held a readable record.
                    Application.a.canvas.carousel.loadItems();
                    Application.a.initialized = true;
                }

                // 加载过程至少持续 3 秒
                if (System.currentTimeMillis() - loadStartTime < 3000) {
                    try {
                        Thread.sleep(3000 - (System.currentTimeMillis() - loadStartTime));
                    } catch (InterruptedException ex) {
                    }
                }

                // 上次客户端异常退出时提示用户
                if (Application.a.flagS) {
                    // flagS was set by saveSuRecord a few steps earlier, from the value the
                    // previous run left behind.
                    Application.a.canvas.startScreen.showMessage("\u63d0\u793a:\u7cfb\u7edf\u68c0\u6d4b\u4e0a\u6b21\u5ba2\u6237\u7aef\u5f02\u5e38\u9000\u51fa\uff0c\u53ef\u80fd\u5bfc\u81f4\u90e8\u5206\u4fe1\u606f\u4e22\u5931!", false);
                }
                Application.a.currentState = 1;

                // 加载完成后的跳转
                ResultSlot resultSlot = Application.a.canvas.startScreen.pendingItem;
                if (Application.a.names != null) {
                    resultSlot.flags = 2;
                    resultSlot.length = 2;
                } else {
                    resultSlot.flags = 15;
                    resultSlot.payload = "login://login";
                    resultSlot.length = 3;
                }

                resultSlot.start = 100;
                break;

            case 500:
                // Without a statUrl or token nothing is sent, but the ad flag check after this
                // block still runs.
                if (Application.a.statUrl != null || Application.a.tokenValue != null) {
                    // The stop flag is polled between each costly step, so a stop leaves the job
                    // without sending anything.
                    if (isStopRequested()) {
                        break;
                    }
                    // Built as <c>, the output of buildXmlRequest, <k>stat</k>, then one <nd> of
                    // type statistic holding the encoded user name, closed by </nd></c>.
                    StringBuffer requestBuffer = new StringBuffer();
                    requestBuffer.append("<c>");
                    requestBuffer.append(Application.a.buildXmlRequest());

                    // Usage statistics
                    requestBuffer.append("<k>stat</k>")
                            .append("<nd><type>statistic</type>")
                            .append("<id>").append(UrlUtil.encodeValue(Application.a.userName)).append("</id>");

                    // Elapsed time per entry
                    if (Application.a.timestamps != null) {
                        // Example with two timestamps: <nds><nums>2</nums> followed by two <nd>
                        // entries, each pairing cacheNames[idx] in data1 with the milliseconds
                        // elapsed since timestamps[idx] in data2. cacheNames is indexed by the
                        // same idx, so it must be at least as long as timestamps.
                        requestBuffer.append("<nds><nums>").append(Application.a.timestamps.length).append("</nums>");
                        for (int idx = 0; idx < Application.a.timestamps.length; idx++) {
                            requestBuffer.append("<nd><data1>");
                            requestBuffer.append(UrlUtil.encodeValue(Application.a.cacheNames[idx]));
                            requestBuffer.append("</data1>")
                                    .append("<data2>").append(System.currentTimeMillis() - Application.a.timestamps[idx]).append("</data2>")
                                    .append("</nd>");
                        }
                        requestBuffer.append("</nds>");
                    }
                    requestBuffer.append("</nd></c>");
                    if (isStopRequested()) {
                        break;
                    }
                    // Assigned to the field before the request starts so that requestStop can
                    // cancel it.
                    fetcher = HttpRequest.getInstance();
                    if (isStopRequested()) {
                        break;
                    }
                    byte[] contentData = null;
                    try {
                        // If UTF-8 encoding throws, contentData stays null and is passed on as
                        // null.
                        contentData = requestBuffer.toString().getBytes("UTF-8");
                    } catch (Exception ex3) {
                    }
                    // statUrl wins over the token when both are set.
                    fetcher.setRequest((Application.a.statUrl == null ? Application.a.tokenValue : Application.a.statUrl), 200, contentData, true);
                    if (isStopRequested()) {
                        break;
                    }
                    fetcher.execute();
                    // Only a result of 100 with a response-type header of "app" goes on; any other
                    // reply breaks out, which also skips the clearing of timestamps, cacheNames
                    // and the token below, so they are kept for the next run.
                    if (fetcher.result != 100 ||
                            fetcher.getHeader("response-type") == null || !fetcher.getHeader("response-type").equals("app")) {
                        break;
                    }
                    Object streamObj = fetcher.getValue("stream");
                    if (isStopRequested()) {
                        break;
                    }
                    if (streamObj != null) {
                        InputStream inputStream = (InputStream) streamObj;
                        int chunkCount;
                        // 响应头 "datou"
                        try {
                            // The body must start with the five bytes "datou"; any mismatch or
                            // read error ends the job.
                            if (inputStream.read() != 'd' || inputStream.read() != 'a' ||
                                    inputStream.read() != 't' || inputStream.read() != 'o' ||
                                    inputStream.read() != 'u') {
                                break;
                            }
                        } catch (Exception ex6) {
                            break;
                        }
                        try {
                            // One byte giving the chunk count; read() gives -1 at end of stream,
                            // which the check below treats like zero. Only whether it is positive
                            // matters, since only the first chunk is read.
                            chunkCount = inputStream.read();
                        } catch (Exception ex7) {
                            chunkCount = 0;
                        }
                        if (chunkCount <= 0) {
                            break;
                        }
                        int kind;
                        int start;
                        int end;
                        try {
                            kind = StreamIo.readInt(inputStream);
                            // The first chunk's kind. Only 200 to 299 pass this check;
                            // its last two digits later choose the decoding, so 200 is
                            // gzip-inflated and 201 is read as plain UTF-8.
                            if (kind / 100 != 2) {
                                break;
                            }
                            // The chunk's name string is read to advance the stream and is not
                            // kept.
                            StreamIo.readString(inputStream);
                            start = StreamIo.readInt(inputStream);
                            end = StreamIo.readInt(inputStream);
                        } catch (Exception ex5) {
                            break;
                        }
                        // Length is end minus start; for example start 0 and end 5000 means 5000
                        // bytes must follow, and end not above start ends the job.
                        if (end <= start) {
                            break;
                        }

                        // Done in long so the difference cannot overflow: start -2000000000 and
                        // end 2000000000 give 4000000000, which does not fit in an int.
                        long expectedLength = (long) end - (long) start;
                        if (isStopRequested()) {
                            break;
                        }

                        // 按实际收到的数据逐块读取
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        // Reads at most 1024 bytes per call, capped at what is still missing; for
                        // 2500 expected bytes a stream that fills each request returns 1024, 1024,
                        // then 452.
                        byte[] chunk = new byte[1024];
                        long offset = 0;
                        try {
                            while (offset < expectedLength && !isStopRequested()) {
                                int count = inputStream.read(chunk, 0, (int) Math.min((long) chunk.length, expectedLength - offset));
                                if (count < 0) {
                                    break;
                                }
                                received.write(chunk, 0, count);
                                offset += count;
                            }
                        } catch (Exception ex5) {
                        }

                        byte[] buffer = null;
                        // Only a complete body is kept; end of stream, a stop or a read error
                        // leave offset short of expectedLength, so buffer stays null and the job
                        // ends.
                        if (offset == expectedLength) {
                            buffer = received.toByteArray();
                        }
                        received = null;

                        if (buffer == null) {
                            break;
                        }

                        // 累计流量
                        Application.a.lastUpdateTime += buffer.length;

                        String response = null;
                        // A failed inflate or decode leaves response null, which ends the job
                        // below.
                        try {
                            if (kind % 100 == 0) {
                                buffer = GzipInflater.inflate(buffer);
                            }
                            response = new String(buffer, "UTF-8");
                        } catch (Exception ex6) {
                        }
                        if (response == null) {
                            break;
                        }
                        // Fills the static ad holders; the images are only fetched later by a 600
                        // run.
                        parseAdResponse(response);
                    }
                    // Reached only after a successful stats exchange, whether or not the stream
                    // value was present.
                    Application.a.timestamps = null;
                    Application.a.cacheNames = null;

                    // With no statUrl the token is dropped after one use, so a later run with
                    // neither value skips the request entirely.
                    if (Application.a.statUrl == null) {
                        Application.a.tokenValue = null;
                    }
                }
                // Set whenever either holder has ads, including ads parsed by an earlier run that
                // no 600 run has used yet.
                if (bubbleAds != null || fullScreenAd != null) {
                    SettingsScreen.pendingLoadFlags[1] = true;
                }
                break;

            case 600:
                // Uses whatever the last 500 run parsed; with nothing parsed it does nothing.
                applyAds();
                break;

            default:
                break;
        }
        // requestStop also cancels any request still held, and stop then releases it before the
        // field is cleared.
        requestStop();
        if (fetcher != null) {
            fetcher.stop();
            fetcher = null;
        }
        System.gc();
    }

    /**
     * Walks the reply token by token, where status 1 marks a start tag, status 3 an end tag and -1
     * the end of input. After a <k> start tag the next token must have status 2 and the tag name
     * "adver"; otherwise parsing ends without touching the ad fields. Each <nd> element becomes an
     * XmlNode whose type picks which ad holder it fills.
     */
    private static void parseAdResponse(String responseText) {
        XmlReader parser = new XmlReader(responseText.toCharArray());
        // The first token is used up before the loop, and the loop advances again before each
        // check.
        parser.parseNext();

        while (parser.status != -1) {
            parser.parseNext();
            if (parser.status == 1) { // 起始标签
                if (parser.tagName.equals("k")) {
                    parser.parseNext();
                    if (parser.status != 2) {
                        break;
                    }
                    if (!parser.tagName.equals("adver")) {
                        return;
                    }
                }
                if (parser.tagName.equals("nd")) {
                    XmlNode node = XmlNode.parse(parser);
                    // A later fullad node replaces an earlier one, because a new array is built
                    // each time.
                    if (node.type.equals("fullad")) {
                        // 全屏广告
                        fullScreenAd = new Object[3];
                        fullScreenAd[0] = node.value;
                        // data1 = image src
                        fullScreenAd[1] = node.data1;
                        // child nodes = links
                        if (node.children != null) {
                            // Each link becomes {id, data1, data2}, the three arguments applyAds
                            // later passes to addItem.
                            Object[] items = new Object[node.children.length];
                            for (int idx = 0; idx < items.length; idx++) {
                                String[] str = new String[3];
                                str[0] = node.children[idx].id;
                                str[1] = node.children[idx].data1;
                                str[2] = node.children[idx].data2;
                                items[idx] = str;
                            }
                            fullScreenAd[2] = items;
                        }
                    } else if (node.type.equals("statead")) {
                        // 常驻广告
                        bubbleAds = new Object[2];
                        bubbleAds[0] = node.data1;
                        // A statead node without children returns at once, leaving bubbleAds[1]
                        // null and any later nodes unread; applyAds then just clears bubbleAds.
                        if (node.children == null) {
                            return;
                        }

                        Object[] items = new Object[node.children.length];
                        for (int idx = 0; idx < items.length; idx++) {
                            // Slot 3 starts as an image address and is replaced by the downloaded
                            // Image in applyAds; slot 4 records whether that swap has happened.
                            Object[] bubble = new Object[5];
                            // "0" = text, "1" = image and text, other = image
                            bubble[0] = node.children[idx].type;
                            bubble[1] = node.children[idx].id;
                            // text
                            bubble[2] = node.children[idx].value;
                            // image src
                            bubble[3] = node.children[idx].data1;
                            // is downloaded ?
                            bubble[4] = new Boolean(false);
                            items[idx] = bubble;
                        }
                        bubbleAds[1] = items;
                    }
                    System.gc();
                }
            } else if (parser.status == 3 && parser.tagName.equals("c")) { // 结束标签
                return;
            }
        }
    }

    /**
     * Handles the full-screen ad first, then the bubbles, and sets each holder to null once it has
     * been used so a later run does not show it again. A stop returns early and leaves the
     * remaining state in place; bubbles whose flag is already true are not downloaded again on a
     * later run.
     */
    private void applyAds() {
        if (isStopRequested()) {
            return;
        }
        // 全屏广告
        if (fullScreenAd != null) {
            if (isStopRequested()) {
                return;
            }
            // Needs both the value and the image address; otherwise the ad is dropped without
            // being shown.
            if (fullScreenAd[0] != null && fullScreenAd[1] != null) {
                Image image = downloadImage((String) fullScreenAd[1]);
                // The address is cleared once a download has been tried; image may be null if it
                // failed and is still passed to showOverlay.
                fullScreenAd[1] = null;

                if (fullScreenAd[2] != null) {
                    Object[] obj = (Object[]) fullScreenAd[2];
                    // Links are added in order up to the first null entry.
                    for (int idx = 0; idx < obj.length; idx++) {
                        if (obj[idx] == null) {
                            break;
                        }
                        String[] values = (String[]) obj[idx];
                        Application.a.canvas.startScreen.addItem(values[0], values[1], values[2]);
                    }
                    // The overlay is shown only when the ad came with a link array.
                    Application.a.canvas.startScreen.showOverlay(image, (String) fullScreenAd[0]);
                }
            }
            fullScreenAd = null;
            System.gc();
        }

        // 常驻广告
        if (bubbleAds != null) {
            if (bubbleAds[1] != null) {
                Object[] items = (Object[]) bubbleAds[1];
                // 先下载全部图片
                for (int idx = 0; idx < items.length; idx++) {
                    if (items[idx] == null) {
                        bubbleAds = null;
                        return;
                    }

                    Object[] obj = (Object[]) items[idx];
                    // Skips entries with no address or whose image has already been fetched.
                    if (obj[3] != null && (Boolean) obj[4] == false) {
                        if (isStopRequested()) {
                            return;
                        }
                        obj[3] = downloadImage((String) obj[3]);
                    }
                    // Marked done even when there was no address or the download failed, in which
                    // case slot 3 is now null.
                    obj[4] = new Boolean(true);
                }
                // Second pass builds one Bubble per entry with its id; a null type drops all
                // bubbles before setBubbles is reached.
                Bubble[] bubbleItems = new Bubble[items.length];
                for (int idx = 0; idx < items.length; idx++) {
                    Object[] item = (Object[]) items[idx];
                    bubbleItems[idx] = new Bubble(null, (String) item[1]);
                    if (item[0] == null) {
                        bubbleAds = null;
                        return;
                    }
                    // show text
                    if (item[0].equals("0")) {
                        // Type "0" shows only the text in slot 2.
                        bubbleItems[idx].setTextContent((String) item[2]);
                    } else if (item[0].equals("1")) {
                        // show image and text
                        IconImage targetImage = null;
                        // A IconImage that cannot be built is passed on as null instead of
                        // failing the bubble.
                        try {
                            targetImage = (item[3] == null ? null : new IconImage((Image) item[3]));
                        } catch (Exception ex1) {
                        }
                        bubbleItems[idx].setImageLabel(targetImage, (String) item[2]);
                    } else {
                        // show image
                        IconImage targetImage = null;
                        try {
                            targetImage = (item[3] == null ? null : new IconImage((Image) item[3]));
                        } catch (Exception ex1) {
                        }
                        bubbleItems[idx].setImage(targetImage);
                    }
                }
                // The ticker gets the full set only after every entry has been built.
                Application.a.canvas.ticker.setBubbles(bubbleItems);
            }
            bubbleAds = null;
        }
    }

    /**
     * Returns null when the address is null, a stop is requested, the result is not 100, the
     * response-type is not "image", no "byte" value is present, or the bytes cannot be decoded.
     * The fetcher is released here only on the path that reaches the byte data; on earlier null
     * returns it stays in the field until run's cleanup.
     */
    private Image downloadImage(String imageUrl) {
        if (imageUrl == null) {
            return null;
        }
        Object result;
        fetcher = HttpRequest.getInstance();
        if (isStopRequested()) {
            return null;
        }
        fetcher.setRequest(imageUrl, 100, null, true);
        if (isStopRequested()) {
            return null;
        }
        fetcher.execute();
        if (fetcher.result != 100) {
            return null;
        }
        if (!"image".equals(fetcher.getHeader("response-type"))) {
            return null;
        }
        result = fetcher.getValue("byte");
        if (result == null) {
            return null;
        }
        fetcher.stop();
        fetcher = null;
        byte[] resultData = (byte[]) result;
        Image targetImage = null;
        try {
            targetImage = Image.createImage(resultData, 0, resultData.length);
        } catch (Exception ex1) {
        }
        System.gc();
        return targetImage;
    }

    /**
     * Without key-map images a fixed set of seven codes is used; otherwise the saved int array is
     * used. An empty store leaves the current codes unchanged, and a failed read deletes the store
     * and also leaves them unchanged.
     */
    private void loadKeyRecord() {
        if (!Application.a.useKeyMapImages) {
            // 默认按键码
            Application.a.setKeyCodes(new int[]{-6, -2, -5, -7, -1, -3, -4});
        } else {
            RecordStore store = null;
            ByteArrayInputStream data = null;
            try {
                store = RecordStore.openRecordStore("key", true, RecordStore.AUTHMODE_ANY, false);
                if (store.getNumRecords() < 1) {
                    return;
                }
                // The newest record has ID getNextRecordID() - 1, the pattern shared by every
                // loader below.
                data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
                Application.a.setKeyCodes(StreamIo.readIntArray(data));
            }
            // clear
            catch (Throwable ex) {
                deleteStore(store, "key");
            }
            finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    if (data != null) {
                        data.close();
                    }
                } catch (Exception exp) {
                }
            }
        }
    }

    // 加载用户信息
    private void loadUsRecord() {
        // Restores login data and the navigator version; the version is kept only when it is
        // non-empty and the na store has records.
        RecordStore store = null;
        ByteArrayInputStream data = null;

        // Checked before the us store is opened, because hasNaRecord opens and closes the na store
        // itself.
        boolean hasNa = hasNaRecord();

        try {
            store = RecordStore.openRecordStore("us", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                return;
            }
            data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
            // Fields are read in the order they were written, and a failure part way through
            // leaves the fields already read in place.
            Application.a.userName = StreamIo.readString(data);
            Application.a.password = StreamIo.readString(data);
            Application.a.loginUrls = StreamIo.readStringArray(data);
            Application.a.navigatorVersion = StreamIo.readString(data);
        }
        // clear
        catch (Throwable ex) {
            deleteStore(store, "us"); // 清除错误记录
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (data != null) {
                    data.close();
                }
            } catch (Exception exp) {
            }
        }
        // 只有 na 记录存在时才保留
        if (Application.a.navigatorVersion == null || Application.a.navigatorVersion.length() <= 0 || !hasNa) {
            Application.a.navigatorVersion = null;
        } else {
            Application.a.loaded = true;
        }
    }

    // check whether the "na" record store has records
    private boolean hasNaRecord() {
        // Opening with create set to true makes an empty na store when none exists, so a missing
        // store also answers false.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("na", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                return false;
            }
            return true;
        }
        // clear this record
        catch (Throwable ignored) {
            deleteStore(store, "na");
            return false;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Reads eleven fields in a fixed order. If one throws, the fields read before it keep their
     * new values while the store is deleted; for example, a failure at labels still leaves names
     * set, and run later tests names.
     */
    private void loadMsRecord() {
        RecordStore store = null;
        ByteArrayInputStream data = null;
        try {
            store = RecordStore.openRecordStore("ms", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                return;
            }
            data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
            Application.a.mdVersion = StreamIo.readString(data);
            Application.a.imageData = StreamIo.readBytes(data);
            Application.a.count = StreamIo.readInt(data);
            Application.a.names = StreamIo.readStringArray(data);
            Application.a.values = StreamIo.readStringArray(data);
            Application.a.offsets = StreamIo.readIntArray(data);
            Application.a.seVersion = StreamIo.readString(data);
            Application.a.resourceData = StreamIo.readBytes(data);
            Application.a.sizes = StreamIo.readIntArray(data);
            Application.a.labels = StreamIo.readStringArray(data);
            Application.a.hints = StreamIo.readStringArray(data);
        } catch (Throwable ex) {
            deleteStore(store, "ms");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exp) {
                }
            }
            if (data != null) {
                try {
                    data.close();
                } catch (Exception exp) {
                }
            }

        }
    }

    private void loadOutRecord() {
        RecordStore store = null;
        ByteArrayInputStream data = null;
        try {
            store = RecordStore.openRecordStore("out", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                return;
            }
            data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
            // The first int is a month; only a record saved in the current month restores
            // lastSaveTime. For example, stored month 3 in month 4 leaves lastSaveTime unchanged.
            if (StreamIo.readInt(data) == Clock.getInstance().month) {
                Application.a.lastSaveTime = StreamIo.readInt(data);
            }
        } catch (Throwable ex) {
            deleteStore(store, "out");
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (data != null) {
                    data.close();
                }
            } catch (Exception exp) {
            }
        }
    }

    private void loadHiRecord() {
        RecordStore store = null;
        ByteArrayInputStream data = null;
        try {
            store = RecordStore.openRecordStore("hi", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                return;
            }
            data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
            // The hi store is parsed with true, while loadBoRecord passes false for the bo store.
            Application.a.canvas.listPanel.parseEntries(true, StreamIo.readString(data));
        } catch (Throwable ex) {
            deleteStore(store, "hi");
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (data != null) {
                    data.close();
                }
            } catch (Exception exp) {
            }
        }
    }

    private void loadBoRecord() {
        RecordStore store = null;
        ByteArrayInputStream data = null;
        try {
            store = RecordStore.openRecordStore("bo", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                return;
            }
            data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
            Application.a.canvas.listPanel.parseEntries(false, StreamIo.readString(data));
        } catch (Throwable ex) {
            deleteStore(store, "bo");
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (data != null) {
                    data.close();
                }
            } catch (Exception exp) {
            }
        }
    }

    // 加载设置，没有记录或读取失败时使用默认设置
    private void loadCoRecord() {
        // An empty store or any failed read calls initialize; after a failure the store is also
        // deleted so the next start begins empty.
        RecordStore store = null;
        ByteArrayInputStream data = null;
        try {
            store = RecordStore.openRecordStore("co", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() < 1) {
                Application.a.initialize();
                return;
            }
            data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
            Application.a.platformCopy = StreamIo.readString(data);
            Application.a.reconnectOnTimeout = StreamIo.readBoolean(data);
            Application.a.flagAd = StreamIo.readBoolean(data);
            // effectEnabled is not stored; it is always the opposite of flagAd.
            Application.a.effectEnabled = !Application.a.flagAd;
            Application.a.flagAf = StreamIo.readBoolean(data);

            Application.a.screenMode = StreamIo.readInt(data);
            // Called right after screenMode is set and before the layout mode is applied.
            BrowserScreen.updateFont();
            Application.a.setLayoutMode(StreamIo.readInt(data));

            Application.a.flagAi = StreamIo.readBoolean(data);
            Application.a.showTips = StreamIo.readBoolean(data);
            Application.a.flagAq = StreamIo.readBoolean(data);

            Application.a.memoryLimit = StreamIo.readInt(data);
            Application.a.segmentedMusic = StreamIo.readBoolean(data);


            Application.a.touchX = StreamIo.readInt(data);
            Application.a.touchY = StreamIo.readInt(data);
            Application.a.flagAm = StreamIo.readBoolean(data);
            Application.a.playerKeysUsed = StreamIo.readBoolean(data);
            Application.a.flagAo = StreamIo.readBoolean(data);
            Application.a.loadSkin(StreamIo.readInt(data));
            // showTips is forced off when touchX and touchY are both 2 and flagAm, playerKeysUsed and flagAo
            // are all set.
            if (Application.a.touchX == 2 && Application.a.touchY == 2 && Application.a.flagAm && Application.a.playerKeysUsed && Application.a.flagAo) {
                Application.a.showTips = false;
            }
            // These fields are read after the showTips override above, so it sees only the flags
            // read before it.
            Application.a.musicRelay = StreamIo.readBoolean(data);
            Application.a.maxWindows = StreamIo.readInt(data);
            Application.a.pagesPerWindow = StreamIo.readInt(data);

            Application.a.bufferTipShown = StreamIo.readBoolean(data);
        } catch (Throwable ex) {
            Application.a.initialize();
            deleteStore(store, "co");
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (data != null) {
                    data.close();
                }
            } catch (Exception exp) {
            }
        }
    }

    // 读取并重写 su 记录，用于检测上次是否异常退出
    private void saveSuRecord() {
        // flagS becomes true exactly when the newest stored value is 0. The store is then rebuilt
        // with one record holding 0, and an empty store leaves flagS unchanged and just gets that
        // record.
        RecordStore store = null;
        ByteArrayInputStream data = null;
        ByteArrayOutputStream stream = null;
        try {
            store = RecordStore.openRecordStore("su", true, RecordStore.AUTHMODE_ANY, false);
            if (store.getNumRecords() > 0) {
                data = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
                // 记录值仍为 0 时 flagS 为 true
                Application.a.flagS = (StreamIo.readInt(data) == 0);

                // The store must be closed before deleteRecordStore, which fails on a store that
                // is still open; it is then reopened with create set to true to receive the new
                // record.
                store.closeRecordStore();
                data.close();
                data = null;

                RecordStore.deleteRecordStore("su");
                store = RecordStore.openRecordStore("su", true, RecordStore.AUTHMODE_ANY, false);
            }
            stream = new ByteArrayOutputStream();
            StreamIo.writeInt(0, stream);
            byte[] data2 = stream.toByteArray();
            store.addRecord(data2, 0, data2.length);
        } catch (Throwable ex) {
            deleteStore(store, "su");
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (data != null) {
                    data.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Closes, then deletes by name, and ignores errors in each step; store may be null when
     * opening failed, and in that case only the delete is tried.
     */
    static void deleteStore(RecordStore store, String name) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }
}
