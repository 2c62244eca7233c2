/*
 * Parses a char array of rules into three Hashtables of Declarations, keyed by the selector name
 * without its '#' or '.' prefix. parse owns a cursor (position over source, up to limit) that
 * every helper reads and moves. parse classifies the next char, reads a name with readSelector,
 * steps past '{' and hands off to parseDeclarations, which reads property/value pairs until '}' or
 * end of input. Slash-star comments between rules are skipped. A later rule with the same selector
 * replaces the earlier Declarations in its table rather than merging with it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Turns a style sheet held as chars into three tables: element selectors in slot 0, '#' selectors
 * in slot 1, '.' selectors in slot 2. Each maps a selector name to its Declarations.
 */
final class StyleSheetParser {
   private Hashtable[] tables;
   private char[] source;
   /**
    * Cursor into source. Helpers may push it past limit, for example when stepping over a '}' that
    * was never found, and peek and next treat that as end of input.
    */
   private int position;
   private int limit;
   private int tokenType;

   /**
    * Resets all cursor state, so one instance can parse another sheet. It returns only once the
    * cursor reaches the end of source.
    */
   final Hashtable[] parse(char[] source) {
      this.source = source;
      this.position = 0;
      this.limit = this.source.length;
      this.tables = new Hashtable[3];
      this.tables[0] = new Hashtable();
      this.tables[1] = new Hashtable();
      this.tables[2] = new Hashtable();

      while(true) {
         this.skipWhitespace();
         // Only the first non-blank char picks the branch: '#' is an id rule, '.' a class rule,
         // '/' a comment, -1 the end, and anything else an element rule.
         switch(this.peek()) {
         case -1:
            this.tokenType = 3;
            break;
         case 35:
            this.tokenType = 1;
            break;
         case 46:
            this.tokenType = 2;
            break;
         case 47:
            this.tokenType = 4;
            break;
         default:
            this.tokenType = 0;
         }

         String selector;
         switch(this.tokenType) {
         case 0:
            this.skipWhitespace();
            // A non-null selector has stopped exactly on '{'. Null means the name was empty or
            // ended on something else; that rule is skipped, so "h1,h2{...}" files nothing.
            if ((selector = this.readSelector()) == null) {
               this.skipUntil(125);
               // Steps over the '}' too. At end of input this only moves past limit, which peek
               // still reads as -1.
               ++this.position;
               break;
            }

            if (this.peek() == 46 || this.peek() == 44) {
               this.skipUntil(125);
               ++this.position;
               break;
            }

            if (this.peek() == 32) {
               this.skipWhitespace();
               if (this.peek() != 123) {
                  this.skipUntil(125);
                  ++this.position;
                  break;
               }

               ++this.position;
               this.skipWhitespace();
               this.tables[0].put(selector, this.parseDeclarations());
               break;
            }

            ++this.position;
            this.skipWhitespace();
            this.tables[0].put(selector, this.parseDeclarations());
            break;
         case 1:
            // Drops the '#' so the key is the bare name. If readSelector fails, nothing is skipped
            // here, and the next pass restarts at the char that stopped the name; "#a b{...}"
            // therefore lands in the element table under "b".
            ++this.position;
            this.skipWhitespace();
            if ((selector = this.readSelector()) != null) {
               this.skipWhitespace();
               // Steps over the '{' that readSelector stopped on.
               ++this.position;
               this.skipWhitespace();
               this.tables[1].put(selector, this.parseDeclarations());
            }
            break;
         case 2:
            ++this.position;
            this.skipWhitespace();
            if ((selector = this.readSelector()) != null) {
               this.skipWhitespace();
               ++this.position;
               this.skipWhitespace();
               this.tables[2].put(selector, this.parseDeclarations());
            }
            break;
         case 3:
            return this.tables;
         default:
            break;
         case 4:
            // Steps over '/'. skipComment then assumes the next char is '*' and skips it unread.
            ++this.position;
            this.skipComment();
         }
      }
   }

   /**
    * Consumes up to and including the next star-slash, or to end of input if there is none. A '*'
    * not followed by '/' is stepped over and the search goes on.
    */
   private void skipComment() {
      ++this.position;
      while(this.peek() != -1) {
         this.skipUntil(42);
         if (this.peek() == 42) {
            ++this.position;
            if (this.peek() == 47) {
               ++this.position;
               break;
            }
         }
      }

   }

   /**
    * Reads properties until '}' (consumed) or end of input. Only the first char of each name picks
    * the field: 'b' normalColor, 'c' color, 'f' flag, 'v' accentColor. So any name starting with
    * 'c' sets color.
    */
   private Declarations parseDeclarations() {
      Declarations decl = new Declarations();

      while(true) {
         while(true) {
            this.skipWhitespace();
            switch(this.peek()) {
            case -1:
               return decl;
            case 98:
               decl.normalColor = this.readPropertyValue();
               break;
            case 99:
               decl.color = this.readPropertyValue();
               break;
            case 102:
               decl.flag = this.readPropertyValue();
               break;
            case 115:
               // Jumps nine chars into the name, so its tenth char chooses: 'b' sets edgeColor and
               // 'c' sets highlightColor. Any other char is read again on the next pass as if a
               // new property began there.
               this.position += 9;
               if (this.peek() == 98) {
                  decl.edgeColor = this.readPropertyValue();
               } else if (this.peek() == 99) {
                  decl.highlightColor = this.readPropertyValue();
               }
               break;
            case 118:
               decl.accentColor = this.readPropertyValue();
               break;
            case 125:
               ++this.position;
               return decl;
            // For an unknown property, skips to ';' and consumes it, or stops on '}' so the next
            // pass closes the block. This is also how the ';' left after each value is consumed.
            default:
               int ch;
               for(ch = this.peek(); ch != 59 && ch != 125 && ch != -1; ch = this.peek()) {
                  ++this.position;
               }

               if (ch == 59) {
                  ++this.position;
               }
            }
         }
      }
   }

   /**
    * Skips the name, then steps over one char after optional blanks (the ':' in "color: #fff").
    * The value's reader leaves the cursor on the following ';' or '}'.
    */
   private int readPropertyValue() {
      int ch;
      for(ch = this.peek(); ch < 127 && ch > 32 && ch != 58 && ch != 123; ch = this.peek()) {
         ++this.position;
      }

      this.skipWhitespace();
      ++this.position;
      this.skipWhitespace();
      return this.readValue();
   }

   /**
    * Collects printable non-space ASCII up to '.', ',' or '{'. It succeeds only when it stopped on
    * '{' after reading at least one char. Whitespace also stops it, so "h1 {" yields null while
    * "h1{" yields "h1". The cursor stays on the stopping char.
    */
   private String readSelector() {
      int ch = this.peek();

      int start;
      for(start = this.position; ch < 127 && ch > 32 && ch != 46 && ch != 44 && ch != 123; ch = this.peek()) {
         ++this.position;
      }

      return ch >= 0 && this.position > start && ch == 123 ? new String(this.source, start, this.position - start) : null;
   }

   /**
    * A '#' value is read as hex up to a blank, ';' or '}'; "#ff8000" gives 0xFF8000 = 16744448,
    * and empty or non-hex text gives 0. Any other value yields 1 if its first char is 'b', else 0.
    */
   private int readValue() {
      int first;
      if ((first = this.next()) == 35) {
         StringBuffer buffer = new StringBuffer(6);

         int value;
         for(value = this.next(); value < 127 && value > 32 && value != 59 && value != 125; value = this.next()) {
            buffer.append((char)value);
         }

         // next consumed the terminator, so this steps back onto it for parseDeclarations to
         // handle.
         --this.position;
         if (this.peek() == 127 && this.peek() <= 32) {
            this.skipWhitespace();
         }

         value = 0;

         try {
            value = Integer.parseInt(buffer.toString(), 16);
         } catch (Exception e) {
         }

         return value;
      } else if (first == 98) {
         this.skipToDelimiter();
         return 1;
      } else {
         this.skipToDelimiter();
         return 0;
      }
   }

   private void skipToDelimiter() {
      while(this.peek() != 59 && this.peek() != 125 && this.peek() != -1) {
         ++this.position;
      }

   }

   /**
    * Chars are never negative, so -1 marks end of input unambiguously.
    */
   private int peek() {
      return this.position < this.limit ? this.source[this.position] : -1;
   }

   private int next() {
      return this.position < this.limit ? this.source[this.position++] : -1;
   }

   /**
    * Controls 0 to 32 and DEL (127) count as blanks.
    */
   private void skipWhitespace() {
      int ch;
      for(ch = this.peek(); ch >= 0 && ch <= 32 || ch == 127; ch = this.peek()) {
         ++this.position;
      }

      if (ch == -1) {
         this.tokenType = 3;
      }

   }

   /**
    * Leaves the cursor on the target, not past it.
    */
   private void skipUntil(int target) {
      for(int ch = this.peek(); ch != target && ch != -1; ch = this.peek()) {
         ++this.position;
      }

   }
}
