package unnamed;

/**
 * A page in a browser window's history: name holds its URL, data its TextMenu and index its state
 * (100 = content dropped, 200/400 = newly loaded, 300 = shown, 500 = local page, not logged).
 * The constructor leaves index at 0.
 */
public final class HistoryEntry {
    public String name;
    public TextMenu data;
    public int index;

    public HistoryEntry(String name, TextMenu data) {
        this.name = name;
        this.data = data;
    }
}
