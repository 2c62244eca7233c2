/*
 * Downloads an audio stream on its own thread and feeds it to a MusicPlayer as a series of
 * in-memory players. When musicGateUrl is set and either musicRelay is on or the url is unmarked,
 * it first posts an XML request to that gate and reads a framed, possibly compressed reply whose
 * musicurl node replaces the stream URL. It then reads frames from a MusicConnection opened at
 * bytesLoaded and collects them in buffer. Each time buffer passes memoryLimit, or the stream
 * ends, it turns buffer into a Player for the controller. Stopping is cooperative: run checks
 * isStopRequested between steps, requestStop cancels blocking I/O, and every path ends in the
 * cleanup after the labelled block.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;

public final class MusicLoader extends StoppableThread {
    private MusicPlayer controller;
    private MusicConnection reader;
    private String url;
    private String streamUrl;
    /**
     * Stream position already handed to players, plus any bytes that readHeader skipped;
     * MusicPlayer.stopDownload reads it to resume from there.
     */
    long bytesLoaded;
    private int bufferSize;
    /**
     * Holds frames not yet turned into a player; bufferSize counts the bytes in use.
     */
    private byte[] buffer;
    private HttpRequest connection;

    public MusicLoader(MusicPlayer controller, String url, long bytesLoaded) {
        this.controller = controller;
        this.url = url;
        this.bytesLoaded = bytesLoaded;
    }

    public final void run() {
        MusicLoader self = this;
        // Frame reader over self.reader, the MusicConnection field, which this local variable
        // shadows.
        Mp3FrameReader reader;
        byte[] frameData;
        // Every break loading leaves the whole block, so a failed gate exchange ends the run
        // without streaming the original url.
        loading:
        {
            if (!isStopRequested()) {
                boolean playable = false;
                // The first character of url is a marker and is always stripped; "Y" sets playable.
                if (url.startsWith("Y")) {
                    playable = true;
                }

                url = url.substring(1);
                // The gate is used only when configured, and then only if musicRelay is set or the url
                // is unmarked.
                if (Application.a.musicGateUrl != null && (Application.a.musicRelay || !playable)) {
                    if (!Application.a.musicRelay && !playable) {
                        Application.a.canvas.startScreen.showMessage("\u63d0\u793a:\u9047\u5230\u4e86\u624b\u673a\u4e0d\u652f\u6301\u7684\u97f3\u4e50\u683c\u5f0f,\u81ea\u52a8\u542f\u7528\u97f3\u4e50\u4e2d\u8f6c!", true);
                    }

                    connection = HttpRequest.getInstance();
                    StringBuffer request = new StringBuffer();
                    // Body: a c element that wraps the output of buildXmlRequest and an nd element
                    // whose value is the url-encoded url.
                    request.append("<c>");
                    request.append(Application.a.buildXmlRequest());
                    request.append("<k>excep</k><nd><type>exception</type><id>music</id><value>");
                    request.append(UrlUtil.encodeValue(url));
                    request.append("</value><data1>low</data1></nd></c>");
                    byte[] body = null;

                    try {
                        body = request.toString().getBytes("UTF-8");
                    } catch (Exception ex) {
                    }

                    connection.setRequest(Application.a.musicGateUrl, 200, body, true);
                    if (self.isStopRequested()) {
                        break loading;
                    }

                    self.connection.execute();

                    if (self.isStopRequested()) {
                        break loading;
                    }

                    // Only result 100 with response-type app is accepted; the connection is
                    // stopped and cleared here, so cleanup does not stop it again.
                    if (self.connection.result != 100 || self.connection.getHeader("response-type") == null || !self.connection.getHeader("response-type").equals("app")) {
                        self.connection.stop();
                        self.connection = null;
                        break loading;
                    }

                    Object stream = self.connection.getValue("stream");
                    if (self.isStopRequested() || stream == null) {
                        break loading;
                    }

                    InputStream inputStream = (InputStream) stream;

                    // the response has to start with a fixed five-byte signature
                    try {
                        if (inputStream.read() != 'd' || inputStream.read() != 'a' || inputStream.read() != 't' || inputStream.read() != 'o' || inputStream.read() != 'u') {
                            break loading;
                        }
                    } catch (Exception e) {
                        break loading;
                    }

                    int entryCount = 0;
                    try {
                        // One byte; only its sign matters, and only the first entry is read.
                        entryCount = inputStream.read();
                    } catch (Exception ignored) {
                    }
                    // A zero entry count ends loading, and so does end of stream, where read()
                    // returns -1.
                    if (entryCount <= 0) {
                        break loading;
                    }

                    int statusCode;
                    int rangeStart;
                    int rangeEnd;

                    try {
                        statusCode = StreamIo.readInt(inputStream);
                        // Only 2xx codes pass: 200 and 206 do, 302 does not.
                        if (statusCode / 100 != 2) {
                            break loading;
                        }
                        // skip the message string
                        StreamIo.readString(inputStream);
                        rangeStart = StreamIo.readInt(inputStream);
                        rangeEnd = StreamIo.readInt(inputStream);
                    } catch (Exception e) {
                        break loading;
                    }
                    // Subtracting in long cannot overflow; rangeStart 10 and rangeEnd 4010 give a
                    // 4000-byte payload.
                    long payloadLength = (long) rangeEnd - rangeStart;
                    if (payloadLength <= 0L || payloadLength > Integer.MAX_VALUE) {
                        break loading;
                    }
                    byte[] payload;
                    try {
                        payload = new byte[(int) payloadLength];
                    } catch (OutOfMemoryError e) {
                        break loading;
                    }
                    if (self.isStopRequested()) {
                        break loading;
                    }
                    int offset = 0;
                    try {
                        // Ends when the array is full, at end of stream or on stop; any short read
                        // makes the payload be discarded below.
                        while (offset < payload.length) {
                            if (self.isStopRequested()) {
                                break;
                            }
                            int read = inputStream.read(payload, offset, payload.length - offset);
                            if (read < 0) {
                                break;
                            }
                            offset += read;
                        }
                    } catch (Exception ignored) {
                    }
                    if (offset != payload.length) {
                        payload = null;
                    }
                    if (payload == null) {
                        break loading;
                    }

                    // Adds the payload size to lastUpdateTime as a byte count.
                    Application.a.lastUpdateTime += payload.length;
                    String responseContent = null;

                    try {
                        // Codes divisible by 100 mark a compressed body: 200 is inflated, while
                        // 206 is decoded as it is.
                        if (statusCode % 100 == 0) {
                            payload = GzipInflater.inflate(payload);
                        }
                        // If inflating yields null, nothing is parsed and the plain url is used.
                        if (payload != null) {
                            responseContent = new String(payload, "UTF-8");
                        }
                    } catch (Exception ex) {
                        break loading;
                    }

                    if (responseContent != null) {
                        if (self.isStopRequested()) {
                            break loading;
                        }
                        self.parseMusicUrl(responseContent);
                    }
                    System.gc();
                }

                if (!self.isStopRequested()) {
                    // With no gate, or no musicurl in its reply, the url is streamed with its
                    // marker stripped.
                    if (self.streamUrl == null) {
                        self.streamUrl = self.url;
                    }

                    // Opened at bytesLoaded, so a restart after stopDownload continues where the
                    // data of the last player ended.
                    self.reader = new MusicConnection(self.controller, self.streamUrl, self.bytesLoaded);
                    reader = new Mp3FrameReader(self.reader);
                    int skipped = reader.readHeader();
                    if (!self.isStopRequested()) {
                        if (skipped < 0) {
                            self.controller.fail();
                        } else {
                            // Counting the bytes that readHeader skipped keeps bytesLoaded a
                            // stream position.
                            self.bytesLoaded += skipped;
                            if (!self.isStopRequested()) {
                                while (!self.isStopRequested()) {
                                    frameData = reader.readFrame();
                                    if (self.isStopRequested()) {
                                        break;
                                    }

                                    // A null frame ends the stream: whatever is buffered becomes
                                    // the last player, and downloadDone makes stopDownload only
                                    // free the slot.
                                    if (frameData == null) {
                                        self.controller.onBufferProgress(100);
                                        if (!self.startPlayerFromBuffer()) {
                                            self.controller.fail();
                                            break;
                                        }

                                        self.controller.downloadDone = true;
                                        self.controller.stopDownload();
                                        break;
                                    }

                                    if (self.buffer == null) {
                                        // Allocated lazily at memoryLimit bytes;
                                        // startPlayerFromBuffer drops it, so each new chunk
                                        // allocates again.
                                        self.buffer = new byte[Application.a.memoryLimit];
                                    }

                                    // Grows to the exact size: memoryLimit 1000, bufferSize 990
                                    // and a 20-byte frame give a 1010-byte array, which then
                                    // triggers a hand-off, so a chunk exceeds memoryLimit by at
                                    // most one frame.
                                    if (self.bufferSize + frameData.length > Application.a.memoryLimit) {
                                        byte[] newBuffer = new byte[self.bufferSize + frameData.length];
                                        System.arraycopy(self.buffer, 0, newBuffer, 0, self.bufferSize);
                                        self.buffer = newBuffer;
                                    }

                                    System.arraycopy(frameData, 0, self.buffer, self.bufferSize, frameData.length);
                                    self.bufferSize += frameData.length;
                                    // Can pass 100 just before a hand-off, for example 1010 * 100
                                    // / 1000 = 101; onBufferProgress shows it only while the
                                    // controller is in state 40.
                                    self.controller.onBufferProgress(self.bufferSize * 100 / Application.a.memoryLimit);
                                    // The test is strictly greater, so a buffer exactly at
                                    // memoryLimit waits for one more frame.
                                    if (self.bufferSize > Application.a.memoryLimit) {
                                        if (!self.startPlayerFromBuffer()) {
                                            self.controller.fail();
                                            break;
                                        }

                                        System.gc();
                                        // Waits until the controller has started the queued
                                        // player, so the next hand-off cannot replace a
                                        // pendingPlayer that never played.
                                        while (self.controller.pendingStart && !self.isStopRequested()) {
                                            try {
                                                Thread.sleep(50L);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached on every path; requestStop here also cancels any connection still open, and the
        // references are dropped for the collector.
        self.requestStop();
        if (self.reader != null) {
            self.reader.release();
            self.reader = null;
        }

        if (self.connection != null) {
            self.connection.stop();
            self.connection = null;
        }

        self.controller = null;
        self.url = null;
        self.streamUrl = null;
        self.buffer = null;
        System.gc();
    }

    /**
     * The connection and the reader are also cancelled so a thread blocked in network I/O returns
     * and sees the stop flag. Each is read once, as the loader thread may clear it meanwhile.
     */
    public final void requestStop() {
        super.requestStop();
        HttpRequest connection = this.connection;
        if (connection != null) {
            connection.cancel();
        }

        MusicConnection reader = this.reader;
        if (reader != null) {
            reader.cancel();
        }
    }

    private boolean startPlayerFromBuffer() {
        // nothing buffered: hand the player a bare 128-byte "TAG" block instead
        if (bufferSize <= 0) {
            buffer = new byte[128];
            buffer[0] = 84;
            buffer[1] = 65;
            buffer[2] = 71;
            bufferSize = 128;
        }

        // Wraps only the used part of buffer.
        ByteArrayInputStream input = new ByteArrayInputStream(buffer, 0, bufferSize);

        try {
            // Any failure returns false, and both callers answer that with controller.fail().
            controller.pendingPlayer = Manager.createPlayer(input, Application.a.audioMimeType);
            input.close();
        } catch (Exception e) {
            return false;
        }

        // Advanced only once a player exists, so a resume starts at the first byte not yet in a
        // player.
        bytesLoaded += bufferSize;
        buffer = null;
        bufferSize = 0;
        System.gc();
        // State 40, where advance and playerUpdate wait for data, starts the player at once. In 50
        // and 60, which pause toggles between, the player is queued via pendingStart for
        // playerUpdate or advance to start. Any other state refuses it.
        if (controller.state == 40) {
            try {
                controller.startPlayer();
            } catch (Exception e) {
                return false;
            }
        } else {
            if (controller.state != 60 && controller.state != 50) {
                return false;
            }

            controller.pendingStart = true;
        }

        return true;
    }

    private boolean parseMusicUrl(String html) {
        XmlReader parser = new XmlReader(html.toCharArray());

        // Scans start tags (status 1). A k tag must be followed by a status-2 music token for
        // scanning to go on. The first nd tag ends the scan, and it succeeds only with a node of
        // type musicurl, whose id becomes streamUrl. Other start tags are skipped.
        while (parser.status != -1) {
            parser.parseNext();
            if (parser.status != 1) {
                continue;
            }

            if (parser.tagName.equals("k")) {
                parser.parseNext();
                if (parser.status == 2 && parser.tagName.equals("music")) {
                    continue;
                }
            } else {
                if (!parser.tagName.equals("nd")) {
                    continue;
                }

                XmlNode node = XmlNode.parse(parser);
                if (node.type.equals("musicurl")) {
                    streamUrl = node.id;
                    return true;
                }
            }
            break;
        }

        // Reached at end of input or on a k or nd tag that does not match; streamUrl then stays as
        // it was.
        return false;
    }
}
