/*
 * Draws a bar with a left and a right label, each in a tiled strip two wide characters plus 5 px
 * wide, with a triangle frame beside each strip and a one-pixel divider along the top. onShow
 * loads the images and sets the bar height. setWidth and arrange fix the geometry, and layoutItems
 * places each label at its end of the bar, centred vertically. Labels arrive through setFocusItem
 * as a two-element payload in a ResultSlot tagged start 100 and length 5. While enabled, key -7 on
 * key down or key -6 on key up copies the chosen label's target and command into pendingItem.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class CommandBar extends Screen {
	/**
	 * Cached font. setWidth replaces it and recomputes charWidth whenever GraphicsUtil.currentFont
	 * has changed.
	 */
	private static Font font = GraphicsUtil.currentFont;
	public static int dividerColor = 0x5d85b6;
	/**
	 * Frame indexes passed to createFrame and drawImageFrame. Being static, they apply to every
	 * CommandBar.
	 */
	public static int lineFrame = 1;
	public static int leftTriangleFrame = 1;
	public static int rightTriangleFrame = 0;
	public static int textColor = 0xffffff;
	
	private int charWidth;
	private LabelItem leftItem;
	private LabelItem rightItem;
	private int originX;
	private int originY;
	private int widthValue;
	private int height;
	private javax.microedition.lcdui.Image triangleImage;
	private javax.microedition.lcdui.Image lineImage;
	private boolean visible;
	
	public final void onShow() {
		try {
			// If any of the image loads throws, height falls back to 22 and the images not yet
			// assigned keep their old values.
			this.lineImage = GraphicsUtil.createFrame( 
				javax.microedition.lcdui.Image.createImage( "/CommLine.png" ),
				3, lineFrame, true );
			this.lineImage = GraphicsUtil.createStrip( this.lineImage, 8 );
			this.triangleImage = javax.microedition.lcdui.Image.createImage( "/CommTriangle.png" );
			this.height = this.lineImage.getHeight();
		} catch ( IOException e ) {
			this.height = 22;
		}
		// A fresh slot on every show, so the object that held an earlier request is dropped.
		this.pendingItem = new ResultSlot();
		
		this.charWidth = font.charWidth( '\u6b63' );
	}

	
	/**
	 * Accepts only slots with length 5 and start 100 and leaves all others untouched. Flags 1 with
	 * a two-label array installs the pair and lays it out. Every other accepted slot is only
	 * reset, which consumes it.
	 */
	public final void setFocusItem(ResultSlot slot) {
		if( ( slot.length != 5 ) || ( slot.start != 100 ) ) return;
		if( slot.flags == 0 ) {
			slot.reset();
			return;
		} else if( slot.flags == 1 && slot.payload != null ) {
			LabelItem[] labels = (LabelItem[])slot.payload;
			if( labels != null && labels.length == 2 ) {
				this.leftItem = labels[0];
				this.rightItem = labels[1];
				this.layoutItems();
			}
		}
		slot.reset();
	}

	public final void refresh() {
	}
	
	
	public final void onHide() {	
	}

	private boolean enabled;
	
	/**
	 * Always reports success. Only the key handlers read the flag.
	 */
	public final boolean setActive( boolean isEnabled ) {
		this.enabled = isEnabled;
		return true;
	}
	public final boolean isActive() {
		return this.enabled;
	}
	
	/**
	 * Subtraction binds tighter than the shift, so the y offset is (height - labelHeight) >> 1.
	 * Example: height 22 and label height 14 put the label at originY + 4. The right label's left
	 * edge is originX + widthValue - its width - 5.
	 */
	private void layoutItems() {
		if( this.leftItem != null ) {
			this.leftItem.layoutContent( -1, -1, CommandBar.font );
			this.leftItem.placeAt( 
				this.originX + 5, 
				this.originY + (this.height - this.leftItem.height >> 1) );
		}
		
		if( this.rightItem != null ) {
			this.rightItem.layoutContent( -1, -1, CommandBar.font );
			this.rightItem.placeAt( 
				this.originX + this.widthValue - this.rightItem.width - 5, 
				this.originY + (this.height - this.rightItem.height >> 1) );
		}
	}
	
	public final void setVisible( boolean isVisible ) {
		this.visible = isVisible;
	}
	
	public final void reset() {
		try {
			this.lineImage = GraphicsUtil.createStrip( 
				GraphicsUtil.createFrame( 
					javax.microedition.lcdui.Image.createImage( "/CommLine.png" ),
					3, lineFrame, true ), 8 );
		} catch ( IOException e ) {
		}
		if( this.leftItem != null ) {
			this.leftItem.setColors( CommandBar.textColor, CommandBar.textColor );
		}
		if( this.rightItem != null ) {
			this.rightItem.setColors( CommandBar.textColor, CommandBar.textColor );
		}
	}
	
	

	/**
	 * A horizontal query returns the bar width. A vertical one returns the height only while the
	 * bar is visible, so a hidden bar takes no vertical space.
	 */
	public final int getPreferredHeight(boolean horizontal) {
		if( horizontal ) {
			return this.widthValue;
		}
		return this.visible ? this.height : 0;
	}
	
	public final int getPosition(boolean horizontal) {
		return horizontal ? this.originX : this.originY;
	}
	/**
	 * Example: charWidth 12 gives 29, one label slot plus its 5 px margin.
	 */
	public final int getPreferredWidth() {
		return (this.charWidth << 1) + 5;
	}

	public final void setWidth(int newWidth) {
		// Refreshes the cached font and charWidth when the global font has changed, even if the
		// width is unchanged. No layout is redone here; arrange does that.
		if( (this.widthValue != newWidth) || font != GraphicsUtil.currentFont) {
			if (font != GraphicsUtil.currentFont){
				font = GraphicsUtil.currentFont;
				this.charWidth = CommandBar.font.charWidth('\u6b63');
			}
			this.widthValue = newWidth;
		}
	}
	/**
	 * x is ignored, so the bar always starts at column 0.
	 */
	public final void arrange(int x, int y) {
		this.originX = 0;
		this.originY = y;
		this.layoutItems();
	}

	
	public final void paint( Graphics g ) {
		if( !this.visible ) return;
		g.setFont( font );
		g.setClip( this.originX, this.originY, this.widthValue, this.height );
		if( this.lineImage != null ) {
			GraphicsUtil.fillTiled( 
				g, this.originX, this.originY,
				(this.charWidth << 1) + 5, this.height, 
				this.lineImage );
			
			// The right strip starts 5 + 2*charWidth in from the right edge, mirroring the left
			// one.
			GraphicsUtil.fillTiled( 
				g, this.originX + this.widthValue - 5 - (this.charWidth << 1), this.originY,
				(this.charWidth << 1) + 5, this.height, 
				this.lineImage );
		}
		
		// triangleImage holds six frames side by side, so a 60 px image gives 10 px frames.
		// leftTriangleFrame and rightTriangleFrame pick the frame index.
		GraphicsUtil.drawImageFrame( 
			g, this.triangleImage,
			this.originX + 5 + (this.charWidth << 1),
			this.originY,
			this.triangleImage.getWidth() / 6,
			this.triangleImage.getHeight(),
			leftTriangleFrame, 6, true );
		
		// The right triangle sits just left of the right strip, so its x also subtracts one frame
		// width.
		GraphicsUtil.drawImageFrame( 
			g, this.triangleImage,
			this.originX + this.widthValue - 5 - (this.charWidth << 1) - this.triangleImage.getWidth() / 6,
			this.originY,
			this.triangleImage.getWidth() / 6,
			this.triangleImage.getHeight(),
			rightTriangleFrame, 6, true );
		
		g.setColor( dividerColor );
		// The divider is drawn after the strips and triangles so that it stays on top of them.
		g.fillRect( this.originX, this.originY, this.widthValue, 1 );
		if( this.leftItem != null ) {
			// Each label is clipped to its 2*charWidth slot, so longer text is cut off instead of
			// running over the triangles.
			g.setClip( this.originX + 5, this.originY, this.charWidth << 1, this.height );
			this.leftItem.paint( g );
		}	
		
		if( this.rightItem != null ) {
			g.setClip( this.originX + this.widthValue -  5 - (this.charWidth << 1), this.originY, this.charWidth << 1, this.height );
			this.rightItem.paint( g );
		}
	}
	
	/**
	 * The item must be non-null; both key handlers check that first. target becomes length and
	 * command becomes flags.
	 */
	public final void activateItem( boolean isLeft ) {
		LabelItem item = isLeft ? this.leftItem : this.rightItem;
		this.pendingItem.length = item.target;
		this.pendingItem.flags = item.command;
		// start 100 is the same tag that setFocusItem requires on incoming slots.
		this.pendingItem.start = 100;
	}
	
	public final boolean onKeyDown(int key) {
		if( !this.enabled ) return false;
		// Command 0 disables a key. The right key fires on key down and the left key on key up.
		if( ( key == -7 ) 
			&& (this.rightItem != null ) 
			&& ( this.rightItem.command != 0 ) ) {
			
			this.activateItem( false );
			return true;
		}
		return false;
	}
	
	public final boolean onKeyPress(int key) {
		// Never handles a key.
		return false;
	}

	public final boolean onKeyUp(int key) {
		if( !this.enabled ) return false;
		// Key -6 is handled on release only when the left label exists and its command is
		// non-zero.
		if( ( key == -6 ) 
			&& (this.leftItem != null ) 
			&& ( this.leftItem.command != 0 ) ) {
			
			this.activateItem( true );
			return true;
		}
		return false;
	}
	
}
