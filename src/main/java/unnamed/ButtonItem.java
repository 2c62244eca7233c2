package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ButtonItem extends Widget
{
	final static int TYPE_TEXT		= 10;
	final static int TYPE_CAPTION		= 20;
	final static int TYPE_LABEL		= 30;
	final static int TYPE_SELECT		= 40;

	String text_;
	int item_;
	String value_;
	int index_;
	private boolean flag2_;
	// scroll direction of the value text: true while scrolling back
	private boolean flag_;
	private int offset_;
	private static int width_;

	public ButtonItem( String text_ ) {
		this.text_ = text_;
		item_ = 0;
	}

	public ButtonItem( String text_, int newDefaultItem_ ) {
		this.text_ = text_;
		item_ = 0;
	}

	final void setSelectedText( String label_, boolean selected_ ) {
		highlight = -1;
		initText( label_, ( selected_ ) ? HistoryBookmarkScreen.colorWhite : HistoryBookmarkScreen.colorBlack, 0 );
		flag2_ = selected_;
	}

	final void setSelectedImage( IconImage image_, String label_ ) {
		initImage( image_, label_, HistoryBookmarkScreen.colorTextDark, HistoryBookmarkScreen.colorTextLight );
	}

	final void addText( String text_ ) {
		initText( text_, HistoryBookmarkScreen.colorForestMid, HistoryBookmarkScreen.colorWhiteSoft );
		setType( TYPE_TEXT );
		setPadding( 1, 1 );
	}

	final void setCaption( String caption_ ) {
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

	static void setWidth( int newWidth_ ) {
		width_ = newWidth_;
	}

	public final void layoutContent( int availableWidth_, int newPadding_,
					 Font font_ ) {
		int w_;
		switch ( type_ - ( type_ % 10 ) ) {
		case TYPE_TEXT:
		case TYPE_CAPTION:
		case TYPE_SELECT:
			w_ = this.width;
			super.layoutContent( availableWidth_, newPadding_, font_ );
			if ( ( w_ = ( w_ <= 0 ) ? this.width : w_ ) <
			     ( font_.stringWidth( "\u6b63" ) << 2 ) ) {
				w_ = font_.stringWidth( "\u6b63" ) << 2;
			}
			else if ( w_ > availableWidth_ ) {
				w_ = availableWidth_;
			}
			this.width = w_;
			contentWidth_ = this.width - ( padX_ << 1 );
			return;
		case TYPE_LABEL:
			w_ = this.width;
			super.layoutContent( availableWidth_ - ( padX_ << 1 ), newPadding_, font_ );
			if ( ( w_ = ( w_ <= 0 ) ? this.width : w_ ) <
			     ( font_.stringWidth( "\u6b63" ) << 2 ) ) {
				w_ = font_.stringWidth( "\u6b63" ) << 2;
			}
			else if ( w_ > availableWidth_ ) {
				w_ = availableWidth_;
			}
			this.width = w_;
			contentWidth_ = this.width - ( padX_ << 1 );
			height = ( height < ( font_.getHeight() << 2 ) ) ?
				( font_.getHeight() << 2 ) : height;
			contentHeight_ = height - ( padY_ << 1 );
			return;
		default:
			super.layoutContent( availableWidth_, newPadding_, font_ );
			return;
		}
	}

	public final void placeAt( int x_, int y_ ) {
		switch ( type_ - ( type_ % 10 ) ) {
		case TYPE_TEXT:
			this.left = x_;
			this.top = y_;
			this.innerX = this.left + this.padX_;
			this.innerY = this.top + this.padY_;
			// the text is centred horizontally inside the button
			this.items_[ 0 ].left = this.innerX + ( ( this.contentWidth_ - 
						this.items_[ 0 ].width_ ) >> 1 );
			this.items_[ 0 ].top = this.innerY;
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
		switch ( type_ - ( type_ % 10 ) ) {
		case TYPE_TEXT:
			focused_ = highlight > 0;
			if ( focused_ ) {
				graphics_.setColor( HistoryBookmarkScreen.colorPressedTop );
				graphics_.fillRect( left, top, width, height / 2 );
				graphics_.setColor( HistoryBookmarkScreen.colorPressedBottom );
				graphics_.fillRect( left, top + height / 2, width, height / 2 );
			}
			else {
				GraphicsUtil.drawGradient( graphics_, innerX, innerY, width, height / 2,
							   HistoryBookmarkScreen.colorButtonTopStart, HistoryBookmarkScreen.colorButtonTopEnd, true );
				GraphicsUtil.drawGradient( graphics_, innerX, innerY + height / 2, width, height / 2,
							   HistoryBookmarkScreen.colorButtonBottomStart, HistoryBookmarkScreen.colorButtonBottomEnd, true );
			}
			graphics_.setColor( ( focused_ ) ? HistoryBookmarkScreen.colorButtonFocusBorder : HistoryBookmarkScreen.colorButtonBorder );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			graphics_.setColor( HistoryBookmarkScreen.colorButtonInnerBorder );
			graphics_.drawRect( left + 1, top + 1, width - 3, height - 3 );
			cx_ = graphics_.getClipX();
			cy_ = graphics_.getClipY();
			cw_ = graphics_.getClipWidth();
			ch_ = graphics_.getClipHeight();
			graphics_.clipRect( this.innerX, this.innerY, 
					    this.contentWidth_, this.contentHeight_ );
			int textX_ = this.items_[ 0 ].left;
			int textY_ = this.items_[ 0 ].top;
			if ( this.highlight == 1 ) {
				// pressed look: the text moves one pixel down and right
				this.items_[ 0 ].left = textX_ + 1;
				this.items_[ 0 ].top = textY_ + 1;
			}
			super.paintWidget( graphics_, x_, y_, w_, h_ );
			this.items_[ 0 ].left = textX_;
			this.items_[ 0 ].top = textY_;
			graphics_.setClip( cx_, cy_, cw_, ch_ );
			return;
		case TYPE_CAPTION:
			focused_ = highlight > 0;
			graphics_.setColor( ( focused_ ) ? HistoryBookmarkScreen.colorForest : HistoryBookmarkScreen.colorCaptionBackground );
			graphics_.fillRect( left, top, width, height );
			graphics_.setColor( HistoryBookmarkScreen.colorCaptionBorder );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			graphics_.setColor( HistoryBookmarkScreen.colorCaptionInnerBorder );
			graphics_.drawRect( left + 1, top + 1, width - 3, height - 3 );
			paintClipped( graphics_, x_, y_, w_, h_ );
			return;
		case TYPE_LABEL:
			focused_ = highlight > 0;
			graphics_.setColor( ( focused_ ) ? HistoryBookmarkScreen.colorForest : HistoryBookmarkScreen.colorCaptionBackground );
			graphics_.fillRect( left, top, width, height );
			graphics_.setColor( HistoryBookmarkScreen.colorFooterBorder );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			paintClipped( graphics_, x_, y_, w_, h_ );
			return;
		case TYPE_SELECT:
			focused_ = highlight > 0;
			if ( focused_ ) {
				graphics_.setColor( HistoryBookmarkScreen.colorNoteFocus );
				graphics_.fillRect( left, top, width - 4 - 7, height );
			}
			GraphicsUtil.drawHatch( graphics_, 1, left + width - 1 - 2 - 3,
						top + ( ( height - 4 ) >> 1 ) + 4, HistoryBookmarkScreen.colorNoteArrow, 4 );
			graphics_.setColor( HistoryBookmarkScreen.colorNoteBorder );
			graphics_.drawRect( left, top, width - 1, height - 1 );
			cx_ = graphics_.getClipX();
			cy_ = graphics_.getClipY();
			cw_ = graphics_.getClipWidth();
			ch_ = graphics_.getClipHeight();
			graphics_.clipRect( this.innerX, this.innerY, 
					    this.contentWidth_ - 9, this.contentHeight_ );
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
		graphics_.clipRect( innerX, innerY, contentWidth_, contentHeight_ );
		super.paintWidget( graphics_, x_, y_, w_, h_ );
		graphics_.setClip( cx_, cy_, cw_, ch_ );
	}

	protected final void paintContent( Graphics graphics_, int x_, int y_, int w_, int h_ )
	{
		int visible_ = w_ - this.items_[ 0 ].width_ - 2;
		// a focused value wider than the area scrolls back and forth
		if ( ( this.highlight == 1 ) && ( this.width > w_ ) ) {
			if ( ( this.offset_ > ( visible_ - this.items_[ 1 ].width_ ) ) &&
			     ( !this.flag_ ) ) {
				this.offset_--;
				this.flag_ = this.offset_ <= ( visible_ - this.items_[ 1 ].width_ );
			}
			else if ( ( this.offset_ < 0 ) && ( this.flag_ ) ) {
				this.offset_++;
				this.flag_ = this.offset_ < 0;
			}
		}
		else {
			this.offset_ = 0;
			this.flag_ = false;
		}
		this.items_[ 1 ].left = this.items_[ 0 ].left + this.items_[ 0 ].width_ + 2
			+ this.offset_;
		this.items_[ 0 ].paint( graphics_, 0, false );
		int cx_ = graphics_.getClipX();
		int cy_ = graphics_.getClipY();
		int cw_ = graphics_.getClipWidth();
		int ch_ = graphics_.getClipHeight();
		graphics_.clipRect( this.items_[ 0 ].left + this.items_[ 0 ].width_ + 2,
				    this.innerY, visible_, this.contentHeight_ );
		this.items_[ 1 ].paintColored( graphics_, x_, y_, w_, h_,
					       ( this.highlight == 1 ) ? focusTextColor_ : textColor_, false );
		graphics_.setClip( cx_, cy_, cw_, ch_ );
	}

	protected final void paintBackground( Graphics graphics_, boolean highlighted_, int x_, int y_, int w_, int h_ ) {
		if ( type_ / 10 != 0 ) {
			return;
		}
		if ( type_ % 10 == 7 ) {
			GraphicsUtil.drawGradient( graphics_, innerX + items_[ 0 ].width_, top + height,
						   ( width_ - items_[ 0 ].width_ ) / 2, 2,
						   HistoryBookmarkScreen.colorPearl, HistoryBookmarkScreen.colorCharcoal, false );
			GraphicsUtil.drawGradient( graphics_, innerX + items_[ 0 ].width_ + ( width_ - items_[ 0 ].width_ ) / 2,
						   top + height, ( width_ - items_[ 0 ].width_ ) / 2, 2,
						   HistoryBookmarkScreen.colorCharcoal, HistoryBookmarkScreen.colorPearl, false );
		}
		else if ( flag2_ ) {
			GraphicsUtil.drawGradient( graphics_, x_, y_, w_ / 2, h_, HistoryBookmarkScreen.colorLavender, HistoryBookmarkScreen.colorOcean, false );
			GraphicsUtil.drawGradient( graphics_, x_ + ( w_ / 2 ), y_, width_ - ( w_ / 2 ), h_, HistoryBookmarkScreen.colorOcean, HistoryBookmarkScreen.colorIvory, false );
		}
		if ( highlighted_ ) {
			graphics_.setColor( HistoryBookmarkScreen.colorForest );
			graphics_.fillRect( x_, y_, width_, h_ );
		}
	}
}
