/*
 * Turns the application's in-memory state into record stores, each built in a
 * ByteArrayOutputStream through StreamIo and written by writeStore as the only record of a fresh
 * store. The thread runs one action and clears owner.saveTask in its finally block, so the owner
 * sees it end even when a write throws. saveNow writes ms, us, key, out, co, hi, bo and su in that
 * order, the fields of each store in the order LoadTask reads them, and then sets skipSaveOnExit.
 * saveKeys alone serves the key-code save.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Writes the RecordStores that LoadTask reads back, in LoadTask's layouts. Action 400 writes the
 * key codes after calibration, 500 is the full save at logout; saveNow() is the full save at exit.
 * The thread clears owner.saveTask when done, so the logout screen can quit.
 */
public final class SaveTask extends Thread {
    /**
     * Set only by the two-argument constructor; run clears its saveTask field when the save ends.
     */
    private SettingsScreen owner;
    /**
     * 400 writes only the key codes, 500 the full save; any other value writes nothing, yet run
     * still clears the owner's field.
     */
    private int action;

    public SaveTask() {
    }

    public SaveTask(SettingsScreen owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    public final void run() {
        try {
            if (action == 400) {
                saveKeys();
            } else if (action == 500) {
                saveNow();
            }
        } finally {
            owner.saveTask = null;
        }
    }

    /**
     * Settings ("co") and bookmarks ("bo") are written only when their dirty flag is set. "su"
     * gets a non-zero value, so the next start sees a clean exit.
     */
    public final void saveNow() {
        // One IOException ends the whole save, so later stores, su included, are not written in
        // that call.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ms: carousel version, icon sheet, first section, site URLs, labels and icon frames,
            // then the second resource group with its version, data, sizes, labels and hints.
            StreamIo.writeString(Application.a.mdVersion, out);
            StreamIo.writeBytes(Application.a.imageData, out);
            StreamIo.writeInt(Application.a.count, out);
            StreamIo.writeStringArray(Application.a.names, out);
            StreamIo.writeStringArray(Application.a.values, out);
            StreamIo.writeIntArray(Application.a.offsets, out);
            StreamIo.writeString(Application.a.seVersion, out);
            StreamIo.writeBytes(Application.a.resourceData, out);
            StreamIo.writeIntArray(Application.a.sizes, out);
            StreamIo.writeStringArray(Application.a.labels, out);
            StreamIo.writeStringArray(Application.a.hints, out);
            writeStore("ms", out);

            out = new ByteArrayOutputStream();
            // us: account name and password, the list of login URLs and the navigator version.
            StreamIo.writeString(Application.a.userName, out);
            StreamIo.writeString(Application.a.password, out);
            StreamIo.writeStringArray(Application.a.loginUrls, out);
            StreamIo.writeString(Application.a.navigatorVersion, out);
            writeStore("us", out);

            saveKeys();

            // The month total: what earlier sessions of this month used plus this session.
            out = new ByteArrayOutputStream();
            StreamIo.writeInt(Clock.getInstance().month, out);
            // Example: 1000 from earlier sessions, 200 elapsed and 50 from lastUpdateTime store
            // 1250; the long sum is cast to int before writing.
            StreamIo.writeInt((int) (Application.a.lastSaveTime + Application.a.elapsedTime + Application.a.lastUpdateTime), out);
            writeStore("out", out);

            if (Application.a.flagAv) {
                // The flag is cleared before writing, so later saves skip the settings store until
                // something sets it again.
                Application.a.flagAv = false;
                out = new ByteArrayOutputStream();
                StreamIo.writeString(Application.a.platformCopy, out);
                StreamIo.writeBoolean(Application.a.reconnectOnTimeout, out);
                StreamIo.writeBoolean(Application.a.flagAd, out);
                StreamIo.writeBoolean(Application.a.flagAf, out);
                StreamIo.writeInt(Application.a.screenMode, out);
                StreamIo.writeInt(Application.a.layoutMode, out);
                StreamIo.writeBoolean(Application.a.flagAi, out);
                StreamIo.writeBoolean(Application.a.showTips, out);
                StreamIo.writeBoolean(Application.a.flagAq, out);
                StreamIo.writeInt(Application.a.memoryLimit, out);
                StreamIo.writeBoolean(Application.a.segmentedMusic, out);
                StreamIo.writeInt(Application.a.touchX, out);
                StreamIo.writeInt(Application.a.touchY, out);
                StreamIo.writeBoolean(Application.a.flagAm, out);
                StreamIo.writeBoolean(Application.a.playerKeysUsed, out);
                StreamIo.writeBoolean(Application.a.flagAo, out);
                StreamIo.writeInt(Application.a.skinType, out);
                StreamIo.writeBoolean(Application.a.musicRelay, out);
                StreamIo.writeInt(Application.a.maxWindows, out);
                StreamIo.writeInt(Application.a.pagesPerWindow, out);
                StreamIo.writeBoolean(Application.a.bufferTipShown, out);
                writeStore("co", out);
            }

            out = new ByteArrayOutputStream();
            // The history store is rewritten on every full save; the same serializer with false
            // produces the bookmarks, written only when marked changed.
            StreamIo.writeString(Application.a.canvas.listPanel.serializeEntries(true), out);
            writeStore("hi", out);

            if (Application.a.bookmarksChanged) {
                Application.a.bookmarksChanged = false;
                out = new ByteArrayOutputStream();
                StreamIo.writeString(Application.a.canvas.listPanel.serializeEntries(false), out);
                writeStore("bo", out);
            }

            out = new ByteArrayOutputStream();
            // su is written last, so a value of 1 is stored only when every earlier write in this
            // call went through.
            StreamIo.writeInt(1, out);
            writeStore("su", out);
        } catch (IOException e) {
        }
        // Set after the try as well as on success, so the exit path does not save a second time
        // even after a failed write.
        Application.a.skipSaveOnExit = true;
    }

    private static void saveKeys() {
        // Before any calibration there are no key codes, and the existing key store is left
        // untouched.
        if (Application.a.keyCodes == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A failed write is ignored and the store is still written with whatever the buffer
            // holds.
            StreamIo.writeIntArray(Application.a.keyCodes, out);
        } catch (IOException e) {
        }
        writeStore("key", out);
    }

    /**
     * The store is deleted and made anew with one record, the one the loaders read.
     */
    private static void writeStore(String name, ByteArrayOutputStream out) {
        // Deleting first makes the fresh store hold exactly one record; failures to open, add or
        // close are swallowed, which can leave the store missing or empty.
        LoadTask.deleteStore(null, name);
        RecordStore store = null;
        try {
            // AUTHMODE_ANY with writable false lets other suites read this store but not change
            // it.
            store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_ANY, false);
            byte[] data = out.toByteArray();
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
