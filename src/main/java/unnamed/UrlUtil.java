package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * Static URL, text and platform helpers: percent-encoding, URL splitting and resolution, XML
 * escaping, and the modal bridges to TextEditor and SearchDialog.
 */
public final class UrlUtil {
    /* text the last promptInput or promptSearch produced */
    public static String inputResult;

    /* the search engines SearchDialog offers; "%s" in a template takes the encoded query */
    static final String[] ENGINE_NAMES = { "门户搜索", "网页搜索" };
    static final String[] ENGINE_TEMPLATES = { "http://wap.portal.example/search?q=%s",
            "http://wap.portal.example/search?type=web&q=%s" };

    private static final Random random = new Random();

    private UrlUtil() {
    }

    /* percent-encoding of the UTF-8 bytes; a value holding '$' is kept for a later $(var) */
    public static String encodeValue(String s) {
        if (s == null || s.indexOf('$') >= 0) return s;
        return encode(s);
    }

    private static String encode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public static String decodeValue(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        byte[] out = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else if (c < 0x80) {
                out[n++] = (byte) c;
            } else {
                return s;
            }
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return new String(out, 0, n);
        }
    }

    public static String escapeXml(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /* {host[:port], "/path?query"} with the scheme removed, or null */
    public static String[] splitDomainAndUri(String url) {
        if (url == null) return null;
        url = url.trim();
        int p = url.indexOf("://");
        if (p >= 0) url = url.substring(p + 3);
        int end = 0;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        if (end == 0) return null;
        String uri = url.substring(end);
        if (!uri.startsWith("/")) uri = "/" + uri;
        return new String[] { url.substring(0, end), uri };
    }

    /* true for "http://", "tel:", "wtai://" and the like: letters up to a ':' before any '/' */
    private static boolean hasScheme(String url) {
        int i = 0;
        while (i < url.length() && Character.isLetterOrDigit(url.charAt(i))) i++;
        return i > 0 && i < url.length() && url.charAt(i) == ':';
    }

    /* href resolved against the page at host + path */
    public static String resolveUrl(String url, String host, String path) {
        if (url == null || host == null || url.startsWith("#") || url.startsWith("@") || hasScheme(url)) return url;
        if (url.startsWith("/")) return "http://" + host + url;
        if (path == null) path = "/";
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        if (url.startsWith("?")) return "http://" + host + path + url;
        String joined = path.substring(0, path.lastIndexOf('/') + 1) + url;
        q = joined.indexOf('?');
        String query = q < 0 ? "" : joined.substring(q);
        if (q >= 0) joined = joined.substring(0, q);
        // collapse "." and ".." segments; joined starts with '/', so parts[0] is empty
        String[] parts = split(joined, '/');
        String[] kept = new String[parts.length];
        int n = 0;
        for (int i = 1; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            if (parts[i].equals("..")) {
                if (n > 0) n--;
                if (last) kept[n++] = "";
            } else if (parts[i].equals(".")) {
                if (last) kept[n++] = "";
            } else {
                kept[n++] = parts[i];
            }
        }
        StringBuffer sb = new StringBuffer("http://").append(host);
        for (int i = 0; i < n; i++) sb.append('/').append(kept[i]);
        if (n == 0) sb.append('/');
        return sb.append(query).toString();
    }

    private static String[] split(String s, char sep) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == sep) count++;
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(sep, start);
            if (end < 0) end = s.length();
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /* a Location header resolved against the URL that was requested */
    public static String resolveUrl(String base, String location) {
        if (location == null || hasScheme(location.trim())) return location == null ? null : location.trim();
        String[] parts = splitDomainAndUri(base);
        return parts == null ? location : resolveUrl(location.trim(), parts[0], parts[1]);
    }

    /* the URL as requested: trimmed, without #fragment, with "http://" when it has no scheme */
    public static String toRequestUrl(String url) {
        if (url == null) return null;
        url = url.trim();
        int p = url.indexOf('#');
        if (p >= 0) url = url.substring(0, p);
        if (url.length() > 0 && url.indexOf("://") < 0) url = "http://" + url;
        return url;
    }

    public static String trimValue(String s) {
        return s == null ? null : s.trim();
    }

    public static String decodeHeaderValue(String s) {
        return s;
    }

    /* a $(var) value as it goes into a URL: encoded, null as "" */
    public static String resolveVar(String value) {
        return value == null ? "" : encode(value);
    }

    /* tel: and WTAI call links go to the platform; false stops the navigation */
    public static boolean checkUrl(String url, ResultSlot slot) {
        if (url.startsWith("tel:")) {
            launchUri(url);
            return false;
        }
        if (url.startsWith("wtai://wp/mc;")) {
            launchUri("tel:" + url.substring(13));
            return false;
        }
        return true;
    }

    public static String fillTemplate(String template, String query) {
        String q = query == null ? "" : encode(query.trim());
        int p = template.indexOf("%s");
        return p < 0 ? template + q : template.substring(0, p) + q + template.substring(p + 2);
    }

    /* true when the phone plays MP3 */
    public static boolean checkContentTypes(String types) {
        if (types == null) return false;
        types = types.toLowerCase();
        return types.indexOf("audio/mpeg") >= 0 || types.indexOf("mp3") >= 0;
    }

    /* a random int in [low, high) */
    public static int randomInRange(int low, int high) {
        if (high <= low) return low;
        return low + (random.nextInt() & 0x7FFFFFFF) % (high - low);
    }

    /* shows the text editor, waits on the engine thread until it closes, and puts the canvas back */
    public static boolean promptInput(String title, String initial, int maxSize, int constraints) {
        Display display = Display.getDisplay(Application.a.midlet);
        // a phone refuses text a phone-number box can't hold (TextEditor.show then opens it empty);
        // MicroEmulator takes any text, so a hint such as "请输入号码" is dropped here
        for (int i = constraints == 3 && initial != null ? initial.length() - 1 : -1; i >= 0; i--) {
            if ("0123456789+*#pw".indexOf(initial.charAt(i)) < 0) {
                initial = null;
                break;
            }
        }
        display.setCurrent(TextEditor.show(title, initial, maxSize, constraints));
        while (TextEditor.isActive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        boolean accepted = TextEditor.isAccepted();
        inputResult = TextEditor.getText();
        TextEditor.dismiss();
        restoreCanvas(display);
        return accepted;
    }

    private static void restoreCanvas(Display display) {
        display.setCurrent(GameLoop.getCanvas());
        Application.a.canvas.resetDisplay();
    }

    /* shows the search dialog; on OK inputResult holds the engine's URL with the query */
    public static boolean promptSearch() {
        Display display = Display.getDisplay(Application.a.midlet);
        display.setCurrent(SearchDialog.show("搜索", null, 100, ENGINE_NAMES, null, ENGINE_TEMPLATES));
        while (SearchDialog.isActive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        boolean confirmed = SearchDialog.isConfirmed();
        inputResult = SearchDialog.getResult();
        SearchDialog.close();
        restoreCanvas(display);
        return confirmed && inputResult != null;
    }

    public static void launchUri(String uri) {
        try {
            Application.a.midlet.platformRequest(uri);
        } catch (Exception e) {
        }
    }

    public static void sendSms(String number, String text, boolean flag) {
        String uri = "sms:" + (number == null ? "" : number);
        if (text != null && text.length() > 0) uri += "?body=" + encode(text);
        launchUri(uri);
    }
}
