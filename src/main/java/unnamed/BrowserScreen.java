/*
 * Hosts a set of BrowserPage tabs together with a ScrollMenu strip that holds one item per tab,
 * and keeps a recently-used list of tab indices. onShow must run first: it picks the font, loads
 * the images, and creates the result slots, the strip and the first tab, so nearly every other
 * method needs its arrays. Keys go to the strip first and then to the current tab, while refresh
 * polls every tab, chooses a load status, and shows or drops a progress bar. setFocusItem carries
 * out menu commands by their flags value, and the static fields hold colours, font and title
 * frames shared by every instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserScreen extends Screen {
    /**
     * Set only by updateFont; becomes null when screenMode is not 1, 2 or 3.
     */
    public static Font textFont;
    public static int bgColor;
    public static int borderColor;
    public static int backImageAlign;
    public static int highlightColor;
    /**
     * Frame numbers passed with 24 to GraphicsUtil.createFrame in onShow and reset; the static
     * block sets them to 0 through 8.
     */
    public static int titleIndexZero;
    public static int titleIndexOne;
    public static int titleIndexTwo;
    public static int titleIndexThree;
    public static int titleIndexFour;
    public static int titleIndexFive;
    public static int titleIndexSix;
    public static int titleIndexSeven;
    public static int titleIndexEight;
    /**
     * Colours handed to the ProgressBar label that refresh creates while the current tab is
     * loading.
     */
    public static int gaugeBackColor;
    public static int gaugeColor;
    public static int gaugeTextColor;
    public static int menuColorFour;
    public static int menuColorFive;
    public static int menuColorSix;
    public static int menuColorSeven;
    public static int menuColorEight;
    public static int menuColorNine;
    public static int menuColorTen;
    /**
     * Strip with one item per tab; its focusIndex is reassigned to currentIndex after every tab
     * change so strip and tab indices line up.
     */
    private ScrollMenu pageStack;
    /**
     * Null until the first addTab; it grows by one in addTab and is rebuilt smaller in removeTab.
     */
    private BrowserPage[] tabs;
    private int originX;
    private int originY;
    private int areaWidth;
    private int areaHeight;
    /**
     * Set by setActive; key handlers return false while it is false, and paint draws only
     * occasionally.
     */
    private boolean focused;
    /**
     * Non-null only while the current tab reports load progress and this screen is alone on the
     * canvas screen stack.
     */
    private ProgressBar loadingIndicator;
    private Image backImage;
    static Image titleImageSix;
    static Image titleImageSeven;
    static Image titleImageEight;
    static Image titleImageZero;
    static Image titleImageOne;
    static Image titleImageTwo;
    static Image titleImageThree;
    static Image titleImageFour;
    static Image titleImageFive;
    /**
     * Set whenever the tab set or current tab changes; refresh clears it and posts the soft keys.
     */
    private boolean dirty;
    private int currentIndex;
    /**
     * Recently used tab indices, most recent first; null when empty, and removeTab takes
     * currentIndex from its front entry.
     */
    private int[] tabHistory;
    private boolean visible;
    /**
     * When set, the next drawing paint re-lays out every tab with the current font and area; both
     * updateFont and requestRepaint set it.
     */
    private static boolean needsRepaint;
    /**
     * Counts skipped paints while unfocused; requestRepaint puts it at 10 so the next paint draws
     * at once.
     */
    private int repaintCounter;

    /**
     * When focus is lost, the current tab stops taking input and the strip collapses. When focus
     * is gained and the tab refuses input (setAcceptingInput returns false), the strip is expanded
     * so keys still have a target. The method always returns true.
     */
    public final boolean setActive(boolean focused) {
        if (!focused) {
            this.tabs[this.currentIndex].setAcceptingInput(false);
            this.pageStack.setExpanded(false);
        }
        else if (!this.tabs[this.currentIndex].setAcceptingInput(true)) {
            this.pageStack.setExpanded(true);
        }
        this.focused = focused;

        return true;
    }

    public final boolean isActive() {
        return this.focused;
    }

    /**
     * The font is chosen before anything that measures text. Any IOException skips the rest of the
     * image loading and leaves earlier or null images, which is why paint checks backImage. The
     * strip is made before openPage(200), because addTab calls pageStack.addItem.
     */
    public final void onShow() {
        updateFont();
        try {
            this.backImage = Image.createImage("/FormBackImg.png");
            Image titleStrip;
            titleStrip = Image.createImage("/FormTitle.png");
            // Frames six, eight, zero, two, three and five are used as cut; frames seven, one and
            // four are also passed through createStrip with 8.
            BrowserScreen.titleImageSix = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexSix, true);
            BrowserScreen.titleImageEight = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexEight, true);
            BrowserScreen.titleImageSeven = GraphicsUtil.createStrip(GraphicsUtil
                    .createFrame(titleStrip, 24, BrowserScreen.titleIndexSeven, true), 8);
            BrowserScreen.titleImageZero = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexZero, true);
            BrowserScreen.titleImageTwo = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexTwo, true);
            BrowserScreen.titleImageOne = GraphicsUtil.createStrip(GraphicsUtil
                    .createFrame(titleStrip, 24, BrowserScreen.titleIndexOne, true), 8);
            BrowserScreen.titleImageThree = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexThree, true);
            BrowserScreen.titleImageFive = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexFive, true);
            BrowserScreen.titleImageFour = GraphicsUtil.createStrip(GraphicsUtil
                    .createFrame(titleStrip, 24, BrowserScreen.titleIndexFour, true), 8);
        } catch (IOException ex) {
        }
        // pendingItem receives the commands that setFocusItem builds; focusItem may be replaced in
        // refresh by a tab's loadStatus object.
        this.pendingItem = new ResultSlot();
        this.focusItem = new ResultSlot();
        this.pageStack = new ScrollMenu();
        this.openPage(200);
    }

    /**
     * Calls reset on each tab; tabs must already exist, that is, onShow has run.
     */
    public final void resetTabs() {
        int i = 0;
        while (i < this.tabs.length) {
            this.tabs[i].reset();
            i++;
        }
    }

    /**
     * Screen modes 1, 2 and 3 map to the large, medium and small font; any other mode yields null.
     * The repaint flag is set only on an actual change, so calling this twice with mode 2 leaves
     * the second call returning early.
     */
    public static void updateFont() {
        Font newFont = null;
        switch (Application.a.screenMode) {
            case 1:
                newFont = GraphicsUtil.largeFont;
                break;
            case 2:
                newFont = GraphicsUtil.mediumFont;
                break;
            case 3:
                newFont = GraphicsUtil.smallFont;
                break;
        }
        if (BrowserScreen.textFont == newFont) {
            return;
        }
        BrowserScreen.textFont = newFont;
        needsRepaint = true;
    }

    /**
     * No history, or a single entry, means there is no back step; the soft keys and the back menu
     * item both depend on this.
     */
    private boolean atFirstPage() {
        boolean firstPage = true;
        if ((this.tabs[this.currentIndex].history == null)
                || (this.tabs[this.currentIndex].history.length <= 1)) {
            firstPage = true;
        } else {
            firstPage = false;
        }
        return firstPage;
    }

    /**
     * Priority order: while loading, only the right key is labelled; while a dialog is open,
     * select and close; otherwise the right key depends on history and, with no back step, on
     * whether Application.a.names is set.
     */
    public final LabelItem[] getSoftKeys() {
        LabelItem[] labels = new LabelItem[2];
        // A nonzero load progress means a page is loading: the left key is blank and only the
        // right key gets a label.
        if (this.tabs[this.currentIndex].getLoadProgress() != 0) {
            labels[0] = new LabelItem(0, 0);
            labels[0].addText("");
            labels[1] = new LabelItem(3, 6);
            labels[1].addText("\u53d6\u6d88");
            return labels;
        }
        if (this.tabs[this.currentIndex].dialogShown) {
            labels[0] = new LabelItem(3, 22);
            labels[0].addText("\u9009\u62e9");
            labels[1] = new LabelItem(3, 7);
            labels[1].addText("\u5173\u95ed");
            return labels;
        }
        if (!this.atFirstPage()) {
            labels[0] = new LabelItem(8, 2);
            labels[0].addText("\u9009\u9879");
            labels[1] = new LabelItem(3, 2);
            labels[1].addText("\u8fd4\u56de");
        } else {
            labels[0] = new LabelItem(8, 2);
            labels[0].addText("\u9009\u9879");
            // With names set, the right key gets codes 2 and 1 and a label; otherwise it gets 0
            // and 0 with empty text, matching the blank left key used while loading.
            labels[1] = new LabelItem(Application.a.names != null ? 2 : 0, Application.a.names != null ? 1 : 0);
            labels[1].addText(Application.a.names != null ? "\u5207\u6362" : "");
        }
        return labels;
    }

    /**
     * Builds four top items and attaches a submenu to each with setSubItems. Sub-items whose first
     * code is 3 carry as second code the same number that a case in setFocusItem handles as
     * cmd.flags: for example 3,16 matches case 16, which prompts for an address. The last boolean
     * argument is true exactly when the item has nothing to act on.
     */
    public final Widget[] getMainMenu() {
        Widget[] items = null;
        items = new Widget[4];
        items[0] = PopupMenu.createItem("\u6253\u5f00", 0, 0);
        items[1] = PopupMenu.createItem("\u5bfc\u822a", 0, 0);
        items[2] = PopupMenu.createItem("\u7a97\u53e3", 0, 0);
        items[3] = PopupMenu.createItem("\u5de5\u5177", 0, 0);
        Widget[] subItems = null;
        subItems = new Widget[4];
        subItems[0] = PopupMenu.createItem("\u7f51\u5740", 3, 16);
        subItems[1] = PopupMenu.createItem("\u4e66\u7b7e", 10, 2);
        subItems[2] = PopupMenu.createItem("\u641c\u7d22", 3, 21);
        subItems[3] = PopupMenu.createItem("\u5386\u53f2", 10, 3);
        Widget[] navSubItems = null;
        navSubItems = new Widget[4];
        navSubItems[0] = PopupMenu.createItem("\u540e\u9000", 3, 2, false, this.atFirstPage());
        // The short-circuit || reads the last history entry only when history is non-null; the
        // item is flagged when there is no page or the page has no name.
        navSubItems[1] = PopupMenu.createItem("\u5237\u65b0", 3, 20, false,
                (this.tabs[this.currentIndex].history == null) || this.tabs[this.currentIndex].history[this.tabs[this.currentIndex].history.length - 1].name == null);
        navSubItems[2] = this.buildBookmarkItem();
        navSubItems[3] = PopupMenu.createItem("\u5feb\u6377\u83dc\u5355", 8, 3, false,
                !Application.a.canvas.isHomeScreen());
        Widget[] sysMenu = null;
        sysMenu = new Widget[4];
        // The copy item is flagged only when the tab has no history; its own five sub-items are
        // attached a few lines further down.
        sysMenu[0] = PopupMenu.createItem("\u590d\u5236", 0, 0, false, this.tabs[this.currentIndex].history == null);
        sysMenu[1] = PopupMenu.createItem("\u624b\u673a", 0, 0);
        Widget[] viewItems = BrowserScreen.buildViewItems();
        sysMenu[2] = viewItems[0];
        sysMenu[3] = viewItems[1];
        Widget copyItem = sysMenu[0];
        BrowserScreen self = this;
        Widget[] copySubItems = null;
        copySubItems = new Widget[5];
        // Copying the selected text or link requires an interactive element to have focus in the
        // current tab.
        copySubItems[0] = PopupMenu.createItem("\u9009\u4e2d\u6587\u672c", 3, 9, false, !self.tabs[self.currentIndex]
                .isInteractiveFocused());
        copySubItems[1] = PopupMenu.createItem("\u9009\u4e2d\u94fe\u63a5", 3, 11, false, !self.tabs[self.currentIndex]
                .isInteractiveFocused());
        copySubItems[2] = PopupMenu.createItem("\u5f53\u524d\u5c4f\u5e55", 3, 10, false,
                (self.tabs[self.currentIndex].history == null));
        copySubItems[3] = PopupMenu.createItem("\u9875\u9762\u5185\u5bb9", 3, 12, false,
                (self.tabs[self.currentIndex].history == null));
        copySubItems[4] = PopupMenu.createItem("\u9875\u9762\u94fe\u63a5", 3, 8, false,
                self.tabs[self.currentIndex].history == null || self.tabs[self.currentIndex].history[self.tabs[self.currentIndex].history.length - 1].name == null);
        PopupMenu.setSubItems(copyItem, copySubItems);
        Widget[] sendSubItems = null;
        sendSubItems = new Widget[2];
        sendSubItems[0] = PopupMenu.createItem("\u53d1\u9001\u77ed\u4fe1", 10, 5);
        sendSubItems[1] = PopupMenu.createItem("\u62e8\u6253\u7535\u8bdd", 10, 6);
        PopupMenu.setSubItems(sysMenu[1], sendSubItems);
        PopupMenu.setSubItems(items[0], subItems);
        PopupMenu.setSubItems(items[1], navSubItems);
        PopupMenu.setSubItems(items[2], this.buildWindowMenu());
        PopupMenu.setSubItems(items[3], sysMenu);
        return items;
    }

    /**
     * Shared by the main menu and the toolbar. Next and previous are flagged with a single tab;
     * close and close-others are flagged at one tab or fewer.
     */
    private Widget[] buildWindowMenu() {
        boolean severalTabs = this.tabs.length > 1;
        Widget[] items = null;
        items = new Widget[6];
        items[0] = PopupMenu.createItem("\u4e0b\u4e00\u4e2a\u7a97\u53e3", 3, 18, false, !severalTabs);
        items[1] = PopupMenu.createItem("\u4e0a\u4e00\u4e2a\u7a97\u53e3", 3, 17, false, !severalTabs);
        // Must match the maxWindows cap in addTab, or the item would be offered when no tab can be
        // added.
        items[2] = PopupMenu.createItem("\u65b0\u5efa\u7a97\u53e3", 3, 19, false, this.tabs.length >= Application.a.maxWindows);
        // Background open goes through openPage(300), which loads the focused element's text, so
        // it also needs an interactive element to have focus.
        items[3] = PopupMenu.createItem("\u540e\u53f0\u6253\u5f00", 3, 3, false,
                (this.tabs.length >= Application.a.maxWindows) || !this.tabs[this.currentIndex].isInteractiveFocused());
        items[4] = PopupMenu.createItem("\u5173\u95ed\u7a97\u53e3", 3, 4, false, this.tabs.length <= 1);
        items[5] = PopupMenu.createItem("\u5173\u95ed\u5176\u5b83", 3, 5, false, this.tabs.length <= 1);
        return items;
    }

    /**
     * The add-bookmark item, flagged under the same condition as refresh: no page, or a last entry
     * with a null name.
     */
    private Widget buildBookmarkItem() {
        Widget item = null;
        item = PopupMenu.createItem("\u52a0\u5165\u4e66\u7b7e", 3, 1, false,
                (this.tabs[this.currentIndex].history == null) || this.tabs[this.currentIndex].history[this.tabs[this.currentIndex].history.length - 1].name == null);
        return item;
    }

    /**
     * Static because neither item depends on tab state; both the main menu and the toolbar reuse
     * the pair.
     */
    private static Widget[] buildViewItems() {
        Widget[] items = null;
        items = new Widget[2];
        items[0] = PopupMenu.createItem("查看流量", 11, 5);
        items[1] = PopupMenu.createItem("切换全屏", 3, 23);
        return items;
    }

    /**
     * Returns null while the current tab is loading. Otherwise it returns a flat list: window
     * items at 0 to 5, the bookmark item at 6 and the two view items at 7 and 8. The copy loop
     * relies on buildWindowMenu returning exactly six items.
     */
    public final Widget[] getToolbarMenu() {
        if (this.tabs[this.currentIndex].getLoadProgress() != 0) {
            return null;
        }
        Widget[] items = null;
        items = new Widget[9];
        Widget[] winItems = this.buildWindowMenu();
        int i = 0;
        while (i < winItems.length) {
            items[i] = winItems[i];
            i++;
        }
        items[6] = this.buildBookmarkItem();
        Widget[] viewItems = BrowserScreen.buildViewItems();
        items[7] = viewItems[0];
        items[8] = viewItems[1];
        return items;
    }

    /**
     * Makes pendingItem the same object as the current tab's actionCommand, so later writes
     * through pendingItem, such as the bookmark result in setFocusItem, land in that tab's
     * command.
     */
    public final void syncMenu() {
        this.pendingItem = this.tabs[this.currentIndex].actionCommand;
    }

    /**
     * Acts only on slots with length 3 and start 100; any other slot is returned untouched and is
     * not reset. A handled slot is reset at the end, or at once for flags 0. Commands that read
     * history[length - 1], such as 8, are offered only when the menu item for them was not
     * flagged.
     */
    public final void setFocusItem(ResultSlot cmd) {
        if ((cmd.length != 3) || (cmd.start != 100)) {
            return;
        }
        if (cmd.flags == 0) {
            cmd.reset();
            return;
        } else if (cmd.flags == 1) {
            String[] result = null;
            result = this.tabs[this.currentIndex].getPageTitleAndUrl();
            // A null title and URL means the bookmark cannot be made: a one-line message with a
            // close key is packed as labels, title and items into pendingItem with length 11 and
            // flags 2. Success instead sends the result with length 10 and flags 8. In both cases
            // start is written last.
            if (result == null) {
                LabelItem[] labels = new LabelItem[2];
                labels[0] = new LabelItem(0, 0);
                labels[0].addText("");
                labels[1] = new LabelItem(11, 1);
                labels[1].addText("\u5173\u95ed");
                Widget[] items = new Widget[1];
                items[0] = new Widget();
                items[0].initLabel("\u4e66\u7b7e\u6dfb\u52a0\u5931\u8d25!!!", TrafficDialog.accentColor,
                        TrafficDialog.accentColor);
                this.pendingItem.length = 11;
                this.pendingItem.flags = 2;
                this.pendingItem.payload = new Object[] { labels, "\u63d0\u793a\u4fe1\u606f", items };
                this.pendingItem.start = 100;
            } else {
                this.pendingItem.length = 10;
                this.pendingItem.flags = 8;
                this.pendingItem.payload = result;
                this.pendingItem.start = 100;
            }
        } else if (cmd.flags == 2) {
            // Cases 2 and 20 pass the special addresses "@prev" and "@refresh" to openUrlFresh
            // instead of a real URL.
            this.tabs[this.currentIndex].openUrlFresh("@prev", false);
        } else if (cmd.flags == 3) {
            // Kinds 3 and 19 both add a tab: 300 in the background from the focused element, 200
            // as a new current tab; dirty makes refresh post the soft keys again.
            this.openPage(300);
            this.dirty = true;
        } else if (cmd.flags == 4) {
            this.removeTab(true);
            this.dirty = true;
        } else if (cmd.flags == 5) {
            this.removeTab(false);
            this.dirty = true;
        } else if (cmd.flags == 6) {
            this.tabs[this.currentIndex].resetState();
            if (!Application.a.initialized) {
                Application.a.initialized = true;
                BrowserScreen self = this;
                TextMenu tm = null;
                tm = new TextMenu(Application.a.skinType);
                tm.items = new MenuItem2[4];
                tm.items[0] = new MenuItem2(null, null, BrowserPage.settings);
                tm.items[0].initPlain("\u521d\u59cb\u5316\u5931\u8d25\uff0c\u90e8\u5206\u529f\u80fd\u5c06\u53d7\u5230\u5f71\u54cd\u3002\u8bf7\u5c1d\u8bd5\u91cd\u65b0", null);
                tm.items[1] = new MenuItem2(null, null, BrowserPage.settings);
                tm.items[1].initSpacer();
                tm.items[2] = new MenuItem2("login://login", null, BrowserPage.settings);
                tm.items[2].initSelected("\u521d\u59cb\u5316", null);
                tm.items[3] = new MenuItem2(null, null, BrowserPage.settings);
                tm.items[3].initPlain("\u3002", null);
                HistoryEntry entry = new HistoryEntry("login://login", tm);
                entry.index = 500;
                self.tabs[self.currentIndex].setPendingPage(entry);
            }
        } else if (cmd.flags == 7) {
            this.tabs[this.currentIndex].closeDialog();
        } else if (cmd.flags == 8) {
            Application.a.clipboard = this.tabs[this.currentIndex].history[this.tabs[this.currentIndex].history.length - 1].name;
        } else if (cmd.flags == 9) {
            Application.a.clipboard = this.tabs[this.currentIndex].getPageInfo(1);
        } else if (cmd.flags == 10) {
            Application.a.clipboard = this.tabs[this.currentIndex].getPageInfo(3);
        } else if (cmd.flags == 11) {
            Application.a.clipboard = this.tabs[this.currentIndex].getPageInfo(2);
        } else if (cmd.flags == 12) {
            Application.a.clipboard = this.tabs[this.currentIndex].getPageInfo(4);
        } else if (cmd.flags == 13) {
            // Cases 13 to 15 need a String payload and ignore a null one; 13 and 14 differ only in
            // the boolean passed to openUrl.
            if (cmd.payload != null) {
                this.tabs[this.currentIndex].openUrl((String) cmd.payload, true);
            }
        } else if (cmd.flags == 14) {
            if (cmd.payload != null) {
                this.tabs[this.currentIndex].openUrl((String) cmd.payload, false);
            }
        } else if (cmd.flags == 15) {
            if (cmd.payload != null) {
                this.tabs[this.currentIndex].openUrlFresh((String) cmd.payload, false);
            }
        } else if (cmd.flags == 16) {
            // The address is opened only when the prompt reports true; the text is then read from
            // UrlUtil.inputResult.
            if (UrlUtil.promptInput("\u8bf7\u8f93\u5165\u7f51\u5740", "http://wap.", 128, 4)) {
                this.tabs[this.currentIndex].openUrlFresh(UrlUtil.inputResult, false);
            }
        } else if (cmd.flags == 17) {
            this.switchTab(false);
        } else if (cmd.flags == 18) {
            this.switchTab(true);
        } else if (cmd.flags == 19) {
            this.openPage(200);
            this.dirty = true;
        } else if (cmd.flags == 20) {
            if (this.tabs[this.currentIndex].history != null) {
                this.tabs[this.currentIndex].openUrlFresh("@refresh", false);
            }
        } else if (cmd.flags == 21) {
            if (UrlUtil.promptSearch()) {
                this.tabs[this.currentIndex].openUrlFresh(UrlUtil.inputResult, false);
            }
        } else if (cmd.flags == 22) {
            this.tabs[this.currentIndex].handleDialogChoice();
        } else if (cmd.flags == 23) {
            // Full screen is toggled before requestLayout so the layout uses the new value.
            this.state = 8;
            Application.a.fullScreen = !Application.a.fullScreen;
            Application.a.canvas.requestLayout();
        } else if ((cmd.flags == 26) && (this.tabs[this.currentIndex] != null)) {
            // The payload must be a HistoryEntry.
            this.tabs[this.currentIndex].setPendingPage((HistoryEntry) cmd.payload);
        }
        cmd.reset();
    }

    /**
     * Runs in three steps: every tab updates, a load status is chosen into focusItem, and the
     * progress bar is created, updated or dropped. Then the soft keys are posted and the title is
     * set. Example of the choice: focusItem has start 100 and type 1, and a tab's loadStatus has
     * start 100 and type 3, so the old slot gets start 400 and focusItem becomes the tab's slot.
     * An equal type keeps the existing slot.
     */
    public final void refresh() {
        int i = 0;
        i = 0;
        while (i < this.tabs.length) {
            this.tabs[i].update();
            i++;
        }
        // keep the pending load status with the highest priority
        i = 0;
        while (i < this.tabs.length) {
            if (this.tabs[i].loadStatus.start == 100) {
                if ((this.focusItem.start == 0) || (this.focusItem.start == 500)) {
                    this.focusItem = this.tabs[i].loadStatus;
                } else if (this.focusItem.type < this.tabs[i].loadStatus.type) {
                    this.focusItem.start = 400;
                    this.focusItem = this.tabs[i].loadStatus;
                }
            }
            i++;
        }
        // The bar is dropped when another screen is stacked above this one or the current tab is
        // idle; dropping it sets dirty so the soft keys are refreshed.
        if ((Application.a.canvas.screenStack.length > 1) || (this.tabs[this.currentIndex].getLoadProgress() == 0)) {
            if (this.loadingIndicator != null) {
                this.loadingIndicator = null;
                this.dirty = true;
            }
        } else {
            if (this.loadingIndicator == null) {
                // Created once per load and placed at originY + areaHeight with the area's width
                // and one font height; its label depends on initialized only at creation time.
                this.loadingIndicator = new ProgressBar();
                this.loadingIndicator.setLabel(Application.a.initialized ? "正在获取页面信息……"
                        : "正在进行初始化……", 6, gaugeBackColor, gaugeColor, gaugeTextColor);
                this.loadingIndicator.setSize(this.areaWidth, textFont.getHeight());
                this.loadingIndicator.setPosition(0, this.originY + this.areaHeight, 1);
                this.dirty = true;
            }
            this.loadingIndicator.setValue(this.tabs[this.currentIndex].getLoadProgress());
        }
        // Tab repaints are pushed only while this screen is on top. Both flags are cleared before
        // postSoftKeys.
        if ((Application.a.canvas.screenStack.length <= 1) && (this.dirty || this.tabs[this.currentIndex].repaintNeeded)) {
            this.dirty = false;
            this.tabs[this.currentIndex].repaintNeeded = false;
            Application.a.canvas.postSoftKeys();
        }
        // The title bar follows the current tab only while the carousel is inactive and this
        // screen is on top.
        if ((!Application.a.canvas.carousel.isActive()) && (Application.a.canvas.screenStack.length <= 1)) {
            Application.a.canvas.titleBar.setText(this.tabs[this.currentIndex].getCurrentTitle());
        }
    }

    /**
     * Gives each tab a pollLoad call when the screen is hidden.
     */
    public final void onHide() {
        int i = 0;
        while (i < this.tabs.length) {
            this.tabs[i].pollLoad();
            i++;
        }
    }

    /**
     * Tabs are capped at Application.a.maxWindows; at the cap the page is dropped silently.
     * The array grows by one on each call, and pageStack gets one item per tab so strip indices
     * match tab indices.
     */
    private void addTab(BrowserPage page, boolean isActive) {
        if ((this.tabs != null) && (this.tabs.length >= Application.a.maxWindows)) {
            return;
        }
        if (this.tabs == null) {
            this.tabs = new BrowserPage[1];
        } else {
            BrowserPage[] newTabs = new BrowserPage[this.tabs.length + 1];
            System.arraycopy(this.tabs, 0, newTabs, 0, this.tabs.length);
            this.tabs = newTabs;
        }
        this.pageStack.addItem();
        // Pinning is set only once a second tab exists, using the current visible flag.
        if (this.tabs.length > 1) {
            this.pageStack.setPinned(this.visible);
        }
        // Background tabs leave currentIndex alone; focusIndex is reassigned either way, which
        // keeps the strip on the current tab after the new item is added.
        if (isActive) {
            this.pageStack.setExpanded(this.focused);
            this.currentIndex = this.tabs.length - 1;
        }
        this.tabs[this.tabs.length - 1] = page;
        this.pageStack.focusIndex = this.currentIndex;
    }

    /**
     * Kind 200 disables every existing tab and adds an enabled new tab as current, placing it at
     * the front of tabHistory. Kind 300 loads the current tab's focused element text into a tab
     * that is added behind, without touching tabHistory. requestRepaint matters because a new tab
     * gets its bounds only in paint's re-layout step.
     */
    private void openPage(int kind) {
        BrowserPage window = new BrowserPage();
        switch (kind) {
            case 200: {
                BrowserScreen self = this;
                if (self.tabs != null) {
                    for (int index = 0; index < self.tabs.length; index++) {
                        self.tabs[index].setAcceptingInput(false);
                        self.tabs[index].setEnabled(false);
                    }
                }
                window.setEnabled(true);
                self.addTab(window, true);
                self.touchTab(self.currentIndex);
                break;
            }
            case 300:
                window.openUrlFresh(this.tabs[this.currentIndex].getFocusedElementText(), false);
                this.addTab(window, false);
                break;
            default:
                break;
        }
        this.requestRepaint();
    }

    /**
     * With currentOnly true, only the current tab is closed. With false, every other tab is closed
     * and the current one is kept, and one strip item is removed per closed tab.
     */
    private void removeTab(boolean currentOnly) {
        BrowserPage[] newTabs = null;
        if (!currentOnly) {
            // Clearing the history makes currentIndex 0 below, which is the kept tab's place in
            // the one-element array.
            this.tabHistory = null;
            for (int i = 0; i < this.tabs.length; i++) {
                if (i != this.currentIndex) {
                    this.tabs[i].setAcceptingInput(false);
                    this.tabs[i].setEnabled(false);
                    this.tabs[i].resetState();
                    this.pageStack.removeItem();
                }
            }
            newTabs = new BrowserPage[1];
            System.arraycopy(this.tabs, this.currentIndex, newTabs, 0, 1);
        } else {
            this.tabs[this.currentIndex].setAcceptingInput(false);
            this.tabs[this.currentIndex].setEnabled(false);
            this.tabs[this.currentIndex].resetState();
            BrowserScreen self = this;
            int[] newHistory = null;
            int per_newHistory = 0;
            // drop the closed tab from the recently-used list and shift the later indices down
            if (self.tabHistory != null) {
                if (self.tabHistory.length != 1) {
                    newHistory = new int[self.tabHistory.length - 1];
                    System.arraycopy(self.tabHistory, 1, newHistory, 0, newHistory.length);
                    per_newHistory = 0;
                    while (per_newHistory < newHistory.length) {
                        // The front entry is dropped as the closed tab, and any index above it
                        // shifts down. Example: [2, 0, 3, 1] with tab 2 closed becomes [0, 2, 1].
                        if (newHistory[per_newHistory] > self.tabHistory[0]) {
                            newHistory[per_newHistory]--;
                        }
                        per_newHistory++;
                    }
                    self.tabHistory = newHistory;
                } else {
                    self.tabHistory = null;
                }
            }
            // The new array keeps the tabs before and after currentIndex, in their original order.
            newTabs = new BrowserPage[this.tabs.length - 1];
            System.arraycopy(this.tabs, 0, newTabs, 0, this.currentIndex);
            if (this.currentIndex + 1 < this.tabs.length) {
                System.arraycopy(this.tabs, this.currentIndex + 1, newTabs, this.currentIndex, (this.tabs.length - this.currentIndex)
                        - 1);
            }
            this.pageStack.removeItem();
        }
        this.tabs = null;
        this.tabs = newTabs;
        if (this.tabHistory == null) {
            this.currentIndex = 0;
        } else {
            this.currentIndex = this.tabHistory[0];
        }
        // With one tab left the strip collapses, and the repaint gives that tab the full area
        // height, since paint subtracts the strip extent only when there are several tabs.
        if (this.tabs.length <= 1) {
            this.requestRepaint();
            this.pageStack.setExpanded(false);
        }
        this.pageStack.focusIndex = this.currentIndex;
        this.tabs[this.currentIndex].setEnabled(this.visible);
        // If the remaining tab refuses input and it is the only one, state becomes 6 and the
        // method returns. Otherwise a refusal expands the strip when focused.
        if (!this.tabs[this.currentIndex].setAcceptingInput(this.focused) && this.tabs.length < 2) {
            this.state = 6;
            return;
        }
        if (!this.tabs[this.currentIndex].setAcceptingInput(this.focused)) {
            this.pageStack.setExpanded(this.focused);
        }
    }

    /**
     * Wraps around at both ends. Example with 3 tabs: next from 2 goes to 0, and previous from 0
     * goes to 2. The new tab goes to the front of the recently-used list; it is activated only
     * while the strip is collapsed.
     */
    private void switchTab(boolean next) {
        if (this.tabs.length <= 1) {
            return;
        }
        this.tabs[this.currentIndex].setAcceptingInput(false);
        this.tabs[this.currentIndex].setEnabled(false);
        if (next) {
            this.currentIndex = this.currentIndex < (this.tabs.length - 1) ? this.currentIndex + 1 : 0;
        } else {
            this.currentIndex = this.currentIndex > 0 ? this.currentIndex - 1 : this.tabs.length - 1;
        }
        this.pageStack.focusIndex = this.currentIndex;
        this.tabs[this.currentIndex].setEnabled(this.visible);
        // While the strip is expanded it keeps input, so the new tab is only enabled.
        if (!this.pageStack.isExpanded()) {
            this.tabs[this.currentIndex].setAcceptingInput(this.focused);
        }
        this.touchTab(this.currentIndex);
        this.dirty = true;
    }

    // moves the tab index to the front of the recently-used list
    private void touchTab(int index) {
        int pos = -1;
        if (this.tabHistory != null) {
            boolean found = false;
            pos = 0;
            while (pos < this.tabHistory.length) {
                if (index == this.tabHistory[pos]) {
                    found = true;
                    break;
                }
                pos++;
            }
            int offset = 0;
            if (found) {
                offset = pos;
                for (pos = offset; pos > 0; pos--) {
                    this.tabHistory[pos] = this.tabHistory[pos - 1];
                }
            } else {
                int[] newArr = new int[this.tabHistory.length + 1];
                System.arraycopy(this.tabHistory, 0, newArr, 1, this.tabHistory.length);
                this.tabHistory = newArr;
            }
        } else {
            this.tabHistory = new int[1];
        }
        this.tabHistory[0] = index;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Only the width is passed to the strip; the height is kept for paint and the progress bar
     * position.
     */
    public final void setSize(int w, int h) {
        if ((this.areaWidth == w) && (this.areaHeight == h)) {
            return;
        }
        this.areaWidth = w;
        this.areaHeight = h;
        this.pageStack.setWidth(this.areaWidth);
    }

    /**
     * originX is always stored as 0 whatever x is passed, so only a new y moves the strip, or an
     * originX that is not 0.
     */
    public final void setPosition(int x, int y) {
        if ((this.originX == 0) && (this.originY == y)) {
            return;
        }
        this.originX = 0;
        this.originY = y;
        this.pageStack.setOrigin(this.originX, this.originY);
    }

    /**
     * Reloads the title frames, then recolours the strip items and asks each tab to apply its
     * layout mode. Before onShow has made the strip it returns after the images. An IOException
     * skips everything after the failing load.
     */
    public final void reset() {
        try {
            Image titleStrip;
            titleStrip = Image.createImage("/FormTitle.png");
            BrowserScreen.titleImageZero = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexZero, true);
            BrowserScreen.titleImageOne = GraphicsUtil.createStrip(GraphicsUtil
                    .createFrame(titleStrip, 24, BrowserScreen.titleIndexOne, true), 8);
            BrowserScreen.titleImageTwo = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexTwo, true);
            BrowserScreen.titleImageSix = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexSix, true);
            BrowserScreen.titleImageEight = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexEight, true);
            BrowserScreen.titleImageSeven = GraphicsUtil.createStrip(GraphicsUtil
                    .createFrame(titleStrip, 24, BrowserScreen.titleIndexSeven, true), 8);
            BrowserScreen.titleImageThree = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexThree, true);
            BrowserScreen.titleImageFive = GraphicsUtil.createFrame(titleStrip, 24, BrowserScreen.titleIndexFive, true);
            BrowserScreen.titleImageFour = GraphicsUtil.createStrip(GraphicsUtil
                    .createFrame(titleStrip, 24, BrowserScreen.titleIndexFour, true), 8);
            if ((this.pageStack == null) || (this.pageStack.items == null)) {
                return;
            }
            int i = 0;
            while (i < this.pageStack.items.length) {
                this.pageStack.items[i].setColors(BrowserScreen.highlightColor, BrowserScreen.highlightColor);
                i++;
            }
            i = 0;
            while (i < this.tabs.length) {
                this.tabs[i].applyLayoutMode();
                i++;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * The boolean argument is ignored here and in getWidth.
     */
    public final int getX(boolean arg0) {
        return this.originX;
    }

    public final int getWidth(boolean arg0) {
        return this.areaWidth;
    }

    /**
     * Setting the counter to 10 defeats the unfocused skip for the next paint, and the static flag
     * forces a re-layout of all tabs.
     */
    public final void requestRepaint() {
        BrowserScreen.needsRepaint = true;
        this.repaintCounter = 10;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // while unfocused, only every tenth call actually repaints
        if (!this.focused && (this.repaintCounter < 10)) {
            this.repaintCounter++;
            return;
        }
        this.repaintCounter = 0;
        // Clips to the area, fills the background and draws a one-pixel border line along the top
        // edge.
        g.setClip(this.originX, this.originY, this.areaWidth, this.areaHeight);
        g.setColor(BrowserScreen.bgColor);
        g.fillRect(this.originX, this.originY, this.areaWidth, this.areaHeight);
        g.setColor(BrowserScreen.borderColor);
        g.fillRect(this.originX, this.originY, this.areaWidth, 1);
        if (this.backImage != null) {
            // Half of the back image width is used, placed flush with the right and bottom edges
            // of the area.
            GraphicsUtil.drawImageFrame(g, this.backImage, (this.originX + this.areaWidth) - (this.backImage.getWidth() / 2), (this.originY + this.areaHeight)
                    - this.backImage.getHeight(), this.backImage.getWidth() / 2, this.backImage.getHeight(), BrowserScreen.backImageAlign, 2, true);
        }
        if (BrowserScreen.textFont != null) {
            g.setFont(BrowserScreen.textFont);
        }
        if (!Application.a.initialized) {
            Graphics gfx = g;
            BrowserScreen self = this;
            int center_y = 0;
            String skinTitle = null;
            skinTitle = "\u6b22\u8fce\u4f7f\u7528\u624b\u673a\u5927\u5934";
            // The first line is followed by a two-line gap and four more lines, so the block spans
            // six font heights and is centred vertically. Example: height 200 and font height 15
            // give (200 - 90) / 2 = 55 below originY. Anchor 20 is TOP | LEFT, and each x centres
            // its line horizontally.
            center_y = (((self.areaHeight - ((BrowserScreen.textFont.getHeight() * 3) * 2))) / 2) + self.originY;
            gfx.setColor(15087104);
            gfx.drawString(skinTitle, (self.originX + ((self.areaWidth - BrowserScreen.textFont.stringWidth(skinTitle)) >> 1)), center_y, 20);
            center_y += BrowserScreen.textFont.getHeight() << 1;
            skinTitle = "\u65b0\u95fb\u8d44\u8baf\u5168\u9762\u53ca\u65f6";
            gfx.setColor(0);
            gfx.drawString(skinTitle, (self.originX + ((self.areaWidth - BrowserScreen.textFont.stringWidth(skinTitle)) >> 1)), center_y, 20);
            center_y += BrowserScreen.textFont.getHeight();
            skinTitle = "\u5168\u7403\u97f3\u4e50\u514d\u8d39\u4e0b\u8f7d";
            gfx.drawString(skinTitle, (self.originX + ((self.areaWidth - BrowserScreen.textFont.stringWidth(skinTitle)) >> 1)), center_y, 20);
            center_y += BrowserScreen.textFont.getHeight();
            skinTitle = "\u4f17\u591a\u7f51\u7ad9\u5feb\u901f\u6d4f\u89c8";
            gfx.drawString(skinTitle, (self.originX + ((self.areaWidth - BrowserScreen.textFont.stringWidth(skinTitle)) >> 1)), center_y, 20);
            gfx.setColor(15087104);
            center_y += BrowserScreen.textFont.getHeight();
            skinTitle = "正在初始化……";
            gfx.drawString(skinTitle, (self.originX + ((self.areaWidth - BrowserScreen.textFont.stringWidth(skinTitle)) >> 1)), center_y, 20);
        } else if (this.tabs != null) {
            Graphics gfx = g;
            BrowserScreen self = this;
            // The offset is read before painting; if it is nonzero, another repaint is requested,
            // so drawing continues until the offset reaches 0.
            int oldOffset = self.pageStack.getOffset();
            self.pageStack.paintItems(gfx);
            if (oldOffset != 0) {
                self.requestRepaint();
            }
            if (BrowserScreen.needsRepaint && (self.tabs != null)) {
                BrowserScreen.needsRepaint = false;
                int height = self.areaHeight;
                int topY = self.originY;
                // With several tabs the strip extent is taken off the top. Example: areaHeight 280
                // and extent 20 give every tab height 260 starting at originY + 20.
                if (self.tabs.length > 1) {
                    height = self.areaHeight - self.pageStack.getExtent();
                    topY = self.originY + self.pageStack.getExtent();
                }
                int i = 0;
                while (i < self.tabs.length) {
                    self.tabs[i].setBounds(self.areaWidth, height, BrowserScreen.textFont);
                    self.tabs[i].setPosition(self.originX, topY);
                    i++;
                }
            }
            // Only the current tab is painted, and the progress bar is drawn over it afterwards.
            self.tabs[self.currentIndex].paint(gfx);
        }
        if (this.loadingIndicator != null) {
            this.loadingIndicator.paint(g);
        }
    }

    public final boolean onKeyDown(int keyCode) {
        if ((!this.focused) || (this.tabs == null)) {
            return false;
        }
        // The strip sees the key first. Delta -1 collapses it with state 6, and the key then also
        // reaches the current tab below. Delta -2 collapses it and hands input back to the tab,
        // with state 7 if the tab refuses. Any other value switches to the strip's focusIndex and
        // returns.
        if (this.pageStack.handleAction(keyCode)) {
            switch (this.pageStack.takeScrollDelta()) {
                case -1: {
                    this.pageStack.setExpanded(false);
                    this.state = 6;
                    break;
                }
                case -2: {
                    this.pageStack.setExpanded(false);
                    if (!this.tabs[this.currentIndex].setAcceptingInput(true)) {
                        this.state = 7;
                    }
                    return true;
                }
                default: {
                    int newIndex = this.pageStack.focusIndex;
                    BrowserScreen self = this;
                    self.tabs[self.currentIndex].setEnabled(false);
                    self.currentIndex = newIndex;
                    // The newly chosen tab is enabled according to focused, not visible as in
                    // switchTab and removeTab.
                    self.tabs[self.currentIndex].setEnabled(self.focused);
                    self.touchTab(self.currentIndex);
                    self.dirty = true;
                    return true;
                }
            }
        }
        // A handled key may leave a pending code: -1 tries to expand the strip, giving state 6 if
        // that fails and otherwise taking input from the tab; -2 gives state 7. Unhandled keys -1
        // and -2 set the same states directly. Once focused with tabs present, the result is
        // always true.
        if (this.tabs[this.currentIndex].handleKeyPressed(keyCode)) {
            switch (this.tabs[this.currentIndex].takePendingKey()) {
                case -1: {
                    if (!this.pageStack.setExpanded(true)) {
                        this.state = 6;
                        break;
                    }
                    this.tabs[this.currentIndex].setAcceptingInput(false);
                    break;
                }
                case -2: {
                    this.state = 7;
                    break;
                }
            }
        } else {
            switch (keyCode) {
                case -1: {
                    this.state = 6;
                    break;
                }
                case -2: {
                    this.state = 7;
                    break;
                }
            }
        }
        return true;
    }

    public final boolean onKeyPress(int keyCode) {
        // Repeated keys take the same path as a first press.
        return this.onKeyDown(keyCode);
    }

    /**
     * Key release goes only to the current tab's handleFireKey; the strip is not consulted.
     */
    public final boolean onKeyUp(int keyCode) {
        if ((!this.focused) || (this.tabs == null)) {
            return false;
        }
        return this.tabs[this.currentIndex].handleFireKey(keyCode);
    }

    static {
      // Runs once at class load; the fields are public and static, so other code may overwrite
      // these starting values.
      bgColor = 0x00ffffff;
      borderColor = 12306363;
      highlightColor = 16777215;
      backImageAlign = 1;
      titleIndexZero = 0;
      titleIndexOne = 1;
      titleIndexTwo = 2;
      titleIndexThree = 3;
      titleIndexFour = 4;
      titleIndexFive = 5;
      titleIndexSix = 6;
      titleIndexSeven = 7;
      titleIndexEight =8;
      gaugeBackColor = 7843309;
      gaugeColor = 4754396;
      gaugeTextColor = 16777215;
      menuColorFour = 11851262;
      menuColorFive = 7118557;
      menuColorSix = 14411763;
      menuColorSeven = 7315160;
      menuColorEight = 5737696;
      menuColorNine = 1465003;
      menuColorTen = 0x00ffffff;
    }
}
