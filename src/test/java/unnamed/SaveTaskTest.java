/*
 * Runs one save-and-restart cycle in a single JVM. Values are set on a and written by
 * SaveTask.saveNow, then overwritten. LoadTask's private loaders are then called through
 * reflection in start order to read them back. Record stores live in the emulator's memory, so
 * they survive between the two halves of the test but not past the JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import Application.MainCanvas;
import Application.a;

/* The stores SaveTask writes at exit, read back by LoadTask's loaders at the next start. */
public class SaveTaskTest {
    @BeforeClass
    public static void setUp() {
        TestDevice.init();
        GraphicsUtil.selectFont(3);
        a.canvas = new MainCanvas();
        a.useKeyMapImages = true;
        a.layoutMode = a.screenMode = 3;
    }

    /**
     * Calls a private no-argument LoadTask method by name, each time on a fresh LoadTask(100).
     */
    private static void load(String loader) throws Exception {
        Method m = LoadTask.class.getDeclaredMethod(loader);
        m.setAccessible(true);
        m.invoke(new LoadTask(100));
    }

    private static HistoryBookmarkScreen panel() {
        HistoryBookmarkScreen s = new HistoryBookmarkScreen();
        s.onShow();
        return s;
    }

    @Test
    public void storesSavedAtExitReadBackAtStart() throws Exception {
        load("saveSuRecord"); // a start writes su = 0
        a.memoryLimit = 131072;
        a.musicRelay = true;
        a.flagAd = false; // 特效 关
        a.skinType = 2;
        a.keyCodes = new int[] {-21, -22, -20, -23, 1, 2, 5};
        a.lastSaveTime = 1000;
        a.lastUpdateTime = 234;
        a.elapsedTime = 0;
        a.canvas.listPanel = panel();
        a.canvas.listPanel.parseEntries(true, "H}http://h/]");
        a.canvas.listPanel.parseEntries(false, "B}http://b/]C}http://c/]");
        a.flagAv = true;
        // saveNow writes the stores at once and sets skipSaveOnExit, checked next.
        new SaveTask().saveNow();
        assertTrue(a.skipSaveOnExit);

        // Each restored field first gets a different value, so the assertions pass only if the
        // loaders read the saved one back.
        a.memoryLimit = 0;
        a.musicRelay = false;
        a.effectEnabled = false;
        a.skinType = 1;
        a.keyCodes = null;
        a.lastSaveTime = a.lastUpdateTime = 0;
        a.canvas.listPanel = panel();
        load("loadCoRecord");
        load("loadKeyRecord");
        load("loadOutRecord");
        load("saveSuRecord");
        load("loadHiRecord");
        load("loadBoRecord");
        assertEquals(131072, a.memoryLimit);
        assertTrue(a.musicRelay);
        assertTrue(a.effectEnabled); // effects stay off after the restart
        assertArrayEquals(new int[] {-21, -22, -20, -23, 1, 2, 5}, a.keyCodes);
        // 1234 is the 1000 and 234 set before saving added together, with elapsedTime 0.
        assertEquals(1234, a.lastSaveTime);
        // A save followed by saveSuRecord at the next start leaves flagS false.
        assertFalse(a.flagS);
        // Both lists come back in the same text form they were parsed from.
        assertEquals("H}http://h/]", a.canvas.listPanel.serializeEntries(true));
        assertEquals("B}http://b/]C}http://c/]", a.canvas.listPanel.serializeEntries(false));
        // Polls up to 100 times 50 ms, five seconds in all, because the skin is applied on another
        // thread.
        for (int i = 0; i < 100 && a.skinType != 2; i++) {
            Thread.sleep(50); // the saved skin loads on its own thread
        }
        assertEquals(2, a.skinType);
        a.initialize(); // 恢复默认 turns the effects on again
        assertFalse(a.effectEnabled);

        load("saveSuRecord"); // killed without 退出: the next start warns
        assertTrue(a.flagS);
    }
}
