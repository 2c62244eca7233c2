package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* Page parsing and decoding: WML and HTML pages, GIF frames, gzip bodies. */
public class ParsersTest {
    @Test(timeout = 5000)
    public void truncatedGifFailsInsteadOfHanging() {
        // one 1x1 frame whose 5-byte data block is cut off after 2 bytes
        byte[] gif = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
                44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 5, 68, 1};
        assertEquals(1, new GifDecoder().read(gif));
    }

    @Test
    public void gzipRepeatRunsFromLiteralIntoDistanceLengths() {
        // "AA" in a dynamic block whose last run of zero lengths covers literal 257 and both distances
        byte[] gz = {31, -117, 8, 0, 0, 0, 0, 0, 0, 0, 13, -63, -95, 0, 0, 0, 0, 0, 32, -74, -4, -91, 26, 4, -67, 29,
                96, -87, 2, 0, 0, 0};
        assertEquals("AA", new String(GzipInflater.inflate(gz)));
    }
}
