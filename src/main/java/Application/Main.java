package Application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.SaveTask;

/* Application entry point. Initializes settings and controls app lifecycle. */
public class Main extends MIDlet {

    public Main() {
        a.midlet = this;
        a.canvas = new MainCanvas();
    }

    // Requests application termination
    public final void quit() {
        try {
            // notifyDestroyed does not call destroyApp, so quit runs it directly. Any exception is
            // swallowed, so quit never throws.
            destroyApp(true);
        } catch (Exception e) {
        }
    }

    // Saves state unless disabled and signals the game loop to stop
    protected void destroyApp(boolean unconditional) {
        if (!a.skipSaveOnExit) {
            // Saving comes before the stop flag and notifyDestroyed, so state is written while the
            // MIDlet is still running.
            new SaveTask().saveNow();
        }
        GameLoop.finished = true;
        notifyDestroyed();
    }

    // Suspends the canvas when the app is paused
    protected void pauseApp() {
        if (a.canvas != null) {
            a.canvas.resetDisplay();
        }
    }

    // Activates the display and starts the rendering engine
    protected void startApp() {
        Display.getDisplay(a.midlet).setCurrent(GameLoop.getCanvas());
        // After pauseApp the engine thread is still running, and a thread starts only once.
        if (a.canvas.isAlive()) {
            return;
        }
        a.canvas.start();
    }
}
