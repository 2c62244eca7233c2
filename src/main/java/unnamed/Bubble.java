/*
 * A widget row that carries a name and text and builds its text, picture or picture-with-label
 * content using the shared ChatView accent and text colours.
 */
package unnamed;

final class Bubble extends Widget {
  String name;
  String text;

  public Bubble(String name, String text) {
    this.name = name;
    this.text = text;
  }

  final void setTextContent(String s) {
    super.initText(s, ChatView.accentColor, ChatView.textColor);
  }

  final void setImage(IconImage image) {
    super.initPicture(image, null, ChatView.accentColor, ChatView.textColor);
  }

  final void setImageLabel(IconImage image, String s) {
    super.initImage(image, s, ChatView.accentColor, ChatView.textColor);
  }
}
