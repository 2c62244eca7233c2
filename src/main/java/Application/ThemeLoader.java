package Application;

import java.io.InputStream;

// Asynchronous loader for UI themes that parses configuration files
final class ThemeLoader extends Thread {

    private final int themeId;

    ThemeLoader(int themeId) {
        this.themeId = themeId;
    }

    public final void run() {
        // Requesting the theme already in use does nothing, and themeLoading is not set.
        if (themeId == a.skinType) {
            return;
        }
        a.themeLoading = true;

        String path = null;
        switch (themeId) {
        case 1: path = "/Adefault.xml"; break;
        case 2: path = "/Ablack.xml";   break;
        case 3: path = "/Apink.xml";    break;
        }

        InputStream is = null;
        try {
            is = Class.forName("Application.a").getResourceAsStream(path);
            a.parseSkin(is);
            // The skin is a stored setting, so a new one marks the settings for saving ("co").
            a.flagAv = true;
        } catch (Exception e) {
            // On any exception the loader returns without requesting a refresh.
            return;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        a.canvas.requestRefresh();
    }
}
