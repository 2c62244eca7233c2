package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* A song streamed from a 127.0.0.1 stand-in gateway: MP3 frames after an ID3 tag, Range resume. */
public class MusicStreamTest {
    /**
     * 30 bytes of ID3 header and tag, three 417-byte frames, and 3 trailing bytes: 1284 bytes in
     * all.
     */
    private static final byte[] SONG = new byte[30 + 3 * 417 + 3];
    // MPEG-1 Layer I, 32 kbit/s, 44.1 kHz: a padded frame of 9 four-byte slots, then one of 8
    private static final byte[] LAYER1 = new byte[36 + 32];
    /**
     * Shared across tests and appended to by serve threads, so it is synchronized, and the resume
     * test clears it before it starts.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static ServerSocket server;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        // The last four bytes are the tag size, so the header's 10 bytes plus 20 put the first
        // frame at byte 30.
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}; // a 20-byte tag follows
        System.arraycopy(id3, 0, SONG, 0, 10);
        // 144 x 128000 / 44100 is 417.9, giving 417 bytes with no padding bit; byte 3 of frame f
        // holds f + 3, so the frames can be told apart.
        for (int f = 0; f < 3; f++) { // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame
            int at = 30 + f * 417;
            SONG[at] = (byte) 0xFF;
            SONG[at + 1] = (byte) 0xFB;
            SONG[at + 2] = (byte) 0x90;
            for (int i = 3; i < 417; i++) {
                SONG[at + i] = (byte) (f + i);
            }
        }
        System.arraycopy(new byte[] {'T', 'A', 'G'}, 0, SONG, SONG.length - 3, 3);
        // In the third header byte, bitrate index 1 with padding bit 0x02 gives 0x12 for the
        // 36-byte frame, and without padding 0x10 for the 32-byte one at offset 36.
        System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x12}, 0, LAYER1, 0, 3);
        System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x10}, 0, LAYER1, 36, 3);
        if (System.getProperty("wap.gateway") == null) {
            System.setProperty("wap.gateway", "127.0.0.1:8199");
        }
        String gateway = HttpFetcher.GATEWAY; // read once, by whichever test came first
        // Since the address is fixed by the first reader in the JVM, the tests refuse to run
        // against anything other than this local server.
        assertTrue("the gateway must be local: " + gateway, gateway.startsWith("127.0.0.1:"));
        HttpFetcher.hostMode = 0;
        // The port comes from the gateway address, so HttpFetcher's requests reach this server.
        server = new ServerSocket(Integer.parseInt(gateway.substring(gateway.indexOf(':') + 1)), 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        serve(server.accept());
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so a blocked accept does not hold the JVM open; closing the socket in
        // tearDown ends the loop through the exception.
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.close();
    }

    /* /song.mp3 honours Range; /short.mp3 ends inside the ID3 tag; /cut.mp3 breaks off its first reply; /layer1.mp3 is LAYER1. */
    private static void serve(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        // The whole header is read up to the blank line so that a Range line can be found anywhere
        // in it.
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        String path = head.substring(head.indexOf(" ") + 1, head.indexOf(" HTTP/"));
        int r = head.indexOf("Range: bytes=");
        // Only the start of "bytes=N-" is used, and the reply always runs to the end of the body.
        int from = r < 0 ? 0 : Integer.parseInt(head.substring(r + 13, head.indexOf("-", r)));
        requests.add(path + " " + from);
        byte[] body = path.equals("/layer1.mp3") ? LAYER1 : SONG;
        int end = path.equals("/short.mp3") ? 25 : body.length;
        OutputStream out = s.getOutputStream();
        // requests.size() is 1 only for the first request after the clear, so only that /cut.mp3
        // reply is cut.
        if (path.equals("/cut.mp3") && requests.size() == 1) {
            // The chunk header declares 0x5dc, or 1500 bytes, but only 500 are written before the
            // socket closes.
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nTransfer-Encoding: chunked\r\n\r\n5dc\r\n".getBytes());
            out.write(SONG, 0, 500); // then the connection drops inside the chunk
        } else {
            // A resumed read at 500 gets "206 Content-Range: bytes 500-1283/1284" with
            // Content-Length 784.
            out.write(((r < 0 ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (end - 1) + "/" + end + "\r\n")
                    + "Content-Type: audio/mpeg\r\nContent-Length: " + (end - from) + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body, from, end - from);
        }
        out.flush();
        s.close();
    }

    /**
     * The 0 passed with the URL is kept the same for every test.
     */
    private static MusicConnection open(String path) {
        return new MusicConnection(new MusicPlayer(new MediaPlayerScreen()), "http://music.example" + path, 0);
    }

    @Test(timeout = 20000)
    public void framesFollowTheId3TagUpToTheEnd() throws Exception {
        Mp3FrameReader reader = new Mp3FrameReader(open("/song.mp3"));
        // readHeader skips the ID3 tag and returns the offset of the first frame.
        assertEquals(30, reader.readHeader());
        for (int f = 0; f < 3; f++) {
            byte[] frame = reader.readFrame();
            assertEquals(417, frame.length);
            assertEquals((byte) (f + 3), frame[3]);
        }
        // The three "TAG" bytes after the last frame are not read as a frame, so the reader
        // reports the end with null.
        assertNull(reader.readFrame());
        // The /short.mp3 body stops at byte 25, inside the tag, so no frame can be found and -1 is
        // returned.
        assertEquals(-1, new Mp3FrameReader(open("/short.mp3")).readHeader());
    }

    @Test(timeout = 20000)
    public void aBrokenReplyResumesWhereItStopped() throws Exception {
        requests.clear();
        MusicConnection c = open("/cut.mp3");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[300];
        // Reads until read returns 0 or less; the bytes must match SONG exactly, showing the drop
        // at 500 was resumed with no gap or overlap.
        for (int n; (n = c.read(buffer, 0, buffer.length)) > 0; ) {
            got.write(buffer, 0, n);
        }
        assertArrayEquals(SONG, got.toByteArray());
        assertEquals("[/cut.mp3 0, /cut.mp3 500]", requests.toString());
    }

    @Test(timeout = 20000)
    public void layerOneFramesCountFourByteSlots() throws Exception {
        Mp3FrameReader reader = new Mp3FrameReader(open("/layer1.mp3"));
        // With no ID3 tag, the first frame starts at 0.
        assertEquals(0, reader.readHeader());
        // 12 x 32000 / 44100 is 8.7, giving 8 slots of four bytes, 32 bytes, plus one slot for
        // padding.
        assertEquals(36, reader.readFrame().length);
        assertEquals(32, reader.readFrame().length);
        assertNull(reader.readFrame());
    }

    @Test
    public void theStripSitsWhereToldAndTakesNoKeysOnceStopped() {
        MediaPlayerScreen tray = new MediaPlayerScreen();
        tray.onShow();
        ResultSlot play = new ResultSlot();
        play.start = 100;
        play.length = 4;
        // The slot's 3 marks the command, whose handler creates the player.
        play.flags = 3; // 播放/暂停 creates the player
        tray.setFocusItem(play);
        tray.setBarWidth(240);
        tray.setScreenPosition(7, 300);
        tray.setVisible(true);
        tray.setActive(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        tray.paint(g);
        // The clip after painting begins at the x given to setScreenPosition.
        assertEquals(7, g.getClipX());
        tray.stopPlayer();
        tray.setActive(true); // focus handed back to it, as when a screen above it closes
        // Once the player is stopped and the tray reactivated, a key press is no longer consumed.
        assertFalse(tray.onKeyDown('2'));
    }

    @Test
    public void aPlayerThatWillNotStopShowsTheError() throws Exception {
        MusicBar bar = new MusicBar();
        bar.setState(50, 0);
        bar.setState(60, 0); // paused before the bar was ever painted
        MediaPlayerScreen tray = new MediaPlayerScreen();
        tray.focusItem = new ResultSlot();
        MusicPlayer player = new MusicPlayer(tray);
        // A Player whose stop always throws MediaException. Other calls return 0 for long results
        // and null otherwise.
        player.pendingPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (p, m, args) -> {
            if (m.getName().equals("stop")) {
                throw new MediaException("device busy");
            }
            return m.getReturnType() == long.class ? (Object) 0L : null;
        });
        player.startPlayer();
        // Starting leaves the state at 50. The failing stop reached by pause leaves 70 rather than
        // a paused state.
        assertEquals(50, player.state);
        player.pause();
        assertEquals(70, player.state);
    }
}
