/*
 * Buffers key presses from the system callbacks in fields and hands them to GameLoop only when
 * tick() runs, so key handling follows the loop's own timing; tick also turns a held key into
 * repeat events. Painting is skipped until markReady(true) and switches to full screen on the
 * first paint after requestFullScreen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MainCanvas extends Canvas {

  private boolean fullScreenPending;
  private boolean ready;
  private int keyCode;
  private boolean keyDownPending;
  private static int frameDelay = 300;
  private boolean keyUpPending;
  private long lastTick;
  private int lastKey;

  final void requestFullScreen() {
    fullScreenPending = true;
  }

  final void markReady( boolean ready_ ) {
    this.ready = ready_;
  }

  protected final void paint( Graphics graphics_ ) {
    if( !this.ready ) return;
    if( this.fullScreenPending ) { 
      setFullScreenMode( true );
      this.fullScreenPending = false;
    }
    GameLoop.instance.paint( graphics_ );
  }

  /**
   * serviceRepaints blocks until the queued paint has run, so the frame is on screen when this
   * returns.
   */
  final void repaintNow() {
    repaint();
    serviceRepaints();
  }

  // delivers queued key events and generates repeats for a held key
  final void tick() {
    if( this.keyDownPending ) {
      GameLoop.instance.keyPressed( this.keyCode );
      this.lastTick = System.currentTimeMillis();
      this.keyDownPending = false;
    }
    if( this.keyUpPending ) {
      GameLoop.instance.keyReleased( this.keyCode );
      this.keyCode = 0;
      this.keyUpPending = false;
    }
    // A repeat needs the same key seen on two checks frameDelay apart: pressed at time 0, the
    // check at 300 only records lastKey and the one at 600 sends the first repeat; setting
    // lastTick to 0 then lets every later tick repeat.
    if( ( System.currentTimeMillis() - this.lastTick ) >= frameDelay ) {
      this.lastTick = System.currentTimeMillis();
      if( this.keyCode != this.lastKey ) {
	this.lastKey = this.keyCode;
	return;
      }
      if( this.lastKey != 0 ) {
	GameLoop.instance.keyRepeated( this.keyCode );
	this.lastTick = 0;
      }
    }
  }

  final void resetKeys() {
    this.keyDownPending = false;
    this.keyUpPending = false;
    this.keyCode = 0;
    this.lastKey = 0;
    this.lastTick = System.currentTimeMillis();
  }

  protected final void keyPressed( int keyCode_ ) {
    // A second press before tick delivers the first is dropped.
    if( this.keyDownPending ) return;
    this.keyCode = mapKey( keyCode_ );
    this.keyDownPending = true;
  }

  protected final void keyReleased( int keyCode_ ) {
    if( this.keyUpPending ) return;
    this.keyCode = mapKey( keyCode_ );
    this.keyUpPending = true;
  }

  // maps device key codes to the standard soft key and direction codes
  private static int mapKey( int keyCode_ ) {
    // While calibrating, raw codes pass through unchanged; keys matching none of the set keys or
    // digits map to 0.
    if( GameLoop.calibrating ) return keyCode_;
    else if( keyCode_ == GameLoop.leftSoftKey ) return -6;
    else if( keyCode_ == GameLoop.rightSoftKey ) return -7;
    else if( keyCode_ == GameLoop.fireKey ) return -5;
    else if( keyCode_ == GameLoop.upKey ) return -1;
    else if( keyCode_ == GameLoop.downKey ) return -2;
    else if( keyCode_ == GameLoop.leftKey ) return -3;
    else if( keyCode_ == GameLoop.rightKey ) return -4;
    switch( keyCode_ ) {
    case KEY_NUM0: 
    case KEY_NUM1:
    case KEY_NUM2:
    case KEY_NUM3: 
    case KEY_NUM4:
    case KEY_NUM5:
    case KEY_NUM6: 
    case KEY_NUM7:
    case KEY_NUM8:
    case KEY_NUM9:
    case KEY_POUND:
    case KEY_STAR:
      return keyCode_;
    }
    return 0;
  }

  protected final void pointerPressed( int x_, int y_ ) {

  }

  protected final void pointerReleased( int x_, int y_ ) {

  }

  protected final void pointerDragged( int x_, int y_ ) {

  }

}
