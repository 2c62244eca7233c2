/*
 * Pull tokenizer for XML or WML text. Each parseNext call skips whitespace, classifies the next
 * token, and leaves its kind in status and its tag name or decoded text in tagName. Input comes
 * either as a char array or is read whole from a stream and decoded with the platform default
 * charset. Attributes are skipped along with the rest of a tag. Text runs up to the next '<', with
 * entities decoded through readText and readEntity.
 */
package unnamed;

import java.io.InputStream;

/**
 * XML文档解析器
 **/
public final class XmlReader {
    /** WML文档字符数组 */
    private char[] chars;
    
    /** 文档总长度 */
    private int length;
    
    /** 当前解析位置  */
    private int pos;

    /** 当前标签或文字内容 */
    public String tagName = null;
    
    /** 当前标签类型(-1:结束, 0:处理指令, 1:开始标签, 2:文本, 3:结束标签) */
    public int status;

    /**
     * 构造一个解释器
     * @param chars WML字符数组
     */
    public XmlReader(char[] chars) {
        this.chars = chars;
        // A null array gives length 0, so the first parseNext reports -1.
        length = this.chars == null ? 0 : this.chars.length;
    }
    
    /**
     * 构造一个解释器
     * @param is WML流
     */
    public XmlReader(InputStream is) {
        // Reads the whole stream into a buffer that grows by 1024 bytes whenever it fills, then
        // trims it to the bytes read. Example: 1500 bytes fill the first 1024, the buffer grows to
        // 2048, and res keeps 1500.
        byte[] bytes = new byte[1024];
        int count = 0;
        int pos = 0;
        while (true) {
            try {
                count = is.read(bytes, pos, bytes.length - pos);
            } catch (Exception e) {
                // A read error or an empty stream sets status -1 and leaves chars null with length
                // 0, so peek reports the end at once.
                status = -1;
                return;
            }
            if (count < 0) {
                break;
            }
            pos += count;
            if (pos >= bytes.length) {
                byte[] tmp = bytes;
                bytes = new byte[bytes.length + 1024];
                System.arraycopy(tmp, 0, bytes, 0, pos);
            }
        }
        if (pos <= 0) {
            status = -1;
            return;
        }
        byte[] res = new byte[pos];
        System.arraycopy(bytes, 0, res, 0, pos);
        this.chars = new String(res).toCharArray();
        this.length = this.chars.length;
    }
    
    /**
     * 解析下一个WML词组
     */
    public final void parseNext() {
        // 解析WML文档
        tagName = null;
        skipWhitespace();
        switch (peek()) {
        case -1:
            // 解析结束
            status = -1;
            break;
        case '<':
            // 标签
            pos++;
            skipWhitespace();
            switch (peek()) {
            case -1:
                // 解析结束
                status = -1;
                break;
            // A processing instruction such as "<?xml ...?>" is skipped through its "?>". It gives
            // status 0 with tagName null.
            case '?':
                // 特殊处理
                pos++;
                skipUntil('?');
                skipUntil('>');
                pos++;
                status = 0;
                break;
            case '/':
                // 结束标签
                pos++;
                skipWhitespace();
                status = 3;
                break;
            default:
                // 首标签
                status = 1;
            }
            break;
        default:
            // 文本
            status = 2;
        }
        switch (status) {
        case -1:
            return;
        case 1:
        case 3:
            StringBuffer sb = new StringBuffer();
            int ch = peek();
            // The name stops at whitespace, '/', '>' or any character at or above 0x7F. The rest
            // of the tag, attributes included, is then skipped and its '>' consumed. Example:
            // "<br/>" gives status 1 and tagName "br".
            while (ch < 0x7F && ch > ' ' && ch != '/' && ch != '>') {
                sb.append((char) ch);
                pos++;
                ch = peek();
            }
            tagName = sb.toString();
            skipUntil('>');
            pos++;
            break;
        case 2:
            tagName = readText('<');
            break;
        }
    }
    
    /** 跳过空格等字符 */
    private void skipWhitespace() {
        int ch = peek();
        // Control characters, space and 0x7F all count as whitespace.
        while ((ch >= 0 && ch <= ' ') || ch == 0x7F) {
            if (ch == -1) {
                break;
            }
            pos++;
            ch = peek();
        }
    }
    
    /** 跳过直到指定字符为止 */
    private void skipUntil(int aim) {
        int ch = peek();
        while (ch != aim && ch != -1) {
            pos++;
            ch = peek();
        }
    }

    /**
     * Whitespace inside the text is dropped entirely rather than collapsed, so "a b" reads as
     * "ab". Reading stops before '<' without consuming it, so the next parseNext sees the tag.
     */
    private String readText(int aim) {
        StringBuffer sb = new StringBuffer();
        int ch = peek();
        while (ch != '<' && ch >= 0) {
            while ((ch >= 0 && ch <= ' ') || ch == 0x7F) {
                if (ch == aim) {
                    ch = peek();
                    break;
                }
                pos++;
                ch = peek();
            }
            if (ch < 0 || ch == '<') {
                break;
            }
            if (ch == '&') {
                pos++;
                // num is 0 for a named entity, -1 after "&#" and 1 after "&#x". It picks both the
                // prefix kept for unparsed text and the number base.
                int num = 0;
                if (peek() == '#') {
                    num--;
                    pos++;
                    if (peek() == 'x') {
                        pos++;
                        num = 1;
                    }
                }
                readEntity(num, '<', sb);
            } else {
                sb.append((char) ch);
                pos++;
            }
            ch = peek();
        }
        return sb.toString();
    }
    
    /**
     * Reads the entity name up to ';', '=', the stop character or the end. Without a closing ';'
     * the text is kept as written. "&#65;" and "&#x41;" both give 'A', and an unparsable number or
     * an unknown name is kept with its ';'.
     */
    private void readEntity(int numtype, int ch, StringBuffer sb) {
        int detect = 0;
        // Stopping at '=' keeps query text like "&a=b" as written: "a" is kept with its "&", and
        // '=' and 'b' are then read as normal text.
        while (peek() >= 0 && peek() != ch && peek() != ';' && peek() != '=') {
            detect++;
            pos++;
        }
        String pre = null;
        switch (numtype) {
        case -1:
            pre = "&#";
            break;

        case 0:
            pre = "&";
            break;

        case 1:
            pre = "&#x";
            break;

        default:
            break;
        }
        // With no name characters, only the prefix is kept. For example "&#;" yields "&#", and the
        // ';' is then read as text.
        if (detect < 1) {
            sb.append(pre);
            return;
        }
        String entity = new String(chars, pos - detect, detect);
        if (peek() != ';') {
            sb.append(pre);
            sb.append(entity);
            return;
        }
        pos++;
        if (numtype != 0) {
            try {
                int ord = numtype > 0 ? Integer.parseInt(entity, 16)
                        : Integer.parseInt(entity);
                // A code above 0xFFFF becomes a surrogate pair.
                if (ord > 0xFFFF) {
                    sb.append((char) (0xD7C0 + (ord >> 10)));
                    ord = 0xDC00 | ord & 0x3FF;
                }
                sb.append((char) ord);
                return;
            } catch (Exception e) {
            }
            sb.append(pre);
            sb.append(entity);
            sb.append(";");
            return;
        }
        // Named entities are matched by prefix only: "amp", "apos", "nbsp", "quot", "gt" and "lt"
        // map as expected, "nbsp" becomes a plain space, and any other name starting with those
        // letters maps the same way.
        if (entity.startsWith("am")) {
            sb.append("&");
        } else if (entity.startsWith("ap")) {
            sb.append("'");
        } else if (entity.startsWith("n")) {
            sb.append(" ");
        } else if (entity.startsWith("q")) {
            sb.append("\"");
        } else if (entity.startsWith("g")) {
            sb.append(">");
        } else if (entity.startsWith("l")) {
            sb.append("<");
        } else {
            sb.append(pre);
            sb.append(entity);
            sb.append(";");
        }
    }
    
    /**
     * 从当前返回下一个字符
     */
    private int peek() {
        // -1 marks the end of input for every scanning loop.
        return pos < length ? chars[pos] : -1;
    }
}
