/*
 * Holds one laid-out item whose kind code selects what it shows. Kind 1000 is one-line text, 2000
 * wrapped text, and 4000 one frame of a shared image strip. Kind 5000 is an IconImage or a boxed
 * text placeholder, and 6000 an empty line-height gap that only computeSize handles. A setter
 * picks the kind and content, computeSize fills width and height from a Font and optional limits,
 * and the caller sets x and y before draw or drawWithin paints it. The strip and frame size are
 * static, so loadSheet must run before setFrame and applies to every instance.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget2 {
   public int kind;
   public String text;
   public int frameIndex;
   public int x;
   public int y;
   public int width;
   public int height;
   /**
    * For kind 2000 this holds the String[] lines built by computeSize. For 5000 it holds the
    * IconImage or null.
    */
   public Object content;
   private static Image sheet;
   static int frameCount;
   private static int frameHeight;
   private static int frameWidth;

   /**
    * Splits the strip into frameCount equal columns; 160 px wide with 10 frames gives 16 px per
    * frame. A null image is ignored and the previous strip stays. A frameCount of 0 throws
    * ArithmeticException.
    */
   public static void loadSheet(Image sheet, int frameCount) {
      if(sheet != null) {
         Widget2.frameCount = frameCount;
         Widget2.sheet = sheet;
         frameHeight = Widget2.sheet.getHeight();
         frameWidth = Widget2.sheet.getWidth() / Widget2.frameCount;
      }
   }

   public final void setPlainText(String text) {
      if(text == null) {
         // Null becomes a fixed placeholder string, so the size and draw code always get text.
         text = "未知";
      }

      this.kind = 1000;
      this.text = text;
   }

   public final void setWrappedText(String text) {
      if(text == null) {
         text = "未知";
      }

      this.kind = 2000;
      this.text = text;
   }

   /**
    * Does nothing until a strip is loaded. An out-of-range index falls back to frame 0; 12 with 10
    * frames draws frame 0.
    */
   public final void setFrame(int frame) {
      if(sheet != null) {
         if(frame < 0 || frame >= frameCount) {
            frame = 0;
         }

         this.kind = 4000;
         this.frameIndex = frame;
      }
   }

   /**
    * text is kept for the placeholder box drawn when picture is null.
    */
   public final void setPicture(IconImage picture, String text) {
      this.kind = 5000;
      this.text = text;
      this.content = null;
      if(picture != null) {
         try {
            this.content = picture;
         } catch (Exception e) {
            this.content = null;
         }
      }
   }

   /**
    * Must run before drawing, since kind 2000 draws from the line array stored in content here.
    * Positive limits clamp the size, and zero or negative means unlimited.
    */
   public final void computeSize(int maxWidth, int maxHeight, Font font) {
      IconImage picture;
      switch(this.kind) {
      case 1000:
         if(this.text != null) {
            this.width = font.stringWidth(this.text);
            this.height = font.getHeight();
         }
         break;
      case 2000:
         if(this.text != null) {
            this.width = font.stringWidth(this.text);
            this.height = font.getHeight();
            // A width of -1 makes wrapText return the text as one line.
            this.content = GraphicsUtil.wrapText(this.text, font, 0, maxWidth > 0 ? maxWidth : -1);
            // Size stays one line unless the text is too wide. Wrapped lines sit font height + 1
            // apart with no gap after the last; 3 lines at height 12 give 3*13-1 = 38.
            if(maxWidth > 0 && this.width > maxWidth) {
               this.width = maxWidth;
               this.height = ((String[])this.content).length * (font.getHeight() + 1) - 1;
            }
         }
         break;
      case 4000:
         if(maxWidth > 0) {
            this.width = frameWidth > maxWidth?maxWidth:frameWidth;
         } else {
            this.width = frameWidth;
         }

         if(maxHeight > 0) {
            this.height = frameHeight > maxHeight?maxHeight:frameHeight;
         } else {
            this.height = frameHeight;
         }
         break;
      case 5000:
         if(this.content == null) {
            if(this.text == null) {
               this.width = font.charWidth('P');
            } else {
               this.width = font.stringWidth(this.text);
               // Placeholder width is capped at four line heights, so 48 px for a 12 px font.
               if(this.width >= font.getHeight() << 2) {
                  this.width = font.getHeight() << 2;
               }
            }

            this.height = font.getHeight();
         } else {
            picture = (IconImage)this.content;
            if(maxWidth > 0) {
               // Clamping to the picture makes drawWithin's centring offset zero or negative, so
               // the picture is cropped equally from both sides.
               this.width = maxWidth > picture.getWidth()?picture.getWidth():maxWidth;
            } else {
               this.width = picture.getWidth();
            }

            if(maxHeight > 0) {
               this.height = maxHeight > picture.getHeight()?picture.getHeight():maxHeight;
            } else {
               this.height = picture.getHeight();
            }
         }
         break;
      case 6000:
         this.height = font.getHeight();
         this.width = 0;
      }

   }

   public final void draw(Graphics graphics, int color, boolean bold) {
      this.drawWithin(graphics, this.x, this.y, this.width, this.height, color, bold);
   }

   /**
    * Paints only when the widget's rectangle overlaps the area. Both tests are strict, so a
    * zero-size widget is never drawn. Anchor 20 is Graphics.TOP|LEFT.
    */
   public final void drawWithin(Graphics graphics, int areaX, int areaY, int areaWidth, int areaHeight, int color, boolean bold) {
      if(this.x < areaX + areaWidth && this.x + this.width > areaX) {
         if(this.y < areaY + areaHeight && this.y + this.height > areaY) {
            String[] lines;
            int posY;
            int i;
            switch(this.kind) {
            case 1000:
               graphics.setColor(color);
               graphics.drawString(this.text, this.x, this.y, 20);
               if(bold) {
                  // Bold is faked by drawing the same text again one pixel to the right.
                  graphics.drawString(this.text, this.x + 1, this.y, 20);
               }
               break;
            case 2000:
               lines = (String[])this.content;
               Font font = graphics.getFont();
               graphics.setColor(color);

               for(posY = this.y, i = 0; i < lines.length; ++i) {
                  // Lines ending above the area are skipped without drawing. The loop stops once
                  // the next line would start below the area's bottom.
                  if(posY + (font.getHeight() + 1) < areaY) {
                     posY += font.getHeight() + 1;
                  } else {
                     graphics.drawString(lines[i], this.x, posY, 20);
                     if(bold) {
                        graphics.drawString(lines[i], this.x + 1, posY, 20);
                     }

                     posY += font.getHeight() + 1;
                     if(posY > areaY + areaHeight) {
                        break;
                     }
                  }
               }
               break;
            case 4000: {
               // Saves the clip, narrows it to the widget and restores it afterwards, so later
               // drawing is not cut.
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();

               graphics.clipRect(this.x, this.y, this.width, this.height);
               GraphicsUtil.drawImageFrame(graphics, sheet, this.x, this.y, this.width, this.height, this.frameIndex, frameCount, true);
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               break;
            }
            case 5000: {
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();

               graphics.clipRect(this.x, this.y, this.width, this.height);
               if(this.content == null) {
                  graphics.setColor(color);
                  // The minus one keeps the outline inside the widget's width and height.
                  graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
                  if(this.text == null) {
                     graphics.drawChar('P', this.x, this.y, 20);
                  } else {
                     graphics.drawString(this.text, this.x, this.y, 20);
                  }
               } else {
                  IconImage picture = (IconImage)this.content;

                  // Centres the picture; a 30 px picture in a 20 px widget is offset by (20-30)>>1
                  // = -5, so its middle 20 px show through the clip.
                  picture.draw(graphics, this.x + (this.width - picture.getWidth() >> 1), this.y + (this.height - picture.getHeight() >> 1));
               }

               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            }
         }

      }
   }
}
