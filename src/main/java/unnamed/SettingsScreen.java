/*
 * Draws one of three full-screen views chosen by Application.a.currentState, and queues background
 * work for them. refresh runs each cycle: it turns raised pendingLoadFlags into a LoadTask and
 * raised pendingSaveFlags into a SaveTask, quits in state 5, and frees the button images in state
 * 4. onHide advances the LoadTask through the codes held in focusItem.start. Menu picks arrive at
 * setFocusItem as ResultSlots tagged start 100 and length 7, and are answered by writing requests
 * into pendingItem or calling Application.a directly. showOverlay and addItem fill the state-4
 * popup, whose choice the -5 key reports before closing it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for states 0, 4 and 5. State 0 draws the button images, state 4 draws the popup with
 * selectable areas, and state 5 draws a rotating ring above the "正在注销" text. The numbers are
 * values of Application.a.currentState.
 */
final public class SettingsScreen extends Screen {
	
	/**
	 * Cached font, refreshed in arrange when GraphicsUtil.currentFont changes.
	 */
	private static Font font = GraphicsUtil.currentFont;
	
	public static int fillColor = 0xffffff;
	/**
	 * Border colours for the six nested rectangles drawn in state 0: A for the outer three, then
	 * B, C and D moving inward.
	 */
	public static int frameColorA = 14285768;
	public static int frameColorB = 14013909;
	public static int frameColorC = 15395562;
	public static int frameColorD = 0xf8f8f8;
	
	private Image upperButtonImage;
	
	private Image upperButtonPressedImage;
	
	/**底部那个图片*/
	private Image lowerButtonImage;
	
	private Image loginButtonImage;	
	
	private Image backImageUp;
	
	private Image backImageDown;
	
	
	/**
	 * When set, the next refresh clears it and immediately starts a LoadTask with 100.
	 */
	public boolean pendingStart;
	
	/**
	 * Indexed request flags that refresh maps to task codes. onShow reallocates both arrays, so
	 * flags raised before it are lost.
	 */
	public static boolean[] pendingLoadFlags;
	public static boolean[] pendingSaveFlags;
	
	private LoadTask loadTask;
	public SaveTask saveTask;
	
	private boolean enabled;
	private boolean visible;
	
	private int left;
	private int top;
	private int width;
	private int height;
	
	private boolean listMode;//有弹出窗口
	
	private int selectedIndex;
	private Widget[] items;
	private String[] itemLabels;
	private Image overlayImage;
	private String overlayText;
	
	/**
	 * 24 coordinates forming 12 x,y points of the state-5 ring, built on the first state-5 paint.
	 */
	private int[] waveOffsets;
	/**
	 * In state 0 this is the lower button's offset, where 0 means not yet computed. In state 5 it
	 * is the starting index into waveOffsets and advances by 2 on each paint.
	 */
	private int animPhase;
	
	public final void onShow() {
		try {
			this.upperButtonImage = Image.createImage("/OtherLoginUpU.png");
			this.upperButtonPressedImage = Image.createImage("/OtherLoginUpD.png");
			this.lowerButtonImage = Image.createImage("/OtherLoginDown.png");
			this.loginButtonImage = Image.createImage("/OtherLogin.png");
			this.backImageUp = Image.createImage("/OtherLoginBackImgU.png");
			// A failed load leaves that image and all later ones null. State 0 then paints only
			// the white background, and state 5 returns early if the two images it draws are
			// missing.
			this.backImageDown = Image.createImage("/OtherLoginBackImgD.png");
		} catch( Exception e ) {
		}
		SettingsScreen.pendingLoadFlags = new boolean[2];
		SettingsScreen.pendingSaveFlags = new boolean[5];
		this.pendingItem = new ResultSlot();
		this.focusItem = new ResultSlot();
		this.animPhase = 0;
	}
	
	
	// 顶级项
	public static Widget[] createMainMenu() {
		// The key-check entry is added only when useKeyMapImages is set, which makes the settings
		// submenu four entries instead of three.
		int sz = Application.a.useKeyMapImages ? 4 : 3;
		Widget[] menuA;
		(menuA = new Widget[sz])[0] = 
			PopupMenu.createItem( "系统设置", 10, 4 );
		menuA[1] = 
			PopupMenu.createItem( "界面主题", 0, 0 );
		menuA[2] =
			PopupMenu.createItem( "恢复默认", 7, 3 );
		if( Application.a.useKeyMapImages ) {
			menuA[3] = 
				PopupMenu.createItem( "按键校验", 7, 12 );
		}
		
		// 界面主题
		Widget[] themeItems;
		(themeItems = new Widget[3])[0] = 
			PopupMenu.createItem( "黑色空间", 7, 5, Application.a.skinType == 2, false );
		themeItems[1] =
			PopupMenu.createItem( "粉红记忆", 7, 6, Application.a.skinType == 3, false );
		themeItems[2] =
			PopupMenu.createItem( "经典主题", 7, 7, Application.a.skinType == 1, false );
		PopupMenu.setSubItems(  menuA[1], themeItems );
		
		Widget[] b;
		(
			b = new Widget[3]
		)[0] = 
			PopupMenu.createItem( "快捷键", 7, 10 );
		b[1] = 
			PopupMenu.createItem( "关于", 7, 2 );
		b[2] = 
			PopupMenu.createItem( "在线帮助", 7, 9 );
		
		Widget[] allItems;
		(
			allItems = new Widget[4]
		)[0] =
			PopupMenu.createItem( "设置", 0, 0 );
			PopupMenu.setSubItems( allItems[0], menuA );
		allItems[1] = 
			PopupMenu.createItem( "帮助", 0, 0, false, (Application.a.sessionId == null) );
			PopupMenu.setSubItems( allItems[1], b );
		allItems[2] =
			PopupMenu.createItem( "推荐给好友", 10, 7 );
		allItems[3] =
			PopupMenu.createItem( "退出", 11, 3 );
		
		return allItems;
	}
	
	/**
	 * Handles only slots tagged start 100 and length 7, and resets each one after acting; all
	 * other slots pass through unchanged. Flags 2, 9 and 10 queue a request in pendingItem (length
	 * 3, flags 0x0f) whose payload is one of three URLs from Application.a. The other flags call
	 * into Application.a or close the popup, and unknown flags are consumed with no effect.
	 */
	public final void setFocusItem(ResultSlot slot) {
		if(slot.start == 100 && slot.length == 7) {
			if( slot.flags == 0) {
				slot.reset(); return;
			} else if( slot.flags == 2) {
				this.pendingItem.length = 3;
				this.pendingItem.flags = 0x0f;
				this.pendingItem.payload = Application.a.aboutUrl;
				this.pendingItem.start = 100;
			} else if( slot.flags == 3) {
				Application.a.initialize();
			} else if( slot.flags == 4) {
				Application.a.canvas.logout();
			} else if( slot.flags == 5) {
				Application.a.loadSkin(2);
			} else if( slot.flags == 6) {
				Application.a.loadSkin(3);
			} else if( slot.flags == 7) {
				Application.a.loadSkin( 1 );
			} else if( slot.flags == 9) {
				this.pendingItem.length = 3;
				this.pendingItem.flags = 0x0f;
				this.pendingItem.payload = Application.a.onlineHelpUrl;
				this.pendingItem.start = 100;
			} else if( slot.flags == 10) {
				this.pendingItem.length = 3;
				this.pendingItem.flags = 0x0f;
				this.pendingItem.payload = Application.a.keysHelpUrl;
				this.pendingItem.start = 100;
			} else if( slot.flags == 11) {
				this.hideOverlay();
			} else if( slot.flags == 12 ) {
				Application.a.showKeyMapping( true );
			}
			slot.reset(); return;
		}
	}
	
	/**
	 * Raising pendingSaveFlags[1] makes the next refresh start a SaveTask with 500.
	 */
	public final void reloadLogoutImages() {
		// Swaps two state-0 images for the ones state 5 draws: upperButtonPressedImage supplies
		// the ring's frames and lowerButtonImage the picture below the text.
		try {
			this.upperButtonPressedImage = Image.createImage("/OtherLogout.png");
			this.lowerButtonImage = Image.createImage("/OtherLogoutDown.png");
		} catch( Exception e ) {
		}
		// The ring starts from its first point; state 0 may have left its own offset in animPhase.
		this.animPhase = 0;
		Application.a.statUrl = null;
		Application.a.canvas.overlay.dismissAll();
		SettingsScreen.pendingSaveFlags[1] = true;
	}
	
	/**
	 * Sizes the overlay to two thirds of the screen width, then centres it using the size it
	 * reports. Example: width 240 gives (240 / 3) << 1 = 160, and an overlay 160 wide lands at x =
	 * left + 40.
	 */
	public final void showMessage( String text, boolean dismissAll ) {
		if( dismissAll ) {
			Application.a.canvas.overlay.dismissAll();
		}
		Application.a.canvas.overlay.setSize( this.width / 3 << 1, -1 );
		Application.a.canvas.overlay.showText( text, 6000L, 1000L );
		Application.a.canvas.overlay.queuePending( 
				this.left + (this.width - Application.a.canvas.overlay.getSize( true ) ) / 2, 
				this.top + (this.height - Application.a.canvas.overlay.getSize( false ) ) / 2, 1 );

	}
	
	/**
	 * timestamps and cacheNames are parallel arrays grown by one per entry. From 20 entries on,
	 * every call raises pendingLoadFlags[0], which refresh turns into a LoadTask(500) with type 2000.
	 */
	public static void addLogEntry( String entry ) {
		if( Application.a.timestamps == null ) {
			Application.a.timestamps = new long[ 1 ];
			Application.a.cacheNames = new String[ 1 ];
		} else {
			long[] a = new long[ Application.a.timestamps.length + 1 ];
			System.arraycopy( Application.a.timestamps, 0, a, 0, Application.a.timestamps.length );
			Application.a.timestamps = a;
			String[] cacheA = new String[ Application.a.cacheNames.length + 1 ];
			System.arraycopy( Application.a.cacheNames, 0, cacheA, 0, Application.a.cacheNames.length );
			Application.a.cacheNames = cacheA;
		}
		// New entries always go in the last slot, so both arrays stay in insertion order. The
		// first call allocates length 1.
		Application.a.timestamps[ Application.a.timestamps.length - 1 ] = System.currentTimeMillis();
		Application.a.cacheNames[Application.a.cacheNames.length - 1] = entry;
		if( Application.a.timestamps.length >= 20 ) {
			SettingsScreen.pendingLoadFlags[0] = true;
		}
	}
	
	public final void refresh() {
		// Runs before the flag scans, so a forced start replaces any loadTask reference held at
		// that moment.
		if( SettingsScreen.this.pendingStart ) {
			SettingsScreen.this.pendingStart = false;
			SettingsScreen.this.loadTask = new LoadTask( 100 );
			SettingsScreen.this.loadTask.start();
		}

		// Load flags are scanned only while focusItem.start is 0. The lowest raised flag wins: it
		// is cleared, sets start to 100, and creates a LoadTask without starting it. Example:
		// flags {true, true} give LoadTask(500) with type 2000 now, and flag 1 waits until start
		// is back at 0.
		if( SettingsScreen.this.focusItem.start == 0 ) {
			for(int i = 0; i < pendingLoadFlags.length; ++i) {
				if(pendingLoadFlags[i]) {
					SettingsScreen.pendingLoadFlags[i] = false;
					SettingsScreen.this.focusItem.start = 100;
					switch(i) {
					case 0:
						SettingsScreen.this.loadTask = new LoadTask( 500 );
						SettingsScreen.this.focusItem.type = 2000;
						break;
					case 1:
						SettingsScreen.this.loadTask = new LoadTask( 600 );
						SettingsScreen.this.focusItem.type = 4000;
						break;
					}
					break;
				}
			}
		}
		
		
		// Only one SaveTask runs at a time. The lowest raised flag wins, and the others wait for a
		// later refresh after saveTask is null again.
		if( SettingsScreen.this.saveTask == null ) {
			for(int i = 0; i < SettingsScreen.pendingSaveFlags.length; ++i) {
				if(SettingsScreen.pendingSaveFlags[i]) {
					SettingsScreen.pendingSaveFlags[i] = false;
					// Flag index to SaveTask code: 0 to 100, 1 to 500, 2 to 200, 3 to 300, 4 to
					// 400.
					switch(i) {
					case 0:
						SettingsScreen.this.saveTask = new SaveTask( 
								SettingsScreen.this, 100 );
						break;
					case 1:
						SettingsScreen.this.saveTask = new SaveTask( 
								SettingsScreen.this, 500 );
						break;
					case 2:
						SettingsScreen.this.saveTask = new SaveTask( 
								SettingsScreen.this, 200 );
						break;
					case 3:
						SettingsScreen.this.saveTask = new SaveTask( 
								SettingsScreen.this, 300 );
						break;
					case 4:
						SettingsScreen.this.saveTask = new SaveTask( 
								SettingsScreen.this, 400 );
						break;
					}
					SettingsScreen.this.saveTask.start();
					break;
				}
			}
		}
		
		
		// In state 5 the app quits as soon as no SaveTask is held, or straight away when quitNow
		// is set.
		if(
				( Application.a.currentState == 5 ) 
				&&
				(
						Application.a.quitNow || 
						( SettingsScreen.this.saveTask == null )
						)
				 ) {
			Application.a.midlet.quit();
		}
		// Entering state 4 frees the six button images once. After that, state 0 paints only the
		// white background until onShow loads them again.
		if( 
				Application.a.currentState == 4 
				&& this.upperButtonImage != null ) {
			this.upperButtonImage = null;
			this.upperButtonPressedImage = null;
			this.lowerButtonImage = null;
			this.loginButtonImage = null;
			this.backImageUp = null;
			this.backImageDown = null;
		}
	}

	
	/**
	 * Steps focusItem.start through its states. 200 starts the load task and moves to 300. 400
	 * restarts a fresh LoadTask with the same actionId and returns to 100. 300 finishes only once
	 * the load task is done, then goes back to 0 and drops it.
	 */
	public final void onHide() {
		if( this.focusItem.start == 200 ) {
			this.focusItem.start = 300;
			this.loadTask.start();
		} else if( this.focusItem.start == 400 ) {
			// The old task is asked to stop before it is replaced, and the new one keeps its
			// action code.
			this.loadTask.requestStop();
			this.loadTask = new LoadTask( this.loadTask.action );
			this.focusItem.start = 100;
		} else if( 
				( this.focusItem.start == 300 ) 
				&& this.loadTask.isStopRequested() ) {
			this.focusItem.start = 0;
			this.loadTask.requestStop();
			this.loadTask = null;
		}
	}
	
	/**
	 * Only onKeyDown reads enabled. isActive reports false whatever this is set to.
	 */
	public final boolean setActive( boolean isEnabled ) {
		this.enabled = isEnabled;
		return true;
	}
	
	public final boolean isActive() {
		return false;
	}
	
	public final boolean isListMode() {
		return this.listMode;
	}
	
	public final boolean onKeyDown(int key) {
		if( !this.enabled ) {
			return false;
		}
		// While the popup is open, keys -1 and -2 move selectedIndex within 0 to items.length - 1,
		// and every other key is ignored.
		if( this.listMode ) {		
			switch ( key ) {
			case -1: // up
				if( this.selectedIndex > 0 ) {
					--this.selectedIndex;
				}
				break;
			case -2: // down
				if( this.selectedIndex < ( this.items.length - 1 ) ) {
					++this.selectedIndex;
				}
				break;
			}
			// Always returns false, even for keys it acted on.
			return false;
		}
		switch ( key ) {
		// * always queues length 3 with flags 0x12. # queues length 8 with flags 3, but only on
		// the home screen.
		case 42: // *
			this.pendingItem.length = 3;
			this.pendingItem.flags = 0x12;
			this.pendingItem.start = 100;
			break;
		case 35: // #
			if( Application.a.canvas.isHomeScreen() ) {
				this.pendingItem.length = 8;
				this.pendingItem.flags = 3;
				this.pendingItem.start = 100;
			}
			break;
		case 48: // 0
			// Both flags are set only the first time. Every later press goes straight to state 5.
			if( !Application.a.flagAo ) {
				Application.a.flagAo = true;
				Application.a.flagAv = true;
			}
			this.state = 5;
			break;
		}
		return false;
	}
	
	public final boolean onKeyPress(int key) {
		return false;
	}
	
	public final boolean onKeyUp(int key) {
		// Only in state 4 with the popup open: key -5 reports the selected area's label in the
		// same length 3, flags 0x0f form as the URL requests, then closes the popup.
		if( key == -5 && Application.a.currentState == 4 && this.listMode ) {
			this.pendingItem.length = 3;
			this.pendingItem.flags = 0x0f;
			this.pendingItem.payload = this.itemLabels[ this.selectedIndex ];
			this.pendingItem.start = 100;
			this.hideOverlay();
		}
		return false;
	}

	public final void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	/**
	 * Only records the size and refreshes the font. paint derives every position from these
	 * values.
	 */
	public final void arrange(int newWidth, int newHeight) {
		if( font != GraphicsUtil.currentFont ) {
			font = GraphicsUtil.currentFont;
		}
		this.width = newWidth;
		this.height = newHeight;
	}

	/**
	 * Ignores its arguments, so the screen always sits at 0, 0.
	 */
	public final void resetPosition(int x, int y) {
		this.left = 0;
		this.top = 0;
	}
	
	public final void paint( Graphics g ) {
		if( !this.visible ) {
			return;
		}
		g.setClip( this.left, this.top, this.width, this.height );
		g.setColor( 0xffffff );// 白色
		g.fillRect( this.left, this.top, this.width, this.height );
		g.setFont( font );
		
		switch(Application.a.currentState) {
		case 0:
			if(this.upperButtonImage == null) {
				return;
			}
			if(this.upperButtonPressedImage == null) {
				return;
			}
			if(this.lowerButtonImage == null) {
				return;
			}
			if(this.loginButtonImage == null || this.backImageUp == null || this.backImageDown == null) {
				return;
			}
			g.setColor( fillColor );
			// 亮白色
			g.fillRect( this.left, this.top, this.width, this.height );
			
			g.drawImage(this.backImageUp, this.left + this.width - 6 - backImageUp.getWidth(), 6, Graphics.LEFT | Graphics.TOP);
			g.drawImage(this.backImageDown, 6, this.top + this.height - 6 - backImageDown.getHeight(), Graphics.LEFT | Graphics.TOP);
			
			// Height above the lower button and its 6 px margin, where the two upper images are
			// stacked.
			int uiCY = (this.height - this.lowerButtonImage.getHeight() - 6);
			int a = this.upperButtonImage.getHeight() + this.upperButtonPressedImage.getHeight();
			g.setClip(this.left, this.top, this.width, uiCY);
			int gap = 0;
			// The gap is 2 below 101 and 20 above 180. In between it is ((uiCY*5/8) - a) >> 1:
			// with uiCY 160 and two 30 px images, (100 - 60) >> 1 = 20.
			if(uiCY < 101) {
				gap = 2;
			} else if(uiCY > 180) {
				gap = 20;
			} else {
				gap = uiCY * 5 / 8 - a >> 1;
			}
			// Centres the pair and the gap: uiCY 160, a 60 and gap 20 give b = 40.
			int b = (uiCY - a - gap) >> 1;
			g.drawImage(this.upperButtonImage, this.left + ((this.width - this.upperButtonImage.getWidth()) >> 1), this.top + b, 0);
			b += this.upperButtonImage.getHeight() + gap;
			g.drawImage(this.upperButtonPressedImage, this.left + ((this.width - this.upperButtonPressedImage.getWidth()) >> 1), this.top + b, Graphics.LEFT | Graphics.TOP);
			
			g.setClip(this.left, this.top + this.height - this.lowerButtonImage.getHeight() - 6, this.width, this.lowerButtonImage.getHeight() + 6);
			a = this.left + ((this.width - this.lowerButtonImage.getWidth()) >> 1);
			// Computed once: half the width left beside the lower button inside the 6 px borders.
			// Example: width 240 and a 100 px button give (240 - 112) >> 1 = 64.
			if(this.animPhase == 0) {
				this.animPhase = (this.width - 6 - 6 - this.lowerButtonImage.getWidth()) >> 1;
			}
			// When that is narrower than the login image, the lower button shifts left by the
			// difference. Example: animPhase 64 and a login image 80 wide move it 16 px left.
			if(this.animPhase < this.loginButtonImage.getWidth()) {
				a += (this.animPhase - this.loginButtonImage.getWidth());
			}
			g.drawImage(this.lowerButtonImage, a, this.top + this.height - this.lowerButtonImage.getHeight() - 6, Graphics.LEFT | Graphics.TOP);
			g.drawImage(this.loginButtonImage, this.left + this.width - 6 - this.loginButtonImage.getWidth(), this.top + this.height - this.loginButtonImage.getHeight() - 6, Graphics.LEFT | Graphics.TOP);
			
			g.setClip( this.left, this.top, this.width, this.height );
			b = 0;
			// Six one-pixel rectangles, each inset one pixel further than the last.
			for(; b < 3 + 3; ++b) {
				a = 0;
				if(b < 3) {
					a = frameColorA;
				} else if(b == 3) {
					a = frameColorB;
				} else if(b == 4) {
					a = frameColorC;
				} else if(b == 5) {
					a = frameColorD;
				}
				g.setColor( a );
				g.drawRect( this.left + b, this.top + b, this.width - (b << 1) - 1, this.height -  (b << 1) - 1 );
			}
			break;
		case 4:
			if( !this.listMode ) {
				return;
			}
			g.setClip( this.left, this.top, this.width, this.height );
			// Without an image, the popup shows overlayText centred in black.
			if( this.overlayImage == null ) {
				g.setColor( 0 );
				g.drawString( this.overlayText, 
						this.left + ( this.width - font.stringWidth( this.overlayText ) >> 1 ), 
						this.top + ( this.height - font.getHeight() >> 1 ), 0 );
			} else {
				g.drawImage( this.overlayImage, this.left, this.top, 0 );
			}
			
			if( this.items == null ) return;
			// Item bounds are relative to the popup, so the translation puts them on screen and is
			// undone right after drawing.
			g.translate( this.left, this.top );
			g.setColor( this.items[this.selectedIndex].colorSelected );
			g.drawRect( 
				this.items[this.selectedIndex].left,
				this.items[this.selectedIndex].top,
				this.items[this.selectedIndex].width,
				this.items[this.selectedIndex].height
			);
			g.translate( -this.left, -this.top );
			
			break;
		case 5:
			if(this.lowerButtonImage == null) {
				return;
			}
			if(this.upperButtonPressedImage == null) {
				return;
			}
			b = 0;
			a = this.left + this.width / 2;
			// The ring is centred 22 px above the screen centre.
			int h = this.top + this.height / 2 - 22;
			g.translate(a, h);
			
			// animPhase restarts at 0 when the points are built. The first six points lie on a
			// circle of radius about 22, from (22, 0) to (-19, 11), and the negated copy fills in
			// the opposite six.
			if( this.waveOffsets == null ) {
				this.animPhase = 0;
				this.waveOffsets = new int[ 24 ];
				this.waveOffsets[ b++ ] = 22;
				this.waveOffsets[ b++ ] = 0;
				this.waveOffsets[ b++ ] = 19;
				this.waveOffsets[ b++ ] = 11;
				this.waveOffsets[ b++ ] = 11;
				this.waveOffsets[ b++ ] = 19;
				this.waveOffsets[ b++ ] = 0;
				this.waveOffsets[ b++ ] = 22;
				this.waveOffsets[ b++ ] = -11;
				this.waveOffsets[ b++ ] = 19;
				this.waveOffsets[ b++ ] = -19;
				this.waveOffsets[ b++ ] = 11;
				
				// 后半圈是前半圈的镜像
				for( b = 0; b < 12; ++b ) {
					this.waveOffsets[ b+12 ] = 
						-this.waveOffsets[ b ];
				}
			}
			// Frame b of the 12 square frames is drawn at point (animPhase/2 + b) mod 12, so
			// adding 2 to animPhase rotates every frame by one point. Example: animPhase 20 and b
			// 3 give indexes 2 and 3, the point (19, 11).
			for( b = 0; b < 12; ++b ) {
				int largeIdx = 0;
				if( ( this.animPhase + b*2 ) >= this.waveOffsets.length ) {
					largeIdx = this.animPhase + b*2 - this.waveOffsets.length;
				} else {
					largeIdx = this.animPhase + b*2;
				}
				int smallIdx = 0;
				if( ( this.animPhase + b*2 + 1)  >= this.waveOffsets.length ) {
					smallIdx = this.animPhase + b*2 + 1 - this.waveOffsets.length;
				} else {
					smallIdx = this.animPhase + b*2 + 1;
				}
				GraphicsUtil.drawImageFrame( 
					g,
					this.upperButtonPressedImage, 
					this.waveOffsets[ largeIdx ],
					this.waveOffsets[ smallIdx ],
					this.upperButtonPressedImage.getHeight(), 
					this.upperButtonPressedImage.getHeight(), b, 12, true
				);
			}
			this.animPhase += 2;
			if( this.animPhase >= this.waveOffsets.length ) {
				this.animPhase = 0;
			}
			
			
			g.translate(-a, -h);
			
			// At or below a half-height of 80 the gap is 18. Above it, the gap is a third of what
			// is left after the text line and the lower image: half-height 120, font 16 and image
			// 40 give 21.
			a = this.height / 2;
			h = 18;
			if( a > 80 ) {
				h = (a - font.getHeight() - this.lowerButtonImage.getHeight()) / 3;
			}
			
			g.setColor( 0 );
			b = this.top + this.height / 2 + h;
			
			g.drawString( "正在注销", 
					this.left + (this.width - font.stringWidth( "正在注销" ) >> 1) , 
					b , 
					0 );				
			// The lower image is drawn only if it fits in the lower half after the two gaps and
			// the text line.
			if(a - (h << 1) - font.getHeight() >= this.lowerButtonImage.getHeight()) {
				g.drawImage( this.lowerButtonImage, this.left + ( this.width - this.lowerButtonImage.getWidth() >> 1 ),
						 b + font.getHeight() + h, Graphics.LEFT | Graphics.TOP);
			}			
			
			break;
		}
	}

	/**
	 * Appends an area and its label to parallel arrays grown by one. bounds x1:y1:x2:y2 becomes
	 * left/top plus width/height by subtraction, so "10:20:110:50" gives 100 by 30. Fewer than
	 * three colons makes substring throw. color is parsed by GraphicsUtil.parseHex for the
	 * selection outline.
	 */
	final void addItem( String label, String bounds, String color ) {
		if( this.items == null ) {
			this.items = new Widget[ 1 ];
			this.itemLabels = new String[ 1 ];
		} else {
			Widget[] itemsA = new Widget[ this.items.length + 1 ];
			System.arraycopy( this.items, 0, itemsA, 0, this.items.length );
			this.items = itemsA;
			String[] strings = new String[ this.itemLabels.length + 1 ];
			System.arraycopy( this.itemLabels, 0, strings, 0, this.itemLabels.length );
			this.itemLabels = strings;
		}
		this.itemLabels[this.itemLabels.length - 1] = label;
		this.items[this.items.length - 1] = new Widget();
		int count = 0;
		int[] a = new int[ 4 ];
		// bounds 的格式为 x1:y1:x2:y2
		while( count != 3 ) {
			int n = bounds.indexOf(":");
			a[count] = Integer.parseInt( bounds.substring( 0, n ) );
			bounds = bounds.substring( n + 1 );
			++count;
		}
		a[3] = Integer.parseInt( bounds.substring( 0 ) );
		this.items[this.items.length - 1].left = a[0];
		this.items[this.items.length - 1].top = a[1];
		this.items[this.items.length-1].width = a[2] - a[0];
		this.items[this.items.length-1].height = a[3] - a[1];
		this.items[this.items.length-1].colorSelected = GraphicsUtil.parseHex(color);
	}

	public final void reset() {
	}
	
	/**
	 * Builds the two-label array that CommandBar.setFocusItem installs. The left label has codes
	 * 0, 0 and empty text. The right label has codes 7, 11, the same pair that setFocusItem here
	 * handles by closing the popup.
	 */
	public static LabelItem[] buildCloseMenu() {
		LabelItem[] menuA;
		(menuA = new LabelItem[ 2 ])[ 0 ] =
			new LabelItem(0, 0);
		menuA[ 0 ].addText( "" );
		menuA[ 1 ] = new LabelItem(7, 11);
		menuA[ 1 ].addText( "关闭" );
		return menuA;
	}
	
	/**
	 * Opens the popup with the first area selected. Areas are added separately through addItem.
	 */
	final void showOverlay( Image image, String text ) {
		this.overlayImage = image;
		this.overlayText = text;
		this.selectedIndex = 0;
		this.listMode = true;
		this.state = 1;
	}
	
	/**
	 * Clears the popup and its areas so the next showOverlay starts empty. state becomes 2 on
	 * close, as it becomes 1 on open.
	 */
	private void hideOverlay() {
		this.overlayImage = null;
		this.items = null;
		this.itemLabels = null;
		this.selectedIndex = 0;
		this.listMode = false;
		this.state = 2;
	}
}
