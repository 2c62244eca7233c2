package unnamed;

/**
 * One set of style values for a page item, from the skin or from a CSS rule. Every field is -1
 * while unset, so the item keeps its default for it.
 */
public class Declarations {
    public int color = -1;
    public int highlightColor = -1;
    public int accentColor = -1;
    public int normalColor = -1;
    public int edgeColor = -1;
    public int flag = -1;
}
