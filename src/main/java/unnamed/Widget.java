/*
 * A rectangular box holding one or two Widget2 parts, laid out and painted by the arrangement in
 * the ones digit of layout. An init method allocates the parts, sets the colours and picks the
 * arrangement. layoutContent measures the parts and derives the content and outer sizes from the
 * padding. placeAt then positions the box and its parts, and paintWidget draws them when the box
 * meets a given clip area. layoutContent must run before placeAt, because placement reads the part
 * sizes it computes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
  /**
   * Reset on every paintWidget call, and set to true only when the box met the clip area and had
   * parts.
   */
  public boolean drawn;
  /**
   * The ones digit selects the arrangement used by layoutContent, placeAt and paintWidget. Higher
   * digits hold flags set by setType.
   */
  public int layout;
  /**
   * Any positive value is passed to paintBackground as highlighted, but only exactly 1 switches
   * the part colour to colorSelected.
   */
  public int highlight;
  public Widget2[] items;
  public int contentWidth;
  public int contentHeight;
  public int width;
  public int height;
  public int padX;
  public int padY;
  /**
   * Outer top-left corner. innerX and innerY add the padding to it.
   */
  public int left;
  public int top;
  public int innerX;
  public int innerY;
  public int colorNormal;
  public int colorSelected;

  public final void setPadding(int padX, int padY) {
    this.padX = padX;
    this.padY = padY;
  }

  /**
   * Content size is worked out from the current padding, so setPadding must come first. A height
   * of zero or less keeps the old height.
   */
  public final void setSize(int width, int height) {
    this.width = width;
    this.contentWidth = this.width - 2 * this.padX;
    if(height > 0) {
      this.height = height;
      this.contentHeight = this.height - 2 * this.padY;
    }
  }

  // 个位数表示布局类型
  private void setLayoutMode(int mode) {
    // Replaces only the ones digit and keeps the higher digits: layout 32 with mode 7 gives 37.
    if(this.layout % 10 != 0) {
      this.layout -= this.layout % 10;
    }

    this.layout += mode % 10;
  }

  /**
   * Keeps the ones digit and replaces the higher digits: layout 37 with flags 45 gives 7 + 40 =
   * 47.
   */
  protected final void setType(int flags) {
    if(this.layout >= 10) {
      this.layout %= 10;
    }

    this.layout += flags - flags % 10;
  }

  /**
   * A new array of null slots, so each init call discards the previous parts.
   */
  private void allocItems(int count) {
    this.items = null;
    this.items = new Widget2[count];
  }

  /**
   * Puts the part into the first empty slot. It does nothing if there is no array or the last slot
   * is already filled.
   */
  private void addItem(Widget2 item) {
    if (this.items == null) {
      return;
    }

    if (this.items[this.items.length - 1] != null) {
      return;
    }

    for(int i = 0; i < this.items.length; ++i) {
      if(this.items[i] == null) {
        this.items[i] = item;
        return;
      }
    }

  }

  /**
   * A single text part shown at its natural size (arrangement 2).
   */
  public final void initText(String text, int colorNormal, int colorSelected) {
    this.allocItems(1);
    this.colorNormal = colorNormal;
    this.colorSelected = colorSelected;
    this.addText(text);
    this.setLayoutMode(2);
  }

  private void addText(String text) {
    Widget2 item = new Widget2();
    item.setPlainText(text);
    this.addItem(item);
  }

  /**
   * A negative value leaves the widget unchanged. Colours are not set here, and arrangement 1 is
   * chosen.
   */
  public final void initFrame(int value, String label, int colorNormal, int colorSelected) {
    if(value < 0) {
      return;
    }

    this.allocItems(1);

    int frame = value;
    Widget self = this;
    Widget2 item = new Widget2();
    item.setFrame(frame);
    self.addItem(item);
    this.setLayoutMode(1);
  }

  /**
   * Two parts, a captioned picture then text, laid side by side (arrangement 7). Both must be
   * present, because arrangement 7 reads both without checking.
   */
  public final void initImage(IconImage image, String text, int colorNormal, int colorSelected) {
    this.allocItems(2);
    this.colorNormal = colorNormal;
    this.colorSelected = colorSelected;
    Widget2 item = new Widget2();
    item.setPicture(image, "图片:");
    this.addItem(item);
    this.addText(text);
    this.setLayoutMode(7);
  }

  /**
   * A single part whose text is wrapped to the width passed to layoutContent (arrangement 4).
   */
  public final void initLabel(String text, int colorNormal, int colorSelected) {
    this.allocItems(1);
    this.colorNormal = colorNormal;
    this.colorSelected = colorSelected;
    Widget2 item = new Widget2();
    item.setWrappedText(text);
    this.addItem(item);
    this.setLayoutMode(4);
  }

  /**
   * A single picture part sized to the available space (arrangement 5).
   */
  public final void initPicture(IconImage image, String caption, int colorNormal, int colorSelected) {
    this.allocItems(1);
    this.colorNormal = colorNormal;
    this.colorSelected = colorSelected;
    Widget2 item = new Widget2();
    item.setPicture(image, null);
    this.addItem(item);
    this.setLayoutMode(5);
  }

  public final void setColors(int colorNormal, int colorSelected) {
    this.colorNormal = colorNormal;
    this.colorSelected = colorSelected;
  }

  /**
   * Returns the text of the first part whose kind is 1000 or 2000, or null if there is none.
   */
  public final String getText() {
    for(int i = 0; i < this.items.length; ++i) {
      if(this.items[i].kind == 1000 || this.items[i].kind == 2000) {
        return this.items[i].text;
      }
    }
    return null;
  }

  /**
   * Replaces the text of the first kind-1000 part only. The first kind-4000 part has its frame
   * reset to 0 when Widget2.frameCount is positive.
   */
  public final void setText(String text) {
    String text1 = text;
    int frameIndex = 0;
    Widget self = this;
    for(int idx = 0; idx < this.items.length; ++idx) {
      if(text1 != null && self.items[idx].kind == 1000) {
        self.items[idx].text = text1;
        text1 = null;
      } else if(self.items[idx].kind == 4000 && frameIndex >= 0 && frameIndex < Widget2.frameCount) {
        self.items[idx].frameIndex = frameIndex;
        frameIndex = -1;
      }
    }
  }

  /**
   * Lays out using the current width for both limits, then places the parts again at the current
   * corner.
   */
  public final void layoutAll(Font font) {
    this.layoutContent(this.width, this.width, font);
    this.placeAt(this.left, this.top);
  }

  /**
   * Each arrangement sizes its parts, then sets the outer size to the content plus twice the
   * padding. For arrangement 1 with parts 16 and 40 wide and padX 3, the content is 16 + 4 + 40 =
   * 60 and the width is 66.
   */
  public void layoutContent(int availWidth, int availHeight, Font font) {
    switch(this.layout % 10) {
    case 1: {
      Font localFont = font;
      int h = availHeight;
      int w = availWidth;
      Widget self = this;
      if(self.items.length > 1) {
        self.items[0].computeSize(w, h, null);
        self.items[1].computeSize(-1, -1, localFont);
        self.contentWidth = self.items[0].width + 4 + self.items[1].width;
        self.contentHeight = (self.items[0].height > self.items[1].height?self.items[0].height:self.items[1].height);
      } else {
        self.items[0].computeSize(w, h, null);
        self.contentWidth = self.items[0].width;
        self.contentHeight = self.items[0].height;
      }

      self.width = self.contentWidth + 2 * self.padX;
      self.height = self.contentHeight + 2 * self.padY;
      return;
    }
    // The text is measured with no limit, so the box takes its natural size.
    case 2: {
      Font localFont = font;
      Widget self = this;
      this.items[0].computeSize(-1, -1, localFont);
      self.contentWidth = self.items[0].width;
      self.width = self.contentWidth + 2 * self.padX;
      self.contentHeight = self.items[0].height;
      self.height = self.contentHeight + 2 * self.padY;
      return;
    }
    // Only the height is derived here. The width keeps whatever it was before.
    case 3: {
      Font localFont = font;
      Widget self = this;
      this.items[0].computeSize(-1, -1, localFont);
      self.contentHeight = self.items[0].height;
      self.height = self.contentHeight + 2 * self.padY;
      break;
    }
    case 4: {
      Font localFont = font;
      int h = availHeight;
      int w = availWidth;
      Widget self = this;
      // The text is wrapped to the available width; the height plays no part. A width of zero or
      // less falls through to the default case and changes nothing.
      if(w > 0) {
        self.items[0].computeSize(w, -1, localFont);
        // Uses the wrapped text's width when it is narrower than the current content width;
        // otherwise it uses the whole available width.
        if(self.items[0].width < self.contentWidth) {
          self.contentWidth = self.items[0].width;
        } else {
          self.contentWidth = w;
        }

        self.width = self.contentWidth + 2 * self.padX;
        self.contentHeight = self.items[0].height;
        self.height = self.contentHeight + 2 * self.padY;
        return;
      }
    }
    default:
      return;
    // The picture is sized to the available space, and the box wraps it exactly.
    case 5: {
      Font localFont = font;
      int h = availHeight;
      int w = availWidth;
      Widget self = this;
      this.items[0].computeSize(w, h, localFont);
      self.contentWidth = self.items[0].width;
      self.width = self.contentWidth + 2 * self.padX;
      self.contentHeight = self.items[0].height;
      self.height = self.contentHeight + 2 * self.padY;
      return;
    }
    // The parts are stacked vertically: the height is their sum and the width is the wider of the
    // two.
    case 6: {
      Font localFont = font;
      int h = availHeight;
      int w = availWidth;
      Widget self = this;
      if(self.items.length > 1) {
        self.items[0].computeSize(w, h, null);
        self.items[1].computeSize(-1, -1, localFont);
        self.contentWidth = (self.items[0].width > self.items[1].width?self.items[0].width:self.items[1].width);
        self.contentHeight = self.items[0].height + self.items[1].height;
      } else {
        self.items[0].computeSize(w, h, null);
        self.contentWidth = self.items[0].width;
        self.contentHeight = self.items[0].height;
      }

      self.width = self.contentWidth + 2 * self.padX;
      self.height = self.contentHeight + 2 * self.padY;
      return;
    }
    // The parts sit side by side with a 2-pixel gap, and the height is the taller part.
    case 7: {
      Font localFont = font;
      int h = availHeight;
      int w = availWidth;
      Widget self = this;
      this.items[0].computeSize(w, h, localFont);
      self.items[1].computeSize(-1, -1, localFont);
      self.contentWidth = self.items[0].width + 2 + self.items[1].width;
      self.contentHeight = (self.items[0].height > self.items[1].height?self.items[0].height:self.items[1].height);
      self.width = self.contentWidth + 2 * self.padX;
      self.height = self.contentHeight + 2 * self.padY;
      return;
    }
    }
  }

  /**
   * Records the corner and inner corner, then positions the parts from the sizes layoutContent
   * computed.
   */
  public void placeAt(int x, int y) {
    this.left = x;
    this.top = y;
    this.innerX = this.left + this.padX;
    this.innerY = this.top + this.padY;
    switch(this.layout % 10) {
    case 1: {
      Widget self = this;
      if(self.items[0] != null) {
        self.items[0].x = self.innerX;
        // Centres the part vertically by halving the leftover height: content 20 with a part 14
        // tall gives an offset of 3.
        self.items[0].y = self.innerY + (self.contentHeight - self.items[0].height >> 1);
      }

      if(self.items.length > 1) {
        self.items[1].x = self.innerX + self.items[0].width + 4;
        self.items[1].y = self.innerY + (self.contentHeight - self.items[1].height >> 1);
      }

      return;
    }
    // Arrangements 2 to 5 put their single part at the inner corner, then fall into the default
    // break.
    case 2:
    case 3:
    case 4:
    case 5: {
      Widget self = this;
      this.items[0].x = self.innerX;
      self.items[0].y = self.innerY;
    }
    default:
      break;
    // Each part is centred horizontally, and the second sits directly below the first.
    case 6: {
      Widget self = this;
      if(self.items[0] != null) {
        self.items[0].x = self.innerX + (self.contentWidth - self.items[0].width >> 1);
        self.items[0].y = self.innerY;
      }

      if(self.items.length > 1) {
        self.items[1].x = self.innerX + (self.contentWidth - self.items[1].width >> 1);
        self.items[1].y = self.innerY + self.items[0].height;
      }

      return;
    }
    case 7: {
      Widget self = this;
      this.items[0].x = self.innerX;
      self.items[0].y = self.innerY + (self.contentHeight - self.items[0].height >> 1);
      self.items[1].x = self.innerX + self.items[0].width + 2;
      self.items[1].y = self.innerY + (self.contentHeight - self.items[1].height >> 1);
    }
    }

  }

  protected void paintBackground(Graphics graphics, boolean highlighted, int x, int y, int w, int h) {
  }

  /**
   * Paints only when the box meets the clip area (x, y, w, h), and records the result in drawn.
   */
  public void paintWidget(Graphics graphics, int x, int y, int w, int h) {
    this.drawn = false;
    // A rectangle overlap test using strict bounds, so a box that only touches an edge is not
    // painted.
    if(this.left < x + w && this.left + this.width > x && this.top < y + h && this.top + this.height > y && this.items != null) {
      this.drawn = true;
      this.paintBackground(graphics, this.highlight > 0, this.left, this.top, this.width, this.height);
      switch(this.layout % 10) {
      case 1:
      case 6: {
        int ph = h;
        int pw = w;
        int py = y;
        int px = x;
        Graphics graphics1 = graphics;
        Widget self = this;
        this.items[0].draw(graphics1, 0, false);
        if(self.items.length > 1) {
          // The second part uses colorSelected only when highlight is exactly 1.
          self.items[1].drawWithin(graphics1, px, py, pw, ph, self.highlight == 1?self.colorSelected:self.colorNormal, false);
        }

        return;
      }
      case 2:
      case 3:
      case 4:
      case 5: {
        int ph = h;
        int pw = w;
        int py = y;
        int px = x;
        Graphics graphics1 = graphics;
        Widget self = this;
        this.items[0].drawWithin(graphics1, px, py, pw, ph, self.highlight == 1?self.colorSelected:self.colorNormal, false);
      }
      default:
        break;
      // Arrangement 7 hands off to paintContent so a subclass can override how it is drawn.
      case 7:
        this.paintContent(graphics, x, y, w, h);
      }

    }
  }

  /**
   * Draws the picture part, then the text part clipped to the given area in the colour for the
   * current highlight.
   */
  protected void paintContent(Graphics graphics, int x, int y, int w, int h) {
    this.items[0].draw(graphics, 0, false);
    this.items[1].drawWithin(graphics, x, y, w, h, this.highlight == 1?this.colorSelected:this.colorNormal, false);
  }
}
