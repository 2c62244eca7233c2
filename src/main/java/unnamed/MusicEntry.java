package unnamed;

/**
 * Pairs a display name with a TextMenu; the constructor leaves index at 0.
 */
public final class MusicEntry {
    public String name;
    public TextMenu data;
    public int index;

    public MusicEntry(String name, TextMenu data) {
        this.name = name;
        this.data = data;
    }
}
