package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** ===================================================
* 图形绘制通用类元
=================================================== */
public final class GraphicsUtil
{
	public static Font largeFont;
	public static Font mediumFont;
	public static Font smallFont;
	public static Font currentFont;

	/** ===================================================
	 * 字体转换
	 * ---------------------Methods for fonts------------------
	 * 含三种字体：
	 * 大字体：largeFont，fontSize= 16
	 * 中字体：mediumFont，fontSize= 0
	 * 小字体：smallFont，fontSize= 8
	 * @param type 字体类型，可取值 1 大, 2 中, 3 小
	 * =================================================== */
	public static void selectFont(int type)
	{
		/** ---------------------load fonts------------------- */
		if (largeFont == null)
		{
			// Each font is created once and cached in the static fields for later calls.
			try
			{
				largeFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_LARGE);
			}
			catch (Exception e)
			{
				//如果Font类加载失败，使用平台的缺省字体
				largeFont = Font.getDefaultFont();
			}
		}
		if (mediumFont == null)
		{
			try
			{
				mediumFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			}
			catch (Exception e)
			{
				mediumFont = Font.getDefaultFont();
			}
		}
		if (smallFont == null)
		{
			try
			{
				smallFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			catch (Exception e)
			{
				smallFont = Font.getDefaultFont();
			}
		}

		// A type outside 1..3 keeps the previous currentFont. The default font is used only if
		// none was ever chosen.
		switch (type)
		{
		case 1:
			currentFont = largeFont;
			break;

		case 2:
			currentFont = mediumFont;
			break;

		case 3:
			currentFont = smallFont;
			break;
		}

		if (currentFont == null)
		{
			currentFont = Font.getDefaultFont();
		}
	}

	/** ===================================================
	 * 给矩形区域画凹凸不同的rim
	 * ---------------------Methods for drawing------------------
	 * @param x 最左边X位置
	 * @param y 最上边Y位置
	 * @param width 矩形区域宽度
	 * @param height 矩形区域高度
	 * @param type 取值范围
	 * 		0 凸现效果
	 * 		1 上边、填充、内边
	 * 		2 填充、内边
	 * 		3 内边
	 * =================================================== */
	public static void drawBevel(Graphics g, int x, int y, int width,
		int height, int type)
	{
		switch (type)
		{
		// Leaves the two top corner pixels unpainted, giving a rounded top edge in the current
		// colour.
		case 0:
			//画流行的Windows立体风格
			g.fillRect(x + 1, y, width - 2, 1);
			g.fillRect(x, y + 1, 1, height - 1);
			g.fillRect(x + width - 1, y + 1, 1, height - 1);
			g.fillRect(x + 1, y + 1, width - 2, height - 1);
			break;

		// Cases 1 and 2 fall through on purpose: 1 draws the top edge, then the fill, then the
		// edges; 2 the fill and edges; 3 only the edges.
		case 1:
			//画边、填充、内边
			g.fillRect(x, y, width, 1); //边

		case 2:
			//画填充
			g.fillRect(x + 1, y + 1, width - 2, height - 2);

		case 3:
			//画内边
			g.fillRect(x + 1, y, width - 2, 1);
			g.fillRect(x + 1, y + height - 1, width - 2, 1);
			g.fillRect(x, y + 1, 1, height - 2);
			g.fillRect(x + width - 1, y + 1, 1, height - 2);
			break;
		}
	}

	/** ===================================================
	 * 给指定区域画渐变色
	 * ---------------------Methods for drawing------------------
	 * @param x 最左边X位置
	 * @param y 最上边Y位置
	 * @param width 区域宽度
	 * @param height 区域高度
	 * @param startRgb 起始色RGB
	 * @param endRgb 终结色RGB
	 * @param vertical 水平还是垂直渐变
	 * =================================================== */
	public static void drawGradient(Graphics g, int x, int y, int width,
		int height, int startRgb, int endRgb, boolean vertical)
	{
		int r1, g1, b1, r2, g2, b2, j;
		
		//从RGB得到RGB瞬间值
		r1 = (startRgb >> 16) & 0xFF;
		g1 = (startRgb >> 8) & 0xFF;
		b1 = startRgb & 0xFF;
		r2 = (endRgb >> 16) & 0xFF;
		g2 = (endRgb >> 8) & 0xFF;
		b2 = endRgb & 0xFF;

		if (vertical)
		{
			//画垂直渐变色
			for (j = 0; j < height; j++)
			{
				// The step uses (j + 1), so the last row is exactly endRgb. For example, red from
				// 0 to 255 over 4 rows gives 63, 127, 191, 255. A height of 0 draws nothing.
				g.setColor(r1 + (r2 - r1) * (j + 1) / height, g1
					+ (g2 - g1) * (j + 1) / height, b1 + (b2 - b1) * (j + 1)
					/ height);
				g.fillRect(x, y + j, width, 1);
			}
		}
		else
		{
			//画水平渐变色
			for (j = 0; j < width; j++)
			{
				g.setColor(r1 + (r2 - r1) * (j + 1) / width, g1
					+ (g2 - g1) * (j + 1) / width, b1 + (b2 - b1) * (j + 1)
					/ width);
				g.fillRect(x + j, y, 1, height);
			}
		}
	}

	/** 由给定image构造一个纹理条 */
	public static final Image createStrip(Image img, int index)
	{
		Image buff = Image.createImage(8, img.getHeight());
		Graphics g = buff.getGraphics();
		GraphicsUtil.fillTiled(g, 0, 0, 8, img.getHeight(), img);

		return buff;
	}

	/** ===================================================
	 * 填充区域内图像
	 * ---------------------Methods for drawing------------------
	 * @param g 指定Graphics
	 * @param x 最左边X位置
	 * @param y 最上边Y位置
	 * @param width 矩形区域宽度
	 * @param height 矩形区域高度
	 * @param img 填充图像
	 * =================================================== */
	public static void fillTiled(Graphics g, int x, int y, int width,
		int height, Image img)
	{
		//检查填充图像
		if ((img == null))
		{
			return;
		}

		//得到当前clip设置
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		//设置新的clip
		g.clipRect(x, y, width, height);

		//画图像
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		int cellY = y;
		// Rows run height/imgHeight + 1 times so the last partial row is covered, with clipping
		// cutting the overflow.
		for (int j = 0; j < height / imgHeight + 1; j++)
		{
			for (int i = 0; i < (width / imgWidth); i++)
			{
				g.drawImage(img, x + i * imgWidth, cellY, Graphics.LEFT
					| Graphics.TOP);
			}

			// When the width is not a multiple of the tile, one extra tile is right-aligned to x +
			// width. For width 20 with 8 px tiles, tiles start at 0 and 8, and the last covers
			// 12..20.
			if (width % imgWidth != 0)
			{
				g.drawImage(img, x + width, cellY, Graphics.RIGHT
					| Graphics.TOP);
			}

			cellY = cellY + imgHeight;
		}

		if (height % imgHeight != 0)
		{
			for (int i = 0; i < (width / imgWidth); i++)
			{
				g.drawImage(img, x + i * imgWidth, y, Graphics.LEFT
					| Graphics.TOP);
			}

			if (width % imgWidth != 0)
			{
				g.drawImage(img, x + width, y, Graphics.RIGHT | Graphics.TOP);
			}
		}

		// Restores the caller's clip. clipRect only narrowed it, so nothing is drawn outside the
		// original clip.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** ===================================================
	 * 填充单位点周围区域图案
	 * @param pattern 准备填充的单位点图案
	 * @param x 指定点
	 * @param y 指定点
	 * @param color 颜色
	 * =================================================== */
	public static void drawTriangle(Graphics g, int pattern, int x, int y,
		int color, int flags)
	{
		g.setColor(color);
		// Draws a 4-row triangle with rows 1, 3, 5 and 7 px wide: 0 grows down from (x,y), 1 grows
		// up, 2 grows right, 3 grows left. A negative pattern gives a negative remainder and draws
		// nothing.
		switch (pattern % 4)
		{
		case 0:
			//画一个小三角
			for (int i = 0; i < 4; i++)
			{
				g.fillRect(x - i, y + i, 1 + (i << 1), 1);
			}
			break;
		case 1:
			for (int i = 0; i < 4; i++)
			{
				g.fillRect(x - i, y - i - 1, 1 + (i << 1), 1);
			}
			break;
		case 2:
			for (int i = 0; i < 4; i++)
			{
				g.fillRect(x + i, y - i, 1, 1 + (i << 1));
			}
			break;
		case 3:
			for (int i = 0; i < 4; i++)
			{
				g.fillRect(x - i - 1, y - i, 1, 1 + (i << 1));
			}
			break;
		}
	}

	/** ---------------------Methods for wrapping text------------------ */
	/** ===================================================
	 * 文本分解
	 * @param text 准备分解的文本
	 * @param font 文本使用的字体
	 * @param firstWidth 第一条显示宽度
	 * @param width 规定的一条的显示宽度
	 * =================================================== */
	public static String[] wrapText(String text, Font font, int firstWidth,
		int width)
	{
		//校验参数
		if ((text == null) || (firstWidth < 0) || (width < 0))
		{
			// Null text returns an array holding null. A negative width returns the text unsplit.
			// Empty text returns an empty array.
			return new String[] { text };
		}

		/** ---------------------valiables------------------- */
		String[] lines = new String[16];
		int counter = 0;
		//取一个汉字的宽度
		int chineseWidth = font.charWidth('\u6b63');

		//文本分解的开始位置
		int start = 0;
		int end = 0;
		int break2 = 0;
		int lineWidth = 0;
		int linePointer;

		/** ---------------------wrapping text------------------- */
		for (int i = 0, length = text.length(); i < length; i++)
		{
			if (counter >= lines.length)
			{
				//当行数超过查找规定的行数时，增加
				String[] temp = new String[counter + 16];
				System.arraycopy(lines, 0, temp, 0, counter);
				lines = temp;
			}

			linePointer = 0; //line end pointer

			//获得当前的字节(character)
			char chr = text.charAt(i);

			/** ---------------------breaking rules------------------- */
			if (chr == '\n')
			{
				//如果遇到\n，则折行
				linePointer = 1;
			}
			else
			{
				/** ---------------------break characters------------------- */
				if (((chr >= '[') || (chr <= '@')) && ((chr <= '`') || (chr >= '{')))
				{
					break2 = i;
				}

				/** ---------------------character width------------------- */
				if ((chr > 0x4e00) && (chr < 0x9fa5))
				{
					lineWidth += chineseWidth;
				}
				else
				{
					lineWidth += font.charWidth(chr);
				}

				/** ---------------------first line or not------------------- */
				//判断是否是第一行
				int avarWidth;
				// A firstWidth of 0 makes the first line use the normal width.
				if ((counter < 1) && (firstWidth > 0))
				{
					avarWidth = firstWidth;
				}
				else
				{
					avarWidth = width;
				}

				/** ---------------------check line width------------------- */
				// A line takes at least its first character, even one wider than the line, so the
				// text always moves on; only a narrower first line may be left empty.
				if ((lineWidth > avarWidth) && ((i > start) || (avarWidth < width)))
				{
					//超过该行能显示的宽度，则折行
					if (i == break2)
					{
						//如果换行符为上一个字符，则上一个break是当前字节
						linePointer = 2;
					}
					else if (break2 == start)
					{
						//如果上一个换行符是该行的开头
						linePointer = 3;
					}
					else
					{
						//其它
						linePointer = 4;
					}
				}
				else
				{
					//没有超过行宽，则判断当前是最后一个字节时也换行
					if (i < (text.length() - 1))
					{
						continue;
					}
					else
					{
						linePointer = 5;
					}
				}
			}

			/** ---------------------breaking rules------------------- */
			int begin = 0;
			// The newline ends the line and is dropped, so "a\n" yields just "a".
			if (linePointer == 1)
			{
				begin = start;
				end = i;
				start = end + 1;
				break2 = start;
			}
			else if (linePointer == 2)
			{
				begin = start;
				end = i;
				start = i;
				break2 = i;
				i--;
			}
			else if (linePointer == 3)
			{
				begin = start;
				end = i;
				start = i;
				break2 = i;
				i--;
			}
			else if (linePointer == 4)
			{
				begin = start;
				end = break2 + 1;
				i = break2;
				start = break2 + 1;
				break2 = start;
			}
			else if (linePointer == 5)
			{
				begin = start;
				end = text.length();
			}

			//把每行加入到缓存中
			lines[counter++] = text.substring(begin, end);

			if (linePointer != 5)
			{
				//底行没有结束
				lineWidth = 0;
			}
		}

		//把分配的空间缩短到适合者用的大小
		if (counter < lines.length)
		{
			// Shrinks the 16-slot growth buffer to the exact line count.
			String[] temp = new String[counter];
			System.arraycopy(lines, 0, temp, 0, counter);
			lines = temp;
		}

		//返回分解好的行
		return lines;
	}

	/** ---------------------other methods------------------- */
	/** 设置背景 */
	public static Image createGradientImage(int width, int height, int color1,
		int color2, boolean vertical)
	{
		Image img;
		Graphics g;
		GraphicsUtil.drawGradient(g = (img = Image.createImage(32, height))
			.getGraphics(), 0, 0, 32, height, color1, color2, true);
		return img;
	}

	private static int velocity;

	private static int acceleration;

	private static int frame;

	private static int steps;

	/** 平滑滚动页面 */
	public static final int smoothScroll(int distance, int step)
	{
		//根据设置，判断是否可用开关Effect
		if (Application.a.effectEnabled)
		{
			Application.a.flagAd = false;
			return distance;
		}

		boolean reset = false;

		// The state is static, so only one scroll can animate at a time. A step of 0 or less
		// forces 5 steps on every call.
		if (step <= 0)
		{
			steps = 5;
		}
		else if (steps == 0)
		{
			steps = step;
		}

		// A larger new distance restarts the motion. Velocity is 2·distance/steps, and
		// acceleration brings it to 0 over the steps.
		if ((velocity == 0)
			|| (Math.abs((distance << 1) / steps) > Math.abs(velocity)))
		{
			//基本公式:f = 0.5*a*t^2 - v0*t
			velocity = (distance << 1) / steps;
			reset = true;
		}

		if (reset)
		{
			// When velocity is smaller than steps, acceleration would be 0, so steps shrink. For
			// example, distance 2 with 5 steps gives velocity 0, then one frame returning 2.
			if (velocity / steps == 0)
			{
				steps = velocity == 0 ? 1 : Math.abs(velocity);
			}
			acceleration = (-velocity) / steps;
		}

		frame++;

		int offset = 0;
		// For distance 100 and 5 steps, velocity is 40 and acceleration is -8, giving 36, 28, 20,
		// 12, then the full distance on the fifth frame.
		offset = velocity + (((frame << 1) - 1) * acceleration) / 2;

		// Returns the remaining distance instead of overshooting once the offset exceeds it, then
		// clears the state for the next scroll.
		if ((frame >= steps) || (distance == offset)
			|| (offset != 0 && distance / offset == 0))
		{
			//重置变量
			velocity = 0;
			acceleration = 0;
			frame = 0;
			steps = 0;
			offset = distance;
		}

		return offset;
	}

	/** 把十六准制的字符串转换成int返回 */
	public static final int parseHex(String text)
	{
		// Null, empty, malformed and out-of-range input all give 0. "FFFFFFFF" exceeds
		// Integer.MAX_VALUE and so also gives 0.
		if ((text == null) || (text.length() == 0))
		{
			return 0;
		}

		int result = 0;
		String hex = text.trim();
		// The "0x" prefix is matched without regard to case.
		if (hex.toLowerCase().startsWith("0x"))
		{
			hex = hex.substring(2);
		}

		try
		{
			result = Integer.parseInt(hex, 16);
		}
		catch (NumberFormatException e)
		{
			//DO NOTHING!
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/** ===================================================
	 * 从一条图像小从中得到图片
	 * @param strip 条状图
	 * @param total 条状图中的帧数
	 * @param index 图片的位置
	 * @param horizontal 横向切割还是纵向
	 * =================================================== */
	public static Image createFrame(Image strip, int total, int index,
		boolean horizontal)
	{
		//每帧的宽度
		int width = strip.getWidth() / total;
		int height = strip.getHeight();

		//创建新的图片
		Image img;
		Graphics g;

		//绘制图片
		GraphicsUtil.drawImageFrame(
			g = (img = Image.createImage(width, height)).getGraphics(), strip,
			0, 0, width, height, index, total, true);
		return img;
	}

	/** ===================================================
	 * 绘制条图、
	 * @param image 条图
	 * @param x 条图位置
	 * @param y 条图位置
	 * @param width image中一帧的宽
	 * @param height image中一帧的高
	 * @param index 要画的帧的index
	 * @param total 所有帧总数
	 * @param horizontal 横向纵向
	 * =================================================== */
	public static void drawImageFrame(Graphics g, Image image, int x, int y,
		int width, int height, int index, int total, boolean horizontal)
	{
		if (image == null)
		{
			return;
		}

		//从索引求得帧的位置
		int dx, dy, frameHeight = 0, frameWidth = 0;

		if (horizontal)
		{
			frameWidth = image.getWidth() / total;
			frameHeight = image.getHeight();
			dx = index;
			dy = 0;
		}
		else
		{
			frameWidth = image.getWidth();
			frameHeight = image.getHeight() / total;
			dy = index;
			dx = 0;
		}

		//得到当前的clip
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		//指定新的clip
		g.clipRect(x, y, width, height);

		//画帧
		g.drawImage(image, x - (dx * frameWidth) + ((width - frameWidth) >> 1),
			y - (dy * frameHeight) + ((height - frameHeight) >> 1),
			Graphics.LEFT | Graphics.TOP);

		//reset clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
