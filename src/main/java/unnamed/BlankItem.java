/*
 * Widget with no background painting; its constructor ignores its text, so setCaption supplies the
 * text and colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class BlankItem extends Widget
{

	BlankItem( String text_ )
	{
	}

	final void setCaption( String Caption_, int textColor_, 
			       int backgroundColor_ ) {
		initText( Caption_, textColor_, backgroundColor_ );
	}

	protected final void paintBackground( Graphics graphics_, boolean highlighted_, int x_, int y_, int w_, int h_ ) {
	}
}
