/*
 * Subclasses supply the per-frame hooks and the input handlers, while the static fields hold key
 * codes and flags that other code reads and writes. The loop checks finished after every step, so
 * a hook that sets it stops the frame before the next step runs. Full-screen mode is requested
 * only when the MIDP 2 flag on the application is set, both at start and on resetDisplay.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Game thread: runs init once, then tick, dispatch, update, updateState and repaint about every 20
 * ms until finished. The constructor sets the single instance and the canvas, so the static
 * accessors need a constructed subclass first.
 */
public abstract class GameLoop extends Thread {
	public static boolean calibrating;
	public static boolean finished;
	public static int rightSoftKey;
	public static int upKey;
	public static int leftKey;
	public static int rightKey;
	public static int fireKey;
	public static int leftSoftKey;
	public static int downKey;
	public static boolean useMediumFont;
	static GameLoop instance;
	private static MainCanvas screen;

	protected GameLoop() {
		instance = this;
		screen = new MainCanvas();
	}

	/**
	 * true returns the canvas width, and false returns its height.
	 */
	public static int getDimension(boolean axis) {
		return axis ? screen.getWidth() : screen.getHeight();
	}

	public static Canvas getCanvas() {
		return screen;
	}

	/**
	 * Clears held key state, re-requests full screen, then calls the subclass requestLayout hook
	 * in that order.
	 */
	public final void resetDisplay() {
		screen.resetKeys();
		requestFullScreen();
		requestLayout();
	}

	protected abstract void init();

	protected abstract void update();

	protected abstract void updateState();

	protected abstract void paint(Graphics g);

	protected abstract void requestLayout();

	protected abstract void keyPressed(int key);

	protected abstract void keyReleased(int key);

	protected abstract void keyRepeated(int key);

	protected abstract void dispatch();

	private static void requestFullScreen() {
		if (Application.a.hasMidp2) {
			screen.requestFullScreen();
		}
	}

	public final void run() {
		this.init();
		// The canvas is marked ready only after init has finished.
		screen.markReady(true);
		requestFullScreen();
		while (!finished) {
			screen.tick();
			if (finished) {
				break;
			}
			dispatch();
			if (finished) {
				break;
			}
			update();
			if (finished) {
				break;
			}
			this.updateState();
			if (finished) {
				break;
			}
			screen.repaintNow();
			// The sleep is a fixed 20 ms added after each frame's work, so a frame takes longer
			// than 20 ms whenever the hooks themselves take time; an interrupt just ends the pause
			// early.
			try { Thread.sleep(20); } catch (Exception _ex) { }
		}
	}
}
