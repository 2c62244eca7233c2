/*
 * Holds the program's shared static settings and fills them in stages. loadConfig reads the
 * bundled config.xml, system properties and a packed key/value resource. initialize then resets
 * runtime defaults and hands skin 1 to a loader. Skin XML is walked by parseSkin one XmlReader
 * token at a time: each section loops until it meets its own name again or an unknown name, and
 * writes hex colors or integer ids into static fields of the screen classes. Login data is built
 * from these same fields, either as a pipe-separated token or as an XML body, and setKeyCodes
 * copies seven key codes into GameLoop.
 */
package Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.Declarations;
import unnamed.HeaderBar;
import unnamed.GameLoop;
import unnamed.KeyCheckView;
import unnamed.ItemListScreen;
import unnamed.XmlReader;
import unnamed.UrlUtil;
import unnamed.GraphicsUtil;
import unnamed.BrowserScreen;
import unnamed.SettingsScreen;
import unnamed.CommandBar;
import unnamed.CarouselScreen;
import unnamed.TrafficDialog;
import unnamed.HistoryBookmarkScreen;
import unnamed.MenuItem2;

/**
 * Static holder for application-wide state and the routines that fill it from bundled resources,
 * device properties and skin XML. loadConfig is meant to run before initialize, because initialize
 * reads GameLoop.useMediumFont, which loadConfig sets.
 */
public class a {
    /**
     * Set from outside this class; nothing shown here reads it.
     */
    public static Main midlet;
    /**
     * Must be non-null before setLayoutMode changes the mode and before showKeyMapping builds its
     * popup, since both call into it without a null check.
     */
    public static MainCanvas canvas;
    
    public static int currentState = 0;
    
    /**
     * True when the platform property contains "wtk" in any letter case; set by loadConfig.
     */
    public static boolean isWtk;
    /**
     * Set by loadConfig to true when the profiles property contains the character '2' anywhere.
     */
    public static boolean hasMidp2;
    public static boolean effectEnabled;
    // the EFFECTC value of /config.xml, which 恢复默认 brings back
    public static boolean effectDefault;
    public static boolean soundEnabled;
    public static boolean initialized;
    public static boolean quitNow;
    public static boolean reconnectOnTimeout;
    /**
     * 1, 2 or 3. loadConfig sets it to 1, and parseSkin sets it from the skin's type value; an
     * unrecognised value keeps the previous number.
     */
    public static int skinType;
    public static String clipboard;
    public static String platformCopy;
    /**
     * Built once in loadConfig from a fixed literal wrapped in parentheses.
     */
    public static String userAgentString;
    public static String browserName;
    /**
     * Raw microedition.platform property, which may be null. The vendor checks in loadConfig and
     * initialize lower-case it before matching substrings.
     */
    public static String platform;
    public static String gatewayName;
    /**
     * When false, showKeyMapping returns at once and shows no popup.
     */
    public static boolean useKeyMapImages;
    /**
     * Seven key codes in the slot order used by setKeyCodes; stays null until setKeyCodes receives
     * a non-null array.
     */
    public static int[] keyCodes;
    public static boolean flagS;
    public static long lastUpdateTime;
    public static long elapsedTime;
    public static long lastSaveTime;
    public static String userName;
    /**
     * buildLoginToken needs at least five characters here and sends only the part from the fifth
     * character on.
     */
    public static String password;
    public static String sessionId;
    /**
     * Filled from the VERSION element of config.xml; sent in both the login token and the XML
     * request.
     */
    private static String version;
    public static String navigatorVersion;
    /**
     * Value stored under "pm" in the packed resource, or a single space when that lookup fails.
     */
    private static String deviceId;
    public static boolean loaded;
    public static byte[] configData;
    public static String seVersion;
    public static byte[] resourceData;
    public static int[] sizes;
    public static String[] labels;
    public static String[] hints;
    
    /**
     * Single-entry table of login endpoints.
     */
    public static String[] loginUrls = {
        "http://wap.portal.example/wapng23/login.do"
    };
    public static String mdVersion;
    public static byte[] imageData;
    public static int count;
    public static String[] names;
    public static String[] values;
    public static int[] offsets;
    public static int index;
    public static String[] gateUrls;
    public static String statUrl;
    public static String tokenValue;
    public static String auxValue;
    public static boolean flagS2;
    public static boolean flagT;
    public static boolean flagU;
    /**
     * MIME type string with a default of "audio/mpeg" until something else assigns it.
     */
    public static String audioMimeType = "audio/mpeg";
    /**
     * Starts at 100; nothing shown here changes it.
     */
    public static int volume = 100;
    public static boolean musicRelay;
    public static boolean flagY;
    /**
     * initialize sets this to 3 and maxWindows to 2.
     */
    public static int pagesPerWindow;
    public static int maxWindows;
    public static long[] timestamps;
    public static String[] cacheNames;
    public static boolean flagAd;
    public static boolean flagAe;
    public static boolean flagAf;
    /**
     * loadConfig sets this to 2 or 3 from the platform, and initialize sets it again from
     * GameLoop.useMediumFont.
     */
    public static int screenMode;
    /**
     * Changed only through setLayoutMode once startup is over, so the font is selected and the
     * canvas is laid out again.
     */
    public static int layoutMode;
    public static boolean flagAi;
    public static boolean showTips;
    public static int touchX;
    public static int touchY;
    public static boolean flagAm;
    public static boolean playerKeysUsed;
    public static boolean flagAo;
    public static boolean bufferTipShown;
    public static boolean flagAq;
    /**
     * initialize sets this to 65536, which is 64 × 1024.
     */
    public static int memoryLimit;
    /**
     * Starts at 262144, which is 256 × 1024; nothing shown here changes it.
     */
    public static int bufferSize = 262144;
    public static boolean segmentedMusic;
    public static boolean flagAv;
    public static String aboutUrl;
    public static String onlineHelpUrl;
    public static String keysHelpUrl;
    /* full screen: the title bar, command bar and ticker are hidden */
    public static boolean fullScreen;
    /* set once the state is saved, so that destroyApp does not save it again */
    public static boolean skipSaveOnExit;
    public static boolean themeLoading;
    public static boolean mediaSupported;
    public static boolean bookmarksChanged;
    public static boolean tipShown;
    /* relay (music gate) POST target, from the login reply */
    public static String musicGateUrl;
    
    static {
        // Runs once at class load. flagAd and segmentedMusic get the same values again in
        // initialize.
        gateUrls = (new String[]{
            "http://gate.baidu.com/tc?src="
        });
        flagAd = true;
        segmentedMusic = false;
    }

    /**
     * Every step runs whether or not config.xml could be read, so platform detection and the
     * defaults below always happen.
     */
    static void loadConfig() {
        try {
            // Any exception while opening or reading is swallowed. Fields already assigned by then
            // keep their values, and the rest stay as they were.
            InputStream in = Class.forName("Application.a").getResourceAsStream("/config.xml");
            XmlReader parser = new XmlReader(in);
            // Only tokens with status 1 are compared against names. After a name matches, one more
            // parseNext puts that element's value into tagName, which is why each branch advances
            // once before reading it.
            for(; parser.status != -1; parser.parseNext()) {
                if(parser.status != 1) continue;
                if(parser.tagName.equals("EFFECTC")) {
                    parser.parseNext();
                    // Only the exact text "1" turns the effect on; any other value, such as "0" or
                    // "true", leaves it off. The value is also kept as the default that initialize
                    // restores.
                    effectEnabled = parser.tagName.equals("1");
                    effectDefault = effectEnabled;
                } else if(parser.tagName.equals("VERSION")) {
                    parser.parseNext();
                    // Used as given; version is not escaped until buildXmlRequest.
                    version = parser.tagName;
                } else if(parser.tagName.equals("backColor")) {
                    parser.parseNext();
                    // The four frame colors below follow the same pattern: the hex text is parsed
                    // by GraphicsUtil.parseHex into a SettingsScreen static.
                    SettingsScreen.fillColor = GraphicsUtil.parseHex(parser.tagName);
                } else if(parser.tagName.equals("logOutFrame")) {
                    parser.parseNext();
                    SettingsScreen.frameColorA = GraphicsUtil.parseHex(parser.tagName);
                } else if(parser.tagName.equals("logInFrame1")) {
                    parser.parseNext();
                    SettingsScreen.frameColorB = GraphicsUtil.parseHex(parser.tagName);
                } else if(parser.tagName.equals("logInFrame2")) {
                    parser.parseNext();
                    SettingsScreen.frameColorC = GraphicsUtil.parseHex(parser.tagName);
                } else if(parser.tagName.equals("logInFrame3")) {
                    parser.parseNext();
                    SettingsScreen.frameColorD = GraphicsUtil.parseHex(parser.tagName);
                }
            }
            in.close();
        } catch(Exception ignored) { }
        // May be null. Every later use here checks for null first, except the string building in
        // buildLoginToken.
        platform = System.getProperty("microedition.platform");
        // Falls back to a single space when the packed resource is missing, unreadable or has no
        // "pm" key.
        deviceId = readPlatformKey();
        userAgentString = "(" + "WapNav2009 Universal/1.0 2009.5.31" + ")";
        browserName = "Opera";
        gatewayName = "OPENWAVE";
        // Case-insensitive substring match; a null platform gives false.
        isWtk = platform != null && platform.toLowerCase().indexOf("wtk") >= 0;
        String profiles = System.getProperty("microedition.profiles");
        // Any '2' in the profile list counts. For example, "MIDP-2.0" gives true, "MIDP-1.0" gives
        // false, and a missing property gives false.
        hasMidp2 = profiles != null && profiles.indexOf('2') >= 0;
        // True when not in the emulator and the platform is either null or contains neither of the
        // two vendor names checked. A null platform therefore gives true, because isWtk is also
        // false then.
        useKeyMapImages = !isWtk && (platform == null || platform.toLowerCase().indexOf("sonyericsson") < 0 && platform.toLowerCase().indexOf("nokia") < 0);
        // These two platform substrings choose layout 2 with the medium font; all other platforms
        // get layout 3. The else branch does not clear useMediumFont, so a value set elsewhere
        // survives.
        if(platform != null && (platform.toLowerCase().indexOf("tianyu") >= 0 || platform.toLowerCase().indexOf("j2me") >= 0)) {
            layoutMode = 2;
            screenMode = 2;
            GameLoop.useMediumFont = true;
        } else {
            layoutMode = 3;
            screenMode = 3;
        }
        // Default until parseSkin reads a type element.
        skinType = 1;
    }

    public static void initialize() {
        // Keeps a second reference to the platform string found by loadConfig.
        platformCopy = platform;
        // Only platforms whose name contains this vendor substring, in any case, turn on
        // reconnect-on-timeout.
        reconnectOnTimeout = platform != null && platform.toLowerCase().indexOf("sonyericsson") >= 0;
        flagAf = true;
        // Recomputed from GameLoop.useMediumFont, so any screenMode set before this call is overwritten.
        screenMode = GameLoop.useMediumFont ? 2 : 3;
        // If loadConfig has just run and nothing else changed useMediumFont, layoutMode already
        // equals this argument, so setLayoutMode returns without selecting a font or requesting
        // layout.
        setLayoutMode(GameLoop.useMediumFont ? 2 : 3);
        flagAi = true;
        showTips = true;
        flagAq = true;
        // Most of the assignments from here to the end are plain resets. Calling initialize again
        // puts all of these fields back to their start values.
        memoryLimit = 65536;
        segmentedMusic = false;
        touchX = 0;
        touchY = 0;
        flagAm = false;
        playerKeysUsed = false;
        flagAo = false;
        flagAe = false;
        musicRelay = false;
        pagesPerWindow = 3;
        maxWindows = 2;
        flagAd = true;
        // Restores the effect setting read from config.xml, so the user's change is discarded on
        // each call.
        effectEnabled = effectDefault;
        // Runs after screenMode has been updated.
        BrowserScreen.updateFont();
        // The skin number is fixed at 1 here. The skin type parsed later may still move skinType
        // to 2 or 3.
        loadSkin(1);
        flagAv = true;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the mode, picks the matching
     * font and then asks the canvas to lay out again, so the layout uses the new font.
     */
    public static void setLayoutMode(int i) {
        if(i == layoutMode) return;
        layoutMode = i;
        GraphicsUtil.selectFont(layoutMode);
        canvas.requestLayout();
    }

    /**
     * Returns null unless both the user name and the password are set and the password has at
     * least five characters. Otherwise it builds a pipe-separated line.
     */
    public static String buildLoginToken() {
        // Fields in order: encoded user, the password from its fifth character on, two screen
        // dimensions joined by an encoded colon, encoded platform, version, mdVersion, seVersion,
        // deviceId and navigatorVersion. For example, password "abcdef" contributes "ef". Null
        // versions appear as the text "null" through string concatenation.
        if(userName != null && password != null && password.length() >= 5)
            return "" + UrlUtil.encodeValue(userName) + "|" + password.substring(4) + "|" + GameLoop.getDimension(true) + UrlUtil.encodeValue(":") + GameLoop.getDimension(false) + "|" + UrlUtil.encodeValue(platform) + "|" + version + "|" + mdVersion + "|" + seVersion + "|" + deviceId + "|" + navigatorVersion;
        else
            return null;
    }

    /**
     * The element order is fixed. A null field becomes a single space, so every element is always
     * present.
     */
    public static String buildXmlRequest() {
        StringBuffer sb = new StringBuffer();
        sb.append("<srqh><user>");
        // The user, password, platform and version fields pass through escapeXml. The device id
        // and session id below are appended without it.
        sb.append(userName == null ? " " : UrlUtil.escapeXml(userName));
        sb.append("</user><pwd>");
        sb.append(password == null ? " " : UrlUtil.escapeXml(password));
        sb.append("</pwd><ua>");
        sb.append(platform == null ? " " : UrlUtil.escapeXml(platform));
        sb.append("</ua><eid>");
        sb.append(deviceId == null ? " " : deviceId);
        sb.append("</eid><sid>");
        sb.append(sessionId == null ? " " : sessionId);
        sb.append("</sid><screen>");
        // The two dimensions are joined by a plain colon here, unlike the encoded colon in
        // buildLoginToken. If they were 240 and 320, the element would read
        // <screen>240:320</screen>.
        sb.append(GameLoop.getDimension(true));
        sb.append(":");
        sb.append(GameLoop.getDimension(false));
        sb.append("</screen><dt_ver>");
        sb.append(version == null ? " " : UrlUtil.escapeXml(version));
        sb.append("</dt_ver><md_ver>");
        sb.append(mdVersion == null ? " " : UrlUtil.escapeXml(mdVersion));
        sb.append("</md_ver><se_ver>");
        sb.append(seVersion == null ? " " : UrlUtil.escapeXml(seVersion));
        sb.append("</se_ver><na_ver>");
        sb.append(navigatorVersion == null ? " " : UrlUtil.escapeXml(navigatorVersion));
        sb.append("</na_ver></srqh>");
        return sb.toString();
    }

    // Shows the key-matching popup; with fromMenu set only the image is shown, otherwise the instructions too.
    public static void showKeyMapping(boolean fromMenu) {
        // Devices for which loadConfig turned key-map images off never see this popup, from the
        // menu or otherwise.
        if(!useKeyMapImages) return;
        // With fromMenu false, the prompt appears only while no key codes are stored. Once codes
        // exist, this call shows nothing.
        if(!fromMenu && keyCodes != null) return;
        // The fallback codes follow the same seven-slot order that setKeyCodes uses. The second
        // argument is true only for the startup prompt, not for a menu request.
        canvas.popup = new KeyCheckView(keyCodes == null ? new int[] {
            -6, -2, -5, -7, -1, -3, -4
        } : keyCodes, !fromMenu, GraphicsUtil.currentFont);
        // The popup is sized to the full screen before its inner width is read for word wrapping
        // below.
        canvas.popup.setSize(GameLoop.getDimension(true), GameLoop.getDimension(false));
        canvas.popup.clearScroll(0, 0);
        Image image = null;
        try {
            // A missing or unreadable image is swallowed. The method then returns with the popup
            // already set on the canvas but given neither image nor messages.
            image = Image.createImage("/key/0.png");
        } catch(Exception ignored) { }
        if(image == null) return;
        // The menu path stops after attaching the image; only the startup path also gets the
        // wrapped instruction text.
        if(fromMenu) {
            canvas.popup.setImage(image);
            return;
        }
        String msg = "1.\u7A0B\u5E8F\u521D\u59CB\u5316\u65F6,\u9700\u8981\u8FDB\u884C\u952E\u503C\u5339\u914D,\u8BF7\u60A8\u6839\u636E\u754C\u9762\u63D0\u793A,\u6309\u4E0B\u5BF9\u5E94\u60A8\u624B\u673A\u7684\u952E\u3002\n2.\u952E\u503C\u5339\u914D\u6210\u529F\u540E,\u81EA\u52A8\u8FDB\u5165\u7A0B\u5E8F!\u4E0B\u6B21\u542F\u52A8\u5BA2\u6237\u7AEF\u4E0D\u518D\u63D0\u793A\u3002\n3.\u8FDB\u5165\u7A0B\u5E8F\u540E,\u60A8\u4E5F\u53EF\u4EE5\u901A\u8FC7\u83DC\u5355\u4E2D\u7684\u3010\u952E\u503C\u5339\u914D\u3011\u9009\u9879\u5BF9\u952E\u503C\u8FDB\u884C\u91CD\u7F6E\u3002";
        // The message is wrapped to the popup's inner width using the current font, and the lines
        // are set together with the image.
        canvas.popup.setMessages(GraphicsUtil.wrapText(msg, GraphicsUtil.currentFont, 0, canvas.popup.getInnerWidth()), image);
    }

    /**
     * A null array is ignored and keeps the existing mapping. The array is stored by reference,
     * and indexes 0 to 6 are read, so it needs at least seven entries. keyCodes is replaced before
     * those reads.
     */
    public static void setKeyCodes(int[] codes) {
        if(codes == null) return;
        keyCodes = codes;
        // Slot order: left soft, down, fire, right soft, up, left, right.
        GameLoop.leftSoftKey = codes[0];
        GameLoop.downKey = codes[1];
        GameLoop.fireKey = codes[2];
        GameLoop.rightSoftKey = codes[3];
        GameLoop.upKey = codes[4];
        GameLoop.leftKey = codes[5];
        GameLoop.rightKey = codes[6];
    }

    // Reads encoded key/value pairs from the bundled resource and returns the value stored under "pm".
    private static String readPlatformKey() {
        // A missing resource or a failure to open it returns a single space instead of throwing.
        InputStream is = null;
        try {
            is = Class.forName("Application.a").getResourceAsStream("/datuu");
        } catch(Exception ignored) {
            is = null;
        }
        if(is == null) return " ";
        DataInputStream dis = new DataInputStream(is);
        String result = " ";
        try {
            // The leading int counts strings, not pairs: each pass reads two strings and adds 2. A
            // count of 4 reads two pairs, and so does a count of 3.
            int i = dis.readInt();
            for(int j = 0; j < i; j += 2) {
                // Keys and values are decoded before comparing, so the stored form of "pm" is its
                // shifted spelling.
                String key = decodeString(dis.readUTF());
                String value = decodeString(dis.readUTF());
                // The first matching key wins, and any later duplicates are never read.
                if(key.equals("pm")) {
                    result = value;
                    break;
                }
            }

        } catch(IOException ignored) {
            // Includes reaching the end of data before the count is used up. The stream is still
            // closed by the finally block.
            return " ";
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
            } catch(IOException ignored) { }
        }
        return result;
    }

    // Shifts every non-space character down by one code point.
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for(int i = 0; i < s.length(); i++)
            if(chars[i] != ' ') chars[i]--;
        return String.valueOf(chars);
    }

    /**
     * Passes the skin number to a new ThemeLoader and calls its start; no skin parsing happens in
     * this method.
     */
    public static void loadSkin(int i) {
        (new ThemeLoader(i)).start();
    }

    /**
     * Expects the parser on the opening "items" tag. It fills the shared MenuItem2 styles chosen
     * by each "type" value.
     */
    private final static void parseItems(XmlReader parser) {
        // Stays null until a type element picks one of the shared styles. Color entries write into
        // whichever style was picked last.
        Declarations style = null;
        parser.parseNext();
        // An "items" name right after the opening one means an empty group, so nothing is read.
        if(parser.tagName.equals("items")) return;
        do {
            parser.parseNext();
            // Each type value creates its shared MenuItem2 style on first use and reuses it
            // afterwards, so a later skin overwrites the same objects. An unrecognised type value
            // leaves the previous style selected.
            if(parser.tagName.equals("type")) {
                parser.parseNext();
                if(parser.tagName.equals("text")) {
                    if(MenuItem2.plainStyle == null) {
                        MenuItem2.plainStyle = new Declarations();
                    }
                    style = MenuItem2.plainStyle;
                } else if(parser.tagName.equals("Link")) {
                    if(MenuItem2.highlightStyle == null) {
                        MenuItem2.highlightStyle = new Declarations();
                    }
                    style = MenuItem2.highlightStyle;
                } else if(parser.tagName.equals("LinkImage")) {
                    if(MenuItem2.dimStyle == null) {
                        MenuItem2.dimStyle = new Declarations();
                    }
                    style = MenuItem2.dimStyle;
                } else if(parser.tagName.equals("Input")) {
                    if(MenuItem2.alertStyle == null) {
                        MenuItem2.alertStyle = new Declarations();
                    }
                    style = MenuItem2.alertStyle;
                } else if(parser.tagName.equals("Choice")) {
                    if(MenuItem2.tabStyle == null) {
                        MenuItem2.tabStyle = new Declarations();
                    }
                    style = MenuItem2.tabStyle;
                } else if(parser.tagName.equals("button")) {
                    if(MenuItem2.checkStyle == null) {
                        MenuItem2.checkStyle = new Declarations();
                    }
                    style = MenuItem2.checkStyle;
                } else if(parser.tagName.equals("Title")) {
                    if(MenuItem2.menuStyle == null) {
                        MenuItem2.menuStyle = new Declarations();
                    }
                    style = MenuItem2.menuStyle;
                } else if(parser.tagName.equals("Div")) {
                    if(MenuItem2.toggleStyle == null) {
                        MenuItem2.toggleStyle = new Declarations();
                    }
                    style = MenuItem2.toggleStyle;
                }
            } else if(parser.tagName.equals("iColor")) {
                parser.parseNext();
                // The five color names map to five fields of the current style, each parsed from
                // hex text.
                style.color = GraphicsUtil.parseHex(parser.tagName);
            } else if(parser.tagName.equals("iSelColor")) {
                parser.parseNext();
                style.highlightColor = GraphicsUtil.parseHex(parser.tagName);
            } else if(parser.tagName.equals("iFireColor")) {
                parser.parseNext();
                style.accentColor = GraphicsUtil.parseHex(parser.tagName);
            } else if(parser.tagName.equals("iBackColor")) {
                parser.parseNext();
                style.normalColor = GraphicsUtil.parseHex(parser.tagName);
            } else if(parser.tagName.equals("iSelBackColor")) {
                parser.parseNext();
                style.edgeColor = GraphicsUtil.parseHex(parser.tagName);
            } else if(parser.tagName.equals("item")) {
                // A nested "item" hands the rest of the group to a fresh call, which reads the
                // next token itself, and this call then ends.
                parseItems(parser);
                return;
            } else {
                // Any name not handled above, including the group's closing name, ends the group
                // here without reading further.
                return;
            }
            // Reads one more token after the value before the loop test. The loop then exits only
            // when that token's name is "items".
            parser.parseNext();
        } while(!parser.tagName.equals("items"));
    }

    /**
     * Collects two colors, then writes both at once when it meets a name other than the two scroll
     * entries. For example, a group with only ScrollBack leaves the second color at 0.
     */
    private final static void parseScroll(XmlReader parser, String target) {
        int colorPair[] = new int[2];
        do {
            parser.parseNext();
            // Names are matched with case: the closing token of a "Scroll" entry does not equal
            // "scroll", so the loop goes on to the group's end.
            if(parser.tagName.equals("ScrollBack")) {
                parser.parseNext();
                colorPair[0] = GraphicsUtil.parseHex(parser.tagName);
            } else if(parser.tagName.equals("Scroll")) {
                parser.parseNext();
                colorPair[1] = GraphicsUtil.parseHex(parser.tagName);
            } else {
                // Only the targets "form" and "dialog" receive colors; any other target string
                // drops them.
                if(target.equals("form")) {
                    BrowserScreen.menuColorFour = colorPair[0];
                    BrowserScreen.menuColorFive = colorPair[1];
                } else if(target.equals("dialog")) {
                    TrafficDialog.unusedColor = colorPair[0];
                    TrafficDialog.textColor = colorPair[1];
                }
                return;
            }
            parser.parseNext();
        } while(!parser.tagName.equals("scroll"));
    }

    static void parseSkin(InputStream in) {
        // The first parseNext steps past the opening token so that the loop sees the section
        // names.
        XmlReader parser = new XmlReader(in);
        parser.parseNext();
        while(parser.status != -1) {
            parser.parseNext();
            // A "skin" name ends the walk. Any top-level name not listed returns instead, so later
            // sections in the stream are skipped.
            if(parser.tagName.equals("skin"))
                break;
            else if(parser.tagName.equals("type")) {
                parser.parseNext();
                if(parser.tagName.equals("default"))
                    skinType = 1;
                else if(parser.tagName.equals("black"))
                    skinType = 2;
                else if(parser.tagName.equals("pink"))
                    skinType = 3;
                parser.parseNext();
            } else if(parser.tagName.equals("title")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("BackU")) {
                        parser.parseNext();
                        HeaderBar.colorLight = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("BackD")) {
                        parser.parseNext();
                        HeaderBar.colorDark = GraphicsUtil.parseHex(parser.tagName);
                    } else {
                        // An unknown name breaks out of the section, so the top-level loop reads
                        // the next token.
                        if(!parser.tagName.equals("F"))
                            break;
                        parser.parseNext();
                        HeaderBar.colorWhite = GraphicsUtil.parseHex(parser.tagName);
                    }
                    parser.parseNext();
                } while(!parser.tagName.equals("title"));
            } else if(parser.tagName.equals("module")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("Back")) {
                        parser.parseNext();
                        CarouselScreen.highlightColor = GraphicsUtil.parseHex(parser.tagName);
                    } else {
                        if(!parser.tagName.equals("BackParallel"))
                            break;
                        parser.parseNext();
                        CarouselScreen.shadowColor = GraphicsUtil.parseHex(parser.tagName);
                    }
                    parser.parseNext();
                } while(!parser.tagName.equals("module"));
            } else if(parser.tagName.equals("form")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("Back")) {
                        parser.parseNext();
                        BrowserScreen.bgColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("line")) {
                        parser.parseNext();
                        BrowserScreen.borderColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("BackImgId")) {
                        parser.parseNext();
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // nothing in parseSkin catches it, so the exception reaches the caller.
                        BrowserScreen.backImageAlign = Integer.parseInt(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("title")) {
                        do {
                            parser.parseNext();
                            if(parser.tagName.equals("LCId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexZero = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("CCId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexOne = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("RCId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexTwo = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("LNSelId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexThree = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("CNSelId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexFour = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("RNSelId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexFive = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("LSelId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexSix = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("CSelId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexSeven = Integer.parseInt(parser.tagName);
                            } else if(parser.tagName.equals("RSelId")) {
                                parser.parseNext();
                                BrowserScreen.titleIndexEight = Integer.parseInt(parser.tagName);
                            } else {
                                if(!parser.tagName.equals("F"))
                                    break;
                                parser.parseNext();
                                BrowserScreen.highlightColor = GraphicsUtil.parseHex(parser.tagName);
                            }
                            parser.parseNext();
                        } while(!parser.tagName.equals("title"));
                    } else if(parser.tagName.equals("items")) {
                        parseItems(parser);
                    } else if(parser.tagName.equals("choiceGroup")) {
                        do {
                            parser.parseNext();
                            if(parser.tagName.equals("back")) {
                                parser.parseNext();
                                BrowserScreen.menuColorSix = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("frame")) {
                                parser.parseNext();
                                BrowserScreen.menuColorSeven = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("selBack")) {
                                parser.parseNext();
                                BrowserScreen.menuColorEight = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("F")) {
                                parser.parseNext();
                                BrowserScreen.menuColorNine = GraphicsUtil.parseHex(parser.tagName);
                            } else {
                                if(!parser.tagName.equals("selF"))
                                    break;
                                parser.parseNext();
                                BrowserScreen.menuColorTen = GraphicsUtil.parseHex(parser.tagName);
                            }
                            parser.parseNext();
                        } while(!parser.tagName.equals("choiceGroup"));
                    } else if(parser.tagName.equals("gauge")) {
                        do {
                            parser.parseNext();
                            if(parser.tagName.equals("GaugeBack")) {
                                parser.parseNext();
                                BrowserScreen.gaugeBackColor = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("Gauge")) {
                                parser.parseNext();
                                BrowserScreen.gaugeColor = GraphicsUtil.parseHex(parser.tagName);
                            } else {
                                if(!parser.tagName.equals("GaugeF"))
                                    break;
                                parser.parseNext();
                                BrowserScreen.gaugeTextColor = GraphicsUtil.parseHex(parser.tagName);
                            }
                            parser.parseNext();
                        } while(!parser.tagName.equals("gauge"));
                    } else if(parser.tagName.equals("scroll"))
                        parseScroll(parser, "form");
                    else
                        break;
                } while(!parser.tagName.equals("form"));
            } else if(parser.tagName.equals("pop")) {
                // Back, Frame and Scroll each advance past their closing token inside the branch.
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("Back")) {
                        parser.parseNext();
                        HistoryBookmarkScreen.colorPaleCream = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("Frame")) {
                        parser.parseNext();
                        HistoryBookmarkScreen.colorSlateBlue = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("Scroll")) {
                        parser.parseNext();
                        HistoryBookmarkScreen.colorDeepTeal = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("title")) {
                        do {
                            parser.parseNext();
                            if(parser.tagName.equals("upUp")) {
                                parser.parseNext();
                                HistoryBookmarkScreen.colorWarmSand = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("upDown")) {
                                parser.parseNext();
                                HistoryBookmarkScreen.colorRose = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("downUP")) {
                                parser.parseNext();
                                HistoryBookmarkScreen.colorStone = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("downDown")) {
                                parser.parseNext();
                                HistoryBookmarkScreen.colorBlush = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("Line")) {
                                parser.parseNext();
                                HistoryBookmarkScreen.colorMistGray = GraphicsUtil.parseHex(parser.tagName);
                            } else {
                                if(!parser.tagName.equals("F"))
                                    break;
                                parser.parseNext();
                                HistoryBookmarkScreen.colorMidnight = GraphicsUtil.parseHex(parser.tagName);
                            }
                            parser.parseNext();
                        } while(!parser.tagName.equals("title"));
                    } else if(parser.tagName.equals("Item")) {
                        do {
                            parser.parseNext();
                            if(parser.tagName.equals("SelBack")) {
                                parser.parseNext();
                                HistoryBookmarkScreen.colorForest = GraphicsUtil.parseHex(parser.tagName);
                                // SelBack is the only direct entry of Item, and it advances past
                                // its closing token itself.
                                parser.parseNext();
                            } else if(parser.tagName.equals("text")) {
                                // In the text subgroup, BackL, BackC and BackR color the
                                // background and the two F entries give text colors with and
                                // without a background.
                                do {
                                    parser.parseNext();
                                    if(parser.tagName.equals("BackL")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorLavender = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackC")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorOcean = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackR")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorIvory = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("WithBackF")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorWhite = GraphicsUtil.parseHex(parser.tagName);
                                    } else {
                                        if(!parser.tagName.equals("NoBackF"))
                                            break;
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorBlack = GraphicsUtil.parseHex(parser.tagName);
                                    }
                                    parser.parseNext();
                                } while(!parser.tagName.equals("text"));
                            } else if(parser.tagName.equals("imgtext")) {
                                // The imgtext subgroup reuses BackL and BackR but stores them in
                                // different fields than the text subgroup.
                                do {
                                    parser.parseNext();
                                    if(parser.tagName.equals("BackL")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorPearl = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackR")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorCharcoal = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("F")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorTextDark = GraphicsUtil.parseHex(parser.tagName);
                                    } else {
                                        if(!parser.tagName.equals("SelF"))
                                            break;
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorTextLight = GraphicsUtil.parseHex(parser.tagName);
                                    }
                                    parser.parseNext();
                                } while(!parser.tagName.equals("imgtext"));
                            } else if(parser.tagName.equals("input")) {
                                // Six input colors, covering the back, two text colors and three
                                // frames.
                                do {
                                    parser.parseNext();
                                    if(parser.tagName.equals("Back")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorLinen = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("F")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorSilverGray = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("SelF")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorBlueAccent = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("FieldInFrame")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorSteel = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("FieldOutFrame")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorPlum = GraphicsUtil.parseHex(parser.tagName);
                                    } else {
                                        if(!parser.tagName.equals("BoxFrame"))
                                            break;
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorSteelDark = GraphicsUtil.parseHex(parser.tagName);
                                    }
                                    parser.parseNext();
                                } while(!parser.tagName.equals("input"));
                            } else if(parser.tagName.equals("button")) {
                                // Eleven button colors, matched with case, so "BackupUP" and
                                // "BackdownUp" are different names.
                                do {
                                    parser.parseNext();
                                    if(parser.tagName.equals("OutFrame")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorOlive = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("SelOutFrame")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorForestDark = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("InFrame")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorSnow = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("SelBackUP")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorSage = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("SelBackDown")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorIndigo = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackupUP")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorPeach = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackupDown")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorRoseDark = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackdownUp")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorStoneDark = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("BackdownDown")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorBlushDark = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("F")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorForestMid = GraphicsUtil.parseHex(parser.tagName);
                                    } else {
                                        if(!parser.tagName.equals("SelF"))
                                            break;
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorWhiteSoft = GraphicsUtil.parseHex(parser.tagName);
                                    }
                                    parser.parseNext();
                                } while(!parser.tagName.equals("button"));
                            } else {
                                // An unknown name breaks out of the Item loop only; the
                                // surrounding pop loop then reads the next token.
                                if(!parser.tagName.equals("choice"))
                                    break;
                                do {
                                    parser.parseNext();
                                    if(parser.tagName.equals("SelBack")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorForestAlt = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("Frame")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorMaroon = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("Tri")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorPurple = GraphicsUtil.parseHex(parser.tagName);
                                    } else if(parser.tagName.equals("F")) {
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorBlackSoft = GraphicsUtil.parseHex(parser.tagName);
                                    } else {
                                        if(!parser.tagName.equals("SelF"))
                                            break;
                                        parser.parseNext();
                                        HistoryBookmarkScreen.colorWhiteBright = GraphicsUtil.parseHex(parser.tagName);
                                    }
                                    parser.parseNext();
                                } while(!parser.tagName.equals("choice"));
                            }
                        } while(!parser.tagName.equals("Item"));
                    } else {
                        if(!parser.tagName.equals("music"))
                            break;
                    }
                } while(!parser.tagName.equals("music"));
            } else if(parser.tagName.equals("dialog")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("Back")) {
                        parser.parseNext();
                        TrafficDialog.backgroundColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("upUP")) {
                        parser.parseNext();
                        TrafficDialog.contentTopColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("upDown")) {
                        parser.parseNext();
                        TrafficDialog.contentTopShadow = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("downUp")) {
                        parser.parseNext();
                        TrafficDialog.contentBottomColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("downDown")) {
                        parser.parseNext();
                        TrafficDialog.contentBottomShadow = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("InFrame")) {
                        parser.parseNext();
                        TrafficDialog.borderLightColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("OutFrame")) {
                        parser.parseNext();
                        TrafficDialog.borderDarkColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("ItemF")) {
                        parser.parseNext();
                        TrafficDialog.accentColor = GraphicsUtil.parseHex(parser.tagName);
                        parser.parseNext();
                    } else if(parser.tagName.equals("title")) {
                        do {
                            parser.parseNext();
                            if(parser.tagName.equals("F")) {
                                parser.parseNext();
                                TrafficDialog.titleTextColor = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("BackUp")) {
                                parser.parseNext();
                                TrafficDialog.titleGradientStart = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("BackDown")) {
                                parser.parseNext();
                                TrafficDialog.titleGradientEnd = GraphicsUtil.parseHex(parser.tagName);
                            } else if(parser.tagName.equals("InLine")) {
                                parser.parseNext();
                                TrafficDialog.separatorLightColor = GraphicsUtil.parseHex(parser.tagName);
                            } else {
                                if(!parser.tagName.equals("OutLine"))
                                    break;
                                parser.parseNext();
                                TrafficDialog.separatorDarkColor = GraphicsUtil.parseHex(parser.tagName);
                            }
                            parser.parseNext();
                        } while(!parser.tagName.equals("title"));
                    } else if(parser.tagName.equals("scroll"))
                        parseScroll(parser, "dialog");
                    else
                        break;
                } while(!parser.tagName.equals("dialog"));
            } else if(parser.tagName.equals("menu")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("frame")) {
                        parser.parseNext();
                        ItemListScreen.colorHighlight = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("Back")) {
                        parser.parseNext();
                        ItemListScreen.colorFocus = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("SelBack")) {
                        parser.parseNext();
                        ItemListScreen.colorText = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("F")) {
                        parser.parseNext();
                        ItemListScreen.colorBorder = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("SelF")) {
                        parser.parseNext();
                        ItemListScreen.colorWhite = GraphicsUtil.parseHex(parser.tagName);
                    } else {
                        if(!parser.tagName.equals("NOprate"))
                            break;
                        parser.parseNext();
                        ItemListScreen.colorSelected = GraphicsUtil.parseHex(parser.tagName);
                    }
                    parser.parseNext();
                } while(!parser.tagName.equals("menu"));
            } else if(parser.tagName.equals("centerCommand")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("BackUp")) {
                        parser.parseNext();
                        unnamed.ChatView.backTopColor = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("BackDown")) {
                        parser.parseNext();
                        unnamed.ChatView.backBottomColor = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("CenterSelUp")) {
                        parser.parseNext();
                        unnamed.ChatView.focusTopColor = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("CenterSelDown")) {
                        parser.parseNext();
                        unnamed.ChatView.focusBottomColor = GraphicsUtil.parseHex(parser.tagName);
                    } else if(parser.tagName.equals("F")) {
                        parser.parseNext();
                        unnamed.ChatView.accentColor = GraphicsUtil.parseHex(parser.tagName);
                    } else {
                        if(!parser.tagName.equals("SelF"))
                            break;
                        parser.parseNext();
                        unnamed.ChatView.textColor = GraphicsUtil.parseHex(parser.tagName);
                    }
                    parser.parseNext();
                } while(!parser.tagName.equals("centerCommand"));
            } else if(parser.tagName.equals("command")) {
                do {
                    parser.parseNext();
                    if(parser.tagName.equals("BackLineId")) {
                        parser.parseNext();
                        CommandBar.lineFrame = Integer.parseInt(parser.tagName);
                    } else if(parser.tagName.equals("BackLTriangleId")) {
                        parser.parseNext();
                        CommandBar.leftTriangleFrame = Integer.parseInt(parser.tagName);
                    } else if(parser.tagName.equals("BackRTriangleId")) {
                        parser.parseNext();
                        CommandBar.rightTriangleFrame = Integer.parseInt(parser.tagName);
                    } else if(parser.tagName.equals("Line")) {
                        parser.parseNext();
                        CommandBar.dividerColor = GraphicsUtil.parseHex(parser.tagName);
                    } else {
                        if(!parser.tagName.equals("F"))
                            break;
                        parser.parseNext();
                        CommandBar.textColor = GraphicsUtil.parseHex(parser.tagName);
                    }
                    parser.parseNext();
                } while(!parser.tagName.equals("command"));
            } else {
                // Any other top-level name ends the parse. Fields not yet reached keep the values
                // of the previous skin.
                return;
            }
        }
    }
}
