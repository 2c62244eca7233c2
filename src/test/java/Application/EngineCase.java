package Application;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

import unnamed.GameLoop;
import unnamed.TestDevice;

/* The engine started headless, and the frame steps and message posts that the engine tests drive it by. */
public abstract class EngineCase {
    protected MainCanvas canvas;
    protected Image screen;

    @BeforeClass
    public static void setUpDevice() {
        TestDevice.init();
    }

    @Before
    public void start() {
        new Main(); // the current MIDlet, whose class loads the resource images
        canvas = new MainCanvas();
        a.canvas = canvas;
        a.currentState = 0;
        canvas.init();
        screen = Image.createImage(GameLoop.getDimension(true), GameLoop.getDimension(false));
    }

    /* one engine frame without the key queue; the start-up LoadTask is left out */
    protected void frame() {
        canvas.startScreen.pendingStart = false;
        canvas.dispatch();
        canvas.update();
        canvas.updateState();
        canvas.paint(screen.getGraphics());
    }

    protected void toMainScreen() {
        a.setKeyCodes(new int[] { -6, -2, -5, -7, -1, -3, -4 });
        a.currentState = 1;
        frame();
        frame(); // the start-up focus moves settle
    }

    protected void post(int target, int command, Object payload) {
        canvas.startScreen.pendingItem.length = target;
        canvas.startScreen.pendingItem.flags = command;
        canvas.startScreen.pendingItem.payload = payload;
        canvas.startScreen.pendingItem.start = 100;
        frame();
    }

    protected int top() {
        return canvas.screenStack[canvas.screenStack.length - 1];
    }
}
