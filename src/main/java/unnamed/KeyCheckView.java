/*
 * A key-mapping wizard for a MIDP canvas: it first shows a titled, scrolling text page, then,
 * after any key, asks the user to press seven named keys in turn over a dimmed background image,
 * storing each key code by step. The state field drives everything: 1 is the text page, 2 to 6 are
 * the key prompts (3 and 4 after a repeated key, 5 and 6 while presses match preset codes), and 0
 * is finished. setSize must run before setMessages, because textAreaHeight uses lineHeight; the
 * host then calls update, paint and keyPressed and reads getKeys once isDone is true.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyCheckView {

	/**
	 * One prompt per step; its length of seven ends the sequence in keyPressed and bounds the
	 * prompt drawing in paint.
	 */
	private final String[] prompts = {
			"请点击(左软键)",
			"请点击(下键)",
			"请点击(OK键)",
			"请点击(右软键)",
			"请点击(上键)",
			"请点击(左键)",
			"请点击(右键)" };

	private Font font;
	private int x, y;
	private int width, height;
	private String[] messages;
	private boolean intro;
	private int[] keyCodes;
	private Image image;
	private Image keyImage;

	/**
	 * In state 1 step is the vertical scroll offset of the text (zero or negative) and frame
	 * counts update ticks; from state 2 on, step is the prompt index and frame drives the
	 * key-image blink.
	 */
	private int step, frame, state;
	private int lineHeight;
	private int textAreaHeight;

	/**
	 * In state 1 these are the bar height and the text area height; from state 2 on, paint reuses
	 * them as the x and y of the centred background image, recomputed whenever they are zero.
	 */
	private int titleHeight, contentHeight;
	private long startTime;
	private int[] pixelBuffer; // The RGB array

	/**
	 * With null key codes a seven-slot array is used and intro is forced off, so no preset codes
	 * can be matched.
	 */
	public KeyCheckView(int[] keyCodes, boolean intro, Font iFont) {
		if (keyCodes != null) {
			this.keyCodes = keyCodes;
		} else {
			intro = false;
			this.keyCodes = new int[7];
		}
		font = iFont;
		this.intro = intro;
		state = 1;
	}

	/**
	 * In state 1 the text scrolls only when it is taller than the area: it holds 3 seconds at the
	 * top, then moves up one pixel every third call and pauses again when its bottom reaches the
	 * last visible line.
	 */
	public final void update() {
		if (state == 0)
			return;
		if (state == 1) {
			if (textAreaHeight <= 0)
				return;
			if (textAreaHeight > contentHeight - 4) {
				if (step == 0) {
					if (startTime <= 0) {
						startTime = System.currentTimeMillis();
						return;
					} else {
						if (startTime > 0
								&& (System.currentTimeMillis() - startTime) > 3000) {
							step--;
							startTime = 0;
							return;
						}
					}
				} else {
					frame++;
					if (frame > 2) {
						frame = 0;
						int offset = step + textAreaHeight;
						int old = contentHeight - 2 - lineHeight;
						if (offset == old && startTime <= 0) {
							startTime = System.currentTimeMillis();
							return;
						} else {
							if (startTime > 0
									&& (System.currentTimeMillis() - startTime) > 3000) {
								step = contentHeight - 2 - lineHeight - 1;
								step--;
								startTime = 0;
								return;
							} else {
								if (startTime <= 0)
									step--;
							}
						}
					}
				}
			}
		} else {
			// In key states, each time frame is 0 the image for the current step is loaded as
			// step+1 under /key/, and the 500 ms timer that paint uses to delay the prompt
			// restarts.
			if (state <= 1)
				return;
			if (frame == 0) {
				String name = String.valueOf(step + 1) + ".png";
				try {
					keyImage = Image.createImage("/key/" + name);
				} catch (IOException e) {
				}
				startTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Codes are returned only after the sequence ends (state 0); each one is also printed to
	 * standard output.
	 */
	public final int[] getKeys() {
		if (keyCodes == null) {
			return null;
		} else {
			if (state >= 1)
				return null;
			for (int i = 0; i < keyCodes.length; i++)
				System.out.println(keyCodes[i]);
			return keyCodes;
		}
	}

	public final boolean isDone() {
		if (state == 0)
			return true;
		else
			return false;
	}

	/**
	 * Runs only once state is 0; state stays 0, so isDone remains true.
	 */
	public final void reset() {
		if (state > 0)
			return;
		font = null;
		messages = null;
		intro = false;
		keyCodes = null;
		image = null;
		step = 0;
		state = 0;
		lineHeight = 0;
		textAreaHeight = 0;
		frame = 0;
		titleHeight = 0;
		contentHeight = 0;
	}

	/**
	 * Content height is the screen minus the top and bottom bars: height 320 with a 16-pixel font
	 * gives titleHeight 20 and contentHeight 280.
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
		lineHeight = font.getHeight();
		if (intro) {
			titleHeight = lineHeight + 4;
			contentHeight = height - (titleHeight << 1);
		}
	}

	public final int getInnerWidth() {
		return width - 4;
	}

	public final void clearScroll(int scrollX, int scrollY) {
		x = 0;
		y = 0;
	}

	/**
	 * Three fixed closing lines are appended; the height counts one extra line for the gap paint
	 * inserts before them. Five messages with lineHeight 12 give 8 lines and (14 * 9) - 6 = 120.
	 */
	public final void setMessages(String[] messages, Image image) {
		if (messages == null || image == null)
			return;
		this.image = image;
		this.messages = messages;
		String[] buffer = new String[this.messages.length + 3];
		System.arraycopy(this.messages, 0, buffer, 0, this.messages.length);
		buffer[buffer.length - 3] = "感谢您的使用!";
		buffer[buffer.length - 2] = "如有问题请致电客服:";
		buffer[buffer.length - 1] = "010-55550100";
		this.messages = null;
		this.messages = buffer;
		textAreaHeight = ((lineHeight + 2) * (this.messages.length + 1)) - 6;
	}

	/**
	 * Enters the key prompts directly, with the same resets as the first key press in keyPressed.
	 */
	public final void setImage(Image image) {
		if (image == null)
			return;
		this.image = image;
		state = 2;
		step = 0;
		textAreaHeight = 0;
		titleHeight = 0;
		frame = 0;
		contentHeight = 0;
	}

	public final void paint(Graphics g) {
		if (state == 0)
			return;

		g.setFont(font);
		g.setClip(x, y, width, height);
		g.setColor(0x23201C);
		g.fillRect(x, y, width, height);

		if (state == 1) {
			String title = "手机按键校验";
			g.setClip(x, y, width, height);
			g.setClip(x, y, width, titleHeight);
			GraphicsUtil.drawGradient(g, x, y, width, titleHeight, 0x4276, 0x438BC6, true);
			g.setColor(0xffffff);
			g.drawString(title, x + ((width - font.stringWidth(title)) >> 1),
					y + ((titleHeight - font.getHeight()) >> 1),
					Graphics.LEFT | Graphics.TOP);

			if (messages != null) {
				g.setClip(x, y + titleHeight, width, contentHeight);
				g.setColor(0x646464);
				g.fillRect(x, y + titleHeight, width, contentHeight);
				g.setClip(x + 2, y + titleHeight, width - 4, contentHeight - 4);
				g.setColor(0xffffff);
				int yy = y + titleHeight + 2 + step;
				for (int i = 0; i < messages.length; i++) {
					g.drawString(messages[i], x + 2, yy, Graphics.LEFT
							| Graphics.TOP);
					yy += lineHeight + 2;
					// This index is the last caller-supplied line, so the gap falls just before
					// the three appended lines.
					if (i == messages.length - 4) {
						yy += lineHeight + 2;
					}
				}
			}

			title = "(任意键)开始按键校验";
			g.setClip(x, y + height - titleHeight, width, titleHeight);
			GraphicsUtil.drawGradient(g, x, y + height - titleHeight, width,
					titleHeight, 0x4276, 0x438BC6, true);
			g.setColor(0xFEF563);
			g.drawString(
					title,
					x + ((width - font.stringWidth(title)) >> 1),
					y + height - titleHeight
							+ ((titleHeight - font.getHeight()) >> 1),
					Graphics.LEFT | Graphics.TOP);
		} else {
			if (state < 2)
				return;
			// The image area fills the height minus two prompt lines and margins: height 320 with
			// lineHeight 16 gives 320 - 4 - 32 - 4 = 280.
			if (textAreaHeight == 0)
				textAreaHeight = height - 4 - (lineHeight << 1) - 4;
			int imageAreaHeight = textAreaHeight;
			// 绘图
			{
				// 显示背景图
				if (image != null) {
					if (titleHeight == 0)
						titleHeight = x
								+ ((width - image.getWidth()) >> 1);
					if (contentHeight == 0) {
						contentHeight = y + 2;
						if (imageAreaHeight > image.getHeight()) {
							contentHeight = y + 2
									+ ((imageAreaHeight - image.getHeight()) >> 1);
						}
					}
					g.setClip(x, y + 2, width, imageAreaHeight);
					if (image != null) {
						// 画背景图
						g.drawImage(image, titleHeight, contentHeight,
								Graphics.LEFT | Graphics.TOP);
					}
					// Half-transparent black pixels, drawn with alpha over the image, dim it; the
					// buffer is sized once from the first image.
					if (pixelBuffer == null) {
						pixelBuffer = new int[image.getWidth()
								* image.getHeight()];
						for (int i = 0; i < pixelBuffer.length; i++) {
							pixelBuffer[i] = 0x80000000;
						}
					}
					try {
						// 在背景图上叠加半透明黑色遮罩
						g.drawRGB(pixelBuffer, 0, image.getWidth(),
								titleHeight, contentHeight,
								image.getWidth(), image.getHeight(), true);
					} catch (Exception ex) {
					}
					// 画按键图片
					if (frame == 0)
						frame = 1;
					// For 500 ms after a step starts, both the key image and the prompt are left
					// undrawn.
					if (startTime > 0
							&& (System.currentTimeMillis() - startTime) < 500) {
					} else {
						int xx = 0;
						int yy = 0;
						// Offsets from the image's top-left corner where each step's key image is
						// placed.
						switch (step) {
						case 0:
							xx = 9;
							yy = 24;
							break;
						case 1:
							xx = 48;
							yy = 50;
							break;
						case 2:
							xx = 55;
							yy = 32;
							break;
						case 3:
							xx = 83;
							yy = 23;
							break;
						case 4:
							xx = 48;
							yy = 23;
							break;
						case 5:
							xx = 45;
							yy = 25;
							break;
						case 6:
							xx = 73;
							yy = 25;
							break;
						}
						// Drawn for frames 1 to 10 and again from 20 on, hidden from 11 to 19, so
						// the key flickers once and then stays.
						if (keyImage != null
								&& (frame <= 10 || frame == 20))
							g.drawImage(keyImage, titleHeight + xx,
									contentHeight + yy, Graphics.LEFT
											| Graphics.TOP);
						// 颤动帧
						if (frame < 20) {
							frame++;
						} else {
							frame = 20;
						}
					}
				}
			}
			// 按键提示
			{
				int _x = x;
				int _y = y + 2 + textAreaHeight;
				int _width = width;
				// The prompt area is whatever lies below the image area.
				int _height = height - 4 - textAreaHeight;
				if (prompts != null && step < prompts.length && step >= 0) {
					if (startTime > 0
							&& (System.currentTimeMillis() - startTime) < 500) {
					} else {
						startTime = 0;
						int yy = _y;
						g.setClip(_x, _y, _width, _height);
						g.setColor(0xffffff);
						// States 3 and 4 put an error line above the current prompt.
						if (state == 3) {
							String str = "匹配错误，请重新按键";
							g.drawString(str, _width - font.stringWidth(str)
									>> 1, yy, Graphics.LEFT | Graphics.TOP);
							yy += lineHeight + 2;
						} else if (state == 4) {
							String str = "匹配错误，请重新开始";
							g.drawString(str, _width - font.stringWidth(str)
									>> 1, yy, Graphics.LEFT | Graphics.TOP);
							yy += lineHeight + 2;
						}
						g.drawString(prompts[step],
								_x
										+ ((_width - font
												.stringWidth(prompts[step])) >> 1),
								yy, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
	}

	/**
	 * The first key press in state 1 only leaves the text page; it is not recorded.
	 */
	public final void keyPressed(int keyCode) {
		if (state == 0)
			return;

		if (state == 1) {
			this.state = 2;
			step = 0;
			textAreaHeight = 0;
			titleHeight = 0;
			frame = 0;
			contentHeight = 0;
			return;
		}

		if (keyCodes == null) {
			return;
		}
		if (state < 2)
			return;

		int code = keyCode;
		boolean flag = false;
		// 数字键
		if ((code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
				|| code == Canvas.KEY_POUND || code == Canvas.KEY_STAR) {
			flag = true;
		} else {
			// 重复键
			for (int i = 0; i < keyCodes.length; i++) {
				// A key already recorded at an earlier step is a repeat: the first shows an error
				// (state 3); a second while in state 3 restarts from step 0 in state 4 and turns
				// preset matching off.
				if (i < step && keyCodes[i] == code) {
					if (state == 2 || state == 5 || state == 6) {
						state = 3;
						frame = 0;
						flag = true;
						break;
					} else if (state == 3) {
						frame = 0;
						step = 0;
						state = 4;
						intro = false;
						flag = true;
						break;
					}
				}
			}
		}
		if (flag) {
			return;
		}

		// In intro mode, pressing the three preset codes in order moves through states 5 and 6 to
		// 0, ending early and keeping the presets; any other key overwrites the slot and returns
		// to state 2.
		if (intro) {
			if (step == 0 && keyCode == keyCodes[0]) {
				state = 5;
			} else if (step == 1 && keyCode == keyCodes[1] && state == 5) {
				state = 6;
			} else if (step == 2 && keyCode == keyCodes[2] && state == 6) {
				state = 0;
				return;
			} else {
				keyCodes[step] = keyCode;
				state = 2;
			}
		} else {
			keyCodes[step] = keyCode;
			state = 2;
		}
		// 下一个按键图片
		step++;
		frame = 0;
		// After the seventh recorded key the wizard finishes.
		if (step == prompts.length) {
			state = 0;
			return;
		}
	}
}
