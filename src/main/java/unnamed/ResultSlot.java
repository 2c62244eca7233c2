package unnamed;

/**
 * Mutable holder of a typed range and payload; reset clears all but type.
 */
public final class ResultSlot {
	public int type;
	public int start = 0;
	public int length;
	public int flags;
	public Object payload;

	public final void reset() {
		this.start = 0;
		this.length = 0;
		this.flags = 0;
		this.payload = null;
	}
}
