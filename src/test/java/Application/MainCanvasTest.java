/*
 * Each test starts from the headless engine that EngineCase builds and drives it through post,
 * frame and raw key codes. It then checks the screen stack, static engine fields or pixels of the
 * off-screen image. Two tests assert nothing and pass as long as no exception escapes. Tests that
 * end the MIDlet clear GameLoop.finished and a.skipSaveOnExit themselves, because these statics
 * outlive the test.
 */
package Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BrowserScreen;
import unnamed.GameLoop;
import unnamed.GraphicsUtil;
import unnamed.CarouselScreen;
import unnamed.ChatView;
import unnamed.CommandBar;
import unnamed.HeaderBar;
import unnamed.HistoryBookmarkScreen;
import unnamed.ItemListScreen;
import unnamed.SettingsScreen;
import unnamed.TrafficDialog;

/* The engine as it starts, the options menu, skins, full screen and the exit, through its own frame steps. */
public class MainCanvasTest extends EngineCase {
    @Test
    public void startShowsTheFramedSplash() {
        frame();
        int[] pixel = new int[1];
        // Reads only the top-left pixel, and the mask drops the alpha byte that getRGB includes.
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // the frames are drawn only once every splash image has loaded
        assertEquals(SettingsScreen.frameColorA, pixel[0] & 0xffffff);
    }

    @Test
    public void skinResetBeforeTheFirstLayoutKeepsTheEngineAlive() {
        // Passes as long as the refresh request followed by state 4 does not throw.
        canvas.requestRefresh();
        a.currentState = 4;
        canvas.updateState();
    }

    @Test
    public void optionsMenuPickRunsItsJob() {
        toMainScreen();
        // Target 8 with command 2 opens the options menu, which is screen 1 on top of the stack.
        post(8, 2, null);
        assertEquals(1, top());
        // 56 is the character code of the digit key 8, which picks item 8 of the menu.
        canvas.keyPressed(56);
        canvas.keyReleased(56); // 8. 退出 (11,3)
        // Two frames let the picked job run and push its dialog.
        frame();
        frame();
        assertEquals(2, top()); // the exit question
    }

    @Test
    public void fullScreenHidesAndShowsTheBars() {
        toMainScreen();
        // Command 23 toggles full screen, so the first post hides both bars and the second post
        // restores them.
        post(3, 23, null);
        assertEquals(0, canvas.titleBar.getContentHeight() + canvas.bottomBar.getPreferredHeight(false));
        post(3, 23, null);
        assertTrue(canvas.titleBar.getContentHeight() > 0 && canvas.bottomBar.getPreferredHeight(false) > 0);
    }

    @Test
    public void exitSavesOnTheLogoutScreen() throws InterruptedException {
        toMainScreen();
        // State 5 is the logout screen, which saves before the MIDlet ends.
        post(7, 4, null); // 是
        assertEquals(5, a.currentState);
        // the logout screen ends the MIDlet once its SaveTask (500) has saved
        for (int i = 0; i < 200 && !GameLoop.finished; i++) {
            // With 200 turns at 10 ms or more each, the save gets at least two seconds before the
            // final assertion fails.
            Thread.sleep(10);
            frame();
        }
        assertTrue(GameLoop.finished && a.skipSaveOnExit);
        // Both statics would otherwise leak into later tests in the same JVM.
        GameLoop.finished = false;
        a.skipSaveOnExit = false;
    }

    @Test
    public void skinsGiveThreeColourSets() {
        String[] files = { "/Adefault.xml", "/Ablack.xml", "/Apink.xml", "/Adefault.xml" };
        int[][] sets = new int[files.length][];
        for (int i = 0; i < files.length; i++) {
            // skinType follows i % 3 + 1, giving 1, 2, 3 and then 1 again for the repeated default
            // file.
            a.parseSkin(MainCanvasTest.class.getResourceAsStream(files[i]));
            assertEquals(i % 3 + 1, a.skinType);
            sets[i] = skinColours();
        }
        for (int k = 0; k < sets[0].length; k++) {
            assertNotEquals(sets[0][k], sets[1][k]);
            assertNotEquals(sets[0][k], sets[2][k]);
            assertNotEquals(sets[1][k], sets[2][k]);
            // The fourth load repeats the default file, so its colours must match the first set
            // exactly; this shows a later parse replaces every colour the earlier skin set.
            assertEquals(sets[0][k], sets[3][k]);
        }
    }

    @Test
    public void startWithoutAPlatformNameOrWithANewFontBeforeTheFirstTick() {
        // clearProperty returns the old value, and the finally block restores it only when there
        // was one.
        String platform = System.clearProperty("microedition.platform");
        try {
            a.loadConfig();
        } finally {
            if (platform != null) {
                System.setProperty("microedition.platform", platform);
            }
        }
        // Both font switches come before and between frames, and passing means none of them
        // throws.
        GraphicsUtil.selectFont(2); // the ticker has no rows yet
        frame();
        GraphicsUtil.selectFont(3);
        frame();
    }

    @Test
    public void logoutRingAgainAfterTheSplashPainted() {
        canvas.logout(); // the logout screen
        for (int i = 0; i < 12; i++) {
            // Twelve frames give the ring one full turn.
            frame(); // one turn of the ring
        }
        // Laying the splash out and returning to state 0 paints the splash before logout is called
        // a second time.
        canvas.startScreen.arrange(240, 320);
        a.currentState = 0;
        frame();
        canvas.logout();
        frame();
        // Resets the same static flags that the logout leaves set.
        GameLoop.finished = false;
        a.skipSaveOnExit = false;
    }

    /* one colour from late in each section, so a section that stops early shows */
    private static int[] skinColours() {
        // Every position is compared across skins, so each of these statics must differ between
        // the three skin files.
        return new int[] { HeaderBar.colorDark, CarouselScreen.shadowColor, BrowserScreen.menuColorFive,
                HistoryBookmarkScreen.colorMaroon, TrafficDialog.textColor, ItemListScreen.colorSelected,
                ChatView.accentColor, CommandBar.dividerColor };
    }
}
