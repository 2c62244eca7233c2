/*
 * Manages on-screen notices as a growing array of ContentBox objects plus one pending box. A
 * caller builds the pending box with a show method and optionally setSize, then calls
 * queuePending, which positions the box and appends it. render paints the queue each frame, and
 * removeExpired drops boxes that are no longer visible. Delays are timed only for the notice at
 * the head of the queue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Notifier {

	private ContentBox[]	notices;		// 通知栏
	private ContentBox		pending;		// 待插入通知

	/** 显示多行文本通知 */
	public final void showStrings(String[] lines, long duration, long delay) {
		pending = new ContentBox();
		pending.setContent(null, lines, null, -1, 0, GraphicsUtil.currentFont, duration, 0, 2);
	}
	
	/** 显示文本通知 */
	public final void showText(String text, long duration, long delay) {
		if (pending == null)
			pending = new ContentBox();
		// With no notices queued yet, the delay is forced to 0. Unlike the other show methods,
		// this reuses an existing pending box.
		if (notices == null) delay = 0;
		pending.setContent(text, null, null, -1, 0, GraphicsUtil.currentFont, duration, delay, 3);
	}

	/** 显示图片通知 */
	public final void showImage(Image img, int frameIndex, int frameCount, long duration, long delay) {
		pending = new ContentBox();
		pending.setContent(null, null, img, frameIndex, 4, GraphicsUtil.currentFont, duration, 0, 1);
	}
	
	/**
	 * 设置待插入通知的大小
	 *
	 */
	public final void setSize(int width, int height) {
		// Only showText keeps a box created here. showStrings and showImage replace pending with a
		// fresh box, so setSize has to come after those calls.
		if (pending == null) pending = new ContentBox();
		pending.width = width;
		pending.height = height;
	}
	
	/**
	 * 在位于通知队列最后面加入待加入消息
	 *
	 */
	public final void queuePending(int x, int y, int anchor) {
		// With nothing pending this returns without changing the queue. Otherwise pending is
		// cleared after it is appended, so a second call adds nothing.
		if (pending == null) return;
		pending.setPosition(x, y, anchor);
		if (pending != null) {
			if (notices == null) {
				notices = new ContentBox[1];
			} else {
				ContentBox[] newNotices = new ContentBox[notices.length + 1];
				System.arraycopy(notices, 0, newNotices, 0, notices.length);
				notices = newNotices;
			}
			notices[notices.length - 1] = pending;
			pending = null;
		}
	}
	
	public final void dismissAll() {
		// Each notice is hidden but stays in the array; removal is left to removeExpired.
		if (notices == null) return;
		for (int i = 0; i < notices.length; i++) {
			notices[i].hide(false);
		}
	}

	public final int getSize(boolean horizontal) {
		// Reports the pending box's size, or 0 when nothing is pending.
		if (pending == null) return 0;
		if (horizontal)
			return pending.width;
		else
			return pending.height;
	}

	/**
	 * 移除已不可见的通知
	 *
	 */
	public final void removeExpired() {
		if (notices == null) return;
		for (int i = 0; i < notices.length; i++) {
			if (!notices[i].isVisible()) {
				// For example, with three notices and index 1 invisible, slot 0 is copied, then
				// old slot 2 moves into slot 1.
				int a = i;
				if (notices.length == 1) {
					notices = null;
				} else {
					ContentBox[]	newArray = new ContentBox[notices.length - 1];
					System.arraycopy(notices, 0, newArray, 0, a);
					if (a < notices.length - 1) System.arraycopy(notices, a + 1, newArray, a, notices.length - a - 1);
					notices = newArray;
					// The next notice has moved into slot a, so it is looked at next.
					i--;
				}
			}
			if (notices == null) break;
		}
	}

	/**
	 * 绘制通知集合。
	 *
	 */
	public final void render(Graphics g) {
		if (notices == null) return;
		for (int i = 0; i < notices.length; i++) {
			// A delayed notice that is not first is skipped, and its wait starts only once it
			// reaches index 0.
			if (notices[i].delay > 0 && i != 0) continue;
			if (notices[i].delay > 0 && i == 0) {
				// On the first frame the start time is recorded and nothing is drawn. For example,
				// with a 500 ms delay and a start at 1000 ms, the notice is still skipped at 1400
				// ms and is drawn from 1500 ms. Clearing delay then makes it draw like any other
				// notice.
				if (notices[i].startTime == 0) {
					notices[i].startTime = System.currentTimeMillis();
					continue;
				} else {
					if (System.currentTimeMillis() - notices[i].startTime < notices[i].delay) continue;
					notices[i].startTime = 0;
					notices[i].delay = 0;
				}
			}
			notices[i].paint(g);
		}
	}

}
