/*
 * Shows one browser page inside a rectangle, keeps a history of visited pages, and turns
 * navigation strings into page loads. navigate parses a target into pendingUrl and arms a delayed
 * load. update is called repeatedly; it commits the page handed in by setPendingPage, starts due
 * loads, and runs the page's shortcut triggers and timer. pollLoad drives the PageLoader through
 * the loadStatus codes. Key presses go to the popup dialog or to the current TextMenu, and results
 * leave through actionCommand and pendingKey. setBounds and setPosition size and place the
 * TextMenu and its scroll bar.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserPage {

    /**
     * Viewport in screen coordinates. contentView is sized to width - 4 so that the 4-pixel scroll
     * bar fits along its right edge.
     */
    private int left;
    private int top;
    private int width;
    private int height;

    private PageScrollBar scrollBar;
    /**
     * TextMenu being shown, normally currentPage.data after activatePage or setContent. It is null
     * until a page has been committed.
     */
    private TextMenu contentView;
    /**
     * enabled gates paint and setAcceptingInput. acceptingInput gates both key handlers.
     */
    private boolean enabled;
    private boolean acceptingInput;

    /**
     * Load state shared with PageLoader. startLoading sets start to 100. When start reaches 200,
     * pollLoad starts the loader and moves it to 300. A value of 400 or 500, or a finished loader
     * at 300, ends the load.
     */
    public ResultSlot loadStatus;

    /**
     * Outgoing request for other code: start 100, with length, flags and payload describing the
     * action, such as a dialog choice or a committed-page notice.
     */
    public ResultSlot actionCommand;
    
    public int navMode = 1; // 1=加载 2=历史返回 3=刷新
    private PageLoader pageLoader;
    /**
     * Target for the next load. Set by navigate and cleared by clearFields.
     */
    public String pendingUrl;
    private String url;
    /**
     * pendingUrl as it stood when update committed a page opened through openUrl. openUrl ignores
     * a repeat of it.
     */
    private String lastUrl;
    public static String fallbackUrl;
    /**
     * Set only by openUrl. While it is set, update starts a fresh one-entry history instead of
     * extending the old one.
     */
    private boolean urlChanged;
    /**
     * Set from outside. The next update re-lays out the current page with BrowserScreen.textFont.
     */
    public boolean reloadRequested;

    /**
     * Turned on by activatePage for pages with shortcuts, and off by resetState.
     */
    private boolean pollingEnabled;
    /**
     * A load requested by navigate. update starts it once loadDeadline has passed; a deadline of 0
     * means at once.
     */
    private boolean delayedLoad;
    private long loadDeadline;
    private static Image scrollHintImage; // 滚动提示
    /**
     * Signed count of consecutive scroll presses within a 2 s window: negative for down (-2),
     * positive for up (-1).
     */
    private int scrollSteps;

    private PopupMenu dialog;
    /**
     * While set, keys and painting go to the dialog.
     */
    boolean dialogShown;
    boolean repaintNeeded;

    /**
     * Oldest entry first, newest last; after a commit currentPage is the last slot. Index codes
     * used here: 100 means trimmed and must be fetched again by name, 200 and 400 become 300 on
     * activation, 300 is active, and 500 is left out of the committed-page notice.
     */
    public HistoryEntry[] history;
    private HistoryEntry currentPage;
    /**
     * Entry to commit on the next update. Set by setPendingPage or taken from pendingPage.
     */
    private HistoryEntry nextPage;
    /**
     * Moved to nextPage when a selected link-like item is fired.
     */
    public HistoryEntry pendingPage;
    private Font font;
    public static Container settings = new Container();

    /**
     * Key or action left for the caller; takePendingKey reads it and clears it.
     */
    private int pendingKey;

    private long scrollStartTime; // 滚屏开始时间

    /**
     * Only the two slots are created here. enabled stays false until setEnabled, so nothing paints
     * before that.
     */
    public BrowserPage() {
        actionCommand = new ResultSlot();
        loadStatus = new ResultSlot();
    }

    public final void reset() {
        resetState();
    }

    // 根据当前焦点项返回模式
    final boolean isInteractiveFocused() {
        // Modes 111, 212 and 242 are the ones handleFireKey treats as link-like items, which
        // either commit pendingPage or open the item's title.
        if (currentPage == null || currentPage.data == null) {
            return false;
        }
        MenuItem2 f = currentPage.data.getFocusedItem();
        if (f == null) {
            return false;
        }
        switch (f.mode) {
            case 111:
            case 212:
            case 242:
                return true;
        }
        return false;
    }

    public final void showDownloadDialog(String mediaUrl, boolean playable) {
        // The media URL is kept in url for handleDialogChoice, which ignores selections once url
        // is cleared.
        url = mediaUrl;
        dialog = new PopupMenu(ItemListScreen.font,
                ItemListScreen.colorBorder,
                ItemListScreen.colorWhite,
                ItemListScreen.colorSelected,
                ItemListScreen.colorFocus, ItemListScreen.colorHighlight, ItemListScreen.colorText);
        dialog.setBounds(left, top, width, height);
        String[] labels = new String[]{"试听", "下载"};
        int[] icons = new int[]{3, 3};
        dialog.initItems(icons, labels, new int[]{playable ? 1 : 2, 3});
        dialog.setWidth(width / 3);
        dialog.adjustHeight(3 * height / 4);
        // Centres the popup. For example, with left 0, width 240 and dialog.width 80, x is 80.
        dialog.setPosition(left + (width - dialog.width) / 2, top + (height - dialog.height) / 2, 1);
        dialog.setMode(1);
        dialogShown = true;
        repaintNeeded = true;
    }

    final void handleDialogChoice() {
        // url is null once closeDialog has run, so a late selection does nothing and does not
        // close anything.
        if (url == null) {
            return;
        }
        // Command 0 writes no action, but the dialog still closes below.
        int selected = dialog.getCurrentCommand();
        if (selected == 3) {
            actionCommand.start = 100;
            actionCommand.length = 3;
            actionCommand.flags = 15;
            actionCommand.payload = "browser://" + url;
        } else if (selected != 0) {
            actionCommand.start = 100;
            actionCommand.length = 4;
            actionCommand.flags = 1;
            actionCommand.payload = selected == 1 ? "Y" + url : "N" + url;
        }
        closeDialog();
    }

    final void closeDialog() {
        dialogShown = false;
        dialog = null;
        // Clearing url also disarms handleDialogChoice.
        url = null;
        repaintNeeded = true;
    }

    public final void applyLayoutMode() {
        if (contentView == null) {
            return;
        }
        contentView.setMode(Application.a.skinType);
    }

    // 获取当前标题
    final String getCurrentTitle() {
        if (currentPage == null || currentPage.data == null) {
            return null;
        }
        return currentPage.data.label;
    }

    // 获取当前标题和页面名称
    final String[] getPageTitleAndUrl() {
        // Reads the newest history entry rather than currentPage. The name comes first, then the
        // deck label, or the name again when the deck has no label.
        if (history == null) {
            return null;
        }
        TextMenu deck = history[history.length - 1].data;
        String name = history[history.length - 1].name;
        if (name == null || deck == null) {
            return null;
        }
        String title = deck.label;
        if (title == null) {
            title = name;
        }
        return new String[]{name, title};
    }

    // 获取当前页面的 URL
    private String getLastUrl() {
        // Name of the newest history entry, which navigate reuses to reload the page.
        if (history == null) {
            return null;
        }
        return history[history.length - 1].name;
    }

    // 按序号 1-4 获取当前页面的文本信息
    public final String getPageInfo(int index) {
        if (currentPage == null || currentPage.data == null) {
            return null;
        }
        // Any index outside 1 to 4 yields null.
        switch (index) {
            case 1:
                return currentPage.data.getFocusedText();
            case 2:
                return currentPage.data.getFocusedName();
            case 3:
                return currentPage.data.getVisibleText();
            case 4:
                return currentPage.data.getAllText();
            default:
                return null;
        }
    }

    // 获取页面焦点文本
    public final String getFocusedElementText() {
        if (currentPage == null || currentPage.data == null) {
            return null;
        }
        if (currentPage.data.getFocusedItem() != null) {
            return currentPage.data.getFocusedItem().title;
        }
        return null;
    }

    // 加载进度
    public final int getLoadProgress() {
        // Reports 0 whenever no loader exists, for example after stopLoading.
        if (pageLoader == null) {
            return 0;
        }
        return pageLoader.progress;
    }

    public final void openUrlFresh(String url, boolean delayed) {
        // Unlike openUrl, this leaves urlChanged false, so the committed page extends or
        // overwrites the current history, and a URL equal to lastUrl is still loaded.
        resetState();
        navigate(url, delayed);
    }

    final void openUrl(String url, boolean delayed) {
        pollingEnabled = false;
        resetState();
        // The reset has already cancelled any load, so a target shorter than two characters only
        // stops the page.
        if (url == null || url.length() < 2) {
            return;
        }
        // Re-opening the last committed URL does nothing beyond the reset.
        if (lastUrl != null && lastUrl.equals(url)) {
            return;
        }
        // Set after resetState because clearFields clears it.
        urlChanged = true;
        navigate(url, delayed);
    }

    private void navigate(String url, boolean delayed) {

        // Turns a target into pendingUrl plus a ret code. ret is only compared with 0: 0 means the
        // target was handled in place (focus, @prev, setvars) and no load is queued; any other
        // value arms delayedLoad for update.
        if (url == null || url.length() < 1) {
            return;
        }
        // A rejected target is replaced by fallbackUrl when one is set, and dropped otherwise.
        if (!UrlUtil.checkUrl(url, actionCommand)) {
            if (fallbackUrl == null) {
                return;
            }
            url = fallbackUrl;
        }

        int ret = 0;
        String targetUrl = url;
        // 完整性判断
        if (targetUrl != null && targetUrl.length() > 1) {
            navMode = 1;
            if (targetUrl.startsWith("#")) {
                // "#" alone reloads the newest history entry with navMode 3 and queues nothing
                // when history is empty. Any other "#..." focuses an item and applies its setvars;
                // the rest from a '*' after index 0 onward is dropped.
                if (targetUrl.equals("#")) {
                    // 刷新页面
                    String name = getLastUrl();
                    // 刷新条件
                    if (name != null) {
                        navMode = 3;
                        pendingUrl = name;
                        ret = 100;
                    }
                } else {
                    int sep = targetUrl.indexOf('*');
                    if (sep > 0) {
                        handleCommand(targetUrl.substring(0, sep));
                    } else {
                        handleCommand(targetUrl);
                    }
                    setVars(targetUrl);
                }
            } else if (targetUrl.startsWith("@")) {
                if (targetUrl.startsWith("@refresh")) {
                    // 是否满足刷新条件
                    String name = getLastUrl();
                    // A '^' anywhere blocks the reload, so "@refresh^a=1" does nothing. Other '@'
                    // commands, such as @prev, go to handleCommand.
                    if (targetUrl.indexOf('^') < 0 && name != null) {
                        navMode = 3;
                        pendingUrl = name;
                        ret = 100;
                    }
                } else {
                    handleCommand(targetUrl);
                }
            } else {
                navMode = 1;
                if (targetUrl.startsWith("file://") || targetUrl.startsWith("rms://") || targetUrl.startsWith("mms://")) {
                    pendingUrl = targetUrl;
                    ret = 300;
                } else if (targetUrl.startsWith("login://")) {
                    pendingUrl = targetUrl;
                    ret = 100;
                } else {
                    if (!targetUrl.startsWith("http://")) {
                        targetUrl = "http://" + targetUrl;
                    }
                    // Text after '^' is not sent as part of the URL; setVars writes it into the
                    // current page's items once the $ references below are filled in.
                    int pos = targetUrl.indexOf('^');
                    if (pos >= 0) {
                        targetUrl = targetUrl.substring(0, pos);
                    }
                    // 获取 $var 或 $(var)
                    int start = targetUrl.indexOf('$');
                    while (start != -1) {
                        int end = targetUrl.indexOf('&', start);
                        if (end == -1) {
                            end = targetUrl.length();
                        }
                        String varName;
                        if (start + 1 < end && targetUrl.charAt(start + 1) == '(' && targetUrl.charAt(end - 1) == ')') {
                            varName = targetUrl.substring(start + 2, end - 1);
                        } else {
                            varName = targetUrl.substring(start + 1, end);
                        }
                        int colon = varName.indexOf(':');
                        if (colon != -1) {
                            varName = varName.substring(0, colon);
                        }
                        String varValue = null;
                        if (currentPage != null && currentPage.data != null) {
                            varValue = currentPage.data.getItemText(varName);
                        }
                        String prefix = targetUrl.substring(0, start);
                        String suffix = end == -1 ? "" : targetUrl.substring(end);
                        targetUrl = prefix + UrlUtil.resolveVar(varValue) + suffix;
                        start = targetUrl.indexOf('$');
                    }
                    // setVars gets the unstripped url so that it still sees the '^' part. Because
                    // it runs after substitution, the URL picks up the items' old values before
                    // they are overwritten.
                    setVars(url);
                    pendingUrl = targetUrl;
                    ret = 100;
                }
            }

            if (ret == 0) {
                return;
            }
            if (delayed) {
                // Delayed loads wait 800 ms. Otherwise update starts the load on its next call.
                loadDeadline = System.currentTimeMillis() + 800L; // 800 ms
            } else {
                loadDeadline = 0L;
            }
            delayedLoad = true;
        }
    }

    /**
     * Writes the "^a=1&b=2" part of an action into the current page's items. Every pair is
     * applied, with or without a trailing '&'.
     */
    private void setVars(String targetUrl) {
        // Example: for "x^a=1&b=2" the loop sees "a=1&b=2&", writes item a then item b, and stops
        // when no '&' is left. Values pass through UrlUtil.decodeValue; keys are used as they are.
        // An empty first pair, as in "^&b=2", gives pos 0 and ends the loop at once.
        int pos = targetUrl.indexOf('^');
        if (pos >= 0) {
            String queryString = targetUrl.substring(pos + 1) + "&";
            pos = queryString.indexOf('&');
            while (pos > 0) {
                String entry = queryString.substring(0, pos);
                queryString = queryString.substring(pos + 1);
                int eq = entry.indexOf('=');
                String key = entry.substring(0, eq);
                String value = entry.substring(eq + 1);
                if (currentPage != null && currentPage.data != null) {
                    currentPage.data.setItemText(key, UrlUtil.decodeValue(value));
                }
                pos = queryString.indexOf('&');
            }
        }
    }

    public final void update() {
        // A committed page is handled first, so the reload, delayed-load and polling steps below
        // already see it as currentPage.
        if (nextPage != null) {
            // Named pages other than index 500 post an action carrying their name and label, and
            // add the name to the start screen's log.
            if (nextPage.index != 500 && nextPage.name != null) {
                actionCommand.flags = 9;
                actionCommand.length = 10;
                actionCommand.payload = new String[]{nextPage.name, nextPage.data.label};
                actionCommand.start = 100;
                Application.a.canvas.startScreen.addLogEntry(nextPage.name);
            }
            if (urlChanged) {
                lastUrl = pendingUrl; // 记录每次提交的合法URL
            }
            if (history != null && !urlChanged) {
                // 否则覆盖最后一项
                if (history[history.length - 1].index == 300 && (nextPage.index == 200 || nextPage.index == 500)) {
                    // History grows only when the newest entry is active (300) and the new page is
                    // 200 or 500. In every other case the new page overwrites the newest slot.
                    HistoryEntry[] newHistory;
                    // At 20 entries the oldest is dropped: arraycopy from index 1 keeps 19
                    // entries, and the new page takes slot 19.
                    if (history.length >= 20) {
                        newHistory = new HistoryEntry[20];
                        System.arraycopy(history, 1, newHistory, 0, 19);//队列
                    } else {
                        newHistory = new HistoryEntry[history.length + 1];
                        System.arraycopy(history, 0, newHistory, 0, history.length);
                    }
                    history = newHistory;
                }
            } else {
                // Reached on the first commit or after openUrl, so history restarts with just the
                // new page.
                history = new HistoryEntry[1];
            }
            history[history.length - 1] = nextPage;
            currentPage = history[history.length - 1];
            // true makes activatePage lay the TextMenu out from scratch with the current font.
            activatePage(true);
            // Entries more than pagesPerWindow places back lose their TextMenu and are marked 100, so @prev
            // fetches them again by name. Only one entry is trimmed per commit. For example, with
            // pagesPerWindow 3 and length 5, history[1] is trimmed.
            if (history.length > Application.a.pagesPerWindow) {
                history[history.length - Application.a.pagesPerWindow - 1].data = null;
                history[history.length - Application.a.pagesPerWindow - 1].index = 100;
            }
            // The committed page goes to a new PageLoader with index 200; pollLoad starts it
            // later.
            startLoading(200);
            nextPage = null;
            repaintNeeded = true;
        }

        if (reloadRequested) {
            reloadRequested = false;
            if (currentPage != null && currentPage.data != null) {
                currentPage.data.layoutItems(BrowserScreen.textFont);//重载
                setContent(currentPage.data);
            }
        }

        // The flag and deadline are cleared after startLoading, so each request starts a single
        // load.
        if (delayedLoad && (loadDeadline == 0L || System.currentTimeMillis() >= loadDeadline)) {
            startLoading(100);
            delayedLoad = false;
            loadDeadline = 0L;
        }

        // enterPhase 100 opens the first code-20 shortcut and enterPhase 200 the first code-30 one.
        // enterPhase is reset to 0 so each fires once. activatePage sets 200 when a page that is
        // already active is shown again.
        polling:
        if (pollingEnabled && currentPage != null && currentPage.data.shortcutCodes != null) {

            if (currentPage.data.enterPhase == 100) {
                for (int i = 0; i < currentPage.data.shortcutCodes.length; i++) {
                    if (currentPage.data.shortcutCodes[i] == 20) {
                        openUrlFresh(currentPage.data.shortcutNames[i], false);
                        currentPage.data.enterPhase = 0;
                        break polling;
                    }
                }
            } else if (currentPage.data.enterPhase == 200) {
                for (int i = 0; i < currentPage.data.shortcutCodes.length; i++) {
                    if (currentPage.data.shortcutCodes[i] == 30) {
                        openUrlFresh(currentPage.data.shortcutNames[i], false);
                        currentPage.data.enterPhase = 0;
                        break polling;
                    }
                }
            }
            // anchor counts down in 100 ms units from the first tick, so anchor 30 fires after
            // about 3 s. timerState 1 marks the timer as expired, and -1 marks that a code-10
            // shortcut was opened, so the timer fires only once. openUrlFresh turns polling off
            // until the next page is activated.
            if (currentPage.data.anchor > 0 && currentPage.data.timerState == 0) {
                if (currentPage.data.lastTick <= 0L) {
                    currentPage.data.lastTick = System.currentTimeMillis();
                } else {
                    // The cast applies before the division: the millisecond difference is cut to
                    // int and then divided by 100, so 3050 ms gives 30.
                    int elapsed = (int) (System.currentTimeMillis() - currentPage.data.lastTick) / 100;
                    if (currentPage.data.anchor - elapsed <= 0) {
                        currentPage.data.timerState = 1;
                        for (int i = 0; i < currentPage.data.shortcutCodes.length; i++) {
                            if (currentPage.data.shortcutCodes[i] == 10) {
                                openUrlFresh(currentPage.data.shortcutNames[i], false);
                                currentPage.data.timerState = -1;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // With tips turned off, the cached hint image is released; handleKeyPressed loads it again
        // when needed.
        if (!Application.a.showTips && scrollHintImage != null) {
            scrollHintImage = null;
        }
    }

    public final void pollLoad() {// 轮询
        // start 0 means idle. A value of 100 is left alone here until it becomes 200.
        if (loadStatus.start != 0) {
            // 开始加载
            if (loadStatus.start == 200) {
                // Moved to 300 before start, so the following polls wait for isDone instead of
                // starting the loader again.
                loadStatus.start = 300;
                pageLoader.start();
                return;
            }
            // 加载完成
            if (loadStatus.start == 400 || loadStatus.start == 500 || loadStatus.start == 300 && pageLoader.isDone()) {
                clearFields();
                stopLoading();
                return;
            }
        }
    }

    /**
     * The index goes to PageLoader: 100 for URL loads, 200 for committed or reactivated pages.
     */
    private void startLoading(int index) {
        // Creates the loader but does not start it; pollLoad starts it once start reaches 200.
        loadStatus.type = 4000;
        loadStatus.start = 100;
        pageLoader = new PageLoader(this, index);
        repaintNeeded = true;
    }

    /**
     * Cancels any running load and clears pending navigation. history, currentPage and contentView
     * stay as they are.
     */
    final void resetState() {
        pollingEnabled = false;
        clearFields();
        stopLoading();
        repaintNeeded = true;
    }

    private void clearFields() {
        pendingUrl = null;
        urlChanged = false;
        // fallbackUrl is static, so clearing it affects every BrowserPage.
        fallbackUrl = null;
        navMode = 1;
        delayedLoad = false;
        loadDeadline = 0L;
    }

    private void stopLoading() {
        loadStatus.start = 0;
        if (pageLoader != null) {
            // A loader that has already finished is dropped without cancel.
            if (!pageLoader.isDone()) {
                pageLoader.cancel();
            }
            pageLoader = null;
        }
    }

    private void handleCommand(String command) {
        if (command == null) {
            return;
        }
        if (command.startsWith("@")) {
            // With one entry or no history, @prev does nothing. Otherwise the newest entry is
            // dropped. An entry that still has its TextMenu is shown again and reloaded with 200;
            // a trimmed entry (100) is opened again by name after 800 ms.
            if (command.startsWith("@prev")) {
                if (history != null && history.length > 1) {
                    HistoryEntry[] newHistory = new HistoryEntry[history.length - 1];
                    System.arraycopy(history, 0, newHistory, 0, history.length - 1);
                    history = newHistory;
                    currentPage = history[history.length - 1];
                    if (currentPage.index != 100) {
                        resetState();
                        activatePage(false);
                        startLoading(200);
                    } else {
                        openUrlFresh(currentPage.name, true);
                    }
                    // after resetState, which sets navMode 1, so the loader sees the way back
                    navMode = 2;
                }
            }
        } else if (command.startsWith("#")) {
            // A lone "#" is ignored. "#name" moves the focus to that item of the current page.
            if (command.length() <= 1) {
                return;
            }
            if (currentPage == null || currentPage.data == null) {
                return;
            }
            currentPage.data.focusItem(command);
        }
    }

    public final void setPendingPage(HistoryEntry entry) {
        // Only stores the entry; the next update commits it.
        nextPage = entry;
    }

    /**
     * An entry that is already active (300) has its timers reset and enterPhase set to 200 so its
     * code-30 shortcut runs on the next poll. Entries at 200 or 400 become active. With clearFocus
     * the TextMenu is laid out from scratch; without it setContent reuses the existing layout.
     */
    private void activatePage(boolean clearFocus) {
        if (currentPage == null || currentPage.data == null) {
            return;
        }
        if (currentPage.data.shortcutCodes != null) {
            // pollingEnabled is not cleared here, so for pages without shortcuts it stays as it
            // was.
            pollingEnabled = true;
        }

        switch (currentPage.index) {
            case 300: {
                currentPage.data.timerState = 0;
                currentPage.data.lastTick = 0L;
                currentPage.data.enterPhase = 200;
                break;
            }
            case 200:
            case 400:
                // 激活当前页
                currentPage.index = 300;
                break;
        }

        if (clearFocus) {
            TextMenu deck = currentPage.data;
            contentView = deck;
            if (deck != null) {
                // Spacing of 2 and a width of width - 4 leave room for the scroll bar. font is the
                // one passed to the last setBounds.
                deck.configureSpacing(2, 2, 2);
                deck.setSize(width - 4, height);
                deck.layoutItems(font);
                layoutContent();
            }
        } else {
            setContent(currentPage.data);
        }

    }

    private void setContent(TextMenu items) {
        contentView = items;
        if (items == null) {
            return;
        }
        // The view is resized only when its height differs from height.
        if (height != items.getViewHeight(false)) {
            items.setSize(width - 4, height);
        }
        layoutContent();
        // Relayout for the skin happens only when the modes differ and one of them is 2. For
        // example, mode 1 with skinType 3 makes no call.
        if (items.mode != Application.a.skinType && (items.mode == 2 || Application.a.skinType == 2)) {
            applyLayoutMode();
        }
    }

    private void layoutContent() {
        if (contentView == null) {
            return;
        }
        updateScrollBar(height);
        moveContent(left, top);
        setAcceptingInput(acceptingInput);
    }


    private void updateScrollBar(int h) {
        // 判断是否需要显示滚动条
        if (contentView.getContentHeight() > h - 4) {
            scrollBar = new PageScrollBar();
            scrollBar.setup(4, h, h - 4);
            scrollBar.setMaxValue(contentView.getContentHeight());
        } else {
            scrollBar = null;
        }
    }

    private void moveContent(int x, int y) {
        contentView.setOrigin(x, y);
        if (scrollBar != null) {
            // The bar sits in the rightmost 4 pixels of the viewport, and its value follows the
            // content scroll offset.
            scrollBar.setPosition(x + width - 4, y);
            scrollBar.setValue(contentView.getScrollOffset());
        }
    }

    public final void setBounds(int w, int h, Font font) {

        if (contentView != null) {
            contentView.setSize(w - 4, h);
            // The comparison uses the old width and font, which is why the fields are assigned
            // only afterwards. Relayout is skipped when only the height changes.
            if (width != w || font != this.font) {
                contentView.layoutItems(font);
            }
            updateScrollBar(h);
        }
        this.font = font;
        width = w;
        height = h;
        // Rebuilds the scroll bar, places the view and passes on the input state.
        layoutContent();
    }

    public final void setPosition(int x, int y) {
        left = x;
        top = y;
        if (contentView != null) {
            // Moving the view only shifts its origin and the bar; there is no relayout.
            moveContent(x, y);
        }
    }

    public final void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        // The clip keeps drawing inside the viewport. The dialog is drawn last, over the content,
        // even when no page is shown.
        g.setClip(left, top, width, height);
        if (contentView != null) {
            contentView.paint(g);
            if (scrollBar != null) {
                scrollBar.paint(g);
            }
        }
        if (dialogShown) {
            dialog.paintItems(g);
        }
    }

    public final int takePendingKey() {
        int key = pendingKey;
        pendingKey = 0;
        return key;
    }

    public final boolean handleKeyPressed(int key) {

        // While not accepting input, keys are reported as unhandled.
        if (!acceptingInput) {
            return false;
        }
        if (dialogShown) {
            return dialog.moveFocus(key);
        }

        // Keypad 2, 4, 6 and 8 are mapped to the negative codes handled below, where -1 is up and
        // -2 is down.
        switch (key) {
            case 54: // '6'
                key = -4;
                break;
            case 52: // '4'
                key = -3;
                break;
            case 50: // '2'
                key = -1;
                break;
            case 56: // '8'
                key = -2;
                break;
        }

        if (contentView == null) {
            // With no page, up and down are passed to the caller through pendingKey and count as
            // handled.
            switch (key) {
                case -2:
                    pendingKey = -2;
                    return true;

                case -1: // 上箭头
                    pendingKey = -1;
                    return true;

            }
            return false;
        }

        boolean handled = contentView.handleKey(key);

        if (scrollBar != null) {
            scrollBar.setValue(contentView.getScrollOffset());
            if (Application.a.showTips) {
                switch (key) {
                    case -2: {
                        // A first press, or a change of direction, resets the count to -1 or 1 and
                        // restarts the 2 s window. Further presses in the same direction extend
                        // the count.
                        if (scrollSteps >= 0) {
                            scrollSteps = -1;
                            scrollStartTime = System.currentTimeMillis();
                        } else {
                            scrollSteps--;
                        }
                        break;
                    }
                    case -1: {
                        // 向上查看
                        if (scrollSteps <= 0) {
                            scrollSteps = 1;
                            scrollStartTime = System.currentTimeMillis();
                        } else {
                            scrollSteps++;
                        }
                        break;
                    }
                    // Pressing 1 or 3 sets touchX to 2, and 7 or 9 sets touchY to 2. After that,
                    // the upward or downward hint respectively is no longer shown.
                    case 49:
                    case 51:
                        if (Application.a.touchX != 2) {
                            Application.a.touchX = 2;
                            Application.a.flagAv = true;
                        }
                        break;
                    case 55:
                    case 57:
                        if (Application.a.touchY != 2) {
                            Application.a.touchY = 2;
                            Application.a.flagAv = true;
                        }
                        break;
                }

                int steps = scrollSteps;
                if (steps < 0) {
                    steps = -steps;
                }
                // The hint fires from the sixth press in one direction within 2 s of the first.
                // For example, six down presses give scrollSteps -6, and a downward hint is shown
                // unless touchY is 2.
                if (System.currentTimeMillis() - scrollStartTime > 2000L) {
                    scrollSteps = 0;
                } else if (steps >= 6 && (Application.a.touchY != 2 || scrollSteps >= 0)
                        && (Application.a.touchX != 2 || scrollSteps <= 0)) {

                    // Earlier overlays are dismissed before the new hint is queued.
                    Application.a.canvas.overlay.dismissAll();
                    if (scrollHintImage == null) {
                        try {
                            scrollHintImage = Image.createImage("/BladderImg.png");
                        } catch (Exception ignored) {
                        }
                    }

                    // Scrolling down shows frames 0 and 1 at the bottom corners, and scrolling up
                    // shows frames 2 and 3 at the top corners, each for 3000 ms.
                    if (scrollSteps < 0) {
                        Application.a.canvas.overlay.showImage(scrollHintImage, 0, 4, 3000L, 0L);
                        Application.a.canvas.overlay.queuePending(left + 2, top + height - 2, 2);
                        Application.a.canvas.overlay.showImage(scrollHintImage, 1, 4, 3000L, 0L);
                        Application.a.canvas.overlay.queuePending(left + width - 2, top + height - 2, 4);
                    } else {
                        Application.a.canvas.overlay.showImage(scrollHintImage, 2, 4, 3000L, 0L);
                        Application.a.canvas.overlay.queuePending(left + 2, top + 2, 1);
                        Application.a.canvas.overlay.showImage(scrollHintImage, 3, 4, 3000L, 0L);
                        Application.a.canvas.overlay.queuePending(left + width - 2, top + 2, 3);
                    }

                    // Each text hint shows only while its flag is not above 0. The first time, the
                    // flag goes from 0 to 1, so the text appears once, while the corner images
                    // keep returning until the flag reaches 2.
                    if ((Application.a.touchX <= 0 || scrollSteps <= 0)
                            && (Application.a.touchY <= 0 || scrollSteps >= 0)) {

                        if (scrollSteps > 0 && Application.a.touchX == 0) {
                            Application.a.touchX = 1;
                        } else if (Application.a.touchY == 0) {
                            Application.a.touchY = 1;

                        }

                        Application.a.canvas.overlay.showStrings(
                                scrollSteps > 0
                                        ? new String[]{"\"1键\" 向上滚屏", "\"3\"键 移至首屏"}
                                        : new String[]{"\"7\"键 向下滚屏", "\"9\"键 移至尾屏"}, 4000L, 0L);
                        // Centres the text overlay using its own width and height.
                        Application.a.canvas.overlay.queuePending(
                                left + (width - Application.a.canvas.overlay.getSize(true)) / 2,
                                top + (height - Application.a.canvas.overlay.getSize(false)) / 2, 1);
                    }
                }
            }
        }
        // The caller receives whatever action the menu queued while handling the key.
        pendingKey = contentView.consumePendingAction();
        return handled;
    }

    public final boolean handleFireKey(int key) {
        if (!acceptingInput) {
            return false;
        }

        if (dialogShown) {
            if (dialog.handleSelect(key)) {
                handleDialogChoice();
                return true;
            }
            return false;
        }
        if (contentView == null) {
            return false;
        }
        // Keypad 5 (53) is treated as the select code -5.
        if (key == 53) {
            key = -5;
        }
        if (!contentView.processKey(key)) {
            return false;
        }
        // -5 from the menu means an item was activated. Any other result only lays the view out
        // again.
        if (contentView.consumePendingAction() == -5) {
            if (currentPage != null && currentPage.data != null) {
                MenuItem2 item = currentPage.data.getFocusedItem();
                if (item != null) {
                    switch (item.mode) {
                        case 111:
                        case 212:
                        case 242:
                            // A selected link item commits pendingPage on the next update;
                            // otherwise its title is opened as a URL. In both cases the item
                            // states are reset and pendingPage is cleared.
                            if (item.isSelected()) {
                                resetState();
                                nextPage = pendingPage;
                            } else {
                                openUrlFresh(item.title, false);
                            }
                            currentPage.data.resetItemStates();
                            pendingPage = null;
                            break;
                        case 222:
                            // 输入框
                            MenuItem2 field = item;
                            // Fields without a tooltip ignore the fire key.
                            if (field.tooltip != null) {
                                int type = 0;
                                if (field.tooltip.equals("password")) {
                                    // 65536 matches the MIDP TextField.PASSWORD constraint. Such a
                                    // field shows one '*' per entered character instead of the
                                    // text.
                                    type = 65536;
                                }
                                if (UrlUtil.promptInput("\u8f93\u5165", field.subtitle, 50, type)) {
                                    field.subtitle = UrlUtil.inputResult;
                                    if (field.tooltip != null) {
                                        if (field.subtitle != null && type != 0) {
                                            char[] masked = new char[field.subtitle.length()];
                                            for (int i = 0; i < masked.length; i++) {
                                                masked[i] = '*';
                                            }
                                            field.initDialog(new String(masked), null);
                                        } else {
                                            field.initDialog(field.subtitle, null);
                                        }

                                        field.updateLayout(BrowserScreen.textFont);
                                    }
                                }
                            }

                            break;

                        case 232:

                            // 输入框
                            MenuItem2 searchField = item;
                            // Up to 512 characters, with no constraint and no masking.
                            if (UrlUtil.promptInput("\u8f93\u5165", searchField.subtitle, 512, 0)) {
                                searchField.subtitle = UrlUtil.inputResult;
                                searchField.initHeader(searchField.subtitle, null);
                                searchField.updateLayout(BrowserScreen.textFont);
                            }
                            break;
                        case 252:
                            currentPage.data.showOptionList(item);
                            break;

                        case 323:

                            if (item.title.equals("input")) {
                                // Constraint 4 matches TextField.URL. The prompt starts with a
                                // prefilled address.
                                if (UrlUtil.promptInput("网址", "http://wap.", 128, 4)) {
                                    openUrlFresh(UrlUtil.inputResult, false);
                                }
                            } else if (item.title.equals("search") && UrlUtil.promptSearch()) {
                                openUrlFresh(UrlUtil.inputResult, false);

                            }

                            break;
                    }
                }
            }
        } else {
            layoutContent();
        }
        return true;
    }

    public final boolean setAcceptingInput(boolean accept) {
        // Refused when there is nothing to receive keys or the page is disabled; the return value
        // says whether the flag was stored. layoutContent calls this with the current flag to push
        // it to a new contentView.
        if (contentView == null && !dialogShown) {
            return false;
        }
        if (!enabled) {
            return false;
        }
        acceptingInput = accept;
        if (contentView != null) {
            contentView.setState(accept ? 1 : 0);
        }
        return true;
    }

    public final void setEnabled(boolean on) {
        // Disabling stops painting and future setAcceptingInput calls, but an acceptingInput that
        // is already true stays true.
        enabled = on;
    }
}
