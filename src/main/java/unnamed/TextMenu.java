/*
 * Lays out, scrolls, focuses and paints a page of MenuItem2 entries on an lcdui Graphics, with
 * optional nested TextMenu sub layouts hanging off items. Items are appended with addItem and cut
 * to size with trimItems; configureSpacing, setSize and layoutItems then flow them into rows,
 * building the cellIndex grid of focusable item indices and rowHeights, and setOrigin turns that
 * into pixel positions. handleKey moves focus over the grid or queues scrolling in scrollOffset,
 * which paint plays out a step at a time, while processKey fires the focused item or picks from an
 * option overlay. An item's variant selects its sub layout's role: 0 folded, above 0 painted and
 * counted in height, 2 holding the focus, so most calls recurse into it. Moves past the top or
 * bottom are left in pendingAction for the owner to read through consumePendingAction.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu
{

  /**
   * All items in insertion order; grid cells, sub layouts and text lookups all refer to them by
   * index into this array.
   */
  public MenuItem2[] items;
  /**
   * -100 until the first layoutItems, which blocks paint and relayoutItems; handleKey and
   * processKey act only while it is 1, and setState focuses the current cell only for 1.
   */
  private int state;
  private int itemCount;
  public int mode;
  private int originX;
  private int originY;
  private int width;
  private int height; 
  private int marginX;
  private int marginY;
  private int spacing; 
  /**
   * Inner box = origin plus margins; set in relayoutItems and used as the paint clip and for
   * visibility tests.
   */
  private int innerX;
  private int innerY;  
  private int innerWidth; 
  private int innerHeight;
  /**
   * Row and column in cellIndex of the focused cell.
   */
  private int row;
  private int col; 
  boolean debugMarker;
  /**
   * Focus cell kept across a relayout, clamped afterwards to the new grid.
   */
  private int savedRow;
  private int savedCol;
  /**
   * One int array per visual row, holding the indices of items that can take focus. An item
   * wrapping onto the next row sits as the last cell of one row and the first of the next, and
   * navigation detects wrapping by that equality. Null when no item can take focus.
   */
  private int[][] cellIndex;
  /**
   * One entry per row, read in order by relayoutItems through its counter k.
   */
  private int[] rowHeights; // in px  
  /**
   * Parallel to shortcutNames: entry n of one belongs to entry n of the other.
   */
  public int[] shortcutCodes;
  public String[] shortcutNames; 
  public int anchor = 0;
  public int posX;
  public int posY;
  /**
   * Move the owner must perform: -1 or -2 for leaving past the top or bottom, -5 after firing an
   * item; cleared when read.
   */
  private int pendingAction;
  /**
   * Scroll still to be animated; paint moves it into scrollBase bit by bit. Negative scrolls the
   * content up.
   */
  private int scrollOffset;
  /**
   * Scroll already applied, added to every item's y; 0 at the top and negative once scrolled down.
   */
  private int scrollBase;
  /**
   * Total height of the laid out rows plus unfolded sub layouts; handleKey compares its absolute
   * value with innerHeight to decide whether scrolling is possible.
   */
  private int contentHeight;
  public String label;
  /**
   * Option list opened by showOptionList; while overlayActive is set it receives all keys and is
   * painted above the items.
   */
  private ColoredListView overlay;
  private Object[] overlayState;
  private boolean overlayActive;  
  public long lastTick;
  // WML events as BrowserPage polls them: enterPhase 100 = entered forward, 200 = back, 0 = done;
  // timerState 0 = timer running, 1 = expired, -1 = its ontimer link was opened
  public int enterPhase;
  public int timerState;
  
  
  
  /**
   * The state -100 keeps the menu invisible until layoutItems runs.
   */
  public TextMenu(int mode) 
  {
    this.mode = mode;
    state = -100;
  }
  
  
  // Opens a selection list for the item; entries are stored as "value*name*extra*#"
  public final void showOptionList(MenuItem2 item)
  {
    String data = item.tooltip;
    // One entry per '#', so a tooltip with no '#' yields an empty list.
    int count = 0;
    for (int k = 0; k < data.length(); k++)
    {
      if (data.charAt(k) == '#') { count++; }
    }
    String[] optionNames = new String[count];
    String[] optionInternalValues = new String[count];
    String[] extraValues = new String[count];
    for (int k = 0; k < count; k++)
    {
      // Each entry splits on its first three '*': for "a*Apple*null*#" the value is "a", the shown
      // name "Apple" and the extra field "null".
      int end = data.indexOf('#');
      String entry = data.substring(0, end + 1);
      data = data.substring(end + 1);
      int sep = entry.indexOf('*');
      String value = entry.substring(0, sep);
      String rest = entry.substring(sep + 1);
      optionInternalValues[k] = value;
      int sep2 = rest.indexOf('*');
      String name = rest.substring(0, sep2);
      String tail = rest.substring(sep2 + 1);
      optionNames[k] = name;
      // The literal extra "null" tells processKey that choosing this entry sets nothing further.
      extraValues[k] = tail.substring(0, tail.indexOf('*'));
    }
    overlay = new ColoredListView(BrowserScreen.textFont);
    overlay.setEntries(optionNames, optionInternalValues, BrowserScreen.menuColorSix, BrowserScreen.menuColorSeven,
        BrowserScreen.menuColorEight, BrowserScreen.menuColorNine, BrowserScreen.menuColorTen);
    overlay.setWidth(item.width);
    int listHeight = overlay.getListHeight();
    int spaceBelow;
    // Opens above only when the space below is both smaller than the list and smaller than the
    // space above, e.g. 40 px below, 120 above, list 90 opens above with height capped at 120;
    // otherwise it opens below, capped at the space below.
    if ((spaceBelow = innerY + innerHeight - item.posY - item.height) < listHeight && spaceBelow < item.posY - innerY)
    {
      // not enough room below: open above the item
      overlay.setMaxHeight(item.posY - innerY);
      overlay.setPosition(item.posX, item.posY, 2);
    }
    else
    {
      overlay.setMaxHeight(spaceBelow);
      overlay.setPosition(item.posX, item.posY + item.height, 1);
    }
    overlay.setMode(1);
    // processKey reads these four slots back by position, so their order must match.
    overlayState = new Object[] { item, optionNames, optionInternalValues, extraValues };
    overlayActive = true;
  }
  
  
  public final void configureSpacing(int marginX, int layoutType, int itemSpacing)
  {
    this.marginX = marginX;
    // Vertical margin is always 2 px; relayoutItems and the parent's height sums rely on it.
    marginY = 2;
    spacing = itemSpacing;    
  }  
  
  
  public final void setSize(int newWidth, int newHeight)
  {
    width = newWidth;

    // Uses marginX, so configureSpacing must come first; a newHeight of 0 or less keeps the
    // previous height and inner height.
    innerWidth = width - 2 * marginX;
    if (newHeight > 0)
    {
      height = newHeight;    
      innerHeight = height - 2 * marginY;
    }    
  }
  
  
  /**
   * Stores itemIndex as cell cellCount of grid row gridRow and returns the new cell count. Item
   * 0 is stored only as the very first cell, so index 0 anywhere else marks an empty slot. Items
   * with state -1 are never stored and so never take focus.
   */
  private int appendCell(int itemIndex, int gridRow, int cellCount) 
  {    
    if (itemIndex == 0 && (gridRow > 0 || cellCount > 0))  { return cellCount; }
    if (items[itemIndex].state == -1) { return cellCount; }
    // A full row grows by 5 slots; startRow later cuts it to the used count.
    if (cellCount == cellIndex[gridRow].length) 
    {
      int[] cellList = cellIndex[gridRow];
      cellIndex[gridRow] = new int[cellList.length + 5];
      System.arraycopy(cellList, 0, cellIndex[gridRow], 0, cellList.length);      
    }
    cellIndex[gridRow][cellCount] = itemIndex;
    return cellCount + 1;
  } 
  

  private void setRowHeight(int rowPosY, int rowCount) 
  {
    // Grows one slot at a time, so rowCount may exceed the array by at most one.
    if (rowCount > rowHeights.length - 1)
    {
    int[] temp = new int[rowHeights.length + 1];
    System.arraycopy(rowHeights, 0, temp, 0, rowHeights.length);
    rowHeights = temp;
    }
    rowHeights[rowCount] = rowPosY;
  } 
  
  
  /**
   * Closes grid row gridRow holding cellCount cells and returns the next row index. An empty row is
   * reused, so no gap is left. The row is cut to its cell count because navigation takes length -
   * 1 as the last column.
   */
  private int startRow(int gridRow, int cellCount) 
  {
    if (cellCount == 0) { return gridRow; }
    if (cellCount < cellIndex[gridRow].length)
    {
    int[] newCellIndexNextCols = new int[cellCount];
    System.arraycopy(cellIndex[gridRow], 0, newCellIndexNextCols, 0, newCellIndexNextCols.length);
    cellIndex[gridRow] = newCellIndexNextCols;
    }
    // When the closed row is the last one, a new row with 5 slots is added for the cells that
    // follow.
    if (gridRow + 1 == cellIndex.length)
    {
    int[][] newCellIndex = new int[cellIndex.length +1][];
    System.arraycopy(cellIndex, 0, newCellIndex, 0, cellIndex.length);
    newCellIndex[gridRow + 1] = new int[5];
    cellIndex = newCellIndex;
    }
    return (gridRow + 1);
  }  
  
  
  
  /**
   * Flows every item into rows of innerWidth, rebuilding cellIndex, rowHeights and contentHeight
   * and recursing into sub layouts; it does not place items in pixels, which setOrigin does
   * afterwards. Every array slot must hold an item, so trimItems should run first.
   */
  public final void layoutItems(Font font)
  {
      if (items == null)    { return; } 

      if ((width > 0) && (height > 0))
      {
      if (state == -100) { state = 0; }
      contentHeight = 0;
      int rows = 0; // index of cellIndex

      int cols = 0; // index inside cellIndex[rows]
      if (cellIndex != null)
      { 
        // Keeps the current focus and clears its highlight, since the grid is rebuilt and focus is
        // restored at the end.
        savedRow = row; savedCol = col;
        items[cellIndex[row][col]].setFocus(0);
      }
      cellIndex = new int[5][5];
      // Stays -1 only when no item was stored, which the trimming below uses to set cellIndex to
      // null.
      cellIndex[0][0] = -1; // stays -1 while no cell has been stored

      rowHeights = new int[5];
      
      row = 0; col = 0; 
      int rowPosY = 0; // max height of the current row
      
      int c = innerWidth; // width left in the current row
      int heightIndex = 0; // index of rowHeights

    for (int i = 0; i < items.length; i++)
    {        
      // Each item lays itself out against the full and the remaining width and reports how it
      // fits: 0 fits in this row, 1 ends the row, 2 wraps into the next row, 3 is stored here and
      // also wraps.
      items[i].offset = items[i].layoutItems(innerWidth, c, font);
      switch (items[i].offset)
      {
        case 0:
          cols = appendCell(i, rows, cols);
          rowPosY = (rowPosY < items[i].height ? items[i].height : rowPosY);
          c -= (items[i].width + spacing);          
        break;
        // Adds the row's height plus the 2 px gap that relayoutItems also inserts between rows.
        case 1: // row ends after this item
          rows = startRow(rows, cols);
          cols = 0; 
          rowPosY = (rowPosY < items[i].height ? items[i].height : rowPosY);
          setRowHeight(rowPosY, heightIndex++);
          contentHeight +=rowPosY +2;
          rowPosY =0; c = innerWidth; 
        break;
        // Falls through, so a case 3 item is stored as the last cell of this row and again as cell
        // 0 of the next.
        case 3:
          cols = appendCell(i, rows, cols);
        case 2: // item continues in the next row
          rows = startRow(rows, cols);          
          if (items[i].mode % 10 != 3)
            { rowPosY = (rowPosY < items[i].getEdgeSpace(-1) ? items[i].getEdgeSpace(-1) : rowPosY); }
          setRowHeight(rowPosY, heightIndex++);
          // The old row ends with the wrapping item's first part, which getEdgeSpace(-1) bounds,
          // and getEdgeSpace(0) adds the height it spans before its last line.
          contentHeight += rowPosY + items[i].getEdgeSpace(0);
          cols = appendCell(i, rows, 0);
          // The new row starts after the wrapping item's last part, so only the remaining width is
          // offered to the next item.
          c = innerWidth - (items[i].getItemMetric(3, items[i].items.length -1) + spacing);
          rowPosY = items[i].getEdgeSpace(1); 
        break;  
        default:
        break;
      }
      // A sub layout gets the same margins, spacing and size and is laid out in turn; its height
      // counts only while unfolded.
      if (items[i].layout != null)
      {
        items[i].layout.configureSpacing(marginX, 2, spacing);  
        items[i].layout.setSize(width, height);
        items[i].layout.layoutItems(font);
        if (items[i].variant > 0) // unfolded: add height of the sub layout and its margins
        { contentHeight += items[i].layout.contentHeight + (items[i].layout.marginY << 1);
        }
      }
    }    
    contentHeight +=rowPosY;
    setRowHeight(rowPosY, heightIndex);   
    // Cleanup rowHeights and cellIndex
    for (int i = rowHeights.length - 1; i >= 0 ; i--)   { if (rowHeights[i] > 0) { int[] trimmedHeights = new int [i+1];System.arraycopy(rowHeights, 0, trimmedHeights, 0, trimmedHeights.length); rowHeights = trimmedHeights; break;}}
    // Trims only when at least one cell was stored; with none, cellIndex becomes null and nothing
    // can take focus.
    if ((cols != 0 || rows != 0) && cellIndex[0][0] != -1)
    { 
      if (cols < cellIndex[rows].length && cols > 0)
      {
      int[] trimmedRow = new int[cols];
      System.arraycopy(cellIndex[rows], 0, trimmedRow, 0, trimmedRow.length);
      cellIndex[rows] = trimmedRow;
      }
      
      // Removes trailing rows whose first cell is 0, which past the first cell means an empty
      // slot, so the last row always holds a real item.
      for (int i = rows; i >= 0; i--) 
      {
      if (!((cellIndex[rows][0] > 0) || (rows == 0 && cellIndex[rows][0] == 0))) { rows--; continue; }
      int[][] trimmed = new int[i + 1][]; 
      System.arraycopy(cellIndex, 0, trimmed, 0, trimmed.length);
      cellIndex = trimmed;
      break;
      }
      
      // Clamps the old focus into the smaller grid, e.g. a saved row 7 in a 5 row grid becomes row
      // 4.
      savedRow = savedRow > (cellIndex.length - 1) ? (cellIndex.length - 1) : savedRow;
      savedCol = savedCol > (cellIndex[savedRow].length -1) ? (cellIndex[savedRow].length - 1) : savedCol; 
      row = savedRow; col =  savedCol; // restore
    } else {cellIndex = null;}
      }
    // Reapplies the current state so the restored cell gets its highlight again.
    if ((setState(state)) && (cellIndex != null))
    {
      if (mode == 2) { setMode(2); } 
    }
  }  
  
  /**
   * Stores the mode and lets every item restyle itself with applyStyle.
   */
  public final void setMode(int newMode) 
  {
  if (items == null) { return; } 
  mode = newMode;
  for (int i = 0; i < items.length; i++) 
  {
    items[i].applyStyle(); 
  }   
  }
  
  
  public final void setOrigin(int x, int y)
  {
    if (items == null)    { return; }   
    originX = x;
    originY = y;   
    relayoutItems(x, y);
  }    
    
  /**
   * Places every item at pixel positions from the laid out rows, starting each item where the
   * previous item's last part ends, and hands each sub layout its origin and scroll base.
   */
  private void relayoutItems(int x1, int y1)
  {    
    if   ((state == -100) || (rowHeights == null)) { return; } // layout has not run
    originX = x1; originY = y1;
    innerX = originX + marginX;
    innerY = originY + marginY;
    int k = 0;
    int rowHeight = rowHeights[k++];
    // The first item is aligned so its first part rests on the bottom of row 0, shifted by the
    // applied scroll.
    int newY = innerY + scrollBase + (rowHeight - (items[0].getEdgeSpace(-1)));
    
    // An item with several parts that breaks or wraps spans two rows, so it is placed with the
    // next row's height.
    if (  (items[0].items.length > 1) &&  (items[0].offset == 2 || items[0].offset == 3 || items[0].offset == 1) )
    { 
      rowHeight = rowHeights[k++];
    }
    
    items[0].placeItems(innerX, innerX, newY, rowHeight);
    if (items[0].layout != null) 
    {   
    // The sub layout's scroll base puts its content 2 px below its owner, measured from innerY, so
    // it moves along with the outer scroll.
    items[0].layout.scrollBase = items[0].posY + items[0].height +2 - innerY;
    items[0].layout.setSize(width, height);
    items[0].layout.setOrigin(originX, originY);
    }    
    for (int i = 1; i < items.length; i++) 
    {
      // Metrics 1 and 3 of the previous item's last part give the x where the next item starts,
      // and metrics 2 and 4 give the y below it.
      int nextX = items[i-1].getItemMetric(1, items[i-1].items.length -1)       
        + items[i-1].getItemMetric(3, items[i-1].items.length -1);
      int nextY = items[i-1].getItemMetric(2, items[i-1].items.length -1) 
        + items[i-1].getItemMetric(4, items[i-1].items.length -1);
      nextX += spacing;
      // After a mode 121 item the next item starts at the left edge, one row height plus the 2 px
      // gap lower, consuming the next rowHeights entry.
      if (items[i-1].mode == 121) // row break item
      {
        nextX = innerX;
        nextY += 2 + rowHeights[k++];
      }
      else if (items[i-1].layout != null && items[i-1].variant > 0) // unfolded sub layout
      { nextY += items[i-1].layout.contentHeight + (items[i-1].layout.marginY << 1);
      }
      // The next item is raised by its own first part's extent so both share the same baseline.
      nextY -= items[i].getEdgeSpace(-1);
      // k stays within rowHeights, so items past the last recorded row reuse the last height.
      if (k > rowHeights.length - 1)
      {
        k--;
      }  
      if ( (items[i].items.length > 1) &&  (items[i].offset == 2 || items[i].offset == 3 || items[i].offset == 1)) {
      rowHeight = rowHeights[k++];
      }
      items[i].placeItems(innerX, nextX, nextY, rowHeight);      
      if (k > rowHeights.length - 1) { k--; }

      if (items[i].layout != null)
      {        
      items[i].layout.scrollBase = items[i].posY + items[i].height +2 - innerY;
      items[i].layout.setSize(width, height);
      items[i].layout.setOrigin(originX, originY);
      }      
    } 
  }
  
  public final int getContentHeight()
  {
  return contentHeight;
  }  
  /**
   * Where the content will sit once the pending scroll has been played out.
   */
  public final int getScrollOffset()
  {
  return (scrollBase + scrollOffset);
  }  
  
  /**
   * Returns false when nothing can take focus; when focus is inside a sub layout the state is
   * passed down and that layout's result is returned.
   */
  public final boolean setState(int newState)
  {
    if (items == null) { return false; }
    state = newState;
    if (cellIndex == null) { return false; }
    if (items[cellIndex[row][col]].layout != null && items[cellIndex[row][col]].variant == 2)
    {
      return items[cellIndex[row][col]].layout.setState(newState);
    }
    if (newState != 1)
    {
      items[cellIndex[row][col]].setFocus(0);
    }
    else
    {
      items[cellIndex[row][col]].setFocus(1);
    }
    return true;
  }
  
  /**
   * Drops the hundreds digit and above of every item state, e.g. 115 becomes 15.
   */
  public final void resetItemStates()
  {
    if (items == null) { return; }
    for (int i = 0; i < items.length; i++)
    {
      items[i].state %= 100;
    }
  }
  
  /**
   * Read and clear, so each pending move is handed to the owner once.
   */
  public final int consumePendingAction()
  {
    int action = pendingAction;
    pendingAction = 0;
    return action;
  }
  
  /**
   * Joins the kind 1000 parts of the focused item, item 0 when no cell exists, or of the focused
   * item inside a sub layout.
   */
  public final String getFocusedText()
  {
    if (items == null) { return null; }
    int focused =0;
    if(cellIndex != null){
    focused = cellIndex[row][col];
    }
    StringBuffer buffer = new StringBuffer();
    
    if (items[focused].layout == null || items[focused].variant != 2) {
      for (int i = 0; i < items[focused].items.length; i++) 
      { 
        if (items[focused].items[i].kind == 1000) 
        { 
          buffer.append(items[focused].items[i].text);
        }
      }
    } else {
      buffer.append(items[focused].layout.getFocusedText());
    }
    return (buffer.toString());
  } 

  public final MenuItem2 getFocusedItem() 
  { 
  if (cellIndex == null) return (null);  
  if (items[cellIndex[row][col]].layout != null && items[cellIndex[row][col]].variant == 2) 
  { 
  return ( items[cellIndex[row][col]].layout.getFocusedItem());
  }  
  return (items[cellIndex[row][col]]);  
  }

  /**
   * Returns the title of the focused item, looking inside a sub layout that holds the focus.
   */
  public final String getFocusedName()     
  {
    if (items == null || cellIndex == null) { return null; }
    int focused =0;
    focused = cellIndex[row][col];  
   
    if (items[focused].layout != null && items[focused].variant == 2) {
      return (items[focused].layout.getFocusedName());
    }
    return (items[focused].title);
  }
  
  /**
   * Collects the text of the painted items, including unfolded sub layouts.
   */
  public final String getVisibleText()
  {
    if (items == null) { return null; }
    String text;
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < items.length; i++) 
    { 
      if (items[i].layout != null && items[i].variant > 0) {
        if ((text = items[i].layout.getVisibleText()) != null) {
          buffer.append(text); 
        }
      }
      // Painted items are collected up to the first painted item followed by an unpainted one;
      // later painted items are skipped.
      if (items[i].painted) { 
        for (int k = 0; k < items[i].items.length; k++) {
          if (items[i].items[k].kind == 1000) { buffer.append(items[i].items[k].text);}
        } 
        if (i+1 < items.length && !items[i+1].painted) { break; }
      }
    }
    return (buffer.toString());
  }

  /**
   * Collects the text of all items, including unfolded sub layouts.
   */
  public final String getAllText()
  {
    if (items == null) { return null; }
    String text;
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < items.length; i++) 
    { 
      if (items[i].layout != null && items[i].variant > 0) {
        // Sub layouts contribute only their visible text, unlike the items of this layout.
        if ((text = items[i].layout.getVisibleText()) != null) {
          buffer.append(text); 
        }
      }
      for (int k = 0; k < items[i].items.length; k++) {
        if (items[i].items[k].kind == 1000) { buffer.append(items[i].items[k].text);}
      } 
    }
    return (buffer.toString());
  }

  /**
   * Sets the value of every item whose title matches and refreshes the shown text of option lists
   * and text fields.
   */
  public final void setItemText(String title, String text) 
  { 
    if (title == null || title.equals("")) { return; }
    if (text == null) { text = ""; }
    for (int i = 0; i < items.length; i++) 
    { 
      if (items[i].title != null && items[i].title.equals(title)) 
      { 
        items[i].subtitle= text;
        // A text field or option list shows the new value, as after an input or a pick.
        int k = items[i].tooltip == null ? -1 : ("#" + items[i].tooltip).indexOf("#" + text + "*");
        if (items[i].mode == 252 && k >= 0)
        {
          // In the unprefixed tooltip k + length + 1 is just past the value's '*', e.g. 16, so
          // rest is "Banana*x*#" and the shown name becomes "Banana".
          String rest = items[i].tooltip.substring(k + text.length() + 1);
          items[i].initTab(rest.substring(0, rest.indexOf('*')), null);
          items[i].updateLayout(BrowserScreen.textFont);
        }
        else if (items[i].mode == 222 && !"password".equals(items[i].tooltip))
        {
          items[i].initDialog(text, null);
          items[i].updateLayout(BrowserScreen.textFont);
        }
      }
    }
  } 
  
  /**
   * Looks for a mode 131 item with the given title, scrolls to it and focuses the first focusable
   * item after it.
   */
  public final void focusItem(String name) 
  { 
    if (items == null || name == null || name.length() < 1) { return; }
    int rowIndex = -1, colIndex = -1;
    for (int i = 0; i < items.length; i++) 
    { 
      if (items[i] != null && name.equals(items[i].title) && items[i].mode == 131) 
      { 
        // The scroll is set as scrollOffset so that paint animates
        // it.
        if (i + 1 < items.length && !items[i+1].painted) // scroll the following item into view
        {
          // Makes the following item's y land on innerY, whether it lies above or below the view.
          int itemY = items[i+1].posY;
          if (itemY < innerY)  { scrollOffset = innerY - itemY;  }
          else if (itemY > (innerY + innerHeight)) { scrollOffset = innerY - itemY; }
        }
        // The focus goes to the first grid cell that holds an item after the match.
        boolean rc = false;
        // Row by row scan, so the first later cell in reading order wins.
        for (int r = 0; cellIndex != null && r < cellIndex.length && !rc; r++)
          for (int c = 0; c < cellIndex[r].length && !rc; c++)
            if (cellIndex[r][c] > i) { releaseFocus(); row = r; col = c; rc = true; }
        // With no focusable item after the match the old focus remains, although the scroll has
        // been set.
        if (rc == false) {return;}          
        items[cellIndex[row][col]].setFocus(1);            
        return; 
      }
    }
  } 
  
  
  
  /**
   * Grows in steps of 50; trimItems must run before layout so no empty slot remains.
   */
  public final void addItem(MenuItem2 item) 
  {
    int initcapacity = 50, offset = 50;
    if (items == null) 
    { items = new MenuItem2[initcapacity]; } 
    else 
      if (itemCount >= items.length) 
      {          
        MenuItem2[] grown = new MenuItem2[items.length + offset];
        System.arraycopy(items, 0, grown, 0, items.length);
        items = null;
        items = grown;
      }  
    items[itemCount++] = item;
  }   
    
  /**
   * Cuts the array to the items added and resets the counter to 0.
   */
  public final void trimItems()
  {  
    if (items == null)
    {  
      return;
    }
    if (itemCount < items.length)
    {
      MenuItem2[] trimmed = new MenuItem2[itemCount];
      System.arraycopy(items, 0, trimmed, 0, trimmed.length);
      items = null;
      items = trimmed;
    }
    itemCount = 0;  
  }  
  
  
  /**
   * Grows both arrays by one per call; a keycode of 0 or a null name is ignored.
   */
  public final void addShortcut(int keycode, String name)
  {
    if (keycode == 0 || name == null) { return; }
    if (shortcutCodes == null) 
    {      
        shortcutCodes = new int[1];
        shortcutNames = new String[1];      
    }
    else 
    {
      int[] codes = new int[shortcutCodes.length + 1];
      System.arraycopy(shortcutCodes, 0, codes, 0, shortcutCodes.length);
      shortcutCodes = null;
      shortcutCodes = codes;
      
      String[] names = new String[shortcutNames.length + 1];
      System.arraycopy(shortcutNames, 0, names, 0, shortcutNames.length);
      shortcutNames = null;
      shortcutNames = names;
    }
    
    shortcutCodes[shortcutCodes.length - 1] = keycode;
    shortcutNames[shortcutNames.length - 1] = name;    
  }
  

  /**
   * Only option lists, text fields and mode 232 items have a value; any other or unknown title
   * gives "".
   */
  public final String getItemText(String title) 
  { 
    if (items == null || title == null || title.equals("")) 
    { return(""); }  
    for (int i = 0; i < items.length; i++) 
    { if (items[i] != null && (items[i].mode == 252 || items[i].mode == 232 || items[i].mode == 222) 
      && items[i].title != null && items[i].title.equals(title)) 
      { 
      return(items[i].subtitle);
      }                
    } 
    return(""); 
  }
  
  public final int getViewHeight(boolean dummyflag) 
  {
  return (height);
  }
  
  /**
   * Moves focus one row down or up, entering or leaving sub layouts, but only onto a row at least
   * partly inside the view; false tells handleKey to scroll instead. reachView makes the first
   * pass test the current row without moving.
   */
  private boolean moveFocus(boolean down, boolean reachView) 
  {
    if (cellIndex == null) return false;
    int tempRow = row, tempCol = col;

    if (down)
    {
      // On the last cell of an item that wraps into the next row, continue from that row's first
      // cell so the same item is not visited twice.
      if ( (tempRow < cellIndex.length -1) && (tempCol == cellIndex[tempRow].length - 1) && (cellIndex[tempRow][tempCol] == cellIndex[tempRow+1][0]))
      {
        tempRow++;
        tempCol = 0;
      }
    }
    else
    {
      if (tempCol == 0 && tempRow > 0 && cellIndex[tempRow][0] == cellIndex[tempRow-1][cellIndex[tempRow-1].length-1])
      { 
        tempRow--;
        tempCol =  cellIndex[tempRow].length -1;
      }    
    }

    boolean appearedInsideInnerView = false;

    if (tryFocusCell(tempRow, tempCol, down))
    { return true; }
    
    // Leaving a focused sub layout upward: its own move failed, so the first pass keeps this row
    // and focuses the owner item itself.
    if (!down && items[cellIndex[tempRow][tempCol]].layout != null && items[cellIndex[tempRow][tempCol]].variant == 2)
    { reachView = true; appearedInsideInnerView = true; }
    
    // Walks row by row until a row fits the view or the grid edge is reached.
    while (reachView || !down && tempRow > 0 || down && tempRow < cellIndex.length - 1)
    {
      if (reachView)   { reachView = false; }   
      else 
      {
        tempRow += (down ? 1 : -1);
      } 

      if (!down && !appearedInsideInnerView && tryFocusCell(tempRow, 0, down))                  { return true; }
          
      // row ends above the upper border of the view
      if (items[cellIndex[tempRow][0]].posY + scrollOffset + items[cellIndex[tempRow][0]].height
          < innerY + BrowserScreen.textFont.getHeight() / 2)
      {
        if (down && tryFocusCell(tempRow, 0, down))                                             { return true;}
        if (down) { continue; }
      }
      else
      {
        // row starts inside the view
        if (items[cellIndex[tempRow][0]].posY + scrollOffset
            <= innerY + innerHeight - BrowserScreen.textFont.getHeight() / 2)
        {
        // Keeps the column, clamped to the new row, e.g. column 3 into a 2 cell row becomes column
        // 1.
        int col2 = (tempCol > cellIndex[tempRow].length - 1 ? cellIndex[tempRow].length - 1 : tempCol);
        releaseFocus(); 
        items[cellIndex[tempRow][col2]].setFocus(1); 
        row = tempRow; col = col2; 
        return true; 
        }     
        if (!down) { continue; }
      }
      // A row past the view ends the walk, so the caller scrolls before focus can reach it.
      break;
    }
    return false; 
  }
    
  /**
   * Tries to move focus into the sub layout at a cell; only unfolded sub layouts can take it, and
   * on success the cell becomes the focus with variant 2.
   */
  private boolean tryFocusCell(int row, int col, boolean reversefocus) 
  {
    if (items[cellIndex[row][col]].layout != null && items[cellIndex[row][col]].variant != 0)
    { 
    // Moving down into an unfolded sub layout is refused while the item's state ends in 1.
    if (!reversefocus && items[cellIndex[row][col]].variant == 1 && items[cellIndex[row][col]].state % 10 == 1)
    { return false; }
    // An unfolded but unfocused sub layout is entered at its own current row through reachView.
    if (items[cellIndex[row][col]].layout.moveFocus(reversefocus, items[cellIndex[row][col]].variant == 1))
    { 
      releaseFocus();  
      this.row = row; this.col = col;   
      items[cellIndex[row][col]].variant = 2;
      items[cellIndex[row][col]].layout.setState(state);
      return true; 
    }
    return false;
    }
    return false; 
  }     
    
  /**
   * Clears the focused cell's highlight and, when focus was inside its sub layout, clears that too
   * and marks the sub layout unfolded but unfocused.
   */
  private void releaseFocus() 
  { 
    items[cellIndex[row][col]].setFocus(0);
    if (items[cellIndex[row][col]].layout != null && items[cellIndex[row][col]].variant == 2) 
    {     
      items[cellIndex[row][col]].layout.setState(0);
      items[cellIndex[row][col]].variant = 1;
    }
  }  
  
  /**
   * Plays out part of the pending scroll, then draws items, unfolded sub layouts and the overlay,
   * in that order, inside the inner clip.
   */
  public final void paint(Graphics graphics)
  {       
    if (state == -100) { return; }// menu invisible
    graphics.setClip(originX, originY, width, height);
    if (items == null) { return; }

    graphics.setClip(innerX, innerY, innerWidth, innerHeight);
    if (scrollOffset != 0) 
    { 
    // The step moves from scrollOffset into scrollBase and items are placed again, so their sum
    // stays fixed.
    int smoothscroll = GraphicsUtil.smoothScroll(scrollOffset, 6);
    scrollOffset -= smoothscroll;
    scrollBase += smoothscroll;    
    relayoutItems(originX, originY);
    }

    for ( int i = 0; i < items.length; i++) { 
    items[i].paint(graphics, innerX, innerY, innerWidth, innerHeight);
    // Sub layouts are drawn after their owner and use their own clip.
    if (items[i].layout != null && items[i].variant > 0) items[i].layout.paint(graphics);
    } 
    if (overlayActive) overlay.paintItems(graphics);
    
    if (!debugMarker) { return; }    
    
    // A one pixel marker near the lower left corner of the inner box.
    int h = innerY + innerHeight;
    graphics.setColor(0xFF00FF); // magenta
    graphics.fillRect(innerX + 1, h - 2, 1, 1);
  }  
  
  /**
   * Handles arrows and the keys 1, 3, 7 and 9 while active; focus inside a sub layout gets left
   * and right first, and any key not sent to the overlay or a sub layout reports true.
   */
  public final boolean handleKey(int keyCode)
  {
    if (state != 1) { return false; }

    if (overlayActive)
    {
      return overlay.moveFocus(keyCode);      
    }
    
    boolean consumedkey = false;
    // The absolute value is used for every scroll limit below.
    int contentHeight2 = (contentHeight < 0 ? -contentHeight : contentHeight);
    int tempCol = col, tempRow = row; int moveItem = 0; if (cellIndex != null) { moveItem = cellIndex[row][col]; }
    switch (keyCode)
    {
      case -4: // right
        if (cellIndex == null) { return true; } 
        if (items[moveItem].layout != null && items[moveItem].variant == 2) { return items[moveItem].layout.handleKey(keyCode); }     
        if (tempCol < cellIndex[tempRow].length - 1)
        {
          col++;
          consumedkey = true;    
          break;
        } 
        // From a wrapped item's last cell the next row's cell 0 is the same item, so focus goes to
        // cell 1 if it is painted.
        if (tempRow < cellIndex.length -1 && cellIndex[tempRow][tempCol] == cellIndex[tempRow + 1][0])
        {
          tempRow++; 
          int newcol = (cellIndex[tempRow].length > 1 ? 1 : 0);
          if (items[cellIndex[tempRow][newcol]].painted) 
          {
            col = newcol;
            row = tempRow;              
            consumedkey = true;
          }          
        }
      break;

      case -3: // left
        if (cellIndex == null) { return true; } 
        if (items[moveItem].layout != null && items[moveItem].variant == 2) { return items[moveItem].layout.handleKey(keyCode); } 
        if (col > 0)
        { 
          col--; 
          consumedkey = true; 
          break;
        }
        if (tempRow > 0 && cellIndex[tempRow][0] == cellIndex[tempRow - 1][cellIndex[tempRow - 1].length-1] )
        { 
          tempRow--; 
          // Going left onto a wrapped item's row skips its last cell, which is the item being
          // left.
          int newcol = (cellIndex[tempRow].length > 1 ? cellIndex[tempRow].length - 2 : 0);
          if (items[cellIndex[tempRow][newcol]].painted) 
          {
            col = newcol;
            row = tempRow;
            consumedkey = true;
          }
        }
      break;  
      
      case -2: // down
        // When all content fits below the scroll position and no lower row or nested row remains,
        // the move is handed to the owner as -2.
        if ( scrollBase + contentHeight2 <= innerHeight && canScrollPast(this)) 
        { pendingAction = -2; return true; }
        if (!moveFocus(true, false) && contentHeight2 > innerHeight ) 
        {        
          // Scrolls two text lines, e.g. font height 12 gives 28 px, while the content's bottom
          // stays at or below the view's bottom.
          if ( contentHeight2 + scrollBase + scrollOffset - 2*(BrowserScreen.textFont.getHeight() + 2) >= innerHeight)
          { 
            scrollOffset -= 2 * (BrowserScreen.textFont.getHeight() + 2);
            break;
          }
          // Otherwise scrolls just to the bottom: content 300, view 200, scrollBase -80 gives
          // offset -20, ending at -100.
          if (contentHeight2 > innerHeight) { scrollOffset = -(contentHeight2 + scrollBase - innerHeight); } 
        }
      break;
      
      case -1: // up
        // At the top with focus in row 0 or on the item wrapping out of it, and not inside a sub
        // layout, the move goes to the owner as -1.
        if ( scrollBase == 0 && 
        (cellIndex == null 
        || ((tempRow == 0 || (cellIndex[row][col] == cellIndex[0][cellIndex[0].length - 1])) 
        && items[cellIndex[tempRow][tempCol]].variant != 2))) 
        { pendingAction = -1;  
        return true; }
        if (!moveFocus(false, false) && (contentHeight2 > innerHeight || scrollBase < 0))
        {    
          // Scrolls up two lines unless that would pass the top; then scrolls exactly to
          // scrollBase 0.
          if ( scrollBase + scrollOffset + 2*(BrowserScreen.textFont.getHeight() + 2) <= 0 ) 
          { 
            scrollOffset += 2 * (BrowserScreen.textFont.getHeight() + 2);
            break;
          }
          scrollOffset = -scrollBase;
        }  
      break;
       
      case 49: // key 1: page up
        // Pages by the view height less one text line, or to the top when a full page would pass
        // it.
        if ( (scrollBase +  scrollOffset - BrowserScreen.textFont.getHeight() + innerHeight) <= 0 )
        {
          scrollOffset += innerHeight - BrowserScreen.textFont.getHeight();
        } 
        else if (contentHeight2 > innerHeight || scrollBase < 0) { scrollOffset += (-scrollBase - scrollOffset); }
        // With nothing left to scroll, focus jumps to the first row instead.
        if (scrollOffset == 0) { jumpToEdge(true); break; }
        moveFocus(false, false);
      break;

      case 51: // key 3: jump to the top
        // Sets the pending scroll so scrollBase ends at 0.
        if (contentHeight2 > innerHeight || scrollBase < 0)  {scrollOffset -= (scrollBase + scrollOffset);}
        jumpToEdge(true);
      break; 
      
      case 55: // key 7: page down
        // Pages down by the view height less one line while a full page remains, otherwise scrolls
        // to the bottom.
        if (contentHeight2 > innerHeight && contentHeight2 + scrollBase + scrollOffset + BrowserScreen.textFont.getHeight() - 2 * innerHeight >= 0) { scrollOffset -= innerHeight - BrowserScreen.textFont.getHeight(); }
        else if (contentHeight2 > innerHeight) { scrollOffset -= contentHeight2 + scrollBase + scrollOffset - innerHeight; }
        if (scrollOffset == 0) { jumpToEdge(false); break; }
        moveFocus(true, false);
      break;
      
      case 57: // key 9: jump to the bottom
        // Sets the pending scroll so the content's bottom ends at the view's bottom.
        if (contentHeight2 > innerHeight) {    scrollOffset -= scrollBase + contentHeight2 - innerHeight + scrollOffset;  }
        jumpToEdge(false);
      break;

      default:
      break;
    }     
    // Only left and right set this; up and down change focus inside moveFocus.
    if (consumedkey) 
    {       
      items[moveItem].setFocus(0);      
      items[cellIndex[row][col]].setFocus(1);
    }
    return true;
  } 
  
  /**
   * Focuses the first or last row, keeping the column where that row has it and entering a sub
   * layout there when it can take focus.
   */
  private boolean jumpToEdge(boolean upward)
  {
    if (cellIndex == null) { return false; }
    boolean rc = false;
    int tCol = col;
    int rows = (upward ? 0 : cellIndex.length - 1); 
    int col = (tCol > cellIndex[rows].length - 1 ? cellIndex[rows].length - 1 : tCol);    
    if (items[cellIndex[rows][col]].layout != null && items[cellIndex[rows][col]].variant != 0)
    { 
    rc = items[cellIndex[rows][col]].layout.jumpToEdge(upward);
    }
    releaseFocus(); 
    // Only downward jumps leave focus inside the sub layout; otherwise the owner item is
    // highlighted.
    if (rc && !upward) {
      items[cellIndex[rows][col]].variant = 2; 
      items[cellIndex[rows][col]].layout.state = state; }
    else 
    {
      items[cellIndex[rows][col]].setFocus(1);
    }
    row = rows;
    this.col = col;
    return true;
  } 
  
  /**
   * True when focus is on the last row here and in every nested sub layout that holds it, so a
   * down move may leave the menu.
   */
  private boolean canScrollPast(TextMenu parent) 
  {
    if (parent.cellIndex == null || parent == null) { return true; }
    if (parent.row < parent.cellIndex.length - 1) // rows below: scroll instead
    {
      return false;
    }
    
    if (parent.items[parent.cellIndex[parent.row][parent.col]].layout != null && parent.items[parent.cellIndex[parent.row][parent.col]].variant != 0)
    {
      return canScrollPast(parent.items[parent.cellIndex[parent.row][parent.col]].layout);
    }
    
    return true;
  } 
  
  /**
   * Sends a key to the overlay, a focused sub layout or the focused item; fire unfolds or folds a
   * sub layout or marks the item fired.
   */
  public final boolean processKey(int keyCode)   
  {    
    if (state != 1) { return false; }
    if (overlayActive)
    {
      if (overlay.handleSelect(keyCode))
      {          
        MenuItem2 item = (MenuItem2) overlayState[0];
        String[] optionNames = (String[]) overlayState[1];
        String[] optionInternalValues = (String[]) overlayState[2];
        String[] extraValues = (String[]) overlayState[3];
        // The chosen entry's name becomes the shown text and its value becomes the item's value.
        item.initTab(optionNames[overlay.focusIndex], null);
        item.updateLayout(BrowserScreen.textFont);
        item.subtitle = optionInternalValues[overlay.focusIndex];   
        if (!extraValues[overlay.focusIndex].equals("null")) 
        {
        // A non "null" extra field is handed on through the canvas's pending item slot.
        ResultSlot slot = Application.a.canvas.contentArea.pendingItem;
        slot.flags = 15;
        slot.payload = extraValues[overlay.focusIndex];
        slot.start = 100;
        slot.length = 3;   
        }
        overlay = null;
        overlayActive = false;
      }
      // Overlay keys return false whether or not a choice was made.
      return false;
    }

    if (cellIndex == null) { return false; }
    // A sub layout that used the key passes its pending move up to this menu.
    if (
      items[cellIndex[row][col]].layout != null && items[cellIndex[row][col]].variant == 2
      && items[cellIndex[row][col]].layout.processKey(keyCode)
        ) 
    { 
    pendingAction = items[cellIndex[row][col]].layout.consumePendingAction();
    return true;
    }
      
    // Fire acts only on a painted item.
    if (keyCode == -5 && items[cellIndex[row][col]].painted) // fire
    {   
      if (items[cellIndex[row][col]].layout != null)
      {
        switch (items[cellIndex[row][col]].variant)
        {
          // Unfolding adds the sub layout's height plus both margins, folding removes it again.
          case 0:
            items[cellIndex[row][col]].updateIcon(false);
            contentHeight += (items[cellIndex[row][col]].layout.contentHeight
                                + (items[cellIndex[row][col]].layout.marginY << 1));
          break;
          case 1:
            items[cellIndex[row][col]].updateIcon(true);
            contentHeight -= (items[cellIndex[row][col]].layout.contentHeight
                                + (items[cellIndex[row][col]].layout.marginY << 1));              
          break;
          default:
          break;
        } 
        // Items below the toggled sub layout move, so all are placed again.
        setOrigin(originX, originY);  
        return true;
      }
      
      // increment the tens digit of the item state
      MenuItem2 item = items[cellIndex[row][col]];
      // The tens digit always ends as 1, e.g. 25 becomes 5 and then 15, and 105 becomes 115; the
      // hundreds digit is kept for resetItemStates to drop.
      if (item.state / 10 % 10 != 0)
      {
        item.state -= item.state / 10 % 10 * 10;
      }
      item.state += 10;
      // The owner reads -5 and performs the fired item's action.
      pendingAction = -5; 
      return true;
    }
    return false;
  }
}
