/*
 * Shows the current date and time as a vertical strip of rows, each one view height tall. refresh
 * keeps a footer date row and a header time row up to date, and once both exist setBubbles puts
 * them in the list with a clone of the first row at the end. layoutBubbles sizes the rows and
 * placeBubbles positions them from scrollDelta. paintList, called each frame, runs a sideways
 * marquee for wide rows, smooth vertical scrolling and a dwell timer that moves on one row after
 * the delay. In manual scroll mode, keys move the focus instead, and the focused row's text can be
 * passed out through pendingItem.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatView extends Screen {
  /**
   * Font the rows were last laid out with. setViewSize compares it with GraphicsUtil.currentFont
   * to detect a change.
   */
  private static Font font = GraphicsUtil.currentFont;
  /**
   * Static colours shared by every instance. Bubble reads accentColor and textColor when it builds
   * content, and reset applies them again.
   */
  public static int backTopColor = 15659512;
  public static int backBottomColor = 10008030;
  public static int accentColor = 3431087;
  public static int textColor = 16777215;
  public static int focusTopColor = 14739709;
  public static int focusBottomColor = 5800181;
  private boolean active;
  private boolean scrolling;   // 是否手动滚动模式
  private Menu list;
  private Clock clock;
  private Bubble headerBubble;  // 当前时间显示
  private Bubble footerBubble;  // 当前日期显示
  private Image background;
  /**
   * Date the footer row shows, so refresh rebuilds the footer text only when the clock's year,
   * month or day differs.
   */
  private int lastYear;
  private int lastMonth;
  private int lastDay;
  /**
   * Sideways marquee offset, zero or negative, applied to wide rows that were drawn last frame. A
   * value of -1 on a narrow row marks that the dwell timer was already restarted for that row.
   */
  private int shiftOffset;
  /**
   * Start of the dwell timer in milliseconds. 0 means the timer is disarmed.
   */
  private long lastTime;
  /**
   * Dwell time in milliseconds that paintList waits before scrolling to the next row.
   */
  private int delay = 3000;
  /**
   * Set once a wide row's marquee reaches its leftmost offset and starts moving back towards 0.
   */
  private boolean wrapped;

  public ChatView() {
    this.list = new Menu();
    this.list.setMargins(1, 1, 0);
  }

  /**
   * Creates a new focus slot and a new pending result slot each time the view is shown.
   */
  public final void onShow() {
    this.clock = Clock.getInstance();
    this.focusItem = new ResultSlot();
    this.pendingItem = new ResultSlot();
  }

  /**
   * Does nothing while hidden. The footer is created before the header in the same call, so both
   * rows exist when the header is first made.
   */
  public final void refresh() {
    if (!this.active) {
      return;
    }

    this.clock.update();
    ChatView chat = this;
    if (this.footerBubble == null || chat.lastYear != chat.clock.year || chat.lastMonth != chat.clock.month || chat.lastDay != chat.clock.day) {
      chat.lastYear = chat.clock.year;
      chat.lastMonth = chat.clock.month;
      chat.lastDay = chat.clock.day;
      if (this.footerBubble == null) {
        this.footerBubble = new Bubble(null, "");
        // The date has no zero padding. The first call builds the content with setTextContent;
        // later calls replace only the text part through setText.
        this.footerBubble.setTextContent(new StringBuffer(String.valueOf(this.clock.year)).append("-").append(this.clock.month).append("-").append(chat.lastDay).toString());
      } else {
        this.footerBubble.setText(new StringBuffer(String.valueOf(this.clock.year)).append("-").append(this.clock.month).append("-").append(chat.lastDay).toString());
      }
    }

    String time = this.clock.formatTime();
    ChatView chat2 = this;
    if (time != null && chat2.active) {
      if (chat2.headerBubble == null) {
        chat2.headerBubble = new Bubble(null, "");
        chat2.headerBubble.setTextContent(time);
        // Both rows now exist, so setBubbles can build the list. The return skips setText because
        // the new header already holds the time.
        this.setBubbles((Bubble[]) null);
        return;
      }

      chat2.headerBubble.setText(time);
    }

  }


  public final void onHide() {
  }

  /**
   * Works only when there are rows and the view is active, and returns false otherwise. Turning
   * scroll mode on moves the focus to the first row showing and highlights it. Turning it off
   * clears the highlights and arms the dwell timer.
   */
  public final boolean setActive(boolean scroll) {
    if (this.list.items != null && this.active) {
      this.scrolling = scroll;
      int i;
      if (this.scrolling) {
        i = 0;
        while (i < this.list.items.length) {
          // Skips rows above the view top, so the first row at or below viewY is the one currently
          // showing.
          if (this.list.items[i].top < this.list.viewY) {
            ++i;
            continue;
          }

          // The last row is a clone of the first, so when the clone is showing, focus goes to
          // index 0.
          this.list.focusIndex = i == this.list.items.length - 1 ? 0 : i;
          Widget firstWidget = this.list.items[this.list.focusIndex];
          firstWidget.highlight = 1;
          // When focus is 0, the clone at the end is highlighted as well, so both copies of the
          // first row look the same.
          Widget lastWidget = this.list.items[this.list.focusIndex == 0 ? this.list.items.length - 1 : this.list.focusIndex];
          lastWidget.highlight = 1;
          break;
        }

        ChatView chat = this;
        // The tip appears only under these application flags. It is centred across the list width
        // at the list's top edge.
        if (Application.a.showTips && !Application.a.flagAm && Application.a.sessionId != null) {
          Application.a.canvas.overlay.dismissAll();
          Application.a.canvas.overlay.showStrings(new String[]{"\"下方向\"键 滚动查看"}, 2000L, 0L);
          Application.a.canvas.overlay.queuePending(chat.list.anchorX + (chat.list.width - Application.a.canvas.overlay.getSize(true)) / 2, chat.list.anchorY, 2);
        }

        return true;
      } else {
        // Leaving manual mode clears the highlight on the focused row and on the clone. Setting
        // lastTime lets paintList resume auto-scrolling after the delay.
        Widget firstWidget = this.list.items[this.list.focusIndex];
        firstWidget.highlight = 0;
        Widget lastWidget = this.list.items[this.list.items.length - 1];
        lastWidget.highlight = 0;
        this.lastTime = System.currentTimeMillis();
        return true;
      }
    } else {
      return false;
    }
  }



  /**
   * Returns the manual scroll mode flag, not whether the view is visible.
   */
  public final boolean isActive() {
    return this.scrolling;
  }

  public final void setVisible(boolean visible) {
    // Hiding the view while in manual mode ends that mode and sets state to 6, the same value the
    // exit keys in onKeyDown set.
    if (this.scrolling && !visible) {
      this.scrolling = false;
      this.state = 6;
    }

    this.active = visible;
    if (this.list.items == null) {
      return;
    }

  }

  /**
   * Returns without changes until both clock rows exist. Rows from the caller come first, then the
   * footer, the header, and finally a clone of the row at index 0. With null, the list has three
   * rows: footer, header and a footer clone.
   */
  public final void setBubbles(Bubble[] bubbles) {
    if (this.footerBubble == null || this.headerBubble == null) {
      return;
    }

    Bubble[] merged = new Bubble[3];
    if (bubbles != null) {
      merged = new Bubble[merged.length + bubbles.length];
      System.arraycopy(bubbles, 0, merged, 0, bubbles.length);
    }

    merged[merged.length - 3] = this.footerBubble;
    merged[merged.length - 2] = this.headerBubble;
    Bubble[] alias = merged;
    int lastIndex = merged.length - 1;
    Bubble first = merged[0];
    Bubble copy;
    (copy = new Bubble(first.name, first.text)).setPadding(first.padX, first.padY);
    copy.layout = first.layout;
    copy.colorNormal = first.colorNormal;
    copy.colorSelected = first.colorSelected;
    copy.items = new Widget2[first.items.length];
    for(int k = 0; k < first.items.length; ++k) {
      copy.items[k] = new Widget2();
      copy.items[k].kind = first.items[k].kind;
      copy.items[k].text = first.items[k].text;
      copy.items[k].frameIndex = first.items[k].frameIndex;
      copy.items[k].content = first.items[k].content;
    }

    // Because the last row matches the first, paintList can snap scrollDelta back to 0 when the
    // last row reaches the top and the same content stays on screen.
    alias[lastIndex] = copy;
    this.list.items = merged;
    // Layout must come before placement, because placeBubbles reads the sizes it sets. setActive
    // then reapplies the current mode's highlights and timer to the new rows.
    this.layoutBubbles();
    this.placeBubbles();
    this.setActive(this.scrolling);
  }

  public final void reset() {
    // The background is regenerated at the current list height, and every row is recoloured. An
    // unsized list (height 0) gets its background in setViewSize instead.
    if (this.list.height > 0) {
      this.background = GraphicsUtil.createGradientImage(32, this.list.height, backTopColor, backBottomColor, true);
    }
    if (this.list.items == null) {
      return;
    }

    for(int i = 0; i < this.list.items.length; ++i) {
      this.list.items[i].setColors(accentColor, textColor);
    }

  }

  public final void setViewSize(int width, int height) {
    if (width == 0 || height == 0) {
      return;
    }

    if (this.background == null) {
      this.background = GraphicsUtil.createGradientImage(32, height, backTopColor, backBottomColor, true);
    }

    this.list.setSize(width, height);
    // Rows are laid out again only when the shared font has changed. Before the first time tick
    // there are no rows yet, and setBubbles lays them out with the new font.
    if (font != GraphicsUtil.currentFont) {
      font = GraphicsUtil.currentFont;
      if (this.list.items != null) {
        this.layoutBubbles();
      }
    }

  }

  /**
   * The view area starts at the anchor plus the list margins. Rows are placed again so they follow
   * the move.
   */
  public final void setViewPos(int x, int y) {
    this.list.anchorX = x;
    this.list.anchorY = y;
    this.list.viewX = this.list.anchorX + this.list.marginLeft;
    this.list.viewY = this.list.anchorY + this.list.marginTop;
    this.placeBubbles();
  }

  /**
   * Makes every row exactly one view height tall and totals the content height. It resets
   * focusIndex to 0.
   */
  private void layoutBubbles() {
    this.list.contentHeight = 0;
    // -100 is the value placeBubbles treats as not ready. The first layout replaces it so
    // placement can run.
    if(this.list.selectedIndex == -100) {
      this.list.selectedIndex = 0;
    }

    this.list.focusIndex = 0;
    for(int i = 0; i < this.list.items.length; ++i) {
      this.list.items[i].layoutContent(-1, this.list.viewHeight, font);
      // Vertical padding centres the content: with viewHeight 20 and contentHeight 14, padY is 3.
      this.list.items[i].setPadding(0, (this.list.viewHeight - this.list.items[i].contentHeight) / 2);
      this.list.items[i].setSize(this.list.items[i].width, this.list.viewHeight);
      // With 3 rows, viewHeight 20 and itemSpacing 2, this sums to 66, and subtracting the last
      // spacing below gives 64.
      this.list.contentHeight += this.list.viewHeight + this.list.itemSpacing;
    }

    this.list.contentHeight -= this.list.itemSpacing;
  }

  /**
   * Stacks rows one view height plus spacing apart, starting at viewY shifted by scrollDelta,
   * which is zero or negative while scrolling upward.
   */
  private void placeBubbles() {
    if(this.list.selectedIndex == -100) {
      return;
    }

    int y = this.list.viewY + this.list.scrollDelta;
    for(int i = 0; i < this.list.items.length; ++i) {
      // Narrow rows are centred within the list width. A wide row takes the marquee offset only if
      // it was drawn last frame; otherwise it starts at the view's left edge.
      if(this.list.items[i].width < this.list.viewWidth) {
        this.list.items[i].placeAt(this.list.anchorX + (this.list.width - this.list.items[i].width >> 1), y + (this.list.viewHeight - this.list.items[i].height) / 2);
      } else if(this.list.items[i].drawn) {
        this.list.items[i].placeAt(this.list.viewX + this.shiftOffset, y + (this.list.viewHeight - this.list.items[i].height) / 2);
      } else {
        this.list.items[i].placeAt(this.list.viewX, y + (this.list.viewHeight - this.list.items[i].height) / 2);
      }

      y += this.list.viewHeight + this.list.itemSpacing;
    }

  }

  /**
   * Runs once per frame while active. It paints the background, advances the marquee or the smooth
   * scroll, paints the rows, then checks the dwell timer and the wrap-around.
   */
  public final void paintList(Graphics graphics) {
    if (!this.active) {
      return;
    }

    graphics.setClip(this.list.anchorX, this.list.anchorY, this.list.width, this.list.height);
    GraphicsUtil.fillTiled(graphics, this.list.anchorX, this.list.anchorY, this.list.width, this.list.height, this.background);
    if(this.scrolling) {
      GraphicsUtil.drawGradient(graphics, this.list.anchorX, this.list.anchorY, this.list.width, this.list.height, focusTopColor, focusBottomColor, true);
    }

    graphics.setFont(font);
    Graphics graphics1 = graphics;
    ChatView chat = this;
    boolean changed = false;
    if(this.list.items != null) {
      graphics1.setClip(chat.list.viewX, chat.list.viewY, chat.list.viewWidth, chat.list.viewHeight);
      if(chat.list.pendingScroll == 0) {
        int visibleIndex = 0;

        // Finds the first row at or below the view top. If there is none, index 0 is used.
        for(int k = 0; k < chat.list.items.length; ++k) {
          if(chat.list.items[k].top >= chat.list.viewY) {
            visibleIndex = k;
            break;
          }
        }

        // Marquee: with viewWidth 100 and a row 130 wide, shiftOffset drops by 1 each frame from 0
        // to -30, then climbs back to 0. Reaching 0 sets changed, which restarts the dwell timer.
        if(chat.list.items[visibleIndex].width > chat.list.viewWidth) {
          if(!chat.wrapped && chat.shiftOffset > chat.list.viewWidth - chat.list.items[visibleIndex].width) {
            --chat.shiftOffset;
            chat.placeBubbles();
          } else if(!chat.wrapped) {
            chat.wrapped = true;
          }

          if(chat.wrapped && chat.shiftOffset < 0) {
            ++chat.shiftOffset;
            if(chat.shiftOffset >= 0) {
              chat.shiftOffset = 0;
              changed = true;
            }

            chat.placeBubbles();
          }
        } else if(chat.shiftOffset == 0) {
          chat.shiftOffset = -1;
          changed = true;
        }
      } else {
        // While a vertical scroll is pending, the marquee state resets. Part of the pending
        // distance moves from pendingScroll into scrollDelta each frame.
        chat.shiftOffset = 0;
        chat.wrapped = false;
        changed = false;
        int step = GraphicsUtil.smoothScroll(chat.list.pendingScroll, 5);
        chat.list.pendingScroll -= step;
        Menu target = chat.list;
        target.scrollDelta += step;
        chat.placeBubbles();
      }

      // paintWidget refreshes each row's drawn flag, which the marquee and the dwell timer read.
      for(int k = 0; k < chat.list.items.length; ++k) {
        chat.list.items[k].paintWidget(graphics1, chat.list.viewX, chat.list.viewY, chat.list.viewWidth, chat.list.viewHeight);
      }
    }

    if (changed){
      this.lastTime = System.currentTimeMillis();
    }

    // After the delay, any leftover pending scroll is applied at once. The next row is then
    // scheduled unless manual mode is on and the focused row, or its clone when focus is 0, is
    // visible.
    if (this.lastTime > 0L && System.currentTimeMillis() - this.lastTime > (long)this.delay) {
      Menu target = this.list;
      target.scrollDelta += this.list.pendingScroll;
      boolean wrapFlag = false;
      if (((Bubble)this.list.items[this.list.focusIndex]).drawn || this.list.focusIndex == 0 && ((Bubble)this.list.items[this.list.items.length - 1]).drawn) {
        wrapFlag = true;
      }

      if (wrapFlag && this.scrolling) {
        this.list.pendingScroll = 0;
      } else {
        this.list.pendingScroll = -this.list.viewHeight;
      }

      this.lastTime = 0L;
    }

    // Wrap-around: with contentHeight 64 and viewHeight 20, the threshold is 44. After two scrolls
    // of 22, scrollDelta is -44, so it snaps back to 0.
    if (-this.list.scrollDelta >= this.list.contentHeight - this.list.viewHeight) {
      this.list.scrollDelta = 0;
    }

  }

  /**
   * Handles keys only in manual mode with rows present. Keys -2 and 56 move the focus one row down
   * and scroll one row; keys -1 and 50 set state to 6. Both return true.
   */
  public final boolean onKeyDown(int key) {
    if (!this.scrolling || this.list.items == null) {
      return false;
    }

    switch (key) {
      case -2:
      case 56:
        if(!Application.a.flagAm) {
          Application.a.flagAm = true;
          Application.a.flagAv = true;
        }

        Widget current = ((Bubble[]) this.list.items)[this.list.focusIndex];
        int zero = 0;
        Bubble currentBubble = (Bubble)current;
        current.highlight = zero;
        // With 3 rows, focus 0 moves to 1. From focus 1 (1 is not below 3 - 2), the clone is
        // highlighted and focus wraps to 0.
        if (this.list.focusIndex < this.list.items.length - 2) {
          Widget previous = ((Bubble[]) this.list.items)[this.list.focusIndex == 0 ? this.list.items.length - 1 : this.list.focusIndex];
          int zeroAgain = 0;
          Bubble previousBubble = (Bubble)previous;
          previous.highlight = zeroAgain;
          ++this.list.focusIndex;
        } else {
          Widget lastItem = ((Bubble[]) this.list.items)[this.list.items.length - 1];
          int one = 1;
          Bubble lastBubble = (Bubble)lastItem;
          lastItem.highlight = one;
          this.list.focusIndex = 0;
        }

        Menu target = this.list;
        // Applies any leftover pending scroll first, so each key press scrolls exactly one more
        // view height.
        target.scrollDelta += this.list.pendingScroll;
        this.list.pendingScroll = -this.list.viewHeight;
        // The first row's height equals viewHeight after layoutBubbles, so this matches the wrap
        // check in paintList.
        if (-this.list.scrollDelta >= this.list.contentHeight - ((Bubble)this.list.items[0]).height) {
          this.list.scrollDelta = 0;
        }

        // Disarms the dwell timer so auto-scroll does not move on top of a key press.
        this.lastTime = 0L;
        Widget next = ((Bubble[]) this.list.items)[this.list.focusIndex];
        int oneAgain = 1;
        Bubble nextBubble = (Bubble)next;
        next.highlight = oneAgain;
        return true;
      case -1:
      case 50:
        this.state = 6;
        return true;
    }

    return false;

  }

  public final boolean onKeyPress(int key) {
    return false;
  }

  /**
   * Key -5 in manual mode passes the focused row's Bubble.text field on through pendingItem, which
   * is not the Widget2 text changed by setText. A null or blank value returns false.
   */
  public final boolean onKeyUp(int key) {
    if (scrolling && list.items != null && key == -5) {
      String label;
      if ((label = ((Bubble)list.items[list.focusIndex]).text) != null && !label.trim().equals("")) {
        pendingItem.length = 3;
        pendingItem.flags = 15;
        pendingItem.payload = label;
        pendingItem.start = 100;
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public final void setFocusItem(ResultSlot item) {
  }
}
