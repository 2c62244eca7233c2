/*
 * Streams a song over HTTP on a background thread and feeds it to a player through blocking read
 * and skip calls. connect sets status 100 and starts run, which requests data from startOffset,
 * checks the response, keeps the stream and sets status 300. Failures go through retry, which
 * allows two further attempts before setting status 200. read and skip wait while the status is
 * 100 and return -2 when cancelled or failed. When the stream ends before the content length, they
 * reconnect from startOffset.
 */
package unnamed;

import java.io.InputStream;

final class MusicConnection implements Runnable {
    private int status;
    private MusicPlayer player;
    private long startOffset;
    private long bytesRead;
    private String url;
    private boolean cancelled;
    private HttpRequest connection;
    private int retryCount;
    private InputStream stream;

    MusicConnection(MusicPlayer player, String song, long offset) {
        this.player = player;
        this.url = song;
        this.startOffset = offset;
        // The connection starts as soon as the object is built.
        this.connect();
    }

    private void connect() {
        this.status = 100;
        new Thread(this).start();
    }

    /**
     * Aborts any request in flight, and makes waiting read and skip calls return -2.
     */
    final void cancel() {
        this.cancelled = true;
        if(this.connection != null) this.connection.cancel();
    }

    /**
     * Closes the stream and stops the request. retry and reconnect call this before each new
     * attempt.
     */
    final void release() {
        if(this.stream != null) {
            try { this.stream.close(); }
            catch(Exception e) { }
            this.stream = null;
        }

        if(this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
    }

    public final void run() {
        // The cancelled checks between steps send a cancelled run into retry, which releases
        // resources and returns without reconnecting.
        this.connection = HttpRequest.getInstance();
        if(this.cancelled) {
            this.retry();
            return;
        }

        this.connection.setRequest(this.url, 100, null, false);
        // In segmented mode, asks for bufferSize bytes from startOffset. Otherwise the range is
        // open-ended, and -1 stands in for a zero start.
        if(!Application.a.segmentedMusic)
            this.connection.setRange(this.startOffset > 0 ? this.startOffset : -1, -1);
        else this.connection.setRange(this.startOffset, Application.a.bufferSize);
        if(this.cancelled) {
            this.retry();
            return;
        }

        this.connection.execute();
        if(this.cancelled) {
            this.retry();
            return;
        }

        // A response counts as success only when result is 100 and the response-type header is
        // music.
        if(this.connection.result == 100 && this.connection.getHeader("response-type").equals("music")) {
            if(this.cancelled) {
                this.retry();
                return;
            }

            if(this.cancelled) {
                this.retry();
                return;
            }

            // The stream's total size in bytes; reconnect compares it with startOffset.
            if(this.player.contentLength <= 0) this.player.contentLength = this.connection.getContentLength();
            if(this.cancelled) {
                this.retry();
                return;
            }

            // 800 KB is the size threshold for suggesting that relay compression be turned on or
            // off.
            if(!Application.a.musicRelay && this.connection.getContentLength() > 800l * 1024l)
                Application.a.canvas.startScreen.showMessage("提示:为避免频繁缓冲,建议在\"系统设置\"中选择开启\"音乐中转压缩\"!", true);
            if(Application.a.musicRelay && this.connection.getContentLength() <= 800l * 1024l)
                Application.a.canvas.startScreen.showMessage("提示:为避免频繁缓冲,建议在\"系统设置\"中选择关闭\"音乐中转压缩\"!", true);

            Object obj = this.connection.getValue("stream");
            // Once the connection is cleared, release only closes the stream.
            this.connection = null;
            if(obj == null) {
                this.retry();
                return;
            }

            this.stream = (InputStream)obj;
            // after a reconnect, skip what this connection already delivered
            if(this.bytesRead > 0) {
                long skipped = 0, s = 0;
                try {
                    // Loops because skip may return fewer bytes than requested. The loop stops on
                    // cancel or when skip returns 0 or less.
                    while(!this.cancelled && skipped < this.bytesRead && (s = this.stream.skip(this.bytesRead - skipped)) > 0)
                        skipped += s;
                }
                catch(Exception e) {
                    this.retry();
                    return;
                }
            }

            // A successful connect restores the full retry budget for later failures.
            this.retryCount = 0;
            this.status = 300;
            return;
        }

        this.retry();
    }

    private void retry() {
        this.release();
        if(this.cancelled) return;

        // up to two new attempts before giving up
        if(this.retryCount < 2) {
            this.retryCount++;
            // startOffset already follows what was read, so the new response needs no skip.
            this.bytesRead = 0;
            this.connect();
            return;
        }

        // Status 200 makes read and skip return -2.
        this.status = 200;
    }

    /**
     * When the stream ends before contentLength, the rest is requested from startOffset. bytesRead
     * is zeroed because the new response already starts at that position.
     */
    private boolean reconnect() {
        // For example, with contentLength 1000 and startOffset 999, there is no reconnect and the
        // caller gets -1.
        if(startOffset < this.player.contentLength - 1) {
            this.bytesRead = 0;
            this.release();
            this.connect();
            return true;
        }

        return false;
    }

    /**
     * Returns the byte count, -1 at the true end, or -2 when cancelled or failed. After an
     * exception, retry restarts the connection, and the recursive call waits for it.
     */
    final int read(byte[] buffer, int offset, int length) {
        int bytes = 0;
        while(!this.cancelled && this.status == 100)
            try { Thread.sleep(50); }
            catch(Exception e) { }
        if(this.cancelled || this.status == 200) return -2;

        try { bytes = this.stream.read(buffer, offset, length); }
        catch(Exception e) {
            this.retry();
            return this.read(buffer, offset, length);
        }

        if(bytes < 0) {
            if(this.reconnect()) return this.read(buffer, offset, length);
            return -1;
        }

        // bytesRead counts bytes from the current response, and startOffset tracks the absolute
        // position used by reconnects.
        this.bytesRead += bytes;
        this.startOffset += bytes;
        Application.a.lastUpdateTime += bytes;
        return bytes;
    }

    final long skip(long length) {
        long bytes = 0;
        while(!this.cancelled && this.status == 100)
            try { Thread.sleep(50); }
            catch(Exception e) { }
        if(this.cancelled || this.status == 200) return -2;

        try { bytes = this.stream.skip(length); }
        catch(Exception e) {
            this.retry();
            return this.skip(length);
        }

        if(bytes < 0) {
            if(this.reconnect()) return this.skip(length);
            return -1;
        }

        this.bytesRead += bytes;
        this.startOffset += bytes;
        Application.a.lastUpdateTime += bytes;
        return bytes;
    }
}
