/*
 * Pins UrlUtil's URL rules with literal input and output pairs, and drives TextEditor through its
 * private commands. The editor test runs UrlUtil.promptInput on a second thread. It reaches the
 * editor's static instance and command fields by reflection, acting as a user who presses OK,
 * paste and clear.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/* UrlUtil's URL rules: href and Location resolution, splitting, encoding, the search template. */
public class UrlUtilTest {
    @Test
    public void hrefResolvesAgainstThePage() {
        // With the page at /news/list.wml?page=2, a relative href replaces the last segment and
        // drops the query, and ../ climbs out of /news. A leading slash starts from the root, and
        // a bare ?page=3 keeps the path and swaps only the query.
        String h = "wap.portal.example", p = "/news/list.wml?page=2";
        assertEquals("http://wap.portal.example/news/item.wml", UrlUtil.resolveUrl("item.wml", h, p));
        assertEquals("http://wap.portal.example/news/a.wml", UrlUtil.resolveUrl("./a.wml", h, p));
        assertEquals("http://wap.portal.example/b.wml?x=1", UrlUtil.resolveUrl("../b.wml?x=1", h, p));
        assertEquals("http://wap.portal.example/top.wml", UrlUtil.resolveUrl("/top.wml", h, p));
        assertEquals("http://wap.portal.example/news/list.wml?page=3", UrlUtil.resolveUrl("?page=3", h, p));
        // Absolute URLs, other schemes, fragments and @ commands pass through unchanged.
        for (String kept : new String[] {"http://m.news.example/x", "tel:123", "#card2", "@prev", "login://login"}) {
            assertEquals(kept, UrlUtil.resolveUrl(kept, h, p));
        }
        assertNull(UrlUtil.resolveUrl(null, h, p));
    }

    @Test
    public void locationResolvesAgainstTheRequest() {
        // With a request URL as base, the port is kept and an absolute path replaces both path and
        // query. A relative path replaces the last segment, and an absolute Location wins
        // outright.
        assertEquals("http://wap.portal.example:8080/b", UrlUtil.resolveUrl("http://wap.portal.example:8080/a/x?y", "/b"));
        assertEquals("http://wap.portal.example/a/z", UrlUtil.resolveUrl("http://wap.portal.example/a/x", "z"));
        assertEquals("http://m.news.example/", UrlUtil.resolveUrl("http://wap.portal.example/a", "http://m.news.example/"));
    }

    @Test
    public void requestUrlsSplitIntoHostAndUri() {
        // The port stays with the host and the query with the URI; a bare host gets "/".
        // toRequestUrl trims, drops #top and adds the http scheme.
        assertArrayEquals(new String[] {"wap.portal.example:80", "/a?b=1"},
                UrlUtil.splitDomainAndUri("http://wap.portal.example:80/a?b=1"));
        assertArrayEquals(new String[] {"wap.portal.example", "/"}, UrlUtil.splitDomainAndUri("wap.portal.example"));
        assertEquals("http://wap.portal.example/a", UrlUtil.toRequestUrl(" wap.portal.example/a#top "));
    }

    @Test
    public void valuesAreEncodedAsUtf8() {
        // UTF-8 percent-encoding with %20 for a space and with : and & escaped. A $(q) reference
        // is left as it is, while a lone $ becomes %24, and null gives an empty string.
        assertEquals("%E4%B8%AD%20a%3Ab%26c", UrlUtil.encodeValue("中 a:b&c"));
        assertEquals("$(q)", UrlUtil.encodeValue("$(q)"));
        assertEquals("a%24b", UrlUtil.resolveVar("a$b"));
        assertEquals("", UrlUtil.resolveVar(null));
        assertEquals("中 a:b&c", UrlUtil.decodeValue("%E4%B8%AD%20a%3Ab%26c"));
        // All five XML entities, including &apos;.
        assertEquals("&lt;a&amp;&apos;&quot;&gt;", UrlUtil.escapeXml("<a&'\">"));
    }

    @Test
    public void searchOpensTheEngineTemplateWithTheQuery() {
        // The query is encoded the same way before it fills the template.
        assertEquals("http://wap.portal.example/search?q=%E6%96%B0%20%E9%97%BB",
                UrlUtil.fillTemplate(UrlUtil.ENGINE_TEMPLATES[0], "新 闻"));
    }

    /* TextEditor's private instance and commands */
    private static Object field(TextEditor box, String name) throws Exception {
        // With a null box this reads a static field, which is how the test reaches instance.
        java.lang.reflect.Field f = TextEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(box);
    }

    /* 拨打电话 opens without its hint; 清空 and 粘贴 with nothing copied leave the editor working */
    @Test
    public void dialPromptOpensEmptyAndTakesItsCommands() throws Exception {
        TestDevice.init();
        new Application.Main();
        // promptInput runs on its own thread; the test joins it only after pressing OK, then reads
        // inputResult.
        Thread prompt = new Thread(() -> UrlUtil.promptInput("t", "请输入号码", 15, 3));
        prompt.start();
        while (!TextEditor.isActive()) Thread.sleep(10);
        TextEditor box = (TextEditor) field(null, "instance");
        assertEquals("", box.getString());
        box.insert("138", 0);
        box.commandAction((Command) field(box, "okCommand"), box);
        prompt.join();
        assertEquals("138", UrlUtil.inputResult);
        // A second editor opened with abc: paste with a null clipboard leaves the text, and clear
        // empties it.
        box = (TextEditor) TextEditor.show("t", "abc", 10, 0);
        Application.a.clipboard = null;
        box.commandAction((Command) field(box, "pasteCommand"), box);
        assertEquals("abc", box.getString());
        box.commandAction((Command) field(box, "clearCommand"), box);
        assertEquals("", box.getString());
    }
}
