package unnamed;

/**
 * Static URL, text and platform helpers: percent-encoding, URL splitting and resolution, XML
 * escaping, and the modal bridges to TextEditor and SearchDialog.
 * SKELETON: signatures agreed for all callers; bodies are being written.
 */
public final class UrlUtil {
    /* text the last promptInput or isSearchAvailable produced */
    public static String inputResult;

    private UrlUtil() {
    }

    public static String encodeValue(String s) { return s; }

    public static String decodeValue(String s) { return s; }

    public static String escapeXml(String s) { return s; }

    /* {host[:port], "/path?query"} with the scheme removed, or null */
    public static String[] splitDomainAndUri(String url) { return null; }

    /* href resolved against the page at host + path */
    public static String resolveUrl(String url, String host, String path) { return url; }

    /* a Location header resolved against the URL that was requested */
    public static String resolveUrl(String base, String location) { return location; }

    public static String toRequestUrl(String url) { return url; }

    public static String trimValue(String s) { return s; }

    public static String decodeHeaderValue(String s) { return s; }

    public static String resolveVar(String value) { return value; }

    public static boolean checkUrl(String url, ResultSlot slot) { return true; }

    public static String fillTemplate(String template, String query) { return template; }

    public static boolean checkContentTypes(String types) { return false; }

    /* a random int in [low, high) */
    public static int randomInRange(int low, int high) { return low; }

    public static boolean promptInput(String title, String initial, int maxSize, int constraints) { return false; }

    public static boolean isSearchAvailable() { return false; }

    public static void launchUri(String uri) { }

    public static void sendSms(String number, String text, boolean flag) { }
}
