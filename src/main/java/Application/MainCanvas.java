package Application;

import javax.microedition.lcdui.Graphics;

import unnamed.BrowserScreen;
import unnamed.CarouselScreen;
import unnamed.ChatView;
import unnamed.CommandBar;
import unnamed.GameLoop;
import unnamed.GraphicsUtil;
import unnamed.HeaderBar;
import unnamed.HistoryBookmarkScreen;
import unnamed.ItemListScreen;
import unnamed.KeyCheckView;
import unnamed.MediaPlayerScreen;
import unnamed.NetworkSyncTask;
import unnamed.Notifier;
import unnamed.ResultSlot;
import unnamed.Screen;
import unnamed.SettingsScreen;
import unnamed.TrafficDialog;
import unnamed.Widget;

// Main canvas engine handling widget layouts and input delegation
public final class MainCanvas extends GameLoop {
    public SettingsScreen startScreen;
    public HeaderBar titleBar;
    public CarouselScreen carousel;
    public CommandBar bottomBar;
    public ChatView ticker;
    public ItemListScreen menuScreen;
    private TrafficDialog toolPanel;
    private MediaPlayerScreen tray;
    public HistoryBookmarkScreen listPanel;
    public BrowserScreen contentArea;
    private NetworkSyncTask networkSync;
    private Screen[] widgets;
    public Notifier overlay;
    public KeyCheckView popup;
    public int[] screenStack;
    private int[] focusOrder;
    public ResultSlot activeEvent = new ResultSlot();
    private boolean pendingRefresh;
    private boolean layoutDirty;
    private int width;
    private int height;
    private boolean initialized = false;

    private static String readyMessage = "Ready...";

    // Creates and registers all UI components
    protected final void init() {
        a.loadConfig();
        GraphicsUtil.selectFont(GameLoop.useMediumFont ? 2 : 3);

        widgets = new Screen[11];
        startScreen = new SettingsScreen();
        titleBar = new HeaderBar();
        carousel = new CarouselScreen();
        tray = new MediaPlayerScreen();
        bottomBar = new CommandBar();
        ticker = new ChatView();
        contentArea = new BrowserScreen();
        menuScreen = new ItemListScreen();
        listPanel = new HistoryBookmarkScreen();
        toolPanel = new TrafficDialog();
        networkSync = new NetworkSyncTask();

        // These positions are the screen ids used by screenStack, focusOrder, getOptionsMenu and
        // postSoftKeys, so reordering the array breaks navigation.
        widgets[0] = startScreen;
        widgets[1] = menuScreen;
        widgets[2] = toolPanel;
        widgets[3] = listPanel;
        widgets[4] = bottomBar;
        widgets[5] = titleBar;
        widgets[6] = carousel;
        widgets[7] = contentArea;
        widgets[8] = tray;
        widgets[9] = ticker;
        widgets[10] = networkSync;

        focusOrder = new int[3];
        focusOrder[0] = 6; // carousel
        focusOrder[1] = 7; // contentArea
        focusOrder[2] = 9; // ticker
        // All widgets get onShow before the stack is set. The stack starts with carousel (6).
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].onShow();
        }

        screenStack = new int[1];
        screenStack[0] = 6; // carousel

        startScreen.pendingStart = true;
        startScreen.setVisible(true);
        overlay = new Notifier();
    }

    // Generates context-dependent application menu items
    public final Widget[] getOptionsMenu() {
        // Tops 3 and 8 supply their own menus. Otherwise four entries from contentArea come first
        // and four from SettingsScreen follow, so both arrays must hold at least four.
        if (screenStack[screenStack.length - 1] == 3) {
            return listPanel.getMenuItems();
        } else if (screenStack[screenStack.length - 1] == 8) {
            return tray.getPlayerItems();
        } else {
            Widget[] amenu = new Widget[8];
            Widget[] seiten = contentArea.getMainMenu();
            System.arraycopy(seiten, 0, amenu, 0, 4);
            seiten = SettingsScreen.createMainMenu();
            System.arraycopy(seiten, 0, amenu, 4, 4);
            return amenu;
        }
    }

    // Determines if the home screen is currently active
    public final boolean isHomeScreen() {
        boolean rv = false;
        // This is true when contentArea (7) is the only screen, or when it sits under menuScreen
        // (1) alone.
        if (screenStack.length == 1
                || (screenStack.length == 2 && screenStack[1] == 1)) {
            rv = screenStack[0] == 7;
        }
        return rv;
    }

    // Provides optional toolbar buttons based on the active screen
    public final Widget[] getExtraItems() {
        // The bottom of the stack decides this, not the top.
        return screenStack[0] == 7 ? contentArea.getToolbarMenu() : null;
    }

    // Dispatches pending items to all widgets and processes screen transitions
    protected final void dispatch() {
        if (a.currentState == 0) {
            return;
        }

        contentArea.syncMenu();

        ResultSlot item = null;
        // Only the first pending item with start 100 is broadcast per frame. Every widget, the
        // sender included, receives it before it is reset.
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i].pendingItem != null && widgets[i].pendingItem.start == 100) {
                item = widgets[i].pendingItem;
                break;
            }
        }
        if (item != null) {
            for (int i = 0; i < widgets.length; i++) {
                widgets[i].setFocusItem(item);
            }
            item.reset();
        }

        processTransitions();
    }

    // Handles UI state transitions and visibility changes
    private void processTransitions() {
        // Only the first widget with a non-zero state is handled per call. Its state is cleared
        // first, and other widgets wait for a later call.
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i].state != 0) {
                int modus = widgets[i].state;
                widgets[i].state = 0;
                Object element = null;
                int index = 0;

                switch (modus) {
                case 1: // push to front
                    widgets[screenStack[screenStack.length - 1]].setActive(false);
                    int[] nscreens = new int[screenStack.length + 1];
                    System.arraycopy(screenStack, 0, nscreens, 0, screenStack.length);
                    screenStack = nscreens;
                    screenStack[screenStack.length - 1] = i;
                    widgets[screenStack[screenStack.length - 1]].setVisible(true);
                    widgets[screenStack[screenStack.length - 1]].setActive(true);
                    break;

                case 2: // pop foreground
                    widgets[screenStack[screenStack.length - 1]].setActive(false);
                    widgets[screenStack[screenStack.length - 1]].setVisible(false);
                    // The stack needs at least two entries here, because the new top is read right
                    // after shrinking. If that top refuses activation and is the only entry, the
                    // next focusable screen replaces it.
                    nscreens = new int[screenStack.length - 1];
                    System.arraycopy(screenStack, 0, nscreens, 0, screenStack.length - 1);
                    screenStack = nscreens;
                    if (!widgets[screenStack[screenStack.length - 1]].setActive(true)) {
                        if (screenStack.length == 1) {
                            screenStack[screenStack.length - 1] = findNextFocus(true, -1);
                            widgets[screenStack[screenStack.length - 1]].setActive(true);
                        }
                    }
                    break;

                case 3: // push marker screen 1000
                    if (screenStack[screenStack.length - 1] == 1000) {
                        // Returning instead of breaking also skips the startScreen update and
                        // postSoftKeys. The request is still consumed, because its state was already
                        // cleared.
                        return;
                    }
                    widgets[screenStack[screenStack.length - 1]].setActive(false);
                    nscreens = new int[screenStack.length + 1];
                    System.arraycopy(screenStack, 0, nscreens, 0, screenStack.length);
                    screenStack = nscreens;
                    // The marker is not a widget index. The screen beneath it is deactivated now
                    // and reactivated only when the marker is popped.
                    screenStack[screenStack.length - 1] = 1000;
                    break;

                case 4: // pop marker screen 1000
                    if (screenStack[screenStack.length - 1] != 1000) {
                        return;
                    }
                    nscreens = new int[screenStack.length - 1];
                    System.arraycopy(screenStack, 0, nscreens, 0, screenStack.length - 1);
                    screenStack = nscreens;
                    widgets[screenStack[screenStack.length - 1]].setActive(true);
                    break;

                case 5: // next screen (main screen only)
                    if (screenStack.length == 1) {
                        int newSel = findNextFocus(true, -1);
                        widgets[screenStack[screenStack.length - 1]].setActive(false);
                        // Only carousel, focusOrder[0], changes visibility with focus. That
                        // changes the space left for contentArea, so layout is redone on the next
                        // paint.
                        if (screenStack[screenStack.length - 1] == focusOrder[0]
                                && newSel != focusOrder[0]) {
                            widgets[focusOrder[0]].setVisible(false);
                            layoutDirty = true;
                        } else if (newSel == focusOrder[0]) {
                            widgets[newSel].setVisible(true);
                            layoutDirty = true;
                        }
                        screenStack[screenStack.length - 1] = newSel;
                        widgets[screenStack[screenStack.length - 1]].setActive(true);
                    }
                    break;

                case 6: // focus i (specific screen)
                    int newSel;
                    if ((newSel = findNextFocus(false, i)) == focusOrder[0]) {
                        widgets[focusOrder[0]].setVisible(true);
                        layoutDirty = true;
                    }
                    widgets[screenStack[screenStack.length - 1]].setActive(false);
                    screenStack[screenStack.length - 1] = newSel;
                    widgets[screenStack[screenStack.length - 1]].setActive(true);
                    break;

                case 7: // next screen after i
                    if (i == focusOrder[0]) {
                        widgets[focusOrder[0]].setVisible(false);
                        layoutDirty = true;
                    }
                    widgets[screenStack[screenStack.length - 1]].setActive(false);
                    screenStack[screenStack.length - 1] = findNextFocus(true, i);
                    widgets[screenStack[screenStack.length - 1]].setActive(true);
                    break;

                case 8: // replace the top screen with i
                    widgets[screenStack[screenStack.length - 1]].setActive(false);
                    // If i refuses activation, the current top gets state 7 and is handled
                    // recursively, which moves focus past it. That call posts status, and this
                    // pass then updates startScreen and posts status again.
                    if (!widgets[i].setActive(true)) {
                        widgets[screenStack[screenStack.length - 1]].state = 7;
                        processTransitions();
                        break;
                    }
                    if (i == focusOrder[0] || screenStack[screenStack.length - 1] == focusOrder[0]) {
                        widgets[focusOrder[0]].setVisible(i == focusOrder[0]);
                        layoutDirty = true;
                    }
                    screenStack[screenStack.length - 1] = i;
                    break;
                }

                // The main menu is active only on the base screen or in list mode. Outside list
                // mode it stays visible only while currentState is 5, as set by logout.
                startScreen.setActive(screenStack.length <= 1 || startScreen.isListMode());
                if (!startScreen.isListMode()
                        && a.currentState != 5) {
                    startScreen.setVisible(false);
                }

                postSoftKeys();
                return;
            }
        }
    }

    // Updates the bottom bar in response to state changes
    public final void postSoftKeys() {
        ResultSlot item = new ResultSlot();
        item.length = 5;
        item.flags = 1;
        // An item with start 100 is the kind that dispatch and updateState look for.
        item.start = 100;

        // On the base screen, contentArea's soft keys are used. A top not listed below, such as 6,
        // 7, 9 or 1000, leaves the payload unset.
        if (screenStack.length <= 1) {
            item.payload = contentArea.getSoftKeys();
        } else {
            switch (screenStack[screenStack.length - 1]) {
            case 0: item.payload = SettingsScreen.buildCloseMenu(); break;
            case 1: item.payload = ItemListScreen.createSoftKeys(); break;
            case 2: item.payload = toolPanel.getButtons(); break;
            case 3: item.payload = listPanel.getSoftKeys(); break;
            case 8: item.payload = MediaPlayerScreen.getMenuItems(); break;
            }
        }
        bottomBar.setFocusItem(item);
    }

    // Navigates the focus order to find the next active screen
    private int findNextFocus(boolean forwards, int start) {
        // With start -1, the search finds the first active entry, then steps forwards with
        // wraparound to the next entry that accepts activation; forwards is ignored. With {6,7,9}
        // and 7 active, it probes 9, then 6, then 7.
        int index = 0;
        boolean found = false;

        for (; index < focusOrder.length; index++) {
            if (start == -1) {
                if (widgets[focusOrder[index]].isActive()) {
                    found = true;
                    break;
                }
            } else if (focusOrder[index] == start) {
                found = true;
                break;
            }
        }

        if (!found) {
            // If no entry is active, 7 (focusOrder[1]) is returned. A start that is not in
            // focusOrder is returned unchanged.
            return start == -1 ? focusOrder[1] : start;
        }

        // With a given start there is no wraparound. If no entry in that direction accepts, start
        // itself is returned.
        boolean wraparound = start == -1;
        while ((wraparound
                || (forwards && index < focusOrder.length - 1)
                || (!forwards && index > 0))) {
            if (wraparound) {
                index = index < focusOrder.length - 1 ? index + 1 : 0;
            } else {
                index = index + (forwards ? 1 : -1);
            }

            // Acceptance is probed by activating and then deactivating at once. The caller
            // activates the chosen screen itself.
            if (widgets[focusOrder[index]].setActive(true)) {
                widgets[focusOrder[index]].setActive(false);
                start = focusOrder[index];
                break;
            }
            widgets[focusOrder[index]].setActive(false);
        }

        return start;
    }

    // Hides all UI components and shows the main menu again
    public final void logout() {
        // State 5 keeps startScreen visible through processTransitions.
        a.currentState = 5;

        contentArea.resetTabs();
        tray.stopPlayer();
        networkSync.closeConnection();

        for (int i = 0; i < widgets.length; i++) {
            widgets[i].setActive(false);
            widgets[i].setVisible(false);
        }

        startScreen.setVisible(true);
        startScreen.reloadLogoutImages();
    }

    // Refreshes UI components and the overlay, and drives an open popup
    protected final void update() {
        // State 1 switches to 4 once and shows the main UI. State 8 on carousel makes the next
        // transition pass put it on top.
        if (a.currentState == 1) {
            a.showKeyMapping(false);
            a.currentState = 4;
            startScreen.setVisible(false);
            startScreen.setActive(true);
            titleBar.setVisible(true);
            carousel.setVisible(true);
            contentArea.setVisible(true);
            bottomBar.setVisible(true);
            bottomBar.setActive(true);
            ticker.setVisible(true);

            carousel.state = 8;
            if (carousel.setActive(false)) {
                layoutDirty = true;
            }
        }

        overlay.removeExpired();

        for (int i = 0; i < widgets.length; i++) {
            widgets[i].refresh();
        }

        if (popup == null) {
            return;
        }

        // calibrating stays set until the popup reports done. Then its keys are parsed and the popup is
        // dropped.
        calibrating = true;
        popup.update();
        if (!popup.isDone()) {
            return;
        }

        calibrating = false;
        a.setKeyCodes(popup.getKeys());
        SettingsScreen.pendingSaveFlags[4] = true;
        popup.reset();
        popup = null;
    }

    // Selects the active event from the widgets and notifies them
    protected final void updateState() {
        int i = 0;
        // Among focus items with start 100, the higher type wins, and start 0 or 500 means the
        // slot is free. For example, with active type 2 and offered type 5, the old event is set
        // to 400 and the new one is taken.
        for (; i < widgets.length; i++) {
            if (widgets[i].focusItem != null
                    && widgets[i].focusItem.start == 100) {
                if (activeEvent.start == 0
                        || activeEvent.start == 500) {
                    activeEvent = widgets[i].focusItem;
                } else if (activeEvent.type < widgets[i].focusItem.type) {
                    activeEvent.start = 400;
                    activeEvent = widgets[i].focusItem;
                }
            }
        }

        // Moving to 200 stops the same event from being taken as new again on the next pass.
        if (activeEvent.start == 100) {
            activeEvent.start = 200;
        }

        for (i = 0; i < widgets.length; i++) {
            widgets[i].onHide();
        }

        // A refresh request stays pending until currentState is 4.
        if (pendingRefresh
                && a.currentState == 4) {
            pendingRefresh = false;
            for (i = 0; i < widgets.length; i++) {
                widgets[i].reset();
            }
            return;
        }
    }

    // Flags all widgets to be reset on the next state update
    public final void requestRefresh() {
        pendingRefresh = true;
    }

    public final void requestLayout() {
        // This forces a full re-layout on the next paint.
        layoutDirty = true;
    }

    // Handles the rendering of all sub-components
    protected final void paint(Graphics g) {
        // An open popup is painted alone, in place of the whole UI.
        if (popup != null) {
            popup.paint(g);
            return;
        }

        g.setClip(0, 0, GameLoop.getDimension(true), getDimension(false));
        // Any change in canvas size forces a re-layout.
        if (width != GameLoop.getDimension(true)
                || height != getDimension(false)) {
            layoutDirty = true;
        }

        if (layoutDirty) {
            layoutDirty = false;
            width = GameLoop.getDimension(true);
            height = getDimension(false);

            startScreen.arrange(width, height);
            startScreen.resetPosition(0, 0);

            titleBar.setVisible(!a.fullScreen);
            titleBar.setWidth(width);
            titleBar.setBounds(0, 0);

            carousel.setWidth(width);
            carousel.setBounds(0, 0 + titleBar.getContentHeight());

            bottomBar.setVisible(!a.fullScreen);
            bottomBar.setWidth(width);
            bottomBar.arrange(0, 0 + height - bottomBar.getPreferredHeight(false));

            tray.setBarWidth(width);
            tray.setScreenPosition(0, height - bottomBar.getPreferredHeight(false));

            // For example, a 240x320 canvas with title 20, subtitle 30 and bottom bar 25 gives
            // contentArea 240x245 at y 50.
            contentArea.setSize(width, height - titleBar.getContentHeight()
                        - carousel.getViewHeight() - bottomBar.getPreferredHeight(false));
            contentArea.setPosition(0, 0 + titleBar.getContentHeight() + carousel.getViewHeight());
            contentArea.requestRepaint();

            ticker.setVisible(!a.fullScreen);
            // ticker spans the bottom bar minus bottomBar.getPreferredWidth() on each side.
            ticker.setViewSize(bottomBar.getPreferredHeight(true) - (bottomBar.getPreferredWidth() << 1),
                    bottomBar.getPreferredHeight(false));
            ticker.setViewPos(bottomBar.getPosition(true) + bottomBar.getPreferredWidth(),
                    bottomBar.getPosition(false));

            menuScreen.setSize(width, height - titleBar.getContentHeight()
                        - bottomBar.getPreferredHeight(false));
            menuScreen.setPosition(contentArea.getX(true), 0 + titleBar.getContentHeight());

            listPanel.setScreenSize(width, height - titleBar.getContentHeight()
                        - bottomBar.getPreferredHeight(false));
            listPanel.setOffset(0, titleBar.getContentHeight());

            toolPanel.setScreenSize(contentArea.getWidth(true),
                    height - titleBar.getContentHeight() - bottomBar.getPreferredHeight(false));
            toolPanel.setScreenPosition(contentArea.getX(true), 0 + titleBar.getContentHeight());
        }

        // Later calls draw on top, so startScreen and overlay cover everything else.
        contentArea.paint(g);
        titleBar.paint(g);
        carousel.paint(g);
        tray.paint(g);
        ticker.paintList(g);
        bottomBar.paint(g);
        listPanel.paint(g);
        menuScreen.paint(g);
        toolPanel.paint(g);
        startScreen.paint(g);
        // The soft-key bar stays above the full-screen ad, whose 关闭 is the right soft key.
        bottomBar.paint(g);
        overlay.render(g);
    }

    // Delegates key press events to all widgets
    protected final void keyPressed(int keyCode) {
        // While a popup is open it receives key presses alone. Repeats and releases are dropped.
        if (popup != null) {
            popup.keyPressed(keyCode);
            return;
        }

        // Every widget receives every key, and no widget consumes a key for the others.
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].onKeyDown(keyCode);
        }
    }

    // Delegates key repeat events to all widgets
    protected final void keyRepeated(int keyCode) {
        if (popup != null) {
            return;
        }

        for (int i = 0; i < widgets.length; i++) {
            widgets[i].onKeyPress(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (popup != null) {
            return;
        }

        for (int i = 0; i < widgets.length; i++) {
            widgets[i].onKeyUp(keyCode);
        }
    }
}
