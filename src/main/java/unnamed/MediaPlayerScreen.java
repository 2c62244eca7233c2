/*
 * Drives a MusicPlayer from menu command slots and number keys, and paints its MusicBar. onShow
 * asks Manager which content types the device supports and records the result in
 * Application.a.mediaSupported. setFocusItem handles only slots with start 100 and length 4,
 * dispatching on their flags. startPlayer and stopPlayer create or drop the player and the bar
 * together and set state to 1 or 2. Several methods do nothing while there is no bar, and drawing
 * and keys depend on two flags: setVisible takes effect only while a bar exists, and setActive
 * only while the screen is visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 *  媒体播放管理类
 */
public final class MediaPlayerScreen extends Screen
{
	/**
	 * 屏幕活跃标志
	 */
	private boolean visible;
	
	/**
	 * 是否处理按键
	 */
	private boolean active;
	
	/**
	 * 控制播放过程
	 */
	private MusicPlayer player;
	
	private long lastUpdateTime;
	private int barX;
	private int barBottom;
	private int barWidth;
	private MusicBar volumeBar;
	
	public final void onShow()
	{
		pendingItem=new ResultSlot();
		focusItem = new ResultSlot();
		String[] arrayOfString;
		// With a null protocol, MMAPI returns the content types for every protocol; they are
		// joined with no separator before being checked.
		if ((arrayOfString = Manager.getSupportedContentTypes(null)) != null)
		{
			StringBuffer localStringBuffer = new StringBuffer();
			for (int i = 0; i < arrayOfString.length; i++)
			{
				if (arrayOfString[i] != null)
				{
					localStringBuffer.append(arrayOfString[i]);
				}
			}
			// When Application.a.isWtk is set, the check is skipped and media is taken as
			// supported.
			Application.a.mediaSupported = Application.a.isWtk ? true : UrlUtil.checkContentTypes(localStringBuffer.toString());
		}
	}
	
	public static LabelItem[] getMenuItems()
	{
		LabelItem[] arrayOfLabelItem = new LabelItem[2];
		arrayOfLabelItem[0] = new LabelItem(8, 2);
		arrayOfLabelItem[0].addText("菜单");
		arrayOfLabelItem[1] = new LabelItem(4, 2);
		arrayOfLabelItem[1].addText("关闭");
		return arrayOfLabelItem;
	}
	
	public final Widget[] getPlayerItems()
	{
		Widget[] arrayOfWidget = new Widget[4];
		// The last argument locks an item: with no player every control is locked, and volume up
		// or down is locked at 100 or 0. Commands 3 to 6 are the same values setFocusItem
		// dispatches on as flags.
		arrayOfWidget[0] = PopupMenu.createItem("播放/暂停", 4, 3, false, player == null);
		arrayOfWidget[1] = PopupMenu.createItem("停止", 4, 4, false, player == null);
		arrayOfWidget[2] = PopupMenu.createItem("音量升高", 4, 5, false, (player == null) || (Application.a.volume >= 100));
		arrayOfWidget[3] = PopupMenu.createItem("音量降低", 4, 6, false, (player == null) || (Application.a.volume <= 0));
		return arrayOfWidget;
	}
	
	public final void setFocusItem(ResultSlot paramResultSlot)
	{
		// Slots that fail this test are left as they are, without a reset.
		if (paramResultSlot.length != 4 || paramResultSlot.start != 100)
		{
			return;
		}
		if (paramResultSlot.flags == 0)
		{
			paramResultSlot.reset();
			return;
		}
		if (paramResultSlot.flags == 1)
		{
			if (player == null)
			{
				startPlayer();
			}
			// For flag 1 the payload is cast to a String and passed to open.
			player.open((String)paramResultSlot.payload);
		}
		else if (paramResultSlot.flags == 2)
		{
			stopPlayer();
		}
		else if (paramResultSlot.flags == 3)
		{
			if (player == null)
			{
				startPlayer();
			}
			player.pause();
		}
		else if (paramResultSlot.flags == 4)
		{
			stopPlayer();
		}
		else if (paramResultSlot.flags == 5)
		{
			player.volumeUp();
			if (volumeBar != null)
			{
				// Integer division by 20 turns the volume into a bar level: 65 gives 3, and 100
				// gives 5.
				volumeBar.setLevel(Application.a.volume / 20);
			}
		}
		else if (paramResultSlot.flags == 6)
		{
			player.volumeDown();
			if (volumeBar != null)
			{
				volumeBar.setLevel(Application.a.volume / 20);
			}
		}
		// Every slot that reaches the dispatch is reset, whatever its flags.
		paramResultSlot.reset();
	}
	
	/**
	 * 启动播放器
	 */
	private void startPlayer()
	{
		player = new MusicPlayer(this);
		volumeBar = new MusicBar();
		// The bar is laid out from whatever setBarWidth and setScreenPosition stored earlier, so
		// those values should be set before playback starts.
		refreshProgress();
		// Starts the 100 ms throttle that refresh uses.
		lastUpdateTime = System.currentTimeMillis();
		state = 1;
	}
	
	/**
	 * 刷新进度条的布局
	 */
	private void refreshProgress()
	{
		if (volumeBar == null)
		{
			return;
		}
		volumeBar.setWidth(barWidth);
		volumeBar.setBounds(barX, barBottom + 1, 1);
		volumeBar.setLevel(Application.a.volume / 20);
	}
	
	public final void stopPlayer()
	{
		// With no player open there is nothing to pop.
		if (player == null)
		{
			return;
		}
		if (player != null)
		{
			player.reset();
			player = null;
		}
		volumeBar = null;
		// Keys and paint stop with the player; the next startPlayer's push turns them on again.
		visible = false;
		active = false;
		state = 2;
	}
	
	// 刷新播放状态
	public final void refresh()
	{
		if (volumeBar != null)
		{
			// Progress is read at most once per 100 ms; with calls every 30 ms, about every fourth
			// call updates the bar.
			if (System.currentTimeMillis() - lastUpdateTime > 100L)
			{
				volumeBar.setPosition(player.getProgress());
				lastUpdateTime = System.currentTimeMillis();
			}
		}
	}
	
	public final void showState(int playerState, int percent)
	{
		if (volumeBar == null)
		{
			return;
		}
		volumeBar.setState(playerState, percent);
	}
	
	public final boolean isActive()
	{
		return active;
	}
	
	public final boolean setActive(boolean paramBoolean)
	{
		// The request is refused, and false is returned, unless the screen is visible.
		if (!visible)
		{
			return false;
		}
		active = paramBoolean;
		return true;
	}
	
	public final void onHide()
	{
		// The start value of focusItem, a slot created in onShow, selects the player action: 200
		// starts a download, 500 resets, and 400 stops a download.
		if (focusItem.start == 200)
		{
			player.startDownload();
		}
		if (focusItem.start == 500)
		{
			player.reset();
		}
		if (focusItem.start == 400)
		{
			player.stopDownload();
		}
	}
	
	public final void setVisible(boolean paramBoolean)
	{
		// With no bar the call is ignored, so the screen cannot be made visible before a player
		// exists.
		if (volumeBar == null)
		{
			return;
		}
		visible = paramBoolean;
	}
	
	public final void setBarWidth(int paramInt)
	{
		barWidth = paramInt;
	}
	
	/**
	 * 设置位置并刷新进度条
	 */
	public final void setScreenPosition(int x, int bottom)
	{
		barX = x;
		barBottom = bottom;
		refreshProgress();
	}
	
	/**
	 * 渲染播放时，缓冲条状态
	 */
	public final void paint(Graphics paramGraphics)
	{
		if (!visible)
		{
			return;
		}
		if (volumeBar != null)
		{
			volumeBar.paint(paramGraphics);
		}
	}
	
	public final boolean onKeyDown(int paramInt)
	{
		if (!active)
		{
			return false;
		}
		boolean bool = false;
		// Key codes 50, 53 and 56 are the MIDP '2', '5' and '8' keys.
		switch(paramInt)
		{
			case 50:
				player.volumeUp();
				volumeBar.setLevel(Application.a.volume / 20);
				bool=true;
			break;
			case 53:
				player.pause();
				bool = true;
			break;
			case 56:
				player.volumeDown();
				volumeBar.setLevel(Application.a.volume / 20);
				bool = true;
			break;
		}
		// Only the first key that is handled sets these two flags; later keys leave them alone.
		if (!Application.a.playerKeysUsed && bool)
		{
			Application.a.playerKeysUsed = true;
			Application.a.flagAv = true;
		}
		// Returns false whether or not a key was handled; bool only drives the flag update above.
		return false;
	}
	
	public final boolean onKeyPress(int paramInt)
	{
		return false;
	}
	
	public final boolean onKeyUp(int paramInt)
	{
		return false;
	}
	
	public final void reset()
	{
	}
}
