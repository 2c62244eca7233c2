/*
 * Shows a message dialog with a title row, a scrollable body and two buttons, using colors fixed
 * in the static initializer. setFocusItem acts only on slots with start 100 and length 11. Flag 1
 * clears the dialog and flag 2 shows buttons, a title and widgets from the payload. Flags 3 to 6
 * build fixed prompts, some quoting traffic totals from formatTraffic. showDialog sizes a Menu
 * from the area given to setScreenSize and setScreenPosition, so those calls must come first.
 * paint draws only after setVisible(true), growing the background over several paints before the
 * full dialog appears, and onKeyDown scrolls the body only after setActive(true).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  GUI界面
 */
public final class TrafficDialog extends Screen
{

	/**
	 * Shared by every instance: taken from GraphicsUtil.currentFont when the class loads and again
	 * on each setScreenSize.
	 */
	private static Font font;
	
	/**
	 * 背景色
	 */
	public static int backgroundColor;
	
	/**
	 * 内容区上半部颜色
	 */
	public static int contentTopColor;
	
	/**
	 * 内容区上半部渐变色
	 */
	public static int contentTopShadow;
	
	/**
	 * 内容区下半部颜色
	 */
	public static int contentBottomColor;
	
	/**
	 * 内容区下半部渐变色
	 */
	public static int contentBottomShadow;
	
	/**
	 * 边框亮色
	 */
	public static int borderLightColor;
	
	/**
	 * 边框暗色
	 */
	public static int borderDarkColor;
	
	/**
	 * 强调色
	 */
	public static int accentColor;
	
	/**
	 * 标题颜色
	 */
	public static int titleTextColor;
	
	/**
	 * 标题渐变颜色
	 */
	public static int titleGradientStart,titleGradientEnd;
	
	/**
	 * 间隔色亮色
	 */
	public static int separatorLightColor;
	
	/**
	 * 间隔色暗色
	 */
	public static int separatorDarkColor;
	
	public static int unusedColor;
	
	public static int textColor;
	
	/**
	 * Colors are packed as 0xRRGGBB, the form Graphics.setColor takes.
	 */
	static
	{
		font=GraphicsUtil.currentFont;
		TrafficDialog.backgroundColor=0xbde3f8;
		TrafficDialog.contentTopColor=0xd3ebfe;
		TrafficDialog.contentTopShadow=0xbaccf0;
		TrafficDialog.contentBottomColor=0xa2beee;
		TrafficDialog.contentBottomShadow=0xc1d8f8;
		TrafficDialog.borderLightColor=0xffffff;
		TrafficDialog.borderDarkColor=0x5886ce;
		TrafficDialog.accentColor=0x0000ff;
		TrafficDialog.titleTextColor=0xffffff;
		TrafficDialog.titleGradientStart=0xf8f9fe;
		TrafficDialog.titleGradientEnd=0x7090c1;
		TrafficDialog.separatorLightColor=0xffffff;
		TrafficDialog.separatorDarkColor=0x657da3;
		TrafficDialog.unusedColor=0xb4d5fe;
		TrafficDialog.textColor=0x6c9edd;
	}
	
	/**
	 * 渲染客户端界面
	 */
	private Menu dialogPanel;
	
	/**
	 * 滚动条
	 */
	private BarBackgroundRenderer scrollBar;
	
	/**
	 * 屏幕活跃标志
	 */
	private boolean active;
	
	/**
	 * 控件在屏幕中获得焦点
	 */
	private boolean focused;
	
	/**
	 * 功能按钮
	 */
	private LabelItem[] buttons;
	
	/**
	 * title of this dialog
	 */
	private String title;
	
	/**
	 * 对话框高度
	 */
	private int dialogHeight;
	
	/**
	 * 对话框左上角y坐标
	 */
	private int dialogY;
	
	/**
	 * 屏幕左上角的客户坐标
	 */
	private int screenX;
	
	/**
	 * 屏幕左上角的y坐标
	 */
	private int screenY;
	
	/**
	 * 屏幕宽度
	 */
	private int screenWidth;
	
	/**
	 * 屏幕高度
	 */
	private int screenHeight;
	
	/**
	 * 显示标志
	 */
	private boolean blinkDone;
	
	/**
	 * 闪烁计数
	 */
	private int blinkCount;
	
	public final void onShow()
	{
		pendingItem=new ResultSlot();
	}
	
	public final LabelItem[] getButtons()
	{
		return buttons;
	}
	
	public final void setFocusItem(ResultSlot slot)
	{
		// Slots that fail this test are neither handled nor reset.
		if (slot.start == 100 && slot.length == 11)
		{
			if (slot.flags == 0)
			{
				slot.reset();
				return;
			}
			if (slot.flags == 1)
			{
				state = 2;
				buttons = null;
				this.scrollBar = null;
				dialogPanel = null;
				// Clearing blinkDone makes the next dialog replay the grow-in animation.
				blinkDone = false;
			}
			else if (slot.flags == 2)
			{
				if (slot.payload != null)
				{
					// The payload must be an Object[] holding a LabelItem[], a String title and a
					// Widget[]; a null widget array gets a default label in showDialog.
					Object[] parts = (Object[])slot.payload;
					buttons = ((LabelItem[])parts[0]);
					this.title = ((String)parts[1]);
					showDialog((Widget[])parts[2]);
					state = 1;
				}
			}
			else if (slot.flags == 3)
			{
				// 退出确认提示窗口
				buttons = new LabelItem[2];
				buttons[0] = new LabelItem(7, 4);
				buttons[0].addText("是");
				buttons[1] = new LabelItem(11, 1);
				buttons[1].addText("否");
				this.title = "提示信息";
				Widget[] arrayOfWidget3 = new Widget[1];
				arrayOfWidget3[0] = new Widget();
				arrayOfWidget3[0].initLabel(
						"您本次产生总下载流量为" + formatTraffic(2) + ",确定退出手机大头？",
						accentColor, accentColor);
				showDialog(arrayOfWidget3);
				state = 1;
			}
			else if (slot.flags == 4)
			{
				// 没有可用接入点的提示
				buttons = new LabelItem[2];
				// Flags 4 to 6 give the first button empty text, so only the second button carries
				// a label.
				buttons[0] = new LabelItem(0, 0);
				buttons[0].addText("");
				buttons[1] = new LabelItem(7, 4);
				buttons[1].addText("退出");
				this.title = "提示信息";
				Widget[] arrayOfWidget3 = new Widget[1];
				arrayOfWidget3[0] = new Widget();
				arrayOfWidget3[0].initLabel("没有找到可用的接入点!!!",accentColor,accentColor);
				showDialog(arrayOfWidget3);
				state = 1;
			}
			else if (slot.flags == 5)
			{
				buttons = new LabelItem[2];
				buttons[0] = new LabelItem(0, 0);
				buttons[0].addText("");
				buttons[1] = new LabelItem(11, 1);
				buttons[1].addText("确定");
				this.title = "提示信息";
				Widget[] arrayOfWidget3 = new Widget[4];
				arrayOfWidget3[0] = new Widget();
				arrayOfWidget3[0].initLabel("上传流量:"+ formatTraffic(1),accentColor,accentColor);
				arrayOfWidget3[1] = new Widget();
				arrayOfWidget3[1].initLabel("下载流量:"+ formatTraffic(2),accentColor,accentColor);
				arrayOfWidget3[2] = new Widget();
				arrayOfWidget3[2].initLabel("您本次总流量:"+ formatTraffic(3),accentColor,accentColor);
				arrayOfWidget3[3] = new Widget();
				arrayOfWidget3[3].initLabel("您本月总流量:"+ formatTraffic(4),accentColor,accentColor);
				showDialog(arrayOfWidget3);
				state = 1;
			}
			else if (slot.flags == 6)
			{
				buttons = new LabelItem[2];
				buttons[0] = new LabelItem(0, 0);
				buttons[0].addText("");
				buttons[1] = new LabelItem(11, 1);
				buttons[1].addText("确定");
				this.title = "提示信息";
				Widget[] arrayOfWidget3 = new Widget[1];
				arrayOfWidget3[0] = new Widget();
				arrayOfWidget3[0].initLabel("由于上一次非正常退出,可能会丢失一些数据,请您在退出时，由左菜单选择\"退出\"来退出程序.",accentColor,accentColor);
				showDialog(arrayOfWidget3);
				state = 1;
			}
			slot.reset();
			return;
		}
	}
	
	/**
	 * 返回格式化后的流量字符串
	 */
	private static String formatTraffic(int type)
	{
		StringBuffer localStringBuffer = new StringBuffer();
		String str = "";
		long l1=0L;
		long l2=0L;
		long l3=0L;
		long l4=0L;
		// The type picks which Application.a counters are summed: type 3 adds the first two, and
		// type 4 also adds lastSaveTime. Any other type leaves 0, which prints "0b".
		switch(type)
		{
			case 1://上传流量
				l4=Application.a.elapsedTime;
			break;
			case 2://下载流量
				l4=Application.a.lastUpdateTime;
			break;
			case 3://本次流量
				l4=Application.a.elapsedTime+Application.a.lastUpdateTime;
			break;
			case 4://本月累计流流量
				l4=Application.a.lastSaveTime+Application.a.elapsedTime+Application.a.lastUpdateTime;
			break;
		}
		// l1 is whole megabytes, l2 the kilobytes left over, l3 the bytes left over. The two
		// digits after the point are the hundredths of the unit, truncated: l2 * 100 / 1024 for Mb,
		// l3 * 100 / 1024 for Kb. So 3,146,000 prints "3.00Mb" and 5,000 "4.88Kb"; anything under
		// 1024 prints plain bytes.
		l1=l4/1024L/1024L;
		l2=l4%1048576L/1024L;
		l3=l4%1024L;
		if (l1 > 0L)
		{
			localStringBuffer.append(l1);
			localStringBuffer.append('.');
			l1 = l2 * 100L / 1024L;
			// The hundredths are zero-padded to two digits. For 1,100,000 bytes, l1 is 1 and l2 is
			// 50, and 50 * 100 / 1024 = 4, which prints "1.04Mb".
			str = (l1 < 10L ? "0" : "") + l1;
			localStringBuffer.append(str);
			localStringBuffer.append("Mb");
			return localStringBuffer.toString();
		}
		if (l2 > 0L)
		{
			localStringBuffer.append(l2);
			localStringBuffer.append('.');
			l1 = l3 * 100L / 1024L;
			str = (l1 < 10L ? "0" : "") + l1;
			localStringBuffer.append(str);
			localStringBuffer.append("Kb");
			return localStringBuffer.toString();
		}
		return l3 + "b";
	}
	
	public final void refresh()
	{
	}
	
	public final void onHide()
	{
	}
	
	public final boolean setActive(boolean paramBoolean)
	{
		// Refused unless a panel exists and setVisible(true) has been called; the focused flag set
		// here is what lets onKeyDown scroll.
		if (dialogPanel == null || !active)
		{
			return false;
		}
		focused = paramBoolean;
		dialogPanel.setMode(paramBoolean ? 1 : 0);
		return true;
	}
	
	public final boolean isActive()
	{
		// Always false for this screen.
		return false;
	}
	
	public final void setVisible(boolean paramBoolean)
	{
		active = paramBoolean;
	}
	
	/**
	 * 显示渐变显示的对话框
	 */
	private void showDialog(Widget[] paramArrayOfWidget)
	{
		blinkDone = false;
		// The Menu is kept between dialogs; only its items and layout are replaced.
		if (dialogPanel == null)
		{
			dialogPanel = new Menu();
		}
		if (paramArrayOfWidget == null)
		{
			paramArrayOfWidget = new Widget[1];
			paramArrayOfWidget[0] = new Widget();
			paramArrayOfWidget[0].initLabel("手机大头,下雨不愁!", accentColor,accentColor);
		}
		dialogPanel.items = paramArrayOfWidget;
		dialogPanel.setMargins(2, 2, 1);
		// The body is four fifths of the screen width less 4: a 240 px screen gives 188.
		dialogPanel.setSize(4 * screenWidth / 5 - 4, -1);
		dialogPanel.measureItems(font, dialogPanel.viewWidth, -1);
		// The visible height is held between three font lines and two thirds of the screen. With a
		// 320 px screen and a 16 px font, content of 250 gives 213, and content of 30 gives 48.
		if (dialogPanel.contentHeight > 2 * screenHeight / 3)
		{
			dialogPanel.viewHeight = 2 * screenHeight / 3;
		}
		else if (dialogPanel.contentHeight < font.getHeight() * 3)
		{
			dialogPanel.viewHeight = font.getHeight() * 3;
		}
		else
		{
			dialogPanel.viewHeight = dialogPanel.contentHeight;
		}
		dialogPanel.height = (dialogPanel.viewHeight + (dialogPanel.marginTop << 1));
		// dialogHeight adds the title row, one font height plus both top margins, to the body
		// height.
		dialogHeight = (dialogPanel.height + font.getHeight() + (dialogPanel.marginTop << 1));
		dialogY = (screenY + (screenHeight - dialogPanel.height) / 2);
		// The body is centred horizontally and starts below the title row that begins at dialogY.
		dialogPanel.setPosition(screenX + (screenWidth - dialogPanel.width) / 2, dialogY + font.getHeight() + (dialogPanel.marginTop << 1));
		// A scroll bar is added only when the content is taller than the visible height; it sits
		// on the right edge of the body and starts at the current scrollDelta.
		if (this.dialogPanel.contentHeight > this.dialogPanel.viewHeight)
		{
			this.scrollBar = new BarBackgroundRenderer();
			this.scrollBar.setup(4, this.dialogPanel.height, this.dialogPanel.viewHeight);
			this.scrollBar.setMaxValue(this.dialogPanel.contentHeight);
			this.scrollBar.setPosition(this.dialogPanel.anchorX + this.dialogPanel.width, this.dialogPanel.anchorY);
			this.scrollBar.setValue(this.dialogPanel.scrollDelta);
			return;
		}
		// Drops any bar left over from a previous, longer dialog.
		this.scrollBar = null;
	}
	
	/**
	 * 设置屏幕大小
	 */
	public final void setScreenSize(int width,int height)
	{
		font=GraphicsUtil.currentFont;
		screenWidth=width;
		screenHeight=height;
	}
	
	/**
	 *  设置自己在屏幕上的客户坐标
	 */
	public final void setScreenPosition(int paramInt1, int paramInt2)
	{
		screenX = paramInt1;
		screenY = paramInt2;
	}
	
	public final void paint(Graphics g)
	{
		if (!active || dialogPanel == null || dialogPanel.items == null)
		{
			return;
		}
		g.setFont(font);
		// Clipping keeps all drawing inside the screen area set by setScreenPosition and
		// setScreenSize.
		g.setClip(screenX, screenY, screenWidth, screenHeight);
		// 没有显示完全则不显示title
		g.setColor(backgroundColor);
		boolean bool = this.blinkDone;
		if (!bool)
		{
			// 逐步放大显示背景
			int i = this.dialogPanel.width / 3 * this.blinkCount + this.dialogPanel.width % 3;
			int j = this.dialogPanel.height / 3 * this.blinkCount + this.dialogPanel.height % 3;
			g.fillRect(this.dialogPanel.anchorX + (this.dialogPanel.width - i) / 2, this.dialogPanel.anchorY + (this.dialogPanel.height - j) / 2, i, j);
			if (this.blinkCount >= 3)
			{
				this.blinkCount = 0;
				this.blinkDone = true;
			}
			this.blinkCount = (this.blinkCount + 1);
			bool = this.blinkDone;
		}
		// Until the animation finishes, only the growing rectangle is drawn.
		if (!bool)
		{
			return;
		}
		// title
		GraphicsUtil.drawGradient(g, this.dialogPanel.anchorX + this.dialogPanel.marginLeft, this.dialogY + this.dialogPanel.marginTop, this.dialogPanel.viewWidth, this.font.getHeight(), titleGradientStart, titleGradientEnd, true);
		// Two 1 px lines, light above dark, mark the bottom of the title row.
		g.setColor(separatorLightColor);
		g.fillRect(this.dialogPanel.anchorX, this.dialogY + this.font.getHeight() + (this.dialogPanel.marginTop << 1) - 2, this.dialogPanel.width, 1);
		g.setColor(separatorDarkColor);
		g.fillRect(this.dialogPanel.anchorX, this.dialogY + this.font.getHeight() + (this.dialogPanel.marginTop << 1) - 1, this.dialogPanel.width, 1);
		// title text
		g.setColor(titleTextColor);
		if (title != null)
		{
			g.drawString(title, this.dialogPanel.viewX + this.dialogPanel.marginLeft, this.dialogY + this.dialogPanel.marginTop, 0);
		}
		// 内容区背景
		GraphicsUtil.drawGradient(g, this.dialogPanel.anchorX, this.dialogPanel.anchorY, this.dialogPanel.width, this.dialogPanel.height / 2, contentTopColor, contentTopShadow, true);
		GraphicsUtil.drawGradient(g, this.dialogPanel.anchorX, this.dialogPanel.anchorY + this.dialogPanel.height / 2, this.dialogPanel.width, this.dialogPanel.height / 2, contentBottomColor, contentBottomShadow, true);
		// dertermine outer of dialog
		g.setColor(borderLightColor);
		// A light rectangle inset by one pixel sits inside the dark outer border, and both cover
		// dialogHeight from dialogY.
		g.drawRect(this.dialogPanel.anchorX + 1, this.dialogY + 1, this.dialogPanel.width - 3, this.dialogHeight - 3);
		g.setColor(borderDarkColor);
		g.drawRect(this.dialogPanel.anchorX, this.dialogY, this.dialogPanel.width - 1, this.dialogHeight - 1);
		// paint content of dialog
		this.dialogPanel.paintScrolled(g);
		if (this.scrollBar != null)
		{
			this.scrollBar.paint(g);
		}
	}
	
	/**
	 * 处理对话框的滚动按键
	 */
	public final boolean onKeyDown(int keyCode)
	{
		if (focused && dialogPanel != null && dialogPanel.items != null)
		{
			// Key codes 50 and 56 are rewritten to -1 and -2 before they reach handleKey; all
			// other codes pass through unchanged.
			switch(keyCode)
			{
				case 50:
					keyCode=-1;
				break;
				case 56:
					keyCode=-2;
				break;
			}
			dialogPanel.handleKey(keyCode, this.font);
			if (this.scrollBar != null)
			{
				// The bar value includes pendingScroll, so it shows the position the body is
				// scrolling toward.
				this.scrollBar.setValue(this.dialogPanel.scrollDelta + this.dialogPanel.pendingScroll);
			}
			return false;
		}
		return false;
	}
	
	public final boolean onKeyPress(int paramInt)
	{
		// Key presses go through the same scrolling path as key downs.
		return onKeyDown(paramInt);
	}
	
	public final boolean onKeyUp(int paramInt)
	{
		return false;
	}
	
	public final void reset()
	{
	}
}
