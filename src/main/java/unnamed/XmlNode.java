/*
 * Builds a tree of nodes from an XmlReader event stream, where parse treats status 1 as a start
 * tag, 2 as text, 3 as an end tag and -1 as end of input, with tagName holding the tag name or
 * text. Each field tag is followed by one parseNext, and the text then read becomes the field's
 * value.
 */
package unnamed;

public final class XmlNode {
    public String type;
    public String id;
    public String value;
    public String data1;
    public String data2;
    public XmlNode[] children;

    public static XmlNode parse(XmlReader p) {
        XmlNode xn = new XmlNode();
        while (p.status != -1) {
            if (p.status == 1) {
                if (p.tagName.equals("id")) {
                    p.parseNext();
                    xn.id = p.tagName;
                } else if (p.tagName.equals("value")) {
                    p.parseNext();
                    xn.value = p.tagName;
                } else if (p.tagName.equals("type")) {
                    p.parseNext();
                    xn.type = p.tagName;
                } else if (p.tagName.equals("data1")) {
                    p.parseNext();
                    xn.data1 = p.tagName;
                } else if (p.tagName.equals("data2")) {
                    p.parseNext();
                    xn.data2 = p.tagName;
                } else if (p.tagName.equals("nds")) {
                    int i = 0;
                    while (p.status != -1) {
                        // The nums count must come before any nd, because it sizes the children
                        // array that each nd fills in order.
                        if (p.status == 1 && p.tagName.equals("nums")) {
                            p.parseNext();
                            // If nums is not followed by text, the nds loop stops and children
                            // stays null.
                            if (p.status != 2) {
                                break;
                            }
                            xn.children = new XmlNode[Integer.parseInt(p.tagName)];
                        } else if (p.status == 1 && p.tagName.equals("nd")) {
                            // The recursive call consumes input through the child's closing nd tag
                            // and returns there.
                            xn.children[i++] = parse(p);
                        } else if (p.status == 3 && p.tagName.equals("nds")) {
                            break;
                        }
                        p.parseNext();
                    }
                }
            } else if (p.status == 3 && p.tagName.equals("nd")) {
                return xn;
            }
            p.parseNext();
        }
        return xn;
    }
}
