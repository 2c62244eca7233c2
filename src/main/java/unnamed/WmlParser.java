/*
 * Scans a character array of WML-style markup with a hand-written cursor and builds a TextMenu of
 * MenuItem2 entries from it. parse resets the per-document state and then loops: advance
 * classifies what sits at the cursor, readText turns text into plain items, and handleTag
 * dispatches on the tag name's leading letters to one handler per element. Handlers read
 * attributes with readTagState, readAttributeValue and skipAttribute, then often call advance
 * themselves to take in their content, and use rewindToTag to hand back a tag they do not own. All
 * items go through addItem, which sends them to nestedDeck while a group is open and otherwise to
 * deck. Forms share postUrl and pendingItem between handleForm and the input handlers, and
 * attrTables holds the style rules looked up by anchors, groups and headings.
 */
package unnamed;

import java.util.Hashtable;

/*
 *  Parser that turns WML markup into a TextMenu document
 */
public final class WmlParser {
    /**
     * Cursor states set by advance: open tag (cursor on the tag name), close tag (after "</"),
     * plain text, unknown (after a comment, CDATA, declaration or processing instruction), and end
     * of input.
     */
    private static final int STATE_OPEN_TAG = 1;

    private static final int STATE_CLOSE_TAG = 2;

    private static final int STATE_PLAIN_TEXT = 3;

    private static final int STATE_UNKNOWN = 4;

    private static final int STATE_END = 5;

    /**
     * The base exactly as passed to parse. It becomes the default form action and the default href
     * of a go task.
     */
    private String baseUrl;

    /**
     * baseHost and basePath come from splitDomainAndUri and are passed to resolveUrl for every
     * href, src, onpick and card event URL.
     */
    private String baseHost;

    private String basePath;

    /**
     * Result of the current parse. Besides items, it receives the title label, the timer value and
     * the event shortcuts.
     */
    private TextMenu deck;

    /**
     * Non-null only while handleGroup reads a group's content. Afterwards it becomes the layout of
     * a toggle item.
     */
    private TextMenu nestedDeck;

    /**
     * Item built most recently. Handlers build it and then call addItem, and the anchor branches
     * call initCaption on the item that handleImage has just built.
     */
    private MenuItem2 currentItem;

    private int state = STATE_UNKNOWN;

    /**
     * Form target URL. It is non-null only between handleForm's attribute parsing and the end of
     * that form, and inputs append their name=value pairs to it.
     */
    private String postUrl;

    /**
     * Submit button created inside the current form. It is built with postUrl as it stood at that
     * point, so handleForm must update it at the end.
     */
    private MenuItem2 pendingItem;

    /**
     * position may run past length; currentChar and peekChar then return -1, so reads past the end
     * need no bounds checks.
     */
    private int length, position;

    private char[] source;

    /**
     * Result of the last parsed style block. Index 0 is keyed by tag name, 1 by id and 2 by class,
     * as the lookups in the anchor and heading handlers show.
     */
    private Hashtable[] attrTables;

    /**
     * True only inside handleGroup. It makes addItem send items to nestedDeck instead of deck.
     */
    private boolean inNestedDeck;

    private boolean parseStyles;

    /**
     * Starts true, so addItem drops line-break items that come before any other content.
     */
    private boolean lastWasBreak = true;

    /**
     * Parses data into a new TextMenu, or returns null for null data. base supplies the host and
     * path for resolving relative URLs, and parseStyles decides whether style blocks are parsed.
     */
    public final TextMenu parse(char[] data, String base, boolean parseStyles) {
        if (data == null) return null;
        source = data;
        // Every per-document field is reset so that one instance can parse several documents;
        // styles from an earlier document are not carried over.
        position = 0; state = STATE_UNKNOWN; lastWasBreak = true; attrTables = null; postUrl = null; pendingItem = null; nestedDeck = null; inNestedDeck = false;
        length = source.length;
        baseUrl = base;
        // If splitDomainAndUri returns null, baseHost and basePath keep their previous values.
        String[] pair = UrlUtil.splitDomainAndUri(base);
        if (pair != null) {
            baseHost = pair[0];
            basePath = pair[1];
        }
        this.parseStyles = parseStyles;
        // The deck uses the application's current skin type.
        deck = new TextMenu(Application.a.skinType);
        // Everything before the first '<' is skipped, so text ahead of the first tag never becomes
        // an item.
        skipUntil('<');
        // parse document
        while (state != STATE_END) {
            // advance(true) consumes closing tags whole, so at this level a close tag, a comment
            // or a declaration just leads to the next pass.
            advance(true);
            if (state == STATE_PLAIN_TEXT) {
                readText();
            } else if (state == STATE_OPEN_TAG) {
                handleTag();
            }
        }

        // Runs after the loop, so trimming sees the complete item list.
        deck.trimItems();
        return deck;
    }

    /**
     * Appends currentItem to the group being built or to the deck. Consecutive items of mode 121
     * collapse to one, and since lastWasBreak starts true, such items before any other content are
     * dropped.
     */
    private void addItem() {
        if (currentItem == null) return;
        // Without any target deck the item is dropped, not queued.
        if (nestedDeck == null && deck == null) return;
        if (currentItem.mode == 121) { //filter multiple NL
            if (lastWasBreak) return;
            lastWasBreak = true;
        } else {
            lastWasBreak = false;
        }
        // inNestedDeck is set only while handleGroup has a fresh nestedDeck, so the nested branch
        // always has a deck to add to.
        if (inNestedDeck) {
            nestedDeck.addItem(currentItem);
        } else {
            deck.addItem(currentItem);
        }
    }

    // parsing routines

    private void readText() {
        // readUntil drops whitespace and decodes entities, so a run of whitespace alone yields ""
        // and adds no item.
        String text = readUntil('<');
        if (text.length() > 0) {
            currentItem = new MenuItem2(null, null, BrowserPage.settings);
            currentItem.initPlain(text, null);
            addItem();
        }
    }

    private void handleTag() {
        // On entry the cursor is on the first character of the tag name. Each case advances past
        // the letters it has checked, and a name that matches no handler breaks out to the final
        // skip. Matching is case-sensitive, so "<BR>" or "<P>" is skipped as an unknown tag.
        switch (currentChar()) {
            case 'b':
                position++;
                // Only "br" followed by a non-letter counts, so "<br/>" and "<br >" match, while
                // "<b>" or "<bdo>" fall to the skip at the end.
                if (currentChar() == 'r') {
                    position++;
                    if (isNonLetter()) {
                        handleBreak();
                        return;
                    }
                }
                break;

            case 'd':
                position++;
                if ((currentChar() == 'i') && (peekChar(1) == 'v')) {
                    // "div" has no return, so after the line break the tag itself is skipped by
                    // the code at the end of the method.
                    addLineBreak();
                } else if ((currentChar() == 'a') && (peekChar(1) == 't')
                        && (peekChar(2) == 'o') && (peekChar(3) == 'u')) {
                    // The cursor was on the 'a' after 'd', so it now sits one character past
                    // "datou". An 'i' there adds an address box, an 's' a search box, and anything
                    // else falls through to the final skip.
                    position += 5;
                    if (currentChar() == 'i') {
                        skipToTagClose();
                        IconImage icon = null;
                        try {
                            // If the icon cannot be loaded, icon stays null and the item is still
                            // added without an image.
                            icon = new IconImage("/input.png");
                        } catch (Exception dummy) {
                        }
                        currentItem = new MenuItem2("input", null,
                                BrowserPage.settings);
                        currentItem.initDialogImage(icon, "点击输入网址", null);
                        addItem();
                        return;
                    } else if (currentChar() == 's') {
                        skipToTagClose();
                        IconImage icon = null;
                        try {
                            icon = new IconImage("/search.png");
                        } catch (Exception dummy) {
                        }
                        currentItem = new MenuItem2("search", null,
                                BrowserPage.settings);
                        currentItem.initDialogImage(icon, "点击输入搜索内容", null);
                        addItem();
                        return;
                    }
                } else if (currentChar() == 'o') {
                    // "do" must be followed by a non-letter, so a longer name starting with "do"
                    // is skipped as unknown.
                    position++;
                    if (isNonLetter()) {
                        handleDo();
                        return;
                    }
                }
                break;

            case 'a':
                position++;
                if (isNonLetter()) { // <a ...
                    Declarations props = null;
                    String href = null, id = null, cls = null;
                    // readTagState returns -1 for "<a/>" or end of input, 0 for "<a>" (the '>' is
                    // already consumed) and 1 when attributes follow.
                    int type = readTagState();
                    if (type >= 0) {
                        if (type > 0) {
                            // parse attributes
                            while (currentChar() != -1) {
                                // Attributes are matched by their first letter only, so any name
                                // starting with 'i' is read as id, 'c' as class and 'h' as href;
                                // the last one of each kind wins.
                                if (currentChar() == '>') {
                                    position++;
                                    break;
                                } else if (currentChar() == '/') {
                                    position++;
                                    skipWhitespace();
                                    // Steps over the '>' of "/>".
                                    position++;
                                    break;
                                } else if (currentChar() == 'i') {
                                    id = readAttributeValue();
                                    continue;
                                } else if (currentChar() == 'c') {
                                    cls = readAttributeValue();
                                    continue;
                                } else if (currentChar() == 'h') {
                                    href = UrlUtil
                                            .resolveUrl(readAttributeValue(),
                                                    baseHost, basePath);
                                    continue;
                                }
                                skipAttribute();
                            }
                        }
                        // pick matching style declarations for tag, class or id
                        if (attrTables != null) {
                            // The lookups run in order tag, class, id, and each match replaces the
                            // last, so an id rule wins over a class rule, which wins over the
                            // plain "a" rule.
                            if (attrTables[0] != null
                                    && attrTables[0].get("a") != null) {
                                props = (Declarations) attrTables[0].get("a");
                            }
                            if (cls != null && attrTables[2] != null
                                    && attrTables[2].get(cls) != null) {
                                props = (Declarations) attrTables[2].get(cls);
                            }
                            if (id != null && attrTables[1] != null
                                    && attrTables[1].get(id) != null) {
                                props = (Declarations) attrTables[1].get(id);
                            }
                        }
                        // parse link contents
                        do {
                            // Only the first piece of link content is used. Text becomes a
                            // selectable item that carries href, an image gets href as its
                            // caption, and any other tag is handed back unread.
                            if (state == STATE_END) return;
                            // A closing tag is left for the skip after the loop.
                            advance(false);
                            if (state == STATE_PLAIN_TEXT) {
                                String anchor = readUntil('<');
                                if (anchor.length() > 0) {
                                    currentItem = new MenuItem2(href, null,
                                            BrowserPage.settings);
                                    currentItem.initSelected(anchor, props);
                                    addItem();
                                }
                                // The "</a>" after the text is left in the input; the calling loop
                                // consumes it later as a close tag.
                                return;
                            }
                            if (state == STATE_OPEN_TAG) {
                                if (currentChar() == 'i') {
                                    handleImage();
                                    currentItem.initCaption(href, props);
                                    return;
                                } else {
                                    // Moves the cursor back to the '<' so that the caller's
                                    // advance sees this tag again and handleTag parses it as a
                                    // normal element.
                                    rewindToTag('<');
                                    return;
                                }
                            }
                        } while (state != STATE_CLOSE_TAG);
                        // advance(false) left the cursor on the closing tag's name, so this
                        // consumes the rest of it, "a>".
                        skipUntil('>');
                        position++;
                        return;
                    }
                    return;
                } else if ((currentChar() == 'n') && (peekChar(1) == 'c')
                        && (peekChar(2) == 'h') && (peekChar(3) == 'o')
                        && (peekChar(4) == 'r')) {
                    // "anchor" element: its attributes are skipped, and its text, an optional
                    // image and a task child are gathered until "</an".
                    skipToTagEnd();
                    String anchor = "", href = null;
                    boolean hasImage = false;
                    // parsing link anchor and image
                    while (state != STATE_END) {
                        advance(false);
                        if (state == STATE_PLAIN_TEXT) {
                            // Text runs are concatenated, and readUntil has already dropped
                            // whitespace, so "Go <b/>Home" yields "GoHome".
                            anchor += readUntil('<');
                        } else if (state == STATE_OPEN_TAG) {
                            if (!hasImage && (currentChar() == 'i')
                                    && (peekChar(1) == 'm')
                                    && (peekChar(2) == 'g')) {
                                // Only the first img is taken; a second one reaches the else
                                // branch, which hands it back and ends the anchor.
                                handleImage();
                                hasImage = true;
                            } else if ((currentChar() == 'g')
                                    || (currentChar() == 'r')
                                    || ((currentChar() == 'p')
                                            && (peekChar(3) == 'v'))
                                    || (currentChar() == 'n')) {
                                // go, refresh, noop, and a 'p' name with 'v' as its fourth letter
                                // (prev) are tasks, and their encoded action becomes the link
                                // target. With several tasks, the last one wins.
                                href = readAction();
                            } else {
                                rewindToTag('<');
                                break;
                            }
                        } else if (state == STATE_CLOSE_TAG) {
                            // Only a close tag starting with "an" ends the anchor. Others, such as
                            // "</go>" left by a self-closed task, are skipped and the loop goes
                            // on.
                            if ((currentChar() == 'a') && (peekChar(1) == 'n')) {
                                skipToTagClose();
                                break;
                            }
                            skipToTagClose();
                        }
                    }
                    if (hasImage) {
                        // anchor is an icon
                        currentItem.initCaption(href, null);
                        // With an image, the collected text is discarded and the image item
                        // carries the link.
                        return;
                    }
                    // anchor is a button
                    if ((anchor != null) && (!anchor.equals(""))) {
                        // Without an image or text, no item is added and the task is lost.
                        currentItem = new MenuItem2(href, null,
                                BrowserPage.settings);
                        currentItem.initSelected(anchor, null);
                        addItem();
                    }
                    return;
                }
                break;

            case 't':
                position++;
                if ((currentChar() == 'i') && (peekChar(1) == 't')
                        && (peekChar(2) == 'l') && (peekChar(3) == 'e')) {
                    // "title" element: its first text becomes the deck label.
                    readTitle();
                    return;
                } else if ((currentChar() == 'a') && (peekChar(1) == 'b')
                        && (peekChar(2) == 'l') && (peekChar(3) == 'e')) {
                    // "table" is treated like br: the tag is skipped and one line break is added.
                    // Rows and cells are then parsed as ordinary content.
                    handleBreak();
                    return;
                } else if ((currentChar() == 'i') && (peekChar(1) == 'm')
                        && (peekChar(2) == 'e') && (peekChar(3) == 'r')) {
                    // "timer" sets deck.anchor from its value attribute.
                    handleTimer();
                    return;
                }
                break;

            case 's':
                position++;
                if ((currentChar() == 't') && (peekChar(1) == 'y')
                        && (peekChar(2) == 'l') && (peekChar(3) == 'e')) {
                    readStyleSheet();
                    System.gc(); // free memory used by CSS parser
                    return;
                } else if ((currentChar() == 'e') && (peekChar(1) == 'l')
                        && (peekChar(2) == 'e') && (peekChar(3) == 'c')
                        && (peekChar(4) == 't')) {
                    handleSelect();
                    return;
                } else if ((currentChar() == 'c') && (peekChar(1) == 'r')
                        && (peekChar(2) == 'i') && (peekChar(3) == 'p')
                        && (peekChar(4) == 't')) {
                    // no scripting
                    while (true) {
                        // Script content is skipped from '<' to '<' until a '<' followed, after
                        // optional whitespace, by '/'. So the first closing tag of any name ends
                        // the script.
                        skipUntil('<');
                        // Input ended inside the script; the skip and the increment below leave
                        // currentChar at -1, so the caller reaches STATE_END.
                        if (currentChar() == -1) {
                            skipUntil('>');
                            position++;
                            return;
                        }
                        position++;
                        skipWhitespace();
                        if (currentChar() == '/') {
                            skipUntil('>');
                            position++;
                            return;
                        }
                    }
                }
                break;

            case 'x':
                position++;
                // "x" must be followed by a non-letter to open a group.
                if (isNonLetter()) {
                    handleGroup();
                    return;
                }
                break;

            case 'h':
                position++;
                // Only h4 is handled. Other headings fall to the final skip, and their text is
                // read as plain text.
                if (currentChar() == '4') {
                    handleHeading();
                    return;
                }
                break;

            case 'o':
                // No position++ in this case, so the peek offsets 1 to 6 cover "nevent" after the
                // 'o' under the cursor.
                if ((peekChar(1) == 'n') && (peekChar(2) == 'e')
                        && (peekChar(3) == 'v') && (peekChar(4) == 'e')
                        && (peekChar(5) == 'n') && (peekChar(6) == 't')) {
                    handleOnEvent();
                    return;
                }
                break;

            case 'c':
                // As with 'o', the cursor stays on 'c' and the peeks cover "ard".
                if ((peekChar(1) == 'a') && (peekChar(2) == 'r')
                        && (peekChar(3) == 'd')) {
                    handleCard();
                    return;
                }
                break;

            case 'i':
                position++;
                if ((currentChar() == 'm') && (peekChar(1) == 'g')) {
                    handleImage();
                    return;
                } else if ((currentChar() == 'n') && (peekChar(1) == 'p')
                        && (peekChar(2) == 'u') && (peekChar(3) == 't')) {
                    handleInput();
                    return;
                }
                break;

            case 'f':
                position++;
                if ((currentChar() == 'o') && (peekChar(1) == 'r')
                        && (peekChar(2) == 'm')) {
                    handleForm();
                    return;
                }
                break;

            case 'p':
                position++;
                // "p" followed by a non-letter: the tag is skipped and a line break added. "</p>"
                // is ignored by every caller, so only the opening tag breaks lines.
                if (isNonLetter()) {
                    skipUntil('>');
                    position++;
                    addLineBreak();
                    return;
                }
                break;
        }
        // Unknown tags are skipped up to '>' and their content is parsed by the caller as usual.
        skipUntil('>');
        position++;
    }

    private void readTitle() {
        // With type -1 ("<title/>"), nothing is read.
        int type = readTagState();
        if (type >= 0) {
            do {
                // Close tags are consumed by advance(true) and skipped. The first text run
                // overwrites deck.label, and an open tag ends the search and is handed back.
                if (state == STATE_END) return;
                advance(true);
                if (state == STATE_PLAIN_TEXT) {
                    deck.label = readUntil('<');
                    return;
                }
            } while (state != STATE_OPEN_TAG);
            rewindToTag('<');
        }
    }

    private void handleGroup() {
        Declarations props = null;
        String id = null, title = null;
        int type = readTagState();
        // A self-closed "<x/>" adds nothing.
        if (type < 0) return;
        // The break goes into the current target before the group starts, so the toggle item
        // starts on a new line.
        addLineBreak();
        // parse attributes
        if (type > 0) {
            // Attributes are matched by first letter: 't' gives the title and 'i' the id. Only id
            // rules are looked up for groups.
            while (currentChar() != -1) {
                if (currentChar() == '>') {
                    position++;
                    break;
                } else if (currentChar() == 't') {
                    title = readAttributeValue();
                    continue;
                } else if (currentChar() == 'i') {
                    id = readAttributeValue();
                    continue;
                }
                skipAttribute();
            }
        }
        // pick matching style declarations for id
        if (attrTables != null) {
            if ((id != null) && (attrTables[1] != null)
                    && (attrTables[1].get(id) != null)) {
                props = (Declarations) attrTables[1].get(id);
            }
        }
        if ((title == null) || title.equals("")) title = "未知标题";
        // parse group contents
        nestedDeck = new TextMenu(Application.a.skinType);
        inNestedDeck = true;
        while (state != STATE_END) {
            advance(false);
            if (state == STATE_PLAIN_TEXT) {
                readText();
            } else if (state == STATE_OPEN_TAG) {
                if (currentChar() == 'x') {
                    rewindToTag('<');
                    break;
                }
                handleTag();
            } else if (state == STATE_CLOSE_TAG) {
                // advance(false) left the cursor just after "</", so the closing tag's name can be
                // checked here; only "</x" ends the group.
                skipWhitespace();
                if (currentChar() == 'x') {
                    skipUntil('>');
                    position++;
                    break;
                }
                skipUntil('>');
                position++;
            }
        }
        nestedDeck.trimItems();
        // inNestedDeck must be cleared before addItem, or the toggle item would be added to its
        // own nested deck.
        inNestedDeck = false;
        currentItem = new MenuItem2(null, null, BrowserPage.settings);
        currentItem.initToggle(null, title, props);
        // The toggle item takes the whole nested deck as its layout, and the field is then cleared
        // so later items go to deck.
        currentItem.layout = nestedDeck;
        nestedDeck = null;
        addItem();
    }

    private void handleForm() {
        String action = null, method = null;
        int type = readTagState();
        // A form needs attributes: "<form>" returns with its '>' consumed, and its inputs are then
        // parsed outside any form with postUrl null.
        if (type <= 0) return;
        addLineBreak();
        // parse attributes
        while (currentChar() != -1) {
            // "act" picks the action attribute and any name starting with 'm' is read as the
            // method.
            if (currentChar() == '>') {
                position++;
                break;
            } else if ((currentChar() == 'a') && (peekChar(1) == 'c')
                    && (peekChar(2) == 't')) {
                action = readAttributeValue();
                continue;
            } else if (currentChar() == 'm') {
                method = readAttributeValue();
                continue;
            }
            skipAttribute();
        }
        if (action == null) action = baseUrl;
        if (method == null) method = "post";
        postUrl = UrlUtil.resolveUrl(action, baseHost, basePath);
        if (method.startsWith("g")) {
            // get
            if (postUrl.indexOf('?') < 0) postUrl += "?";
        } else if (method.startsWith("p")) {
            // post
            postUrl = postUrl.concat("*post|"); // special marker for input
        }
        // parse form elements and append parameters
        while (state != STATE_END) {
            // advance(false) leaves close tags unread, so "</form" can be recognized. Every other
            // close tag is skipped here.
            advance(false);
            if (state == STATE_PLAIN_TEXT) {
                readText();
            } else if (state == STATE_OPEN_TAG) {
                if ((currentChar() == 'i') && (peekChar(1) == 'n')
                        && (peekChar(2) == 'p') && (peekChar(3) == 'u')
                        && (peekChar(4) == 't')) {
                    // Inputs appended here see postUrl set, so they add their fields to it.
                    handleInput();
                } else if ((currentChar() == 't') && (peekChar(1) == 'e')
                        && (peekChar(2) == 'x') && (peekChar(3) == 't')
                        && (peekChar(4) == 'A') && (peekChar(5) == 'r')
                        && (peekChar(6) == 'e') && (peekChar(7) == 'a')) {
                    // Only the exact spelling "textArea" is recognized. A lowercase "textarea"
                    // goes to handleTag, which skips it as unknown.
                    handleTextArea();
                    // handleTextArea stops at the '<' of the closing tag; after advance-free
                    // skipping, this consumes that whole tag.
                    skipUntil('>');
                    position++;
                } else {
                    handleTag();
                }
            } else if (state == STATE_CLOSE_TAG) {
                skipWhitespace();
                if ((currentChar() == 'f') && (peekChar(1) == 'o')
                        && (peekChar(2) == 'r') && (peekChar(3) == 'm')) {
                    skipUntil('>');
                    position++;
                    break;
                }
                skipUntil('>');
                position++;
            }
        }
        // submit
        if (pendingItem != null) {
            // Fields that follow the submit button in the form are now part of the URL the button
            // carries.
            pendingItem.title = postUrl;
            pendingItem = null;
        }
        // Cleared so that inputs after the form become standalone editors.
        postUrl = null;
    }

    private void handleInput() {
        String name = null, value = null, type = null;
        int size = 50;
        // parse attributes
        int type0 = readTagState();
        // "<input>" and "<input/>" add nothing.
        if (type0 <= 0) return;
        while (currentChar() != -1) {
            if (currentChar() == '>') {
                position++;
                break;
            } else if (currentChar() == '/') {
                position++;
                skipWhitespace();
                position++;
                break;
            } else if (currentChar() == 's') {
                String v;
                // Only "si…" names set the size, and a bad number keeps 50. Other names starting
                // with 's' skip the continue and reach skipAttribute below.
                if (peekChar(1) == 'i') {
                    if ((v = readAttributeValue()) != null) {
                        try {
                            size = Integer.parseInt(v);
                        } catch (Exception dummy) {
                        }
                    }
                    continue;
                }
            } else if (currentChar() == 'n') {
                name = readAttributeValue();
                continue;
            } else if (currentChar() == 'v') {
                value = readAttributeValue();
                continue;
            } else if ((currentChar() == 't') && (peekChar(1) == 'y')) {
                type = readAttributeValue();
                // These types are not supported: the rest of the tag is skipped and no item is
                // added. The comparison is case-sensitive.
                if ((type.equals("file")) || (type.equals("checkbox"))
                        || (type.equals("radio")) || (type.equals("button"))
                        || (type.equals("image")) || (type.equals("reset"))) {
                    skipUntil('>');
                    position++;
                    return;
                }
                continue;
            }
            skipAttribute();
        }
        if (name == null) name = "";
        if (value == null) value = "";
        if (type == null) type = "text";
        if (postUrl != null) { // put data into post url
            if (type.startsWith("t") || type.startsWith("p")) {
                if (postUrl.endsWith("?") || postUrl.endsWith("|")) {
                    postUrl = postUrl.concat(name).concat("=").concat("$(")
                            .concat(name).concat(")");
                } else {
                    postUrl = postUrl.concat("&").concat(name).concat("=")
                            .concat("$(").concat(name).concat(")");
                }
            } else if (type.startsWith("h")) { // hidden field
                // Hidden fields append their literal value and add no item.
                if (postUrl.endsWith("?") || postUrl.endsWith("|")) {
                    postUrl = postUrl.concat(name).concat("=").concat(value);
                } else {
                    postUrl = postUrl.concat("&").concat(name).concat("=")
                            .concat(value);
                }
                return;
            } else if (type.startsWith("s")) { // submit button
                // The submit button carries postUrl as it is now; handleForm later replaces it
                // through pendingItem.
                currentItem = new MenuItem2(postUrl, null, BrowserPage.settings);
                currentItem.initButton(value, null);
                pendingItem = currentItem;
                addItem();
                return;
            }
        }
        // add editor element
        currentItem = new MenuItem2(name, type, BrowserPage.settings);
        currentItem.subtitle = value;
        currentItem.initDialog(value, null);
        // The width is size times the width of one '正' in the text font, so size 10 means ten such
        // character widths.
        currentItem.setSize(size * BrowserScreen.textFont.charWidth('正'), -1);
        addItem();
    }

    private void handleTextArea() {
        int type = readTagState();
        if (type <= 0) return;
        // parse attributes
        String name = null;
        // Only the name attribute is kept; any name starting with 'n' counts.
        while (currentChar() != -1) {
            if (currentChar() == '>') {
                position++;
                break;
            } else if (currentChar() == '/') {
                position++;
                skipWhitespace();
                position++;
                break;
            } else if (currentChar() == 'n') {
                name = readAttributeValue();
                continue;
            }
            skipAttribute();
        }
        if (name == null) name = "";
        // read default value
        String value = readUntil('<');
        // put data into post url
        if (postUrl.endsWith("?") || postUrl.endsWith("|")) {
            // postUrl is dereferenced without a check; handleForm's loop, the only caller, sets it
            // first.
            postUrl = postUrl.concat(name).concat("=").concat("$(").concat(name)
                    .concat(")");
        } else {
            postUrl = postUrl.concat("&").concat(name).concat("=").concat("$(")
                    .concat(name).concat(")");
        }
        // add editor element
        currentItem = new MenuItem2(name, null, BrowserPage.settings);
        currentItem.subtitle = value;
        currentItem.initHeader(value, null);
        addItem();
    }

    /**
     * Without parseStyles, the style body is skipped up to the first closing tag. With it, the
     * body goes to StyleSheetParser and replaces attrTables, so only the last style block takes effect.
     */
    private void readStyleSheet() {
        // Consumes the rest of the opening style tag and the whitespace after it.
        skipUntil('>');
        position++;
        skipWhitespace();
        if (!parseStyles) {
            // skip style contents up to the closing tag
            while (currentChar() != -1) {
                // Jumps from '<' to '<' and stops at the first '<' followed directly by '/'.
                // Unlike the script skip, no whitespace is allowed between them.
                skipUntil('<');
                position++;
                while (currentChar() != -1) {
                    if (currentChar() == '/') {
                        skipUntil('>');
                        position++;
                        return;
                    }
                    skipUntil('<');
                    position++;
                }
            }
            return;
        }
        // collect style text and hand it to the CSS parser
        StringBuffer buffer = new StringBuffer();
        // readUntil drops whitespace, so "a { color: red }" is collected as "a{color:red}".
        while (currentChar() != -1) {
            buffer.append(readUntil('<'));
            position++;
            skipWhitespace();
            if (currentChar() == '/') {
                break;
            }
            // A '<' that does not start a closing tag is put back into the text.
            buffer.append('<');
        }
        // Consumes the rest of the closing style tag.
        skipUntil('>');
        position++;
        char[] css = null;
        if (buffer.length() > 0) {
            css = buffer.toString().toCharArray();
        }
        // An empty style block leaves attrTables as it was.
        if (css == null) {
            return;
        }
        attrTables = new StyleSheetParser().parse(css);
    }

    private void handleHeading() {
        Declarations props = null;
        // parse attributes
        String id = null, cls = null;
        int type = readTagState();
        // "<h4/>" adds nothing.
        if (type < 0) return;
        if (type > 0) {
            // Attributes are matched by first letter: 'i' gives the id and 'c' the class.
            while (currentChar() != -1) {
                if (currentChar() == '>') {
                    position++;
                    break;
                } else if (currentChar() == 'i') {
                    id = readAttributeValue();
                    continue;
                } else if (currentChar() == 'c') {
                    cls = readAttributeValue();
                    continue;
                }
                skipAttribute();
            }
        }
        // pick matching style declarations for tag, class or id
        if (attrTables != null) {
            // Same precedence as for anchors: id beats class, class beats the "h4" tag rule.
            if ((attrTables[0] != null) && (attrTables[0].get("h4") != null)) {
                props = (Declarations) attrTables[0].get("h4");
            }
            if ((cls != null) && (attrTables[2] != null)
                    && (attrTables[2].get(cls) != null)) {
                props = (Declarations) attrTables[2].get(cls);
            }
            if ((id != null) && (attrTables[1] != null)
                    && (attrTables[1].get(id) != null)) {
                props = (Declarations) attrTables[1].get(id);
            }
        }
        // get menu item contents
        while (state != STATE_END) {
            // The first text becomes one styled menu item. An open tag first is handed back with
            // no item, and a close tag first ends without one.
            advance(true);
            if (state == STATE_PLAIN_TEXT) {
                String menuItemText = readUntil('<');
                if (menuItemText.length() > 0) {
                    currentItem = new MenuItem2(null, null, BrowserPage.settings);
                    currentItem.initMenu(menuItemText, props);
                    addItem();
                }
                break;
            } else if (state == STATE_OPEN_TAG) {
                rewindToTag('<');
                return;
            } else if (state == STATE_CLOSE_TAG) {
                break;
            }
        }
    }

    private void handleImage() {
        String source = null, alt = null;
        int type = readTagState();
        // "<img>" without attributes adds no item, and currentItem keeps its previous value.
        if (type <= 0) return;
        // parse attributes
        while (currentChar() != -1) {
            // Attributes are matched by first letter, so the last one starting with 's' gives the
            // URL and the last one starting with 'a' gives the alt text.
            if (currentChar() == '>') {
                position++;
                break;
            } else if (currentChar() == '/') {
                position++;
                skipWhitespace();
                position++;
                break;
            } else if (currentChar() == 's') {
                source = UrlUtil.resolveUrl(readAttributeValue(), baseHost,
                        basePath);
                continue;
            } else if (currentChar() == 'a') {
                alt = readAttributeValue();
                continue;
            }
            skipAttribute();
        }
        // add item to UI
        currentItem = new MenuItem2(null, source, BrowserPage.settings);
        // The resolved image URL goes in as the second constructor argument, and the alt text as
        // the third argument to initImageText.
        currentItem.initImageText(null, null, alt, null);
        addItem();
    }

    // attributes and values parsing
    private void advance(boolean consumeEndTag) {
        // Whitespace before a token is skipped. The comment, CDATA, declaration and
        // processing-instruction branches return from inside the loop with STATE_UNKNOWN, so
        // callers call advance again from their own loops.
        do {
            skipWhitespace();
            switch (currentChar()) {
                case -1:
                    state = STATE_END;
                    break;
                case '<': {
                    position++;
                    skipWhitespace();
                    switch (currentChar()) {
                        case -1:
                            state = STATE_END;
                            break;
                        case '/':
                            position++;
                            skipWhitespace();
                            // With consumeEndTag set, the rest of the close tag is consumed.
                            // Without it, position stays on the closing tag's name so handleGroup,
                            // handleForm and the anchor loop can check which element ended.
                            if (consumeEndTag) skipToTagClose();
                            // Set only after the optional consumption above, so callers always
                            // find the cursor either after the close tag or on its name.
                            state = STATE_CLOSE_TAG;
                            return;
                        case '!':
                            position++;
                            switch (currentChar()) {
                                case '-':
                                    // <!-- comment -->
                                    position++;
                                    // Skips "-" plus the character after it, which is expected to
                                    // be the second dash.
                                    position++;
                                    close:
                                    while (currentChar() != -1) {
                                        // Runs of dashes are counted; two or more followed by '>'
                                        // end the comment. So a single "-" inside the text does
                                        // not end it, while "--->" does.
                                        skipUntil('-');
                                        int c = 0;
                                        while (currentChar() == '-') {
                                            c++;
                                            position++;
                                        }
                                        if ((c >= 2) && (currentChar() == '>')) {
                                            position++;
                                            break close;
                                        }
                                    }
                                    state = STATE_UNKNOWN;
                                    return;
                                case '[':
                                    // <![CDATA[]]>
                                    close:
                                    while (currentChar() != -1) {
                                        // CDATA content is dropped, not emitted as text. Two or
                                        // more ']' followed by '>' end the section.
                                        if (currentChar() == ']') {
                                            int c = 0;
                                            while (currentChar() == ']') {
                                                position++;
                                                c++;
                                            }
                                            if ((c >= 2) && (currentChar() == '>')) {
                                                position++;
                                                break close;
                                            }
                                        }
                                        position++;
                                    }
                                    state = STATE_UNKNOWN;
                                    return;
                                default:
                                    // unknown <!....> tag
                                    skipUntil('>');
                                    // Other "<!" forms, such as a doctype, are skipped up to the
                                    // next '>'.
                                    position++;
                            }
                            state = STATE_UNKNOWN;
                            return;
                        case '?':
                            // <?...?> tag
                            position++;
                            // Skips to the first '?' and then to the next '>'.
                            skipUntil('?');
                            skipUntil('>');
                            position++;
                            state = STATE_UNKNOWN;
                            return;
                    }
                    // Anything else after '<' is an element, and the cursor stays on the first
                    // character of its name.
                    state = STATE_OPEN_TAG;
                    break;
                }
                default:
                    // The cursor stays on the first text character, so readUntil can read from it.
                    state = STATE_PLAIN_TEXT;
                    break;
            }
        } while (state == STATE_UNKNOWN);
    }

    private void handleBreak() {
        // Used for br and table: the tag, with any attributes, is skipped.
        skipToTagEnd();
        addLineBreak();
    }

    private String readAction() {
        String result = null;
        // The action is encoded as a string: "url*method" plus parameters for go, "@prev",
        // "@refresh", or "@no" for noop and any other name.
        switch (currentChar()) {
            case 'g': // <go>
            {
                // Attributes are matched by first letter: 'h' gives the URL (resolved) and 'm' the
                // lowercased method.
                skipName();
                skipWhitespace();
                String url = null, method = null;
                boolean closed = false;
                while (currentChar() != -1) {
                    if (currentChar() == 'h') {
                        url = UrlUtil.resolveUrl(readAttributeValue(), baseHost,
                                basePath);
                    } else if (currentChar() == 'm') {
                        method = readAttributeValue().toLowerCase();
                    } else if (currentChar() == '>') {
                        position++;
                        break;
                    } else if (currentChar() == '/') {
                        closed = true;
                        position++;
                        skipWhitespace();
                        position++;
                        break;
                    } else {
                        skipAttribute();
                    }
                    skipWhitespace();
                }
                if (url == null) url = baseUrl;
                if ((method != null) && (method.equals("post"))) {
                    method = "post";
                }
                result = url + "*" + method;
                // Only a non-self-closed go has children. readQueryParams reads them and, through
                // advance(true), consumes "</go>".
                if (!closed) result += readQueryParams();
                break;
            }
            case 'p': // <prev
            {
                skipName();
                skipWhitespace();
                boolean closed = false;
                if (currentChar() == '/') {
                    closed = true;
                    position++;
                    skipWhitespace();
                }
                // Steps over the '>' of "<prev>" or of "/>".
                position++;
                result = "@prev";
                if (!closed) result += readQueryParams();
                break;
            }
            case 'r': // <refresh
            {
                skipName();
                skipWhitespace();
                boolean closed = false;
                if (currentChar() == '/') {
                    closed = true;
                    position++;
                    skipWhitespace();
                }
                position++;
                if (closed) {
                    result = "@refresh";
                } else {
                    // A refresh with child tags reads and drops them.
                    readQueryParams();
                    result = "@refresh";
                }
                break;
            }
            case 'n': // <noop
            {
                // After the name, this steps over '/' and '>' of "<noop/>". The missing break lets
                // the case fall through to the default, so the result is "@no".
                skipName();
                position++;
                skipWhitespace();
                position++;
            }
            default:
                result = "@no";
        }
        return result;
    }

    private String readQueryParams() {
        String postfields = null, setvars = null;
        while (state != STATE_END) {
            // With consumeEndTag set, the action's own closing tag is consumed here.
            advance(true);
            // Text or a closing tag ends the list; with consumeEndTag set, the action's own closing
            // tag is consumed here.
            if (state != STATE_OPEN_TAG) break;
            // Set by branches that hand a tag back; the switch's break alone cannot end the while
            // loop.
            boolean exit = false;
            switch (currentChar()) {
                case 'p':
                    if ((peekChar(1) == 'o') && (peekChar(2) == 's')
                            && (peekChar(3) == 't') && (peekChar(4) == 'f')
                            && (peekChar(5) == 'i') && (peekChar(6) == 'e')
                            && (peekChar(7) == 'l') && (peekChar(8) == 'd')) {
                        // Each postfield adds "name=value&". The leading "|" is added only once,
                        // before the first field.
                        if (postfields == null) postfields = "|";
                        postfields += readParam() + "&";
                    }
                    break;
                case 's':
                    // Only "setvar" is accepted; another 's' tag is handed back and ends the list.
                    if (!((peekChar(1) == 'e') && (peekChar(2) == 't')
                            && (peekChar(3) == 'v') && (peekChar(4) == 'a')
                            && (peekChar(5) == 'r'))) {
                        exit = true;
                        rewindToTag('<');
                        break;
                    }
                    if (setvars == null) setvars = "^";
                    setvars = setvars.concat(readParam() + "&");
                    break;
                default:
                    rewindToTag('<');
                    exit = true;
                    break;
            }
            if (exit) break;
        }
        // The trailing '&' is removed from each part. Postfields a=1 and setvar v=x give "|a=1" +
        // "^v=x" = "|a=1^v=x", and an empty list gives "".
        String pf = "", sv = "";
        if ((postfields != null) && (postfields.endsWith("&"))) {
            pf = postfields.substring(0, postfields.length() - 1);
        }
        if ((setvars != null) && (setvars.endsWith("&"))) {
            sv = setvars.substring(0, setvars.length() - 1);
        }
        return pf + sv;
    }

    private String readParam() {
        // Attributes are matched by first letter: 'n' gives the name and 'v' the value. The loop
        // ends after "/>" or ">".
        skipName();
        skipWhitespace();
        String name = null, value = null;
        while (currentChar() >= 0) {
            if (currentChar() == '/') {
                position++;
                skipWhitespace();
                position++;
                break;
            } else if (currentChar() == '>') {
                position++;
                break;
            } else if (currentChar() == 'n') {
                name = readAttributeValue();
            } else if (currentChar() == 'v') {
                value = readAttributeValue();
            } else {
                skipAttribute();
            }
            skipWhitespace();
        }
        if (name == null) name = "";
        if (value == null) value = "";
        // Values containing '$' are kept unencoded, so $(name) references like those handleInput
        // writes survive.
        if (value.indexOf("$") == -1) value = UrlUtil.encodeValue(value);
        return name + "=" + value;
    }

    private void handleDo() {
        String action = null, name = null;
        int type = readTagState();
        // "<do/>" adds nothing.
        if (type < 0) return;
        if (type > 0) {
            while (currentChar() != -1) {
                // Any attribute starting with 'l' gives the label. A self-closing do returns here
                // without adding a button.
                if (currentChar() == 'l') {
                    name = readAttributeValue();
                } else if (currentChar() == '/') {
                    position++;
                    skipWhitespace();
                    position++;
                    return;
                } else if (currentChar() == '>') {
                    position++;
                    break;
                } else {
                    skipAttribute();
                }
                skipWhitespace();
            }
        }
        if (name == null) name = "OK";
        while (state != STATE_END) {
            // The first task child gives the action, and close tags met on the way are consumed.
            // Any other tag is handed back, and text ends the search without a task.
            advance(true);
            if (state == STATE_OPEN_TAG) {
                if ((currentChar() == 'g')
                        || ((currentChar() == 'p') && (peekChar(3) == 'v'))
                        || (currentChar() == 'r')) {
                    action = readAction();
                } else {
                    rewindToTag('<');
                }
                break;
            } else if (state == STATE_PLAIN_TEXT) {
                break;
            }
        }
        // Without a task, the button's action is "@refresh".
        if (action == null) action = "@refresh";
        // The button is framed by line breaks.
        addLineBreak();
        currentItem = new MenuItem2(action, null, BrowserPage.settings);
        currentItem.initButton(name, null);
        addItem();
        addLineBreak();
    }

    private void handleSelect() {
        String value = null, name = null;
        String[][] options = null;
        int type = readTagState();
        // "<select/>" adds nothing.
        if (type < 0) return;
        if (type > 0) {
            while (currentChar() != -1) {
                if (currentChar() == '/') {
                    position++;
                    skipWhitespace();
                    position++;
                    return;
                } else if (currentChar() == '>') {
                    position++;
                    break;
                } else if (currentChar() == 'n') {
                    name = readAttributeValue();
                } else if (currentChar() == 'v') {
                    value = readAttributeValue();
                } else if (currentChar() == 'm') {
                    // A "multiple" value starting with 't' gives a placeholder item and returns.
                    // The options then remain in the input and are parsed as ordinary content.
                    if (readAttributeValue().startsWith("t")) {
                        // multiple selection is shown as a placeholder
                        currentItem = new MenuItem2(null, null, BrowserPage.settings);
                        currentItem.initPlain("@@@@@@@@@@@@@@@@@", null);
                        addItem();
                        return;
                    }
                } else {
                    skipAttribute();
                }
                skipWhitespace();
            }
        }
        // get options
        optionLoop:
        while (state != STATE_END) {
            // Inside, close tags are consumed and skipped. Text, or any tag other than optgroup or
            // option, ends the options; such a tag is handed back.
            advance(true);
            if (state == STATE_OPEN_TAG) {
                if (currentChar() == 'o') {
                    // Steps over "opt", so the next character tells "optgroup" ('g') from "option"
                    // ('i').
                    position += 3;
                    if (currentChar() == 'g') {
                        // <optgroup>
                        position += 5;
                        // The cursor is just past "optgroup". Its attributes are skipped, and its
                        // options are read as if the group were not there.
                        skipToTagClose();
                        continue;
                    } else if (currentChar() == 'i') {
                        // <option
                        String val = null, url = null;
                        // text starts as "" so the runs can be joined with +=; it is never null.
                        String text = "";
                        int stt = readTagState();
                        if (stt < 0) continue;
                        if (stt > 0) {
                            while (currentChar() != -1) {
                                // Attributes are matched by first letter: 'v' gives the value and
                                // 'o' the onpick URL. A self-closed option is dropped.
                                if (currentChar() == 'v') {
                                    val = readAttributeValue();
                                } else if (currentChar() == 'o') {
                                    url = readAttributeValue();
                                } else if (currentChar() == '/') {
                                    position++;
                                    skipWhitespace();
                                    position++;
                                    continue optionLoop;
                                } else if (currentChar() == '>') {
                                    position++;
                                    break;
                                } else {
                                    skipAttribute();
                                }
                                skipWhitespace();
                            }
                        }
                        while (state != STATE_END) {
                            advance(true);
                            if (state == STATE_PLAIN_TEXT) {
                                // Text runs up to the option's close tag or the next open tag are
                                // joined.
                                text += readUntil('<');
                            } else if (state == STATE_OPEN_TAG) {
                                rewindToTag('<');
                                break;
                            } else if (state == STATE_CLOSE_TAG) {
                                break;
                            }
                        }
                        if (val == null) val = "";
                        if (text == null) text = "";
                        String[] item;
                        // Each option is {value, text, resolved onpick URL or null}.
                        if (url == null) {
                            item = new String[] { val, text, null };
                        } else {
                            item = new String[] { val, text,
                                    UrlUtil.resolveUrl(url, baseHost, basePath) };
                        }
                        if (item != null) {
                            if (options == null) {
                                options = new String[1][];
                                options[0] = item;
                            } else {
                                // The array grows by one per option, copying the earlier entries
                                // each time.
                                String[][] tmp = new String[options.length + 1][];
                                System.arraycopy(options, 0, tmp, 0,
                                        options.length);
                                options = tmp;
                                options[options.length - 1] = item;
                            }
                        }
                        continue;
                    } else {
                        rewindToTag('<');
                    }
                } else {
                    rewindToTag('<');
                }
            } else if (state != STATE_PLAIN_TEXT) {
                continue;
            }
            break;
        }
        // Without a name or any options, no item is added.
        if ((name == null) || (options == null)) return;
        if (value == null) value = "";
        int selected = -1;
        // The first option whose value equals the select's value is chosen, else the first option.
        // With values "a" and "b" and value="b", selected is 1.
        for (int i = 0; i < options.length; i++) {
            if (options[i][0].equals(value)) {
                selected = i;
                break;
            }
        }
        if (selected < 0) selected = 0;
        String sv = options[selected][0];
        String st = options[selected][1];
        // encode options as value*text*url*# entries terminated by "over"
        String entry = "";
        // Options (a, Apple, none) and (b, Banana, U) give "a*Apple*null*#b*Banana*U*#over".
        for (int i = 0; i < options.length; i++) {
            entry += options[i][0] + "*";
            entry += options[i][1] + "*";
            if (options[i][2] != null) {
                entry += options[i][2] + "*";
            } else {
                entry += "null*";
            }
            entry += "#";
        }
        entry += "over";
        // The item shows the chosen option's text, keeps its value as the subtitle, and is as wide
        // as that text.
        currentItem = new MenuItem2(name, entry, BrowserPage.settings);
        currentItem.initTab(st, null);
        currentItem.subtitle = sv;
        currentItem.setSize(BrowserScreen.textFont.stringWidth(st), -1);
        addItem();
    }

    private void handleTimer() {
        // parse attributes
        int type = readTagState();
        // "<timer>" and "<timer/>" leave deck.anchor unchanged.
        if (type < 0) return;
        if (type > 0) {
            while (currentChar() != -1) {
                // Any attribute starting with 'v' sets deck.anchor.
                if (currentChar() == 'v') {
                    try {
                        // A non-numeric value gives 0, since parseInt throws on bad text.
                        deck.anchor = Integer.parseInt(readAttributeValue());
                    } catch (Exception e) {
                        deck.anchor = 0;
                    }
                } else if (currentChar() == '>') {
                    position++;
                    return;
                } else if (currentChar() == '/') {
                    position++;
                    skipWhitespace();
                    position++;
                    return;
                } else {
                    skipAttribute();
                }
                skipWhitespace();
            }
        }
    }

    private void handleCard() {
        int type = readTagState();
        // A card without attributes adds nothing.
        if (type <= 0) return;
        // parse attributes
        while (currentChar() != -1) {
            if (currentChar() == 'i') {
                String cardname = readAttributeValue();
                // A non-empty id adds an empty item named "#" plus the id. The card's content is
                // parsed afterwards by the caller as ordinary content.
                if (cardname.length() > 0) {
                    String item = "#" + cardname;
                    currentItem = new MenuItem2(item, null, BrowserPage.settings);
                    currentItem.initEmpty();
                    addItem();
                }
            } else if (currentChar() == 't') {
                // the first card's title names the page
                String title = readAttributeValue();
                // deck.label is set only while it is still null; a later title element, in
                // contrast, overwrites it.
                if (deck.label == null) deck.label = title;
            } else if (currentChar() == 'o') {
                // Skipping "on" lands on the 't' of ontimer (code 10, URL resolved). Otherwise 5
                // more characters reach the 'f' of onenterforward (20) or the 'b' of
                // onenterbackward (30); all three URLs are resolved.
                position += 2;
                // The three event codes 10, 20 and 30 are the same ones handleOnEvent uses.
                if (currentChar() == 't') {
                    deck.addShortcut(10, UrlUtil.resolveUrl(readAttributeValue(),
                            baseHost, basePath)); // add link to options
                } else {
                    position += 5;
                    if (currentChar() == 'f') {
                        deck.addShortcut(20, UrlUtil.resolveUrl(readAttributeValue(), baseHost, basePath));
                    } else if (currentChar() == 'b') {
                        deck.addShortcut(30, UrlUtil.resolveUrl(readAttributeValue(), baseHost, basePath));
                    } else {
                        skipAttribute();
                    }
                }
            } else if (currentChar() == '/') {
                position++;
                skipWhitespace();
                position++;
                break;
            } else if (currentChar() == '>') {
                position++;
                break;
            } else {
                skipAttribute();
            }
            skipWhitespace();
        }
    }

    private void handleOnEvent() {
        int type = readTagState();
        if (type < 0) return;
        int n = 0;
        if (type > 0) {
            while (currentChar() != -1) {
                // Only the type attribute is read. "ont…" gives 10, "onenterf…" gives 20, and any
                // other value 30; without a type, n stays 0.
                if (currentChar() == 't') {
                    String v = readAttributeValue();
                    if (v.startsWith("ont")) {
                        n = 10;
                    } else if (v.startsWith("onenterf")) {
                        n = 20;
                    } else {
                        n = 30;
                    }
                } else if (currentChar() == '>') {
                    position++;
                    break;
                } else if (currentChar() == '/') {
                    position++;
                    skipWhitespace();
                    position++;
                    return;
                } else {
                    skipAttribute();
                }
                skipWhitespace();
            }
        }
        while (state != STATE_END) {
            // Each task child adds a shortcut under code n. Close tags are consumed and skipped,
            // another tag is handed back, and text ends the loop.
            advance(true);
            if (state == STATE_OPEN_TAG) {
                if ((currentChar() == 'g')
                        || ((currentChar() == 'p') && (peekChar(3) == 'v'))
                        || (currentChar() == 'r')) {
                    deck.addShortcut(n, readAction());
                } else {
                    rewindToTag('<');
                    return;
                }
            } else if (state == STATE_PLAIN_TEXT) {
                break;
            }
        }
    }

    // parser utilities

    private boolean skipToTagEnd() {
        // Returns true for "/>" or end of input and false for '>'; in both cases the whole tag is
        // consumed.
        skipName();
        skipWhitespace();
        if (currentChar() == '/') {
            position++;
            skipWhitespace();
            position++;
            return true;
        } else if (currentChar() == '>') {
            position++;
            return false;
        }
        while (currentChar() != -1) {
            if (currentChar() == '/') {
                position++;
                skipWhitespace();
                position++;
                return true;
            } else if (currentChar() == '>') {
                position++;
                return false;
            } else {
                skipAttribute();
            }
            skipWhitespace();
        }
        return true;
    }

    private int readTagState() {
        // Returns -1 at end of input or for "/>" (consumed), 0 when '>' follows the name
        // (consumed), and 1 with the cursor on the first attribute. For example, "<br/>" gives -1,
        // "<p>" 0 and "<a href=x>" 1.
        skipName();
        skipWhitespace();
        int c = currentChar();
        if (c == -1) return -1;
        if (c == '/') {
            position++;
            skipWhitespace();
            position++;
            return -1;
        } else if (c == '>') {
            position++;
            return 0;
        }
        return 1;
    }

    private void rewindToTag(int what) {
        // Moves the cursor back onto the nearest '<' before it, so that the next advance reads
        // that tag again.
        while (currentChar() != '<') {
            position--;
            if (currentChar() < 0) return;
        }
    }

    private void skipToTagClose() {
        // Leaves the cursor just past the next '>'.
        skipUntil('>');
        position++;
    }

    /**
     * A quoted value runs to its closing quote, which is consumed with the whitespace after it. An
     * unquoted value runs up to whitespace or '>'.
     */
    private String readAttributeValue() {
        String value = null;
        // The attribute name is skipped by moving to the next '='.
        skipUntil('=');
        position++;
        skipWhitespace();
        if (currentChar() == '"') {
            position++;
            // A quoted value goes through readUntil, so href="a&amp;b" gives "a&b" and whitespace
            // inside the quotes is dropped.
            value = readUntil('"');
        } else if (currentChar() == '\'') {
            position++;
            value = readUntil('\'');
        } else {
            int start = position;
            while (currentChar() > 32 && currentChar() != '>') position++;
            // An unquoted value is taken raw, with no entity decoding.
            value = new String(source, start, position - start);
            skipWhitespace();
            return value;
        }
        // Steps over the closing quote.
        position++;
        skipWhitespace();
        return value;
    }

    private void skipWhitespace() {
        int c = currentChar();
        // Whitespace here means codes 0 to 32 and 127.
        while ((c >= 0 && c <= 32 || c == 127)) {
            position++;
            c = currentChar();
        }
    }

    private void skipUntil(int c) {
        int ch = currentChar();
        // Stops on c without consuming it, or at end of input; callers step over c themselves.
        while (ch != c && ch != -1) {
            position++;
            ch = currentChar();
        }
    }

    private String readUntil(int c) {
        // Reads up to, but not including, c. Whitespace is dropped rather than appended, and
        // entities are decoded, so "a &lt; b" gives "a<b" and "New York" gives "NewYork".
        StringBuffer string = new StringBuffer();
        int ch;
        while ((ch = currentChar()) != c && ch >= 0) {
            while ((ch >= 0 && ch <= 32 || ch == 127) && ch != c) {
                position++;
                ch = currentChar();
            }
            // Whitespace at the end of the text does not get past this check.
            if (ch < 0 || ch == c) return string.toString();
            if (ch == '&') {
                position++;
                // read and parse &name+; &#number+; &#xhex+;
                int type = 0;
                // type 0 is a named entity, -1 a decimal reference and 1 a hex reference.
                if (currentChar() == '#') {
                    position++;
                    type = -1;
                    if (currentChar() == 'x') {
                        position++;
                        type = 1;
                    }
                }
                decodeEntity(type, c, string);
            } else {
                string.append((char) ch);
                position++;
            }
        }
        return string.toString();
    }

    private void decodeEntity(int type, int c, StringBuffer string) {
        // read entity encoding
        int n = 0;
        // The entity name runs to ';', '=', the stop character c or end of input. So in text
        // "a=1&b=2", "&b" stops at '=' and is kept literally.
        while (currentChar() >= 0 && (currentChar() != c)
                && (currentChar() != '=') && (currentChar() != ';')) {
            n++;
            position++;
        }
        String tmp = null;
        switch (type) {
            case -1:
                tmp = "&#";
                break;
            case 0:
                tmp = "&";
                break;
            case 1:
                tmp = "&#x";
                break;
        }
        // Nothing after the prefix: only the prefix is emitted, and the following character is
        // read normally.
        if (n < 1) {
            string.append(tmp);
            return;
        }
        String e = new String(source, position - n, n);
        // Without a closing ';' the text is kept as written, e.g. "&amp" stays "&amp".
        if (currentChar() != ';') {
            string.append(tmp);
            string.append(e);
            return;
        }
        position++;
        // Named entities match by prefix only: "am" gives '&', "ap" an apostrophe, "n" a space,
        // "q" '"', "g" '>' and "l" '<'. So "&nbsp;" and "&ndash;" both become a space.
        if (type == 0) {
            // Named entities are matched by prefix only, so "&nbsp;" and "&ndash;" both become a
            // space. Unmatched names are emitted again with their ';'.
            if (e.startsWith("am")) {
                string.append("&");
            } else if (e.startsWith("ap")) {
                string.append("\'");
            } else if (e.startsWith("n")) {
                string.append(" ");
            } else if (e.startsWith("q")) {
                string.append("\"");
            } else if (e.startsWith("g")) {
                string.append(">");
            } else if (e.startsWith("l")) {
                string.append("<");
            } else {
                string.append(tmp);
                string.append(e);
                string.append(";");
            }
        } else {
            try {
                // "&#65;" parses base 10 and "&#x41;" base 16, both giving 'A'. A code above
                // 0xFFFF becomes a surrogate pair.
                int v = Integer.parseInt(e, type > 0 ? 16 : 10);
                // For v = 0x1F600, the high unit is 0xD7C0 + 0x7D = 0xD83D and the low unit is
                // 0xDC00 | 0x200 = 0xDE00.
                if (v > 0xFFFF) {
                    string.append((char) (0xD7C0 + (v >> 10)));
                    v = 0xDC00 | v & 0x3FF;
                }
                string.append((char) v);
            } catch (Exception cc) {
                // A bad number such as "&#zz;" is emitted as written.
                string.append(tmp);
                string.append(e);
                string.append(";");
            }
        }
    }

    private void skipName() {
        int ch = currentChar();
        // A name ends at whitespace, '/', '>', any code of 127 or above, or end of input.
        while (ch < 127 && ch > 32 && ch != '/' && ch != '>') {
            position++;
            ch = currentChar();
        }
    }

    private int currentChar() {
        // -1 marks the end of the input for every scanning loop.
        if (position < length) { return source[position]; }
        return -1;
    }

    private int peekChar(int in) {
        if (position + in < length) { return source[position + in]; }
        return -1;
    }

    private boolean isNonLetter() {
        // Only lowercase a to z count as letters, so "<a>" and "<a href…>" open an anchor while
        // "<ab>" does not.
        if (currentChar() >= 'a' && currentChar() <= 'z') return false;
        return true;
    }

    /**
     * The value ends at its matching quote, or before whitespace or '>' when it is unquoted.
     */
    private void skipAttribute() {
        skipUntil('=');
        position++;
        skipWhitespace();
        int ch = 32;
        // The quote character found becomes the terminator for skipUntil.
        if (currentChar() == '"') {
            ch = '\"';
        } else if (currentChar() == '\'') {
            ch = '\'';
        } else {
            while (currentChar() > 32 && currentChar() != '>') position++;
            skipWhitespace();
            return;
        }
        // Steps over the opening quote, then over the closing one after skipUntil.
        position++;
        skipUntil(ch);
        position++;
        skipWhitespace();
    }

    private void addLineBreak() {
        // The spacer item goes through addItem like any other item, so it lands in the current
        // target deck.
        currentItem = new MenuItem2(null, null, BrowserPage.settings);
        currentItem.initSpacer();
        addItem();
    }
}
