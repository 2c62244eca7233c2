package unnamed;

/* A carousel section: its URL (name), its label (text), and whether the label names an action. */
final class MenuItem extends Widget {
	String name;
	String text;
	boolean isAction;

	MenuItem(String name, String text, boolean isAction) {
		this.name = name;
		this.text = text;
		this.isAction = isAction;
	}
}
