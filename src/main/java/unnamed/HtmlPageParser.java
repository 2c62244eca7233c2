/*
 * Builds a TextMenu of MenuItem2 entries from a character array of tag markup in one forward scan.
 * parse loops over nextToken, which sets state to a token kind and, for a start tag, leaves pos on
 * the tag name. It then dispatches on the first letters of that name to the parse methods, which
 * read attributes through readTagStart, readAttrValue and skipAttrValue and add items through
 * commitCurrent. All methods share the cursor fields source, pos, length and state, plus page and
 * current. Each helper expects pos just past a '<' and leaves it either past the '>' it consumed
 * or, via rewindToTag, back on a '<' for the caller to read again. Relative addresses are resolved
 * against the host and path split from the source URL.
 */
package unnamed;

final class HtmlPageParser {
    /**
     * Token kinds stored in state by nextToken. TOKEN_SKIP never survives a nextToken call,
     * because that method repeats until it finds another kind.
     */
    private static final int TOKEN_EOF = 5;
    private static final int TOKEN_TAG_START = 1;
    private static final int TOKEN_TAG_END = 2;
    private static final int TOKEN_TEXT = 3;
    private static final int TOKEN_SKIP = 4;
    /**
     * Character codes compared with peekChar results. Those are char values widened to int, so EOF
     * (-1) can never equal a real character.
     */
    private static final int SPACE = 32;
    private static final int EOF = -1;
    private static final int LT = 60;
    private static final int EQUALS = 61;
    private static final int GT = 62;
    private static final int EXCL = 33;
    private static final int DOUBLE_QUOTE = 34;
    private static final int AMPERSAND = 38;
    private static final int QUOTE = 39;
    private static final int MINUS = 45;
    private static final int SLASH = 47;
    private static final int DIGIT_0 = 48;
    private static final int DIGIT_9 = 57;
    private static final int SEMICOLON = 59;
    private static final int QUESTION = 63;
    private static final int UPPER_A = 65;
    private static final int UPPER_Z = 90;
    private static final int OPEN_BRACKET = 91;
    private static final int CLOSE_BRACKET = 93;
    private static final int LOWER_A = 97;
    private static final int LOWER_B = 98;
    private static final int LOWER_C = 99;
    private static final int LOWER_D = 100;
    private static final int LOWER_E = 101;
    private static final int LOWER_F = 102;
    private static final int LOWER_G = 103;
    private static final int LOWER_H = 104;
    private static final int LOWER_I = 105;
    private static final int LOWER_L = 108;
    private static final int LOWER_M = 109;
    private static final int LOWER_N = 110;
    private static final int LOWER_O = 111;
    private static final int LOWER_P = 112;
    private static final int LOWER_Q = 113;
    private static final int LOWER_R = 114;
    private static final int LOWER_S = 115;
    private static final int LOWER_T = 116;
    private static final int LOWER_V = 118;
    private static final int LOWER_X = 120;
    private static final int LOWER_Y = 121;
    private static final int LOWER_Z = 122;
    private static final int DEL = 127;
    private static final int NUM_HASH = 35;
    /**
     * Reference kinds chosen in readText: a name after '&', a decimal or hex number after "&#" or
     * "&#x", or any form not closed by ';'.
     */
    private static final int REF_NAME = 0;
    private static final int REF_NUMBER = 1;
    private static final int REF_HEX = 2;
    private static final int REF_INVALID = 3;
    /**
     * Scan buffer and cursor. pos may move past length, for example after a '>' search hits the
     * end; peekChar and nextChar then report EOF instead of reading the array.
     */
    private char[] source;
    private int pos;
    private int length;
    /**
     * Full source address; readAction uses it as the target of a go element that has no 'h'
     * attribute.
     */
    private String url;
    /**
     * Set from UrlUtil.splitDomainAndUri in parse and left unchanged there when the split returns
     * null.
     */
    private String baseHost;
    private String basePath;
    /**
     * Result under construction. parseCard replaces it, and commitCurrent always appends to
     * whichever object is current at that moment.
     */
    private TextMenu page;
    /**
     * Item most recently built. It stays set after commitCurrent, so the "an" branch and parseLink
     * can attach a caption to an image item after parseImage has already added it.
     */
    private MenuItem2 current;
    private boolean lastWasBreak;
    /**
     * Last token kind; it is 0 before the first nextToken call of a parse.
     */
    private int state;

    /**
     * Returns null only for null content. Element names are matched by their first one to three
     * letters, not compared whole. Each tag starting with 'c' starts a new page object.
     */
    final TextMenu parse(char[] content, String sourceUrl) {
        // A null buffer is the only input that makes parse return null instead of a page.
        if (content == null) {
            return null;
        }
        this.source = content;
        // Per-call cursor and flags are reset here, so one instance can parse several buffers in
        // turn.
        this.pos = 0; this.state = 0; this.lastWasBreak = false; this.page = new TextMenu(Application.a.skinType);
        this.length = content.length;
        this.url = sourceUrl;
        String[] split = UrlUtil.splitDomainAndUri(sourceUrl);
        if (split != null) {
            this.baseHost = split[0];
            this.basePath = split[1];
        }
        // Leading text is skipped to the first '<'. Declarations, comments and end tags before the
        // first start tag are then consumed, and rewindToTag puts pos back on that start tag's '<'
        // so the main loop reads it again as TOKEN_TAG_START.
        skipUntil(LT);
        while (state != TOKEN_EOF) {
            nextToken(true);
            if (state == TOKEN_TAG_START) {
                rewindToTag(LT);
                break;
            }
        }
        // Dispatch on the first letter after '<'. Some branches move pos one character further to
        // test the second letter. Any tag not taken reaches the generic skip at the end of this
        // block, which discards it up to and past '>'.
        while (state != TOKEN_EOF) {
            nextToken(true);
            if (state == TOKEN_TAG_START) {
                int peek = peekChar();
                if (peek == LOWER_C) {
                    parseCard();
                    continue;
                } else if (peek == LOWER_O) {
                    parseEvent();
                    continue;
                } else if (peek == LOWER_S) {
                    // pos is now on the second letter, so source[pos + 1] is the third; only names
                    // starting "sel" go to parseSelect, whose skipName finishes the name from
                    // here.
                    pos++;
                    if (peekChar() == LOWER_E && source[pos + 1] == LOWER_L) {
                        parseSelect();
                        continue;
                    }
                    // fallthrough to skip
                } else if (peek == LOWER_T) {
                    // Only names starting "tim" are timers; other 't' tags fall to the generic
                    // skip.
                    pos++;
                    if (peekChar() == LOWER_I && source[pos + 1] == LOWER_M) {
                        parseTimer();
                        continue;
                    }
                    // fallthrough to skip
                } else if (peek == LOWER_D) {
                    parseDo();
                    continue;
                } else if (peek == LOWER_I) {
                    // The second letter decides: "im" reads an image and "in" reads an input
                    // field.
                    pos++;
                    if (peekChar() == LOWER_M) {
                        parseImage();
                        continue;
                    } else if (peekChar() == LOWER_N) {
                        parseInput();
                        continue;
                    }
                    // fallthrough to skip
                } else if (peek == LOWER_B) {
                    // A "br" tag becomes a spacer item. readTagEnd consumes any attributes and the
                    // closing '>' or "/>".
                    pos++;
                    if (peekChar() == LOWER_R) {
                        readTagEnd();
                        current = new MenuItem2(null, null, BrowserPage.settings);
                        current.initSpacer();
                        commitCurrent();
                        continue;
                    }
                    // fallthrough to skip
                } else if (peek == LOWER_P) {
                    // Any 'p' tag whose second letter is not 'r' adds a spacer after its '>' is
                    // skipped; tags starting "pr" go to the generic skip.
                    pos++;
                    if (peekChar() == LOWER_R) {
                        // fallthrough to skip
                    } else {
                        skipUntil(GT);
                        pos++;
                        current = new MenuItem2(null, null, BrowserPage.settings);
                        current.initSpacer();
                        commitCurrent();
                        continue;
                    }
                } else if (peek == LOWER_M) {
                    pos++;
                    // nextChar consumes the letters as it tests them, so after "met" pos sits
                    // inside the name. That does not matter, because the tag is then dropped up to
                    // its '>'.
                    if (nextChar() == LOWER_E && nextChar() == LOWER_T) {
                        skipUntil(GT);
                        pos++;
                        continue;
                    }
                    // fallthrough to skip
                } else if (peek == LOWER_A) {
                    pos++;
                    // Tags starting "an" collect text, at most one image and an action until their
                    // own end tag. Other 'a' tags go to parseLink.
                    if (peekChar() == LOWER_N) {
                        // Attributes of this tag are discarded. The loop passes false to nextToken
                        // so an end tag leaves pos on its name, letting the check below tell this
                        // element's own end from nested ones.
                        readTagEnd();
                        String cardTitle = null;
                        String text = "";
                        boolean hasImg = false;
                        do {
                            nextToken(false);
                            if (state == TOKEN_TEXT) {
                                // Text segments are joined with no separator, and readText has
                                // already dropped blanks inside each one.
                                text = new StringBuffer(String.valueOf(text)).append(readText(LT)).toString();
                                continue;
                            } else if (state == TOKEN_TAG_START) {
                                // Only the first image is parsed here. A second image tag reaches
                                // the else below, which rewinds to its '<' and ends the element,
                                // so the main loop reads it as a separate image.
                                if (!hasImg && peekChar() == LOWER_I && source[pos + 1] == LOWER_M) {
                                    parseImage();
                                    hasImg = true;
                                    continue;
                                } else if (peekChar() == LOWER_G || peekChar() == LOWER_R || (peekChar() == LOWER_P && source[pos + 3] == 'v') || peekChar() == LOWER_N) {
                                    cardTitle = readAction();
                                } else {
                                    // Any other start tag ends this element's content and is left
                                    // for the main loop.
                                    rewindToTag(LT);
                                    break;
                                }
                            } else if (state == TOKEN_TAG_END) {
                                // Only a closing tag whose name starts "an" ends the element;
                                // other end tags are consumed and the loop goes on.
                                if (peekChar() == LOWER_A && source[pos + 1] == LOWER_N) {
                                    skipToTagEnd();
                                    break;
                                } else {
                                    skipToTagEnd();
                                }
                            }
                        } while (state != TOKEN_EOF);
                        // With an image, current still refers to that image item, so the action
                        // becomes its caption and any collected text is dropped.
                        if (hasImg) {
                            current.initCaption(cardTitle, null);
                        } else {
                            // Without an image, only non-empty text produces an item; an action
                            // with no text adds nothing.
                            if (text != null && !text.equals("")) {
                                current = new MenuItem2(cardTitle, null, BrowserPage.settings);
                                current.initSelected(text, null);
                                commitCurrent();
                            }
                        }
                        continue;
                    }
                    // pos is on the second letter; parseLink's readTagStart skips the rest of the
                    // name.
                    parseLink();
                    continue;
                }
                // Generic skip for unknown tags: everything up to and including '>' is discarded,
                // and nested content is read as ordinary tokens.
                skipUntil(GT);
                pos++;
                continue;
            } else if (state == TOKEN_TEXT) {
                // readText stops on the next '<' without consuming it, so the following nextToken
                // sees that tag.
                String text = readText(LT);
                if (text.length() > 0) {
                    current = new MenuItem2(null, null, BrowserPage.settings);
                    current.initPlain(text, null);
                    commitCurrent();
                }
            }
        }
        page.trimItems();
        return page;
    }

    /**
     * A card-like tag replaces page with a fresh object and reads its attributes by first letters.
     * A 'i…' value is read and discarded, a 't…' value becomes page.label, and 'o…' attributes
     * register shortcuts. For example, "ontimer" has 't' at index 2 and gives code 10, while
     * "onenterforward" and "onenterbackward" have 'f' or 'b' at index 7 and give 20 or 30.
     */
    private void parseCard() {
        page = new TextMenu(Application.a.skinType);
        int r = readTagStart();
        // A result of 0 or -1 means the tag was already closed by '>' or "/>", or the input ended,
        // so there are no attributes to read.
        if (r <= 0) {
            return;
        }
        while (peekChar() != EOF) {
            if (peekChar() == LOWER_I) {
                String id = readAttrValue();
                if (id.length() > 1) {
                    new StringBuffer("#").append(id).toString();
                }
            } else if (peekChar() == LOWER_T) {
                page.label = readAttrValue();
            } else if (peekChar() == LOWER_O) {
                pos++;
                pos++;
                if (peekChar() == LOWER_T) {
                    String action = readAttrValue();
                    // Only the code-10 target is resolved against the base host and path; codes 20
                    // and 30 keep the raw value.
                    page.addShortcut(10, UrlUtil.resolveUrl(action, baseHost, basePath));
                } else {
                    // pos was on index 2 of the attribute name, and adding 5 lands on index 7.
                    // readAttrValue's skipAttrName then steps over the rest of the name, so the
                    // value is still found.
                    pos += 5;
                    if (peekChar() == LOWER_F) {
                        String action = readAttrValue();
                        page.addShortcut(20, action);
                    } else if (peekChar() == LOWER_B) {
                        String action = readAttrValue();
                        page.addShortcut(30, action);
                    } else {
                        skipAttrValue();
                    }
                }
            } else if (peekChar() == SLASH) {
                // "/>" ends the tag: the '/', any blanks and then one more character (the '>') are
                // stepped over.
                pos++;
                skipSpaces();
                pos++;
                return;
            } else if (peekChar() == GT) {
                pos++;
                return;
            } else {
                skipAttrValue();
            }
            skipSpaces();
        }
    }

    /**
     * Reads a 't…' attribute to choose the shortcut code, then registers each action element that
     * follows as a page shortcut with that code. A value starting "ont" gives 10, one starting
     * "onenterf" gives 20, any other gives 30, and no such attribute leaves 0.
     */
    private void parseEvent() {
        int type = 0;
        int r = readTagStart();
        if (r < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() != EOF) {
                if (peekChar() == LOWER_T) {
                    String name = readAttrValue();
                    if (name.startsWith("ont")) {
                        type = 10;
                    } else if (name.startsWith("onenterf")) {
                        type = 20;
                    } else {
                        type = 30;
                    }
                } else if (peekChar() == GT) {
                    pos++;
                    break;
                } else if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    return;
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
        // End tags, including this element's own, are consumed by nextToken(true) and ignored. The
        // first non-action start tag is rewound for the main loop, and text stops the scan with
        // pos left on the text.
        while (state != TOKEN_EOF) {
            nextToken(true);
            if (state == TOKEN_TAG_START) {
                if (peekChar() == LOWER_G || ((peekChar() == LOWER_P && source[pos + 3] == 'v') || peekChar() == LOWER_R)) {
                    page.addShortcut(type, readAction());
                } else {
                    rewindToTag(LT);
                    return;
                }
            } else if (state == TOKEN_TEXT) {
                return;
            }
        }
    }

    /**
     * A 'v' attribute sets page.anchor; a value that is not an integer sets it to 0.
     */
    private void parseTimer() {
        // Attributes other than 'v…' are skipped. A tag closed by '>' right after its name sets
        // nothing, and the body, if any, is read by the main loop.
        int r = readTagStart();
        if (r < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() != EOF) {
                if (peekChar() == LOWER_V) {
                    try {
                        page.anchor = Integer.parseInt(readAttrValue());
                    } catch (Exception e) {
                        page.anchor = 0;
                    }
                } else if (peekChar() == GT) {
                    pos++;
                    return;
                } else if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    return;
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
    }

    /**
     * Reads an 'l…' label attribute and at most one action element after the tag, then adds a
     * button between two spacers. A self-closed tag returns before adding anything.
     */
    private void parseDo() {
        String action = null;
        String label = null;
        int r = readTagStart();
        if (r < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() != EOF) {
                if (peekChar() == LOWER_L) {
                    label = readAttrValue();
                } else if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    return;
                } else if (peekChar() == GT) {
                    pos++;
                    break;
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
        // Defaults: the label becomes "OK", and without a recognised action the button gets
        // "@refresh".
        if (label == null) {
            label = "OK";
        }
        // End tags are consumed and the loop continues. The first start tag or text stops it; a
        // non-action start tag is rewound, and text is left for the main loop.
        while (state != TOKEN_EOF) {
            nextToken(true);
            if (state == TOKEN_TAG_START) {
                if (peekChar() == LOWER_G || ((peekChar() == LOWER_P && source[pos + 3] == 'v') || peekChar() == LOWER_R)) {
                    action = readAction();
                } else {
                    rewindToTag(LT);
                }
                break;
            } else if (state == TOKEN_TEXT) {
                break;
            }
        }
        if (action == null) {
            action = "@refresh";
        }
        current = new MenuItem2(null, null, BrowserPage.settings);
        current.initSpacer();
        commitCurrent();
        current = new MenuItem2(action, null, BrowserPage.settings);
        current.initButton(label, null);
        commitCurrent();
        current = new MenuItem2(null, null, BrowserPage.settings);
        current.initSpacer();
        commitCurrent();
    }

    /**
     * Reads 'n…' as the field name and 'v…' as the default value, then collects option elements
     * into rows of {value, label, resolved action or null} and adds one tab item that lists them
     * all. An 'm…' value starting with 't' adds a fixed placeholder plain item instead and returns
     * without reading any options.
     */
    private void parseSelect() {
        String[][] options = null;
        String name = null;
        String defaultValue = null;
        int r = readTagStart();
        if (r < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() != EOF) {
                if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    return;
                } else if (peekChar() == GT) {
                    pos++;
                    break;
                } else if (peekChar() == LOWER_N) {
                    name = readAttrValue();
                } else if (peekChar() == LOWER_V) {
                    defaultValue = readAttrValue();
                } else if (peekChar() == LOWER_M) {
                    String value = readAttrValue();
                    if (value.startsWith("t")) {
                        current = new MenuItem2(null, null, BrowserPage.settings);
                        current.initPlain("@@@@@@@@@@@@@@@@@", null);
                        commitCurrent();
                        return;
                    }
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
        // End tags, including the list's own closing tag, are consumed and the loop goes on. Text
        // or any start tag that is not an option or group ends the list.
        while (state != TOKEN_EOF) {
            nextToken(true);
            if (state == TOKEN_TAG_START) {
                if (peekChar() == LOWER_O) {
                    // pos moves from the first letter of the name to index 3; 'g' there marks a
                    // group tag and 'i' an option.
                    pos += 3;
                    if (peekChar() == LOWER_G) {
                        // A group tag is dropped after its '>', so its options are collected as if
                        // ungrouped.
                        pos += 5;
                        skipToTagEnd();
                        continue;
                    }
                    if (peekChar() == LOWER_I) {
                        String[] item = null;
                        r = readTagStart();
                        if (r >= 0) {
                            String optValue = null;
                            String optLabel = "";
                            String optAction = null;
                            // a self-closed option adds no entry
                            boolean selfClosed = false;
                            if (r > 0) {
                                while (peekChar() != EOF) {
                                    if (peekChar() == LOWER_V) {
                                        optValue = readAttrValue();
                                    } else if (peekChar() == LOWER_O) {
                                        optAction = readAttrValue();
                                    } else if (peekChar() == SLASH) {
                                        pos++;
                                        skipSpaces();
                                        pos++;
                                        selfClosed = true;
                                        break;
                                    } else if (peekChar() == GT) {
                                        pos++;
                                        break;
                                    } else {
                                        skipAttrValue();
                                    }
                                    skipSpaces();
                                }
                            }
                            if (!selfClosed) {
                                // The label is the joined text up to the first end tag, which is
                                // consumed, or the next start tag, which is rewound so the loop
                                // sees it.
                                while (state != TOKEN_EOF) {
                                    nextToken(true);
                                    if (state == TOKEN_TEXT) {
                                        optLabel = new StringBuffer(String.valueOf(optLabel)).append(readText(LT)).toString();
                                    } else if (state == TOKEN_TAG_START) {
                                        rewindToTag(LT);
                                        break;
                                    } else if (state == TOKEN_TAG_END) {
                                        break;
                                    }
                                }
                                if (optValue == null) {
                                    optValue = "";
                                }
                                if (optLabel == null) {
                                    optLabel = "";
                                }
                                if (optAction == null) {
                                    // Without an action, slot 2 stays null and is later written as
                                    // "null".
                                    item = new String[3];
                                    item[0] = optValue;
                                    item[1] = optLabel;
                                } else {
                                    item = new String[]{optValue, optLabel, UrlUtil.resolveUrl(optAction, baseHost, basePath)};
                                }
                            }
                        }
                        // The array grows by one slot per option, and the rows keep document
                        // order.
                        if (item != null) {
                            if (options == null) {
                                options = new String[][]{item};
                            } else {
                                String[][] newOptions = new String[options.length + 1][];
                                System.arraycopy(options, 0, newOptions, 0, options.length);
                                options = newOptions;
                                options[options.length - 1] = item;
                            }
                        }
                        continue;
                    }
                }
                // The rewind undoes the three or more characters advanced above, so the main loop
                // reads this tag again from its '<'.
                rewindToTag(LT);
                break;
            } else if (state == TOKEN_TEXT) {
                break;
            }
        }
        // Nothing is added unless there is a name and at least one option.
        if (name != null && options != null) {
            if (defaultValue == null) {
                defaultValue = "";
            }
            // The first row whose value equals the default is selected. With no match, including a
            // missing default turned into "", row 0 is used; for example, default "b" with rows a
            // and b selects index 1.
            int optIndex = -1;
            for (int i = 0; i < options.length; i++) {
                if (options[i][0].equals(defaultValue)) {
                    optIndex = i;
                    break;
                }
            }
            if (optIndex < 0) {
                optIndex = 0;
            }
            // The width is measured on the selected label.
            String selectedValue = options[optIndex][0];
            String selectedLabel = options[optIndex][1];
            // Each row is written as value*label*action*# and "over" is added at the end. For
            // example, rows {a, Apple, null} and {b, Pear, x} give "a*Apple*null*#b*Pear*x*#over".
            String optionList = "";
            for (int i = 0; i < options.length; i++) {
                optionList = new StringBuffer(String.valueOf(optionList)).append(options[i][0]).append("*").toString();
                optionList = new StringBuffer(String.valueOf(optionList)).append(options[i][1]).append("*").toString();
                if (options[i][2] != null) {
                    optionList = new StringBuffer(String.valueOf(optionList)).append(options[i][2]).append("*").toString();
                } else {
                    optionList = new StringBuffer(String.valueOf(optionList)).append("null*").toString();
                }
                optionList = new StringBuffer(String.valueOf(optionList)).append("#").toString();
            }
            optionList = new StringBuffer(String.valueOf(optionList)).append("over").toString();
            current = new MenuItem2(name, optionList, BrowserPage.settings);
            current.initTab(selectedLabel, null);
            // The title shows the selected label, while subtitle holds the selected value.
            current.subtitle = selectedValue;
            current.setSize(BrowserScreen.textFont.stringWidth(selectedLabel), -1);
            commitCurrent();
        }
    }

    /**
     * Reads an 'h…' attribute as the resolved target; the local url shadows the field of the same
     * name. A self-closed link returns without an item. Otherwise only the first token after the
     * tag is used: a start tag beginning with 'i' goes to parseImage and gets the target as
     * caption, and non-empty text becomes one selectable item.
     */
    private void parseLink() {
        int r;
        String url = null;
        if ((r = readTagStart()) < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() != EOF) {
                if (peekChar() == LOWER_H) {
                    url = UrlUtil.resolveUrl(readAttrValue(), baseHost, basePath);
                } else if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    return;
                } else if (peekChar() == GT) {
                    pos++;
                    break;
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
        while (state != TOKEN_EOF) {
            nextToken(true);
            // Any other start tag is rewound and read by the main loop, and an end tag has already
            // been consumed. In both cases no item is added.
            if (state == TOKEN_TAG_START) {
                if (peekChar() == LOWER_I) {
                    parseImage();
                    current.initCaption(url, null);
                    return;
                } else {
                    rewindToTag(LT);
                    return;
                }
            } else if (state == TOKEN_TAG_END) {
                return;
            } else if (state == TOKEN_TEXT) {
                String text = readText(LT);
                // The link's closing tag is not consumed here; the main loop's nextToken(true)
                // reads and ignores it.
                if (text != null && !text.equals("")) {
                    current = new MenuItem2(url, null, BrowserPage.settings);
                    current.initSelected(text, null);
                    commitCurrent();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Builds one input item from its attributes: 'n…' is the name, "ty…" the type, 'v…' the
     * default text and "si…" the size. Only a type value starting with 'p' changes the kind from
     * "text" to "password", and a size that is not an integer keeps 50.
     */
    private void parseInput() {
        String name = null;
        String type = "text";
        int maxSize = 50;
        String defaultValue = null;
        int r = readTagStart();
        if (r < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() >= 0) {
                if (peekChar() == LOWER_N) {
                    name = readAttrValue();
                } else if (peekChar() == LOWER_T) {
                    // Stepping to the second letter separates "ty…" attributes from other 't'
                    // attributes, whose values are skipped.
                    pos++;
                    if (peekChar() == LOWER_Y) {
                        String t = readAttrValue();
                        if (t != null && t.startsWith("p")) {
                            type = "password";
                        }
                    } else {
                        skipAttrValue();
                    }
                } else if (peekChar() == LOWER_V) {
                    defaultValue = readAttrValue();
                } else if (peekChar() == LOWER_S && source[pos + 1] == LOWER_I) {
                    String sizeStr = readAttrValue();
                    if (sizeStr != null) {
                        try {
                            maxSize = Integer.parseInt(sizeStr);
                        } catch (Exception e) {
                        }
                    }
                } else if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    break;
                } else if (peekChar() == GT) {
                    pos++;
                    break;
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
        if (defaultValue == null) {
            defaultValue = "";
        }
        // The type string is passed as the second constructor argument; the default text is used
        // both as subtitle and as the dialog's starting text.
        current = new MenuItem2(name, type, BrowserPage.settings);
        current.subtitle = defaultValue;
        current.initDialog(defaultValue, null);
        // The width is the size times the width of one fixed character in the text font. For
        // example, size 10 with a 12-pixel glyph gives 120.
        current.setSize(maxSize * BrowserScreen.textFont.charWidth('\u6b63'), -1);
        commitCurrent();
    }

    /**
     * Adds an image item whose source comes from 's…' and whose alt text comes from "alt…". An
     * item is added even without a source, but not when readTagStart returns -1, as for "<img/>"
     * with no attributes.
     */
    private void parseImage() {
        String url = null;
        String alt = null;
        int r;
        if ((r = readTagStart()) < 0) {
            return;
        } else if (r > 0) {
            while (peekChar() >= 0) {
                if (peekChar() == LOWER_A) {
                    // nextChar consumes up to three letters as it tests them. For a name such as
                    // "align", skipAttrValue carries on from wherever the test stopped, because
                    // skipAttrName finishes the name.
                    if (nextChar() == LOWER_A && nextChar() == LOWER_L && nextChar() == LOWER_T) {
                        alt = readAttrValue();
                    } else {
                        skipAttrValue();
                    }
                } else if (peekChar() == LOWER_S) {
                    url = UrlUtil.resolveUrl(readAttrValue(), baseHost, basePath);
                } else if (peekChar() == SLASH) {
                    pos++;
                    skipSpaces();
                    pos++;
                    break;
                } else if (peekChar() == GT) {
                    pos++;
                    break;
                } else {
                    skipAttrValue();
                }
                skipSpaces();
            }
        }
        current = new MenuItem2(null, url, BrowserPage.settings);
        current.initImageText(null, null, alt, null);
        commitCurrent();
    }

    private String readAction() {
        String action;
        switch (peekChar()) {
            case LOWER_G: {
                skipName();
                skipSpaces();
                String ref = null;
                String method = null;
                boolean selfClose = false;
                while (peekChar() != EOF) {
                    if (peekChar() == LOWER_H) {
                        ref = UrlUtil.resolveUrl(readAttrValue(), baseHost, basePath);
                    } else if (peekChar() == LOWER_M) {
                        method = readAttrValue().toLowerCase();
                    } else if (peekChar() == GT) {
                        pos++;
                        break;
                    } else if (peekChar() == SLASH) {
                        selfClose = true;
                        pos++;
                        skipSpaces();
                        pos++;
                        break;
                    } else {
                        skipAttrValue();
                    }
                    skipSpaces();
                }
                // A missing target means this page's own address, and a missing method is appended
                // as "null", for example target*null.
                if (ref == null) {
                    ref = url;
                }
                if (method != null && method.equals("post")) {
                    method = "post";
                }
                if (selfClose) {
                    action = new StringBuffer(String.valueOf(ref)).append("*").append(method).toString();
                } else {
                    // A go that is not self-closed also takes the parameter elements that follow;
                    // see readParams for their format.
                    action = new StringBuffer(String.valueOf(ref)).append("*").append(method).append(readParams()).toString();
                }
                break;
            }
            case LOWER_N:
                // The self-closed form is stepped over by position alone: the name, one character,
                // blanks, then one more character.
                skipName();
                pos++;
                skipSpaces();
                pos++;
                // falls through to the no-op result
            default:
                action = "@no";
                break;
            case LOWER_P: {
                // No attributes are read. The single character after the name and blanks is taken
                // to be '>' or, after a '/', the one following it.
                skipName();
                skipSpaces();
                boolean selfClose = peekChar() == SLASH;
                if (selfClose) {
                    pos++;
                    skipSpaces();
                }
                pos++;
                if (selfClose) {
                    action = "@prev";
                } else {
                    String query = readParams();
                    action = new StringBuffer("@prev").append(query).toString();
                }
                break;
            }
            case LOWER_R: {
                skipName();
                skipSpaces();
                boolean selfClose = peekChar() == SLASH;
                if (selfClose) {
                    pos++;
                    skipSpaces();
                }
                pos++;
                if (selfClose) {
                    action = "@refresh";
                } else {
                    // Parameters of a refresh are read only to move pos past them, and the result
                    // is dropped.
                    readParams();
                    action = "@refresh";
                }
                break;
            }
        }
        return action;
    }

    /**
     * Reads consecutive parameter start tags after an action: names starting "po" go to a group
     * prefixed '|', and 's' names with 't' as third letter go to a group prefixed '^'. Each entry
     * is name=value followed by '&'. The first end tag, which is consumed, or any text ends the
     * scan. Any other start tag is rewound.
     */
    private String readParams() {
        String param;
        String postfields = null;
        String setvars = null;
        while (state != TOKEN_EOF) {
            nextToken(true);
            if (state != TOKEN_TAG_START) {
                break;
            }
            switch (peekChar()) {
                case LOWER_P:
                    if (source[pos + 1] == LOWER_O) {
                        if (postfields == null) {
                            postfields = "|";
                        }
                        param = readParam();
                        postfields = new StringBuffer(String.valueOf(postfields)).append(param).append("&").toString();
                        break;
                    }
                    rewindToTag(LT);
                    return mergeParams(postfields, setvars);
                case LOWER_S:
                    if (source[pos + 2] == LOWER_T) {
                        if (setvars == null) {
                            setvars = "^";
                        }
                        param = readParam();
                        setvars = new StringBuffer(String.valueOf(setvars)).append(param).append("&").toString();
                        break;
                    }
                    rewindToTag(LT);
                    return mergeParams(postfields, setvars);
                default:
                    rewindToTag(LT);
                    return mergeParams(postfields, setvars);
            }
        }
        // With a=1 and b=2 in the first group and c=3 in the second, this returns "|a=1&b=2^c=3".
        return mergeParams(postfields, setvars);
    }

    /**
     * A group is non-null only after at least one entry was appended, so it always ends in '&'; a
     * null group becomes "".
     */
    private String mergeParams(String postfields, String setvars) {
        if (postfields != null && postfields.endsWith("&")) {
            postfields = postfields.substring(0, postfields.length() - 1);
        } else {
            postfields = "";
        }
        if (setvars != null && setvars.endsWith("&")) {
            setvars = setvars.substring(0, setvars.length() - 1);
        } else {
            setvars = "";
        }
        return new StringBuffer(String.valueOf(postfields)).append(setvars).toString();
    }

    /**
     * Values containing '$' are left unencoded; all others go through UrlUtil.encodeValue. A
     * missing name or value becomes "".
     */
    private String readParam() {
        String value = null;
        // The element name is skipped and then 'n…' and 'v…' attributes are read until '>' or
        // "/>".
        skipName();
        skipSpaces();
        String name = null;
        while (peekChar() >= 0) {
            if (peekChar() == SLASH) {
                pos++;
                skipSpaces();
                pos++;
                break;
            } else if (peekChar() == GT) {
                pos++;
                break;
            } else if (peekChar() == LOWER_N) {
                name = readAttrValue();
            } else if (peekChar() == LOWER_V) {
                value = readAttrValue();
            } else {
                skipAttrValue();
            }
            skipSpaces();
        }
        if (name == null) {
            name = "";
        }
        if (value == null) {
            value = "";
        }
        if (value.indexOf("$") == -1) {
            value = UrlUtil.encodeValue(value);
        }
        return new StringBuffer(String.valueOf(name)).append("=").append(value).toString();
    }

    // Reads the next token; comments, CDATA and processing instructions return TOKEN_SKIP.
    private void nextToken(boolean consumeEndTag) {
        // Leading blanks are skipped before each token. For text, pos is left on its first visible
        // character, and for a start tag, on the first letter of the name.
        do {
            skipSpaces();
            switch (peekChar()) {
                case LT:
                    pos++;
                    switch (peekChar()) {
                        case EOF:
                            // A '<' as the last character of the input ends the scan.
                            state = TOKEN_EOF;
                            break;
                        case EXCL:
                            pos++;
                            switch (peekChar()) {
                                case MINUS:
                                    // The two characters after "<!" are skipped without checking
                                    // them. The scan then looks for a run of two or more '-'
                                    // followed by '>'; in "<!-- a -- b -->" the middle "--" is
                                    // followed by a blank, so the scan goes on to the final "-->".
                                    pos++;
                                    pos++;
                                    while (peekChar() != EOF) {
                                        skipUntil(MINUS);
                                        int count = 0;
                                        while (peekChar() == MINUS) {
                                            count++;
                                            pos++;
                                        }
                                        if (count >= 2 && peekChar() == GT) {
                                            pos++;
                                            break;
                                        }
                                    }
                                    state = TOKEN_SKIP;
                                    return;
                                case OPEN_BRACKET:
                                    // The section ends at a run of two or more ']' followed by
                                    // '>'; a single ']' or a run not followed by '>' is stepped
                                    // over.
                                    while (peekChar() >= 0) {
                                        if (peekChar() == CLOSE_BRACKET) {
                                            int count = 0;
                                            while (peekChar() == CLOSE_BRACKET) {
                                                pos++;
                                                count++;
                                            }
                                            if (count >= 2 && peekChar() == GT) {
                                                pos++;
                                                break;
                                            }
                                        }
                                        pos++;
                                    }
                                    state = TOKEN_SKIP;
                                    return;
                                default:
                                    // Any other "<!" construct, such as a document type line, is
                                    // skipped to its '>'.
                                    skipUntil(GT);
                                    pos++;
                                    state = TOKEN_SKIP;
                                    return;
                            }
                        // With consumeEndTag the end tag is consumed up to and past '>'. Without it,
                        // pos stays on the name so a caller can check which element closes.
                        case SLASH:
                            pos++;
                            skipSpaces();
                            if (consumeEndTag) {
                                skipToTagEnd();
                            }
                            state = TOKEN_TAG_END;
                            return;
                        case QUESTION:
                            // The content is skipped to the first '?' and then to the next '>'.
                            pos++;
                            skipUntil(QUESTION);
                            skipUntil(GT);
                            pos++;
                            state = TOKEN_SKIP;
                            return;
                        default:
                            break;
                    }
                    state = TOKEN_TAG_START;
                    break;
                case EOF:
                    state = TOKEN_EOF;
                    break;
                default:
                    state = TOKEN_TEXT;
                    break;
            }
        } while (state == TOKEN_SKIP);
    }

    /**
     * Items of kind 121 are dropped while lastWasBreak is set, so such an item never opens the page
     * and two never follow one another. Any other kind clears the flag again.
     */
    private void commitCurrent() {
        // Nothing is added without a current item or page.
        if (current == null || page == null) {
            return;
        }
        // A page with no items sets the flag, so a first item of kind 121 is dropped.
        if (page.items == null) {
            lastWasBreak = true;
        }
        if (current.mode == 121) {
            if (lastWasBreak) {
                return;
            }
            lastWasBreak = true;
        } else {
            lastWasBreak = false;
        }
        page.addItem(current);
    }

    /**
     * At EOF, pos ends one past length, and peekChar keeps reporting EOF.
     */
    private void skipToTagEnd() {
        skipUntil(GT);
        pos++;
    }

    /**
     * Skips a tag's name and attributes. It returns true for "/>" or when the input ends, and
     * false for '>'; both callers in parse ignore the result.
     */
    private boolean readTagEnd() {
        skipName();
        skipSpaces();
        if (peekChar() == SLASH) {
            pos++;
            skipSpaces();
            pos++;
            return true;
        } else if (peekChar() == GT) {
            pos++;
            return false;
        }
        while (peekChar() != EOF) {
            if (peekChar() == SLASH) {
                pos++;
                skipSpaces();
                pos++;
                return true;
            } else if (peekChar() == GT) {
                pos++;
                return false;
            } else {
                skipAttrValue();
                skipSpaces();
            }
        }
        return true;
    }

    /**
     * Skips the name and the blanks after it. It returns -1 at EOF or after consuming "/>", 0
     * after consuming '>', and 1 when attributes follow, with pos on the first of them.
     */
    private int readTagStart() {
        skipName();
        skipSpaces();
        int ch = peekChar();
        if (ch == EOF) {
            return -1;
        } else if (ch == SLASH) {
            pos++;
            skipSpaces();
            pos++;
            return -1;
        } else if (ch == GT) {
            pos++;
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Steps over the attribute name whatever it is called, so callers pick attributes by their
     * first letters only. A quoted value runs to the matching quote and an unquoted one to the
     * next blank or '>'; a closing quote or blank is consumed, a '>' is left. An attribute without
     * a value gives "".
     */
    private String readAttrValue() {
        skipAttrName();
        if (peekChar() != EQUALS) {
            return "";
        }
        pos++;
        skipSpaces();
        // Trace for title="My Card": the name is skipped to '=', the '"' becomes the delimiter,
        // readText returns "MyCard", and the closing quote is stepped over. For an unquoted v=5>
        // the value stops at '>', which is left for the caller.
        int delim = SPACE;
        if (peekChar() == QUOTE || peekChar() == DOUBLE_QUOTE) {
            delim = peekChar();
            pos++;
        }
        String value = readText(delim);
        if (peekChar() != GT) {
            pos++;
        }
        return value;
    }

    /**
     * Same steps as readAttrValue, but the value is read and discarded.
     */
    private void skipAttrValue() {
        skipAttrName();
        if (peekChar() != EQUALS) {
            return;
        }
        pos++;
        skipSpaces();
        int delim = SPACE;
        if (peekChar() == QUOTE || peekChar() == DOUBLE_QUOTE) {
            delim = peekChar();
            pos++;
        }
        readText(delim);
        if (peekChar() != GT) {
            pos++;
        }
    }

    /**
     * Steps over an attribute name and the blanks after it, stopping at '=', '/', '>' or the next
     * attribute.
     */
    private void skipAttrName() {
        while (peekChar() > SPACE && peekChar() != EQUALS && peekChar() != GT && peekChar() != SLASH) {
            pos++;
        }
        skipSpaces();
    }

    /**
     * Reads up to the delimiter or the end of input, without consuming the delimiter. Spaces,
     * control characters and DEL are dropped rather than collapsed, so "a b" comes back as "ab".
     * A space delimiter, as for an unquoted value, stops at any blank and at '>' too. Entities are
     * decoded on the way.
     */
    private String readText(int delimiter) {
        StringBuffer text = new StringBuffer();
        int ch = peekChar();
        // With a quote delimiter, blanks and '>' inside the quotes do not end the value; blanks
        // are still dropped.
        while (ch != delimiter && ch >= 0 && (delimiter != SPACE || ch > SPACE && ch != GT)) {
            if (ch > SPACE && ch != DEL) {
                if (ch == AMPERSAND) {
                    pos++;
                    int type = REF_NAME;
                    if (peekChar() == NUM_HASH) {
                        pos++;
                        type = REF_NUMBER;
                        if (peekChar() == LOWER_X || peekChar() == 'X') {
                            pos++;
                            type = REF_HEX;
                        }
                    }
                    char[] rc = new char[8];
                    int rcpos = 0;
                    // At most eight ASCII letters or digits are read as the reference name or
                    // number.
                    while (rcpos < rc.length
                            && peekChar() != SEMICOLON
                            && (peekChar() >= DIGIT_0 && peekChar() <= DIGIT_9
                                || peekChar() >= UPPER_A && peekChar() <= UPPER_Z
                                || peekChar() >= LOWER_A && peekChar() <= LOWER_Z)) {
                        rc[rcpos++] = (char) nextChar();
                    }
                    // If no ';' follows, the reference is invalid and its characters are appended
                    // without the '&'; for example, "AT&T x" gives "ATTx".
                    if (!(peekChar() == SEMICOLON)) {
                        type = REF_INVALID;
                    }
                    // An empty reference gets a one-space placeholder so re[0] exists; for
                    // example, "&;" then yields '&'.
                    if (rcpos <= 0) {
                        rc[rcpos++] = ' ';
                    }
                    char[] re = new char[rcpos];
                    System.arraycopy(rc, 0, re, 0, rcpos);
                    String r = new String(re);
                    // Numeric forms are decimal or hex, so "&#65;" and "&#x41;" both yield 'A'.
                    // Codes below 32, DEL and a malformed number become a space; a code above
                    // 0xFFFF becomes a surrogate pair.
                    if (type > REF_NAME) {
                        if (type == REF_INVALID) {
                            text.append(r);
                            ch = peekChar();
                            continue;
                        }
                        try {
                            // A number too long for an int, or one with letters in decimal form,
                            // falls to the space.
                            ch = Integer.parseInt(r, type == REF_NUMBER ? 10 : 16);
                        } catch (NumberFormatException e) {
                            ch = SPACE;
                        }
                        if (ch < SPACE || ch == DEL) {
                            ch = SPACE;
                        }
                        if (ch > 0xFFFF) {
                            // 0xD7C0 is 0xD800 minus 0x40, which folds the 0x10000 offset into the
                            // high half. For example, 0x1F600 gives 0xD83D and then 0xDE00.
                            text.append((char) (0xD7C0 + (ch >> 10)));
                            ch = 0xDC00 | ch & 0x3FF;
                        }
                    } else if (re[0] == LOWER_L) {
                        // Named references are decided by their first one or two letters only, so
                        // "&nbsp;" and "&ndash;" both give a space, and any unknown name gives
                        // '&'.
                        ch = LT;
                    } else if (re[0] == LOWER_G) {
                        ch = GT;
                    } else if (re[0] == LOWER_A && re[1] == LOWER_P) {
                        ch = QUOTE;
                    } else if (re[0] == LOWER_Q) {
                        ch = DOUBLE_QUOTE;
                    } else if (re[0] == LOWER_A && re[1] == LOWER_M) {
                        ch = AMPERSAND;
                    } else if (re[0] == LOWER_N) {
                        ch = SPACE;
                    } else if (re[0] == LOWER_S) {
                        ch = MINUS;
                    } else {
                        ch = AMPERSAND;
                    }
                    // Steps over the ';'. The invalid case skips this through continue, so the
                    // character that stopped it is read next as text.
                    pos++;
                } else {
                    pos++;
                }
                text.append((char) ch);
                ch = peekChar();
            } else {
                pos++;
                ch = peekChar();
            }
        }
        return text.toString();
    }

    /**
     * Stops at a blank, '>', '/', EOF, DEL or any code above DEL, leaving pos on that character.
     */
    private void skipName() {
        int ch = peekChar();
        while (ch < DEL && ch > SPACE && ch != GT && ch != SLASH) {
            pos++;
            ch = peekChar();
        }
    }

    /**
     * Leaves pos on the first matching character without consuming it, or at the end of the input
     * when there is none.
     */
    private void skipUntil(int c) {
        for (int ch = peekChar(); ch != c; ch = peekChar()) {
            if (ch >= 0) {
                pos++;
            } else {
                return;
            }
        }
    }

    /**
     * Treats every code up to 32, and DEL, as blank. At EOF peekChar gives -1, which also
     * satisfies the loop test, so the inner check returns.
     */
    private void skipSpaces() {
        for (int ch = peekChar(); ch <= SPACE || ch == DEL; ch = peekChar()) {
            if (ch >= 0) {
                pos++;
            } else {
                return;
            }
        }
    }

    /**
     * Moves pos back to the nearest '<' at or before it, or to 0 when there is none.
     */
    private void rewindToTag(int c) {
        while (true) {
            if (pos > 0 && source[pos] != '<') {
                pos--;
            } else {
                return;
            }
        }
    }

    /**
     * Returns -1 at or past the end; callers rely on that to stop every scan loop.
     */
    private int peekChar() {
        if (pos < length) {
            return source[pos];
        }
        return -1;
    }

    /**
     * At the end it returns -1 and leaves pos unchanged.
     */
    private int nextChar() {
        if (pos < length) {
            return source[pos++];
        }
        return -1;
    }
}
