/*
 * Boots MicroEmulator once per JVM with a custom EmulatorContext and in-memory record stores, and
 * builds ResultSlot messages through slot. Every test class calls init in its setUp, and the
 * emulator guard makes later calls return at once. requests keeps growing across tests until a
 * test clears it.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's default device inside the test JVM, headless, with record
 * stores in memory, so that tests can use Image, Font, Graphics, Canvas and RecordStore. Platform
 * requests are recorded in {@link #requests} instead of being carried out.
 */
public final class TestDevice {
    /**
     * Filled by platformRequest in call order and never cleared in this class.
     */
    public static final List<String> requests = new ArrayList<String>();
    private static Common emulator;

    private TestDevice() {
    }

    /**
     * synchronized together with the null check, so two test classes starting at once cannot build
     * two emulators.
     */
    public static synchronized void init() {
        if (emulator != null) {
            return;
        }
        // Set before any emulator display or font object is created, since AWT reads the headless
        // property once, at first use.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Class.getResourceAsStream resolves a name without a leading slash against this
            // class's package.
            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            // Records the URL, opens nothing and returns false.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // --rms memory keeps record stores in memory, so saved stores last only as long as the
        // JVM.
        params.add("--rms");
        params.add("memory");
        // Default device description, loaded from the emulator's classpath with the J2SE device
        // class.
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** A message for a screen's setFocusItem, as MainCanvas hands it on. */
    static ResultSlot slot(int target, int command, Object payload) {
        // start is fixed at 100; the target goes into length and the command into flags.
        ResultSlot e = new ResultSlot();
        e.start = 100;
        e.length = target;
        e.flags = command;
        e.payload = payload;
        return e;
    }
}
