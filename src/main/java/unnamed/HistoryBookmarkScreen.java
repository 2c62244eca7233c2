/*
 * Manages a history list and a bookmark list of browsing entries, each held newest first and
 * capped at 20, and shows them, or an SMS, dialling or settings form, in a centred AnimatedMenu
 * popup. Requests arrive through setFocusItem as ResultSlot events with start 100 and length 10,
 * and the flags value picks the action: opening a popup, adding, removing, moving or renaming
 * entries, or applying settings. While the popup is shown, key events go to it, and a selection is
 * handed back as a new request in pendingItem. parseEntries and serializeEntries turn each list
 * into an escaped text form and back. The settings form's rows are read back by fixed index when
 * the settings are applied.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class HistoryBookmarkScreen extends Screen {
    /**
     * Shared by every instance and refreshed by setScreenSize; new popups are built with it, and a
     * renamed bookmark is laid out again with it.
     */
    private static Font font = GraphicsUtil.currentFont;
    /**
     * Colours are 0xRRGGBB values, so 16777215 is white and 0 is black. Of these fields, this
     * class itself reads only colorTextDark and colorTextLight, in reset.
     */
    public static int colorPaleCream = 14808062;
    public static int colorSlateBlue = 7377089;
    public static int colorDeepTeal = 7118557;
    public static int colorWarmSand = 14020348;
    public static int colorRose = 13560310;
    public static int colorStone = 11262706;
    public static int colorBlush = 13691640;
    public static int colorMistGray = 10475254;
    public static int colorMidnight = 3431087;
    public static int colorForest = 5737696;
    public static int colorLavender = 11257580;
    public static int colorOcean = 7579619;
    public static int colorIvory = 12180723;
    public static int colorWhite = 16777215;
    public static int colorBlack = 0;
    public static int colorPearl = 11983343;
    public static int colorCharcoal = 8760023;
    public static int colorTextDark = 0;
    public static int colorTextLight = 16777215;
    public static int colorLinen = 14479358;
    public static int colorSilverGray = 10066329;
    public static int colorBlueAccent = 255;
    public static int colorSteel = 8244731;
    public static int colorPlum = 12746469;
    public static int colorSteelDark = 8244731;
    public static int colorSnow = 16777215;
    public static int colorOlive = 8891608;
    public static int colorForestDark = 5737696;
    public static int colorSage = 9423594;
    public static int colorIndigo = 6001077;
    public static int colorPeach = 14020348;
    public static int colorRoseDark = 13560310;
    public static int colorStoneDark = 11262706;
    public static int colorBlushDark = 13691640;
    public static int colorForestMid = 5737696;
    public static int colorWhiteSoft = 16777215;
    public static int colorForestAlt = 5737696;
    public static int colorMaroon = 7311296;
    public static int colorPurple = 3881110;
    public static int colorBlackSoft = 0;
    public static int colorWhiteBright = 16777215;
    private int offsetX;
    private int offsetY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Kind of popup last opened: 1 bookmarks, 2 history, 3 SMS, 4 dialling, 5 settings, 6 SMS with
     * a prefilled message. It decides the soft keys, the menu items and how onKeyUp reports a
     * selection.
     */
    private int menuType;
    /**
     * Both lists are null when empty, keep the newest entry at index 0, and store the URL in each
     * item's text field.
     */
    private ButtonItem[] historyItems;
    private ButtonItem[] bookmarkItems;
    /**
     * Set only through setVisible; paint draws nothing while it is false.
     */
    private boolean visible;
    /**
     * Set by setActive; key events reach the popup only while it is true.
     */
    private boolean menuShown;
    private AnimatedMenu popupMenu;
    private IconImage historyIcon;
    private IconImage bookmarkIcon;

    public void onShow() {
        // A fresh slot on every show, so no request from an earlier showing is left behind.
        this.pendingItem = new ResultSlot();

        try {
            // If either image fails to load, the exception is swallowed and that icon stays null,
            // so entries are built without it.
            this.historyIcon = new IconImage("/Phistory.png");
            this.bookmarkIcon = new IconImage("/Pbookmark.png");
        } catch (Exception e) {
            // icons are optional
        }
    }

    public LabelItem[] getSoftKeys() {
        // Two soft keys are always returned. The forms (types 3 to 6) get an empty left key, and
        // the lists get a menu key.
        LabelItem[] keys = new LabelItem[2];
        switch(this.menuType) {
            case 3:
            case 4:
            case 5:
            case 6: {
                keys[0] = new LabelItem(0, 0);
                keys[0].addText("");
                break;
            }
            default: {
                keys[0] = new LabelItem(8, 2);
                keys[0].addText("\u83DC\u5355");
            }
        }

        // The settings form's right key carries the pair (10, 17), the same length and flags that
        // setFocusItem treats as applying the settings. Every other popup gets (10, 1), which
        // setFocusItem treats as closing the popup.
        if(this.menuType == 5) {
            keys[1] = new LabelItem(10, 17);
            keys[1].addText("\u786E\u5B9A");
        }
        else {
            keys[1] = new LabelItem(10, 1);
            keys[1].addText("\u5173\u95ED");
        }

        return keys;
    }

    public Widget[] getMenuItems() {
        // Only the two list popups have an options menu; any other menuType returns null.
        Widget[] items = null;
        if(this.menuType == 1) {
            // Moving needs at least two bookmarks, so with 0 or 1 entries, or with no list at all,
            // both move items are disabled.
            boolean cannotMove = this.bookmarkItems == null || this.bookmarkItems.length < 2 ? true : false;
            items = new Widget[5];
            // The third argument of each item is the action code that setFocusItem handles: 16
            // rename, 14 and 15 move, 10 delete one, 12 delete all.
            items[0] = PopupMenu.createItem("\u7F16\u8F91", 10, 16, false, this.bookmarkItems == null);
            items[1] = PopupMenu.createItem("\u4E0A\u79FB", 10, 14, false, cannotMove);
            items[2] = PopupMenu.createItem("\u4E0B\u79FB", 10, 15, false, cannotMove);
            items[3] = PopupMenu.createItem("\u5220\u9664", 10, 10, false, this.bookmarkItems == null);
            items[4] = PopupMenu.createItem("\u5220\u9664\u5168\u90E8", 10, 12, false, this.bookmarkItems == null);
        }
        else if(this.menuType == 2) {
            // History only offers deletion, with codes 11 (one entry) and 13 (all entries), and
            // both are disabled when the list is null.
            boolean isEmpty = this.historyItems == null ? true : false;
            items = new Widget[2];
            items[0] = PopupMenu.createItem("\u5220\u9664", 10, 11, false, isEmpty);
            items[1] = PopupMenu.createItem("\u5220\u9664\u5168\u90E8", 10, 13, false, isEmpty);
        }

        return items;
    }

    /**
     * Does nothing unless show is true, so bookmarks restored by parseEntries add silently.
     * Otherwise it posts a message dialog request whose text depends on success.
     */
    private void showBookmarkResult(boolean success, boolean show) {
        if(!show) {
            return;
        }

        LabelItem[] keys = new LabelItem[2];
        keys[0] = new LabelItem(0, 0);
        keys[0].addText("");
        keys[1] = new LabelItem(11, 1);
        keys[1].addText("\u5173\u95ED");
        Widget[] widgets = new Widget[1];
        widgets[0] = new Widget();
        String message = success ? "\u5DF2\u6DFB\u52A0\u81F3\u4E66\u7B7E\u5217\u8868!" : "\u4E66\u7B7E\u5217\u8868\u5DF2\u8FBE\u5230\u4E0A\u9650\uFF0C\u8BF7\u5220\u9664\u90E8\u5206\u4E66\u7B7E\u540E\u518D\u6DFB\u52A0!";
        widgets[0].initLabel(message, TrafficDialog.accentColor, TrafficDialog.accentColor);
        // Payload order is soft keys, title, then body widgets. The request is marked with start
        // 100, length 11 and flags 2.
        this.pendingItem.payload = new Object[]{keys, "\u63D0\u793A\u4FE1\u606F", widgets};
        this.pendingItem.length = 11;
        this.pendingItem.flags = 2;
        this.pendingItem.start = 100;
    }

    public void setFocusItem(ResultSlot event) {
        // Ignores everything except this screen's request channel: start 100 with length 10.
        if(event.start != 100 || event.length != 10) {
            return;
        }

        // Flags 0 carries no action and is only cleared.
        if(event.flags == 0) {
            event.reset();
            return;
        }

        if(event.flags == 1) {
            // Flags 1 drops the popup, so paint and the key handlers stop using it, and sets state
            // 2.
            this.popupMenu = null;
            this.state = 2;
        }
        else if(event.flags == 2) {
            this.state = 1;
            this.openPopup(1, 2);
        }
        else if(event.flags == 3) {
            this.state = 1;
            this.openPopup(2, 1);
        }
        else if(event.flags == 4) {
            this.state = 1;
            this.openPopup(5, 1);
        }
        else if(event.flags == 5) {
            this.state = 1;
            this.openPopup(3, -1);
        }
        else if(event.flags == 6) {
            this.state = 1;
            this.openPopup(4, -1);
        }
        else if(event.flags == 7) {
            this.state = 1;
            this.openPopup(6, -1);
        }
        else if(event.flags == 8) {
            // For flags 8 and 9 the payload is a String array holding the URL at index 0 and the
            // label at index 1. Only the bookmark add reports its result in a dialog.
            String[] entry = (String[])event.payload;
            this.addBookmark(entry[0], entry[1], true);
        }
        else if(event.flags == 9) {
            String[] entry = (String[])event.payload;
            this.addHistory(entry[0], entry[1]);
        }
        else if(event.flags == 10) {
            // The deletion codes from getMenuItems: 10 and 11 remove the focused entry, while 12
            // and 13 empty the whole list.
            this.clearBookmarks(false);
        }
        else if(event.flags == 11) {
            this.clearHistory(false);
        }
        else if(event.flags == 12) {
            this.clearBookmarks(true);
        }
        else if(event.flags == 13) {
            this.clearHistory(true);
        }
        else if(event.flags == 14) {
            // Flags 14 moves the focused entry in one direction (true) and 15 in the other
            // (false).
            this.popupMenu.moveSelection(true);
        }
        else if(event.flags == 15) {
            this.popupMenu.moveSelection(false);
        }
        else if(event.flags == 16) {
            // Asks for a new name of at most 20 characters, prefilled with the focused entry's
            // current text. Only a confirmed input renames the entry and lays it out again.
            if(UrlUtil.promptInput("\u8BF7\u8F93\u5165\u65B0\u540D\u5B57", this.popupMenu.items[this.popupMenu.focusIndex].getText(), 20, 0)) {
                this.popupMenu.items[this.popupMenu.focusIndex].setText(UrlUtil.inputResult);
                this.popupMenu.items[this.popupMenu.focusIndex].layoutAll(font);
            }
        }
        else if(event.flags == 17) {
            // Applies the settings form. Every row index read below must match the layout built in
            // openPopup case 5, so any change to one needs the same change to the other. Each
            // value row's text holds its choice key, such as B, M, S, Y or N.
            int fontSize = -1;
            ButtonItem option = (ButtonItem)this.popupMenu.items[2];
            if(option.text.equals("B")) {
                fontSize = 1;
            }
            else if(option.text.equals("M")) {
                fontSize = 2;
            }
            else if(option.text.equals("S")) {
                fontSize = 3;
            }

            // If the key matched none of B, M or S, fontSize stays -1 and that value is passed on.
            Application.a.setLayoutMode(fontSize);
            option = (ButtonItem)this.popupMenu.items[4];
            if(option.text.equals("B")) {
                Application.a.screenMode = 1;
            }
            else if(option.text.equals("M")) {
                Application.a.screenMode = 2;
            }
            else if(option.text.equals("S")) {
                Application.a.screenMode = 3;
            }

            // Runs after both font values are stored, so the browser picks up the new page font
            // size.
            BrowserScreen.updateFont();
            option = (ButtonItem)this.popupMenu.items[6];
            Application.a.flagAi = option.text.equals("Y");
            option = (ButtonItem)this.popupMenu.items[8];
            // Turning tips on also clears the stored touch position and both tip-shown flags.
            if((Application.a.showTips = option.text.equals("Y"))) {
                Application.a.touchX = Application.a.touchY = 0;
                Application.a.tipShown = Application.a.bufferTipShown = false;
            }

            option = (ButtonItem)this.popupMenu.items[10];
            // The same Y or N choice sets flagAd and sets effectEnabled to its opposite.
            boolean effects = option.text.equals("Y");
            Application.a.flagAd = effects;
            Application.a.effectEnabled = !effects;
            option = (ButtonItem)this.popupMenu.items[13];
            // The key "s" from the choice list falls through to the last branch.
            if(option.text.equals("o")) {
                Application.a.platformCopy = Application.a.browserName;
            }
            else if(option.text.equals("w")) {
                Application.a.platformCopy = Application.a.gatewayName;
            }
            else if(option.text.equals("d")) {
                Application.a.platformCopy = Application.a.userAgentString;
            }
            else {
                Application.a.platformCopy = Application.a.platform;
            }

            option = (ButtonItem)this.popupMenu.items[15];
            Application.a.reconnectOnTimeout = option.text.equals("Y");
            option = (ButtonItem)this.popupMenu.items[17];
            Application.a.flagAf = option.text.equals("Y");
            option = (ButtonItem)this.popupMenu.items[19];
            Application.a.flagAq = option.text.equals("Y");
            option = (ButtonItem)this.popupMenu.items[21];
            Application.a.maxWindows = Integer.parseInt(option.text);
            option = (ButtonItem)this.popupMenu.items[23];
            Application.a.pagesPerWindow = Integer.parseInt(option.text);
            option = (ButtonItem)this.popupMenu.items[26];
            // The buffer row shows kilobytes. For example, a memoryLimit of 65536 gives "64", so
            // choosing "64" again sets bufferTipShown.
            String currentBuffer = String.valueOf(Application.a.memoryLimit / 1024);
            if(currentBuffer.endsWith(option.text)) {
                Application.a.bufferTipShown = true;
            }

            // Converts the chosen kilobytes back to bytes with a shift by 10. For example, "128"
            // gives 131072.
            Application.a.memoryLimit = Integer.parseInt(option.text) << 10;
            option = (ButtonItem)this.popupMenu.items[28];
            Application.a.segmentedMusic = option.text.equals("Y");
            option = (ButtonItem)this.popupMenu.items[30];
            Application.a.musicRelay = option.text.equals("Y");
            // After applying, the popup closes as it does for flags 1, and flagAv is set.
            this.popupMenu = null;
            Application.a.flagAv = true;
            this.state = 2;
        }
        else if(event.flags == 18) {
            // Row 1 of the dialling form is its number field. A null text skips the call;
            // otherwise a "tel:" URI is launched.
            String number = this.popupMenu.items[1].getText();
            if(number != null) {
                UrlUtil.launchUri(new StringBuffer("tel:").append(number).toString());
            }
        }
        else if(event.flags == 19) {
            // Row 1 of the SMS form holds the number and row 3 the message, matching the layout
            // built in openPopup cases 3 and 6.
            UrlUtil.sendSms(this.popupMenu.items[1].getText(), this.popupMenu.items[3].getText(), false);
        }

        // deleting, moving and renaming bookmarks also changes what is saved
        Application.a.bookmarksChanged |= event.flags == 10 || event.flags == 12 || event.flags >= 14 && event.flags <= 16;
        // Clears the event in every handled case, so the same request is not acted on twice.
        event.reset();
    }

    public void onHide() {
    }

    public void refresh() {
    }

    // Entries are stored as "label}url]" pairs; a backslash, "}" or "]" inside them is written \\, \{ or \[.
    public void parseEntries(boolean isHistory, String entries) {
        // A null or blank string leaves the list unchanged.
        if(entries == null || entries.trim().equals("")) {
            return;
        }

        String rest = entries;
        // The escaping in escape turns every "}" and "]" inside a field into a backslash pair, so
        // the first raw "}" and "]" always close the current label and URL.
        while(rest.indexOf(']') >= 0) {
            int end = rest.indexOf("]");
            int separator = rest.indexOf("}");
            String label = HistoryBookmarkScreen.escape(rest.substring(0, separator), true);
            String url = HistoryBookmarkScreen.escape(rest.substring(separator + 1, end), true);
            // Each entry is added at index 0, so entries are read oldest first to rebuild
            // newest-first order.
            if(isHistory) {
                this.addHistory(url, label);
            }
            else {
                this.addBookmark(url, label, false);
            }

            // Continues after the "]" of this entry. Text after the last "]" is ignored.
            rest = rest.substring(end + 1);
        }
    }

    public String serializeEntries(boolean isHistory) {
        // Returns an empty string for an empty list, and parseEntries then adds nothing for it.
        ButtonItem[] items = isHistory ? this.historyItems : this.bookmarkItems;
        if(items == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        // Writes from the last index down to 0, that is oldest first. parseEntries prepends each
        // entry it reads, so a round trip keeps the order. For example, a list [c, b, a] is
        // written as a, b, c and read back as [c, b, a].
        int index = items.length - 1;
        while(index >= 0) {
            // The getText() value goes first and the URL in text goes second, matching the
            // label-then-URL order that parseEntries reads.
            buffer.append(HistoryBookmarkScreen.escape(items[index].getText(), false));
            buffer.append("}");
            buffer.append(HistoryBookmarkScreen.escape(items[index].text, false));
            buffer.append("]");
            --index;
        }

        return buffer.toString();
    }

    // Writes (or with decode reads back) the escapes above; other backslashes stay as they are.
    private static String escape(String s, boolean decode) {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Maps the special characters backslash, "}" and "]" to indices 0, 1 and 2. The second
            // table, backslash, "{" and "[", gives the character written after the escaping
            // backslash.
            int k = "\\}]".indexOf(c);
            if(!decode && k >= 0) {
                // Encoding example: "a}b" becomes "a\{b", and a single backslash becomes two.
                buffer.append('\\').append("\\{[".charAt(k));
            }
            else if(decode && c == '\\' && i + 1 < s.length() && (k = "\\{[".indexOf(s.charAt(i + 1))) >= 0) {
                buffer.append("\\}]".charAt(k));
                // Skips the escape letter that has just been consumed.
                ++i;
            }
            else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    private void addHistory(String url, String label) {
        // History is added without the uniqueness check, so the same URL may appear more than
        // once.
        this.historyItems = HistoryBookmarkScreen.addEntry(this.historyItems, url, this.historyIcon, label, false);
    }

    private void clearHistory(boolean full) {
        this.historyItems = this.removeEntry(this.historyItems, full);
    }

    private void addBookmark(String url, String label, boolean notify) {
        // Bookmarks stop at 20. A 21st add is refused and, when notify is set, reported as a full
        // list instead of dropping the oldest entry.
        if(this.bookmarkItems != null && this.bookmarkItems.length >= 20) {
            this.showBookmarkResult(false, notify);
            return;
        }

        // A URL already in the list is not added again, because addEntry returns the same array.
        this.bookmarkItems = HistoryBookmarkScreen.addEntry(this.bookmarkItems, url, this.bookmarkIcon, label, true);
        Application.a.bookmarksChanged = true;
        this.showBookmarkResult(true, notify);
    }

    private void clearBookmarks(boolean full) {
        this.bookmarkItems = this.removeEntry(this.bookmarkItems, full);
        // After a deletion the open bookmark popup is given the new array. When the list becomes
        // null, the popup keeps its own items.
        if(this.popupMenu != null && this.bookmarkItems != null) this.popupMenu.items = this.bookmarkItems; // the panel shows the list itself
    }

    private static ButtonItem[] addEntry(ButtonItem[] items, String url, IconImage icon, String label, boolean unique) {
        // A null URL adds nothing and returns the list unchanged.
        if(url == null) {
            return items;
        }

        String title = label;
        // Without a label, the URL itself is used as the visible title.
        if(label == null) {
            title = url;
        }

        if(unique && items != null) {
            int index = 0;
            while(index < items.length) {
                // The URL is compared with each item's text field, where entries keep their URL.
                if(url.equals(items[index].text)) {
                    return items;
                }

                ++index;
            }
        }

        // The new entry is built before the array changes, so every branch below ends by storing
        // it at index 0.
        ButtonItem entry = new ButtonItem(url, 0);
        entry.setImage(icon, title);
        if(items == null) {
            items = new ButtonItem[1];
        }
        else if(items.length >= 20) {
            // full list: drop the oldest entry
            System.arraycopy(items, 0, items, 1, items.length - 1);
        }
        else {
            ButtonItem[] grown = new ButtonItem[items.length + 1];
            // Copies the old entries one place to the right, leaving index 0 free for the new one.
            System.arraycopy(items, 0, grown, 1, items.length);
            items = grown;
        }

        items[0] = entry;
        return items;
    }

    private ButtonItem[] removeEntry(ButtonItem[] items, boolean full) {
        // Deletion works on the popup's selection, so with no popup open the list is returned
        // unchanged.
        if(this.popupMenu == null) {
            return items;
        }

        // The popup removes its selected entry, or everything when full is set, and returns the
        // removed key. The list is then set to null for a full clear or when the popup reports
        // nothing removed.
        String removed = this.popupMenu.removeSelected(full);
        if(full || removed == null) {
            return null;
        }

        int index;
        // Finds the first item whose text equals the removed key and returns a new array without
        // it. For example, [a, b, c] with "b" removed becomes [a, c]. If no item matches, the
        // array is returned unchanged.
        for(index = 0; true; ++index) {
            if(index >= items.length) {
                break;
            }

            if(items[index].text.equals(removed)) {
                ButtonItem[] shrunk = new ButtonItem[items.length - 1];
                System.arraycopy(items, 0, shrunk, 0, index);
                System.arraycopy(items, index + 1, shrunk, index, items.length - index - 1);
                return shrunk;
            }
        }

        return items;
    }

    public boolean setActive(boolean active) {
        // Records whether the popup may receive keys, and switches an open popup to mode 1 when
        // active or mode 0 when not. The method always returns true.
        this.menuShown = active;
        if(this.popupMenu != null) {
            this.popupMenu.setMode(active ? 1 : 0);
        }

        return true;
    }

    public boolean isActive() {
        // Always false, whatever the popup or menuShown state.
        return false;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setScreenSize(int width, int height) {
        // Picks up the current font, so popups built after a font change use it.
        HistoryBookmarkScreen.font = GraphicsUtil.currentFont;
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void setOffset(int x, int y) {
        // The x offset is ignored and always stored as 0; only y moves the popup.
        this.offsetX = 0;
        this.offsetY = y;
    }

    private void openPopup(int type, int focusIndex) {
        ButtonItem[] smsItems;
        ButtonItem option;
        // Each call replaces any earlier popup with a new one, which is sized to three quarters of
        // the screen and centred within the screen using the menu's own width3 and height3.
        this.menuType = type;
        this.popupMenu = new AnimatedMenu(font);
        this.popupMenu.setBounds(this.screenWidth * 3 / 4, this.screenHeight * 3 / 4);
        this.popupMenu.setOrigin(this.offsetX + (this.screenWidth - (this.popupMenu.width3)) / 2, this.offsetY + (this.screenHeight - (this.popupMenu.height3)) / 2);
        switch(type) {
            case 1: {
                // The bookmark array itself is handed over, so any in-place change the menu makes
                // to its items also changes bookmarkItems. History is shown from a copy instead.
                this.popupMenu.setContents(this.bookmarkItems, "\u4E66\u7B7E\u5217\u8868", focusIndex, false);
                break;
            }
            case 2: {
                ButtonItem[] copy = null;
                if(this.historyItems != null) {
                    copy = new ButtonItem[this.historyItems.length];
                    System.arraycopy(this.historyItems, 0, copy, 0, this.historyItems.length);
                }

                this.popupMenu.setContents(copy, "\u5386\u53F2\u5217\u8868", focusIndex, false);
                break;
            }
            case 3:
            case 6: {
                AnimatedMenu menu = this.popupMenu;
                // SMS form rows: 0 a caption, 1 the number field, 2 a caption, 3 the message body,
                // 4 the send button. setFocusItem reads rows 1 and 3 by index.
                smsItems = new ButtonItem[5];
                int index = 0;
                while(index < smsItems.length) {
                    smsItems[index] = new ButtonItem("");
                    if(index == 0) {
                        smsItems[0].setSelectedText("\u624B\u673A\u53F7\u7801", false);
                    }
                    else if(index == 1) {
                        smsItems[1].setMaxWidth(this.screenWidth, 0);
                        smsItems[1].setHeader("\u8BF7\u8F93\u5165\u53F7\u7801");
                    }
                    else if(index == 2) {
                        smsItems[2].setMaxWidth(this.screenWidth, 0);
                        smsItems[2].setSelectedText("\u6D88\u606F\u5185\u5BB9", false);
                    }
                    else if(index == 3) {
                        // Only type 6 prefills the message body; type 3 starts empty.
                        String text = this.menuType == 6 ? "\u4F60\u597D\uFF0C\u6211\u6B63\u5728\u4F7F\u7528\u84DD\u9CB8\u4E0A\u7F51\u52A9\u624B\uFF1A\u4E0A\u7F51\u770B\u65B0\u95FB\u3001\u5728\u7EBF\u542C\u97F3\u4E50\u3001\u70ED\u95E8\u7F51\u7AD9\u63A8\u8350\u3002\u63A8\u8350\u4F60\u4E5F\u7528\u4E00\u4E0B\u3002\u4E0B\u8F7D\u7F51\u5740\uFF1Ahttp://wap.example" : "";
                        smsItems[3].setFooter(text);
                    }
                    else if(index == 4) {
                        smsItems[4].addText("\u53D1\u9001 ");
                        // command and target become flags and length in onKeyUp. This button
                        // yields flags 19 with length 10, which setFocusItem routes to sending the
                        // SMS.
                        smsItems[index].command = 19;
                        smsItems[index].target = 10;
                    }

                    ++index;
                }

                menu.setContents(smsItems, type == 3 ? "\u53D1\u9001\u77ED\u4FE1" : "\u63A8\u8350\u597D\u53CB", focusIndex, false);
                break;
            }
            case 4: {
                AnimatedMenu menu = this.popupMenu;
                // Dialling form rows: 0 a caption, 1 the number field, 2 the dial button. The
                // button yields flags 18 with length 10, and setFocusItem reads row 1 for that
                // code.
                ButtonItem[] dialItems = new ButtonItem[3];
                int index = 0;
                while(index < dialItems.length) {
                    dialItems[index] = new ButtonItem("");
                    if(index == 0) {
                        dialItems[0].setSelectedText("\u624B\u673A\u53F7\u7801", false);
                    }
                    else if(index == 1) {
                        dialItems[1].setMaxWidth(this.screenWidth, 0);
                        dialItems[1].setHeader("\u8BF7\u8F93\u5165\u53F7\u7801");
                    }
                    else if(index == 2) {
                        dialItems[2].addText("\u62E8\u6253\u7535\u8BDD ");
                        dialItems[index].command = 18;
                        dialItems[index].target = 10;
                    }

                    ++index;
                }

                menu.setContents(dialItems, "\u62E8\u6253\u7535\u8BDD", focusIndex, false);
                break;
            }
            case 5: {
                AnimatedMenu menu = this.popupMenu;
                String label = null;
                String key = null;
                // Settings form: rows 0, 11 and 24 are padded section headers, and the rows
                // between them come in caption and value pairs. Value rows sit at 2, 4, 6, 8, 10,
                // 13, 15, 17, 19, 21, 23, 26, 28 and 30. Each value row's text holds the current
                // choice key, its note holds the shown label, and subtext lists the choices as
                // key*label*# entries.
                ButtonItem[] rows = new ButtonItem[31];
                rows[0] = new ButtonItem(null);
                rows[0].setSelectedText("\u663E\u793A\u8BBE\u7F6E", true);
                rows[0].setPadding(3, 1);
                rows[1] = new ButtonItem(null);
                rows[1].setSelectedText("\u7CFB\u7EDF\u5B57\u4F53", false);
                // Layout modes 1 and 2 map to keys B and M, and any other mode shows as S.
                switch(Application.a.layoutMode) {
                    case 1: {
                        label = "\u5927";
                        key = "B";
                        break;
                    }
                    case 2: {
                        label = "\u4E2D";
                        key = "M";
                        break;
                    }
                    default: {
                        label = "\u5C0F";
                        key = "S";
                        break;
                    }
                }

                rows[2] = new ButtonItem(key);
                rows[2].setNote(label);
                rows[2].setMaxWidth(this.screenWidth, 0);
                option = rows[2];
                String choices = "B*\u5927*#M*\u4E2D*#S*\u5C0F*#";
                option.subtext = choices;
                rows[3] = new ButtonItem(null);
                rows[3].setSelectedText("\u9875\u9762\u5B57\u4F53", false);
                switch(Application.a.screenMode) {
                    case 1: {
                        label = "\u5927";
                        key = "B";
                        break;
                    }
                    case 2: {
                        label = "\u4E2D";
                        key = "M";
                        break;
                    }
                    default: {
                        label = "\u5C0F";
                        key = "S";
                        break;
                    }
                }

                rows[4] = new ButtonItem(key);
                rows[4].setNote(label);
                rows[4].setMaxWidth(this.screenWidth, 0);
                option = rows[4];
                choices = "B*\u5927*#M*\u4E2D*#S*\u5C0F*#";
                option.subtext = choices;
                rows[5] = new ButtonItem(null);
                rows[5].setSelectedText("\u63A5\u6536\u56FE\u7247", false);
                rows[6] = new ButtonItem(Application.a.flagAi ? "Y" : "N");
                rows[6].setNote(Application.a.flagAi ? "\u5F00" : "\u5173");
                rows[6].setMaxWidth(this.screenWidth, 0);
                option = rows[6];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                rows[7] = new ButtonItem(null);
                rows[7].setSelectedText("\u64CD\u4F5C\u63D0\u793A", false);
                rows[8] = new ButtonItem(Application.a.showTips ? "Y" : "N");
                rows[8].setNote(Application.a.showTips ? "\u5F00" : "\u5173");
                rows[8].setMaxWidth(this.screenWidth, 0);
                option = rows[8];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                rows[9] = new ButtonItem(null);
                rows[9].setSelectedText("\u7279\u6548", false);
                rows[10] = new ButtonItem(Application.a.flagAd ? "Y" : "N");
                rows[10].setNote(Application.a.flagAd ? "\u5F00" : "\u5173");
                rows[10].setMaxWidth(this.screenWidth, 0);
                option = rows[10];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                rows[11] = new ButtonItem(null);
                rows[11].setSelectedText("\u7F51\u7EDC\u8BBE\u7F6E", true);
                rows[11].setPadding(3, 1);
                rows[12] = new ButtonItem(null);
                rows[12].setSelectedText("User-Agent", false);
                // The User-Agent key comes from which known string platformCopy currently equals.
                // If none matches, it falls back to key s.
                if(Application.a.browserName.equals(Application.a.platformCopy)) {
                    label = "Opera";
                    key = "o";
                }
                else if(Application.a.gatewayName.equals(Application.a.platformCopy)) {
                    label = "OPENWAVE";
                    key = "w";
                }
                else if(Application.a.userAgentString.equals(Application.a.platformCopy)) {
                    label = "\u84DD\u9CB8";
                    key = "d";
                }
                else {
                    label = "\u7CFB\u7EDF\u9ED8\u8BA4";
                    key = "s";
                }

                rows[13] = new ButtonItem(key);
                rows[13].setNote(label);
                rows[13].setMaxWidth(this.screenWidth, 0);
                option = rows[13];
                choices = "s*\u7CFB\u7EDF\u9ED8\u8BA4*#o*Opera*#d*\u84DD\u9CB8*#w*OPENWAVE*#";
                option.subtext = choices;
                rows[14] = new ButtonItem(null);
                rows[14].setSelectedText("\u8D85\u65F6\u7EED\u8FDE", false);
                rows[15] = new ButtonItem(Application.a.reconnectOnTimeout ? "Y" : "N");
                rows[15].setNote(Application.a.reconnectOnTimeout ? "\u5F00" : "\u5173");
                rows[15].setMaxWidth(this.screenWidth, 0);
                option = rows[15];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                rows[16] = new ButtonItem(null);
                rows[16].setSelectedText("\u9875\u9762\u9884\u53D6", false);
                rows[17] = new ButtonItem(Application.a.flagAf ? "Y" : "N");
                rows[17].setNote(Application.a.flagAf ? "\u5F00" : "\u5173");
                rows[17].setMaxWidth(this.screenWidth, 0);
                option = rows[17];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                rows[18] = new ButtonItem(null);
                rows[18].setSelectedText("\u5728UA\u4E2D\u53D1\u9001\u84DD\u9CB8\u6807\u8BC6", false);
                rows[19] = new ButtonItem(Application.a.flagAq ? "Y" : "N");
                rows[19].setNote(Application.a.flagAq ? "\u662F" : "\u5426");
                rows[19].setMaxWidth(this.screenWidth, 0);
                option = rows[19];
                choices = "Y*\u662F*#N*\u5426*#";
                option.subtext = choices;
                rows[20] = new ButtonItem(null);
                rows[20].setSelectedText("\u591A\u7A97\u53E3\u6570\u91CF", false);
                // Numeric rows use the number itself as both key and label, so setFocusItem can
                // read them back with parseInt.
                rows[21] = new ButtonItem(new StringBuffer(String.valueOf(Application.a.maxWindows)).toString());
                rows[21].setNote(new StringBuffer(String.valueOf(Application.a.maxWindows)).toString());
                rows[21].setMaxWidth(this.screenWidth, 0);
                option = rows[21];
                choices = "1*1*#2*2*#3*3*#4*4*#6*6*#";
                option.subtext = choices;
                rows[22] = new ButtonItem(null);
                rows[22].setSelectedText("\u5355\u7A97\u53E3\u7F13\u5B58\u9875\u9762\u6570\u91CF", false);
                rows[23] = new ButtonItem(new StringBuffer(String.valueOf(Application.a.pagesPerWindow)).toString());
                rows[23].setNote(new StringBuffer(String.valueOf(Application.a.pagesPerWindow)).toString());
                rows[23].setMaxWidth(this.screenWidth, 0);
                option = rows[23];
                choices = "1*1*#2*2*#3*3*#4*4*#5*5*#6*6*#8*8*#10*10*#";
                option.subtext = choices;
                rows[24] = new ButtonItem(null);
                rows[24].setSelectedText("\u97F3\u4E50\u8BBE\u7F6E", true);
                rows[24].setPadding(3, 1);
                rows[25] = new ButtonItem(null);
                rows[25].setSelectedText("\u97F3\u4E50\u7F13\u51B2\u533A", false);
                // The buffer row's key is the limit in kilobytes, and the label adds a "K" suffix.
                rows[26] = new ButtonItem(new StringBuffer(String.valueOf(Application.a.memoryLimit / 1024)).toString());
                rows[26].setNote(new StringBuffer(String.valueOf(Application.a.memoryLimit / 1024)).append("K").toString());
                rows[26].setMaxWidth(this.screenWidth, 0);
                option = rows[26];
                choices = "64*64K*#128*128K*#256*256K*#";
                option.subtext = choices;
                rows[27] = new ButtonItem(null);
                rows[27].setSelectedText("\u97F3\u4E50\u4E0B\u8F7D\u5206\u6BB5", false);
                rows[28] = new ButtonItem(Application.a.segmentedMusic ? "Y" : "N");
                rows[28].setNote(Application.a.segmentedMusic ? "\u5F00" : "\u5173");
                rows[28].setMaxWidth(this.screenWidth, 0);
                option = rows[28];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                rows[29] = new ButtonItem(null);
                rows[29].setSelectedText("\u97F3\u4E50\u4E2D\u8F6C\u538B\u7F29", false);
                rows[30] = new ButtonItem(Application.a.musicRelay ? "Y" : "N");
                rows[30].setNote(Application.a.musicRelay ? "\u5F00" : "\u5173");
                rows[30].setMaxWidth(this.screenWidth, 0);
                option = rows[30];
                choices = "Y*\u5F00*#N*\u5173*#";
                option.subtext = choices;
                // The last argument is true only for the settings form; the other popups pass
                // false.
                menu.setContents(rows, "\u7CFB\u7EDF\u8BBE\u7F6E", focusIndex, true);
                break;
            }
        }
    }

    public void reset() {
        int index;
        // Gives every entry in both lists the same text and background colours. A null list is
        // skipped.
        if(this.historyItems != null) {
            index = 0;
            while(index < this.historyItems.length) {
                this.historyItems[index].setColors(HistoryBookmarkScreen.colorTextDark, HistoryBookmarkScreen.colorTextLight);
                ++index;
            }
        }

        if(this.bookmarkItems == null) {
            return;
        }

        index = 0;
        while(index < this.bookmarkItems.length) {
            this.bookmarkItems[index].setColors(HistoryBookmarkScreen.colorTextDark, HistoryBookmarkScreen.colorTextLight);
            ++index;
        }
    }

    public void paint(Graphics graphics) {
        // Draws nothing when hidden or when no popup is open. The popup draws itself.
        if(!this.visible || this.popupMenu == null) {
            return;
        }

        this.popupMenu.paintItems(graphics);
    }

    public boolean onKeyDown(int keyCode) {
        // Keys are ignored unless a popup exists and setActive(true) was the last call. The method
        // returns false even after forwarding a key.
        if(this.popupMenu == null || !this.menuShown) {
            return false;
        }

        this.popupMenu.keyPressed(keyCode);
        return false;
    }

    public boolean onKeyUp(int keyCode) {
        if(this.popupMenu == null || !this.menuShown) {
            return false;
        }

        // Continues only when the popup reports that the key made a selection.
        if(!this.popupMenu.handleSelect(keyCode)) {
            return false;
        }

        ButtonItem selected = null;
        switch(this.menuType) {
            case 1:
            case 2: {
                // Choosing an entry in either list posts a request with start 100, length 3 and
                // flags 15, carrying the entry's URL, and sets state 2.
                this.pendingItem.length = 3;
                this.pendingItem.flags = 15;
                this.pendingItem.payload = ((ButtonItem)this.popupMenu.items[this.popupMenu.focusIndex]).text;
                this.pendingItem.start = 100;
                this.state = 2;
                break;
            }
            default: {
                Menu menu = this.popupMenu;
                if(menu.items != null && menu.items[menu.focusIndex] != null) {
                    ButtonItem item = (ButtonItem)menu.items[menu.focusIndex];
                    // values in the 10..19 range mark action buttons
                    if(item.layout - item.layout % 10 == 10) {
                        selected = item;
                    }
                }

                if(selected != null) {
                    // The button's target and command carry its action code. For example, the
                    // SMS send button yields length 10 and flags 19.
                    this.pendingItem.length = selected.target;
                    this.pendingItem.flags = selected.command;
                    this.pendingItem.start = 100;
                }

                break;
            }
        }

        return true;
    }

    public boolean onKeyPress(int keyCode) {
        // Key presses are handled exactly like onKeyDown.
        return this.onKeyDown(keyCode);
    }
}
