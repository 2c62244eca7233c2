package unnamed;

/* Screen 10 of the engine: it holds no connection of its own, so logout has nothing to close here. */
public final class NetworkSyncTask extends Screen {
	public final void closeConnection() {
	}

	public final boolean onKeyDown(int keyCode) {
		return false;
	}

	public final boolean onKeyUp(int keyCode) {
		return false;
	}

	public final boolean onKeyPress(int keyCode) {
		return false;
	}

	public final void setFocusItem(ResultSlot item) {
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void refresh() {
	}

	public final boolean setActive(boolean b) {
		return false;
	}

	public final boolean isActive() {
		return false;
	}

	public final void setVisible(boolean bVisible) {
	}

	public final void reset() {
	}
}
