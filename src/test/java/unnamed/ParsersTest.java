/*
 * Feeds fixed WML, HTML, GIF and gzip inputs to the parsers and decoders and compares what comes
 * out. The page parsers are checked through rows, which flattens a parsed TextMenu into one text
 * line per item. setUp fixes the font and screen mode once, for all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import Application.a;

/* Page parsing and decoding: WML and HTML pages, GIF frames, gzip bodies. */
public class ParsersTest {
    @BeforeClass
    public static void setUp() {
        TestDevice.init();
        GraphicsUtil.selectFont(3);
        a.screenMode = 3;
        BrowserScreen.updateFont();
    }

    /** One line per item: mode, title, then the text of its widgets. */
    private static String rows(TextMenu deck) {
        StringBuilder b = new StringBuilder();
        for (MenuItem2 m : deck.items) {
            b.append(m.mode).append(' ').append(m.title);
            // An item with no widgets has a null items array and prints only mode and title; a
            // null title or widget text prints as null.
            for (int i = 0; m.items != null && i < m.items.length; i++) {
                b.append(' ').append(m.items[i].text);
            }
            b.append('\n');
        }
        return b.toString();
    }

    @Test
    public void wmlReadsUnquotedValuesEmptyLinksAndRefreshes() {
        // The empty <a href="x.wml"></a> adds no row. /e is resolved against the page and tagged
        // *post, the refresh anchor becomes @refresh, and type=password without quotes still
        // reaches the third item's tooltip.
        TextMenu deck = new WmlParser().parse(("<wml><card><p><a href=\"x.wml\"></a>一<br/><input type=password name=\"pw\"/>"
                + "<anchor>去<go method=post href=\"/e\"/></anchor><br/><anchor>刷<refresh><setvar name=\"v\" value=\"1\"/></refresh></anchor>"
                + "</p></card></wml>").toCharArray(), "http://wap.example/f.wml", true);
        assertEquals("101 null 一\n121 null null\n222 pw \n111 http://wap.example/e*post 去\n121 null null\n111 @refresh 刷\n", rows(deck));
        assertEquals("password", deck.items[2].tooltip);
    }

    @Test
    public void htmlReadsUnquotedAndBareAttributesEntitiesAndGroups() {
        // a.html without quotes resolves against the page URL, and the bare disabled attribute
        // still gives an input row. The option inside optgroup lands in the select, &#X41; gives
        // A, and <a name> without href adds no link row.
        TextMenu deck = new HtmlPageParser().parse(("<html><body><center title=\"T\"><a href=a.html>甲</a><input disabled name=\"q\"/>"
                + "<select name=\"s\"><optgroup label=\"g\"><option value=\"1\">一</option></optgroup></select>&#;&#X41;"
                + "<anchor>刷<refresh><setvar name=\"v\" value=\"1\"/></refresh></anchor><a name=\"top\"></a>尾</center></body></html>")
                .toCharArray(), "http://wap.example/p.html");
        assertEquals("111 http://wap.example/a.html 甲\n222 q \n252 s 一\n101 null  A\n111 @refresh 刷\n101 null 尾\n", rows(deck));
    }

    /**
     * The timeout turns an endless decode loop into a failure; the test expects read to return 1.
     */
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
