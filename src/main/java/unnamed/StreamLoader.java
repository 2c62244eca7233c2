/*
 * Background thread that reads a chunked stream into its owner: first a header per chunk (kind,
 * name, start and end offsets) for as many chunks as owner.kinds has slots, then each chunk's body
 * into a buffer of end minus start bytes. Any read error, empty range or early end sets finished
 * and stops. After loading, it waits while the owner is not done if a chunk of kind 200 or a
 * compressed kind was seen.
 */
package unnamed;

import java.io.InputStream;

final class StreamLoader extends Thread {

  private PageLoader owner;
  private InputStream input;
  boolean hasCompressed;
  boolean hasControl;
  boolean finished;
  // all chunk bodies are read
  boolean loaded;

  StreamLoader( PageLoader owner, InputStream input ) {
    this.owner = owner;
    this.input = input;
  }

  public final void run() {
    // read the chunk headers
    for( int i = 0; i < owner.kinds.length; ++i ) {
      if( this.finished ) return;
      int start, end;
      try {
      	owner.kinds[i] = StreamIo.readInt( this.input );
      	owner.names[i] = StreamIo.readString( this.input );
      	start = StreamIo.readInt( this.input );
      	end = StreamIo.readInt( this.input );
      } catch( Exception ignore) {
	this.finished = true;
	return;
      }
      // end must exceed start; example: start 100 and end 164 give a 64-byte buffer.
      if( end > start ) {
	owner.data[i] = new byte[ end - start ];
      }
      else {
	this.finished = true;
	return;
      }
    }
    // read the chunk data
    for( int i = 0; i < owner.kinds.length; ++i ) {
      if( this.finished ) {
	return;
      }
      int pos = 0;
      try {
      	int count;
      	// Checking finished in the loop lets another thread stop the read between blocks.
      	while( ( pos < owner.data[i].length ) && ( !this.finished ) &&
  	       ( ( count = this.input.read( owner.data[i], pos, owner.data[i].length - pos )  ) >= 0 ) ) {
  	  pos += count;
  	  Application.a.lastUpdateTime += count;
      	}
      } catch( Exception ignore) {
	this.finished = true;
	return;
      }
      // the stream ended inside this chunk
      if( pos < owner.data[i].length ) {
	this.finished = true;
	return;
      }
      switch( owner.kinds[i] ) {
        case 200:
	  this.hasControl = true;
	  break;
        case 300:
        case 301:
        case 400:
        case 401:
      	  this.hasCompressed = true;
          break;
        default:
          break;
      }
    }
    this.loaded = true;
    while( ( !owner.isDone() ) && ( ( this.hasControl ) || ( this.hasCompressed ) ) ) {
      try { sleep( 10 ); } catch( Exception ignore) {}
    }
    this.finished = true;
  }

}
