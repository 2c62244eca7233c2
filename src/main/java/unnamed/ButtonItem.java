/*
 * A text widget drawn in one of several looks (button, caption, label, select box or plain),
 * chosen by the tens digit of layout. The init and set methods give it text, colours, type and
 * padding. The owning container then calls layoutContent to size it, placeAt to position it and
 * paintWidget each frame. Each typed case adds its own size floor, frame and clipping around the
 * base Widget painting, and a plain item with a value part gets a label plus a value that scrolls
 * sideways when focused.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ButtonItem extends Widget
{
	final static int TYPE_BUTTON		= 10;
	final static int TYPE_CAPTION		= 20;
	final static int TYPE_LABEL		= 30;
	final static int TYPE_SELECT		= 40;

	String text;
	int command;
	String subtext;
	int target;
	private boolean selected_;
	// scroll direction of the value text: true while scrolling back
	private boolean scrollingBack_;
	/**
	 * Sideways shift of the value text in pixels; it moves between zero and the negative overflow
	 * while scrolling and is reset to zero whenever the item is unfocused or fits.
	 */
	private int valueOffset_;
	/**
	 * Static, so one width set by setWidth serves every ButtonItem; paintBackground uses it for
	 * the separator and highlight widths instead of the item's own width.
	 */
	private static int width_;

	public ButtonItem( String text_ ) {
		this.text = text_;
		command = 0;
	}

	public ButtonItem( String text_, int newDefaultItem_ ) {
		this.text = text_;
		command = 0;
	}

	/**
	 * A highlight of -1 makes the item unfocusable, because Menu only moves focus to items whose
	 * highlight is above -1; white text is used when selected, black otherwise.
	 */
	final void setSelectedText( String label_, boolean selected_ ) {
		highlight = -1;
		initText( label_, ( selected_ ) ? HistoryBookmarkScreen.colorWhite : HistoryBookmarkScreen.colorBlack, 0 );
		this.selected_ = selected_;
	}

	final void setImage( IconImage image_, String label_ ) {
		initImage( image_, label_, HistoryBookmarkScreen.colorTextDark, HistoryBookmarkScreen.colorTextLight );
	}

	final void addText( String text_ ) {
		initText( text_, HistoryBookmarkScreen.colorForestMid, HistoryBookmarkScreen.colorWhiteSoft );
		setType( TYPE_BUTTON );
		setPadding( 1, 1 );
	}

	final void setHeader( String caption_ ) {
		initText( caption_, HistoryBookmarkScreen.colorSilverGray, HistoryBookmarkScreen.colorBlueAccent );
		setType( TYPE_CAPTION );
		setPadding( 4, 4 );
	}

	final void setFooter( String text_ ) {
		initLabel( text_, HistoryBookmarkScreen.colorSilverGray, HistoryBookmarkScreen.colorBlueAccent );
		setType( TYPE_LABEL );
		setPadding( 2, 2 );
	}

	final void setNote( String text_ ) {
		initText( text_, HistoryBookmarkScreen.colorBlackSoft, HistoryBookmarkScreen.colorWhiteBright );
		setType( TYPE_SELECT );
		setPadding( 2, 1 );
	}

	final void setMaxWidth( int width_, int height_ ) {
		setSize( width_, height_ );
	}

	static void setWidth( int newWidth_ ) {
		width_ = newWidth_;
	}

	/**
	 * The switch uses layout rounded down to a multiple of ten, so a layout of 23 is treated as
	 * TYPE_CAPTION and values below 10 fall to the default.
	 */
	public final void layoutContent( int availableWidth_, int availableHeight_,
					 Font font_ ) {
		int w_;
		switch ( layout - ( layout % 10 ) ) {
		case TYPE_BUTTON:
		case TYPE_CAPTION:
		case TYPE_SELECT:
			// A width set before layout wins; only a zero or negative one is replaced by the width
			// the base layout computes.
			w_ = this.width;
			super.layoutContent( availableWidth_, availableHeight_, font_ );
			// The width is raised to at least four sample glyphs, and otherwise capped at the
			// available width; the floor wins if both apply. Example: glyph width 12 and computed
			// width 30 give 48; computed 300 with 240 available gives 240.
			if ( ( w_ = ( w_ <= 0 ) ? this.width : w_ ) <
			     ( font_.stringWidth( "\u6b63" ) << 2 ) ) {
				w_ = font_.stringWidth( "\u6b63" ) << 2;
			}
			else if ( w_ > availableWidth_ ) {
				w_ = availableWidth_;
			}
			this.width = w_;
			contentWidth = this.width - ( padX << 1 );
			return;
		case TYPE_LABEL:
			w_ = this.width;
			// Labels are laid out with the side padding taken off first, so their text fits inside
			// the frame.
			super.layoutContent( availableWidth_ - ( padX << 1 ), availableHeight_, font_ );
			if ( ( w_ = ( w_ <= 0 ) ? this.width : w_ ) <
			     ( font_.stringWidth( "\u6b63" ) << 2 ) ) {
				w_ = font_.stringWidth( "\u6b63" ) << 2;
			}
			else if ( w_ > availableWidth_ ) {
				w_ = availableWidth_;
			}
			this.width = w_;
			contentWidth = this.width - ( padX << 1 );
			// Labels are at least four font lines tall, and contentHeight follows the final height
			// so painting clips to it.
			height = ( height < ( font_.getHeight() << 2 ) ) ?
				( font_.getHeight() << 2 ) : height;
			contentHeight = height - ( padY << 1 );
			return;
		default:
			super.layoutContent( availableWidth_, availableHeight_, font_ );
			return;
		}
	}

	public final void placeAt( int x_, int y_ ) {
		switch ( layout - ( layout % 10 ) ) {
		case TYPE_BUTTON:
			// Example of the centring below: a contentWidth of 60 and a 40-pixel text put the text
			// 10 pixels right of innerX.
			this.left = x_;
			this.top = y_;
			this.innerX = this.left + this.padX;
			this.innerY = this.top + this.padY;
			// the text is centred horizontally inside the button
			this.items[ 0 ].x = this.innerX + ( ( this.contentWidth - 
						this.items[ 0 ].width ) >> 1 );
			this.items[ 0 ].y = this.innerY;
			return;
		default:
			super.placeAt( x_, y_ );
			return;
		}
	}

	public final void paintWidget( Graphics graphics_, int x_, int y_, int w_, int h_ )
	{
		boolean focused_;
		int cx_;
		int cy_;
		int cw_;
		int ch_;
		switch ( layout - ( layout % 10 ) ) {
		case TYPE_BUTTON:
			// Any positive highlight shows the focused fill; only a highlight of exactly 1 also
			// shifts the text below.
			focused_ = highlight > 0;
			if ( focused_ ) {
				graphics_.setColor( HistoryBookmarkScreen.colorSage );
				graphics_.fillRect( left, top, width, height / 2 );
				graphics_.setColor( HistoryBookmarkScreen.colorIndigo );
				graphics_.fillRect( left, top + height / 2, width, height / 2 );
			}
			else {
				GraphicsUtil.drawGradient( graphics_, left, top, width, height / 2,
							   HistoryBookmarkScreen.colorPeach, HistoryBookmarkScreen.colorRoseDark, true );
				GraphicsUtil.drawGradient( graphics_, left, top + height / 2, width, height / 2,
							   HistoryBookmarkScreen.colorStoneDark, HistoryBookmarkScreen.colorBlushDark, true );
			}
			graphics_.setColor( ( focused_ ) ? HistoryBookmarkScreen.colorForestDark : HistoryBookmarkScreen.colorOlive );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			graphics_.setColor( HistoryBookmarkScreen.colorSnow );
			graphics_.drawRect( left + 1, top + 1, width - 3, height - 3 );
			// clipRect only narrows the clip, so the caller's clip is saved here and restored
			// after painting to leave later widgets unaffected.
			cx_ = graphics_.getClipX();
			cy_ = graphics_.getClipY();
			cw_ = graphics_.getClipWidth();
			ch_ = graphics_.getClipHeight();
			graphics_.clipRect( this.innerX, this.innerY, 
					    this.contentWidth, this.contentHeight );
			int textX_ = this.items[ 0 ].x;
			int textY_ = this.items[ 0 ].y;
			if ( this.highlight == 1 ) {
				// pressed look: the text moves one pixel down and right
				this.items[ 0 ].x = textX_ + 1;
				this.items[ 0 ].y = textY_ + 1;
			}
			super.paintWidget( graphics_, x_, y_, w_, h_ );
			// The shifted position is undone after painting so the text does not drift by a pixel
			// each frame.
			this.items[ 0 ].x = textX_;
			this.items[ 0 ].y = textY_;
			graphics_.setClip( cx_, cy_, cw_, ch_ );
			return;
		case TYPE_CAPTION:
			focused_ = highlight > 0;
			// Captions get a solid fill plus a double border; labels below use the same fill with
			// a single border.
			graphics_.setColor( ( focused_ ) ? HistoryBookmarkScreen.colorForest : HistoryBookmarkScreen.colorLinen );
			graphics_.fillRect( left, top, width, height );
			graphics_.setColor( HistoryBookmarkScreen.colorPlum );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			graphics_.setColor( HistoryBookmarkScreen.colorSteel );
			graphics_.drawRect( left + 1, top + 1, width - 3, height - 3 );
			paintClipped( graphics_, x_, y_, w_, h_ );
			return;
		case TYPE_LABEL:
			focused_ = highlight > 0;
			graphics_.setColor( ( focused_ ) ? HistoryBookmarkScreen.colorForest : HistoryBookmarkScreen.colorLinen );
			graphics_.fillRect( left, top, width, height );
			graphics_.setColor( HistoryBookmarkScreen.colorSteelDark );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			paintClipped( graphics_, x_, y_, w_, h_ );
			return;
		case TYPE_SELECT:
			focused_ = highlight > 0;
			if ( focused_ ) {
				graphics_.setColor( HistoryBookmarkScreen.colorForestAlt );
				// The focus fill stops 11 pixels short of the right edge, leaving the arrow on the
				// plain background.
				graphics_.fillRect( left, top, width - 4 - 7, height );
			}
			GraphicsUtil.drawTriangle( graphics_, 1, left + width - 1 - 2 - 3,
						top + ( ( height - 4 ) >> 1 ) + 4, HistoryBookmarkScreen.colorPurple, 4 );
			graphics_.setColor( HistoryBookmarkScreen.colorMaroon );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			cx_ = graphics_.getClipX();
			cy_ = graphics_.getClipY();
			cw_ = graphics_.getClipWidth();
			ch_ = graphics_.getClipHeight();
			// The text clip is 9 pixels narrower than the content so text never runs under the
			// arrow.
			graphics_.clipRect( this.innerX, this.innerY, 
					    this.contentWidth - 9, this.contentHeight );
			super.paintWidget( graphics_, x_, y_, w_, h_ );
			graphics_.setClip( cx_, cy_, cw_, ch_ );
			return;
		default:
			super.paintWidget( graphics_, x_, y_, w_, h_ );
			return;
		}
	}

	private void paintClipped( Graphics graphics_, int x_, int y_, int w_, int h_ )
	{
		int cx_ = graphics_.getClipX();
		int cy_ = graphics_.getClipY();
		int cw_ = graphics_.getClipWidth();
		int ch_ = graphics_.getClipHeight();
		graphics_.clipRect( innerX, innerY, contentWidth, contentHeight );
		super.paintWidget( graphics_, x_, y_, w_, h_ );
		graphics_.setClip( cx_, cy_, cw_, ch_ );
	}

	protected final void paintContent( Graphics graphics_, int x_, int y_, int w_, int h_ )
	{
		// items[0] is the label and items[1] the value; visible_ is the room left for the value
		// after the label and a 2-pixel gap.
		int visible_ = w_ - this.items[ 0 ].width - 2;
		// a focused value wider than the area scrolls back and forth
		if ( ( this.highlight == 1 ) && ( this.width > w_ ) ) {
			// Each paint moves the value one pixel: left until its right edge meets the end of the
			// visible area, then right back to zero. Example: visible_ 50 and a value width of 80
			// take the offset from 0 down to -30 and back again.
			if ( ( this.valueOffset_ > ( visible_ - this.items[ 1 ].width ) ) &&
			     ( !this.scrollingBack_ ) ) {
				this.valueOffset_--;
				this.scrollingBack_ = this.valueOffset_ <= ( visible_ - this.items[ 1 ].width );
			}
			else if ( ( this.valueOffset_ < 0 ) && ( this.scrollingBack_ ) ) {
				this.valueOffset_++;
				this.scrollingBack_ = this.valueOffset_ < 0;
			}
		}
		else {
			this.valueOffset_ = 0;
			this.scrollingBack_ = false;
		}
		this.items[ 1 ].x = this.items[ 0 ].x + this.items[ 0 ].width + 2
			+ this.valueOffset_;
		this.items[ 0 ].draw( graphics_, 0, false );
		int cx_ = graphics_.getClipX();
		int cy_ = graphics_.getClipY();
		int cw_ = graphics_.getClipWidth();
		int ch_ = graphics_.getClipHeight();
		// The value is clipped to the area right of the label, so the parts scrolled out stay
		// hidden.
		graphics_.clipRect( this.items[ 0 ].x + this.items[ 0 ].width + 2,
				    this.innerY, visible_, this.contentHeight );
		this.items[ 1 ].drawWithin( graphics_, x_, y_, w_, h_,
					       ( this.highlight == 1 ) ? colorSelected : colorNormal, false );
		graphics_.setClip( cx_, cy_, cw_, ch_ );
	}

	protected final void paintBackground( Graphics graphics_, boolean highlighted_, int x_, int y_, int w_, int h_ ) {
		// Only layouts 0 to 9 get a background: layout 7 gets a two-pixel line under the item that
		// fades toward its middle, and otherwise selected items get a horizontal gradient.
		if ( layout / 10 != 0 ) {
			return;
		}
		if ( layout % 10 == 7 ) {
			GraphicsUtil.drawGradient( graphics_, innerX + items[ 0 ].width, top + height,
						   ( width_ - items[ 0 ].width ) / 2, 2,
						   HistoryBookmarkScreen.colorPearl, HistoryBookmarkScreen.colorCharcoal, false );
			GraphicsUtil.drawGradient( graphics_, innerX + items[ 0 ].width + ( width_ - items[ 0 ].width ) / 2,
						   top + height, ( width_ - items[ 0 ].width ) / 2, 2,
						   HistoryBookmarkScreen.colorCharcoal, HistoryBookmarkScreen.colorPearl, false );
		}
		else if ( selected_ ) {
			GraphicsUtil.drawGradient( graphics_, x_, y_, w_ / 2, h_, HistoryBookmarkScreen.colorLavender, HistoryBookmarkScreen.colorOcean, false );
			GraphicsUtil.drawGradient( graphics_, x_ + ( w_ / 2 ), y_, width_ - ( w_ / 2 ), h_, HistoryBookmarkScreen.colorOcean, HistoryBookmarkScreen.colorIvory, false );
		}
		// The highlight fill is drawn after the gradients, so it covers them for a highlighted
		// item.
		if ( highlighted_ ) {
			graphics_.setColor( HistoryBookmarkScreen.colorForest );
			graphics_.fillRect( x_, y_, width_, h_ );
		}
	}
}
