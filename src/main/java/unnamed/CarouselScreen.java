/*
 * Shows a horizontal carousel of menu items that scrolls to centre the focused item and wraps from
 * one end to the other. The items are built from the application's image data and its name and
 * value tables. loadItems builds the items and a parallel array of copies. layout measures them
 * and sets the scroll offset, and layoutItems places the copies on whichever side keeps neighbours
 * visible. onKeyDown moves focus and sets a pending scroll distance, which paint spends one
 * smoothed step per call and relays out after each step. A wrap sets pendingIndex to a copy; the
 * next layoutItems swaps items and copies so the real item takes that place, and focus changes are
 * reported by filling the shared pendingItem slot.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarouselScreen extends Screen {
	private static Font font = GraphicsUtil.currentFont;
	private Menu list;
	/**
	 * Combined horizontal length from layout: the list's measured length, plus (when copies exist)
	 * that length again and one spacing, minus the first copy's width.
	 */
	private int contentHeight;
	/**
	 * One copy per item when there are two or more items, otherwise null; they are placed beside
	 * the real items so a neighbour is always shown past either end.
	 */
	private MenuItem[] subItems;
	/**
	 * Set by loadItems so the next layout re-measures the items and recentres the focused one;
	 * layout clears it.
	 */
	private boolean layoutDirty;
	public static int highlightColor = 0x6684AF;
	public static int shadowColor = 0x5F78A5;
	/**
	 * Hatch tile for the background. Its size is half the flash image height, so setWidth makes
	 * the list about as tall as the flash image.
	 */
	private Image tileImage;
	/**
	 * Frame of the five-frame flash strip. It goes back to 0 while scrolling, climbs to 3 and
	 * holds there while focused, and shows frame 4 when unfocused.
	 */
	private int flashFrame;
	/**
	 * Index of the copy being scrolled to during a wrap, or -1 when no wrap is pending.
	 */
	private int pendingIndex = -1;
	private boolean enabled, focused;
	private Image iconSheet, arrowImage, flashImage;

	public CarouselScreen() {
		list = new Menu();
		list.setMargins(12, 1, 5);
	}

	/**
	 * Fills a square with color1, then draws color2 diagonals across the top-left and bottom-right
	 * corners. With imageSize 8, index runs 0..3 on each pass.
	 */
	private static Image createHatchImage(int color1, int color2, int imageSize) {
		Image result = Image.createImage(imageSize, imageSize);
		Graphics g = result.getGraphics();
		
		g.setColor(color1);
		g.fillRect(0,0,imageSize, imageSize);
		g.setColor(color2);
		
		int index, k;	
		//first pass hatches the top-left corner, second pass the bottom-right corner
		for(k=0;k<2;k++){
		    for(index=0;index<imageSize/2;index++){
		        // Pass 0 joins (index,0) to (0,index); pass 1 joins (imageSize,index) to
		        // (index,imageSize).
		        g.drawLine(k==1?imageSize:index,
		    			(k*index)+0,
		    			(k*index)+0,
		    			k==1?imageSize:index);
		    }
		}
		
		return result;
	}

	/**
	 * Repeats the image over the rectangle, clipped to it, and then puts the caller's clip back.
	 * The setClip call replaces the clip rather than intersecting it.
	 */
	private static void drawTiled(Graphics g, Image image, int x, int y, int width, int height) {
		int tileWidth = image.getWidth();
		int tileHeight = image.getHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		// Rounds up so a partial tile covers the edge: width 50 with tile width 8 gives 6 plus 1,
		// so 7 columns, with the last one clipped.
		int rows = height % image.getHeight() == 0 ? height / image.getHeight() : height / image.getHeight() + 1;
		int columns = width % image.getWidth() == 0 ? width / image.getWidth() : width / image.getWidth() + 1;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				g.drawImage(image, x + column * tileWidth, y + row * tileHeight, 0);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Creates the result slot that sendItemMessage writes to, and loads the arrow and flash
	 * images. If loading fails, the images stay null, and paint skips drawing whatever is null.
	 */
	public final void onShow() {
		pendingItem = new ResultSlot();
		try {
			arrowImage = Image.createImage("/MArrow.png");
			flashImage = Image.createImage("/MFlash.png");
			tileImage = createHatchImage(highlightColor, shadowColor, flashImage.getHeight() / 2);
		} catch (IOException e) {}
	}

	/**
	 * Handles only events with length 2 and start 100, and leaves all others untouched. Flags 0
	 * and unknown flags just reset the event; 1 focuses the carousel and steps forward; 2 reports
	 * the current item; 3 loads the items.
	 */
	public final void setFocusItem(ResultSlot event) {
		if (event.length == 2 && event.start == 100) {
			if (event.flags == 0) {
				event.reset();
				return;
			} else if (event.flags == 1) {
				state = 8;
				// The carousel takes focus first, since an unfocused carousel ignores the step key.
				setActive(true);
				onKeyDown(-4);
			} else if (event.flags == 2) {
				state = 8;
				sendItemMessage(false);
			} else {
				if (event.flags != 3) {
					event.reset();
					return;
				}

				loadItems();
			}

			event.reset();
			return;
		}
	}

	public final void refresh() {
	}

	public final void onHide() {
	}

	/**
	 * Fails until the icon sheet has loaded. When focusing, it shows the text of the target item
	 * (the pending copy's index if a wrap is under way) in the title bar.
	 */
	public final boolean setActive(boolean active) {
		if (this.list == null) {
			return false;
		} else if (this.iconSheet == null) {
			return false;
		} else {
			this.focused = active;
			this.list.setMode(this.focused ? 1 : 0);
			if (this.focused) {
				int index = this.pendingIndex > -1 ? this.pendingIndex : this.list.focusIndex;
				Application.a.canvas.titleBar.setText(((MenuItem)this.list.items[index]).text);
			}

			return true;
		}
	}

	public final boolean isActive() {
		return this.focused;
	}

	/**
	 * Does nothing unless the image data and offsets exist. If the image data fails to decode, it
	 * returns before any items are built. The focus index comes from Application.a.count and is
	 * clamped later by layout.
	 */
	public final void loadItems() {
		if (Application.a.imageData != null && Application.a.offsets != null) {
			CarouselScreen carousel = this;
			byte[] data = Application.a.imageData;
			int frameCount = Application.a.offsets.length;
			if (data != null) {
				try {
					carousel.iconSheet = Image.createImage(data, 0, data.length);
				} catch (Exception e) {
					carousel.iconSheet = null;
				}

				if (carousel.iconSheet != null) {
					Widget2.loadSheet(carousel.iconSheet, frameCount);
				}
			}
			
			if (iconSheet == null)
				return;
			

			MenuItem[] items = new MenuItem[Application.a.offsets.length];
			int i;
			boolean isAction;
			for (i = 0; i < items.length; ++i) {
				// A value starting with "%" marks an action item and loses the prefix: "%run"
				// becomes text "run" with isAction true.
				isAction = Application.a.values[i].startsWith("%");
				items[i] = new MenuItem(Application.a.names[i], isAction ? Application.a.values[i].substring(1) : Application.a.values[i], isAction);
				items[i].initFrame(Application.a.offsets[i], null, 0, 0);
				items[i].setPadding(4, 4);
			}
			
			i = Application.a.count;
			if (items.length > 1) {
				// copies of the items, drawn beside the list so scrolling can wrap around
				this.subItems = new MenuItem[items.length];

				for (int index = 0; index < items.length; ++index) {
					MenuItem[] copies = this.subItems;
					MenuItem source = items[index];
					MenuItem copy;
					(copy = new MenuItem(source.name, source.text, source.isAction)).setPadding(source.padX, source.padY);
					copy.layout = source.layout;
					copy.colorNormal = source.colorNormal;
					copy.colorSelected = source.colorSelected;
					// Each copy gets its own Widget2 objects, but their text and content fields
					// refer to the same values as the source's.
					copy.items = new Widget2[source.items.length];

					for (int part = 0; part < source.items.length; ++part) {
						copy.items[part] = new Widget2();
						copy.items[part].kind = source.items[part].kind;
						copy.items[part].frameIndex = source.items[part].frameIndex;
						copy.items[part].text = source.items[part].text;
						copy.items[part].content = source.items[part].content;
					}

					copies[index] = copy;
				}
			} else {
				this.subItems = null;
			}

			this.list.items = items;
			this.list.focusIndex = i;
			this.layoutDirty = true;
			this.layout();
			state = 8;
			return;
		}
	}

	/**
	 * Reports zero height while disabled, so a hidden carousel takes no space.
	 */
	public final int getViewHeight() {
		return !this.enabled ? 0 : this.list.height;
	}

	/**
	 * The x argument is not used; the list is anchored at the left edge, and its view starts
	 * inside the margins set in the constructor.
	 */
	public final void setBounds(int x, int y) {
		this.list.anchorX = 0;
		this.list.anchorY = y;
		this.list.viewX = this.list.anchorX + this.list.marginLeft;
		this.list.viewY = this.list.anchorY + this.list.marginTop;
		this.layout();
	}

	public final void setVisible(boolean visible) {
		if (this.iconSheet == null) {
			this.enabled = false;
			return;
		}

		this.enabled = visible;
	}

	/**
	 * Skips the resize when the list already has a height at this width. The height is twice the
	 * tile width: a flash height of 40 gives tile 20 and height 40.
	 */
	public final void setWidth(int width) {
		if (this.list.height > 0 && width == this.list.width) {
			return;
		}
		
		if (this.tileImage == null) {
			this.enabled = false;
			return;
		}
		
		this.list.setSize(width, this.tileImage.getWidth() << 1);
	}

	private void layout() {
		if (list.items == null)
			return;
		
		if (layoutDirty) {
			this.contentHeight = 0;
			if (this.list.items != null) {
				Menu menu = this.list;
				Font itemFont = font;
				if (menu.items != null) {
					// Normalises the menu's sentinel values: a selected index of -100 and a focus
					// of -1 both become 0, and the focus is clamped to the last item.
					if (menu.selectedIndex == -100) {
						menu.selectedIndex = 0;
					}

					if (menu.focusIndex == -1) {
						menu.focusIndex = 0;
					}

					menu.focusIndex = menu.focusIndex > menu.items.length - 1 ? menu.items.length - 1 : menu.focusIndex;
					menu.contentHeight = 0;

					for (int index = 0; index < menu.items.length; ++index) {
						menu.items[index].layoutContent(-1, -1, itemFont);
						// Items are laid out side by side, so their widths are summed here. Widths
						// 30, 40, 50 with spacing 5 add up to 135, and the trailing spacing is
						// then removed, giving 130.
						menu.contentHeight += menu.items[index].width + menu.itemSpacing;
					}

					menu.contentHeight -= menu.itemSpacing;
				}
			}

			this.contentHeight = this.list.contentHeight;
			if (this.subItems != null) {
				for (int index = 0; index < this.subItems.length; ++index) {
					this.subItems[index].layoutContent(-1, -1, font);
				}

				this.contentHeight += this.list.contentHeight + this.list.itemSpacing - this.subItems[0].width;
			}
			
			int offset = 0;

			for (int index = 0; index < this.list.focusIndex; ++index) {
				offset += this.list.items[index].width + this.list.itemSpacing;
			}
			
			
			// Offsets the list so the focused item's centre meets the list's centre. With anchorX
			// 0, width 176, viewX 12, focus 1 and the widths above, this is 88 - 12 - (35 + 20) =
			// 21.
			this.list.scrollDelta = this.list.anchorX + this.list.width / 2 - this.list.viewX - 
					(offset + this.list.items[this.list.focusIndex].width / 2);
			
			this.list.items[this.list.focusIndex].highlight = 1;
			
			layoutDirty = false;
		}

		this.layoutItems();
	}

	public final void reset() {
		tileImage = createHatchImage(highlightColor, shadowColor, flashImage.getHeight() / 2);
	}

	/**
	 * Used when focus is neither first nor last. Copies after the focus are chained leftwards,
	 * ending just left of the first item. Copies before the focus are chained rightwards, starting
	 * just right of the last item. The copy of the focused item sits on the focused item, and
	 * paint skips it.
	 */
	private void layoutSubItems() {
		// Centres items vertically using the first item's height.
		int y = this.list.viewY + (this.list.viewHeight - this.list.items[0].height) / 2;
		this.subItems[this.subItems.length - 1].placeAt(
				((MenuItem)this.list.items[0]).left
						- this.list.itemSpacing
						- this.subItems[this.subItems.length - 1].width,
		y);

		int index;
		for (index = this.subItems.length - 2; index > this.list.focusIndex; --index) {
			this.subItems[index].placeAt(this.subItems[index + 1].left - this.list.itemSpacing - this.subItems[index].width, y);
		}

		this.subItems[0].placeAt(
				((MenuItem)this.list.items[this.list.items.length - 1]).left
						+ this.list.itemSpacing
						+ ((MenuItem)this.list.items[this.list.items.length - 1]).width,
		y);

		for (index = 1; index < this.list.focusIndex; ++index) {
			this.subItems[index].placeAt(this.subItems[index - 1].left + this.list.itemSpacing + this.subItems[index - 1].width, y);
		}

		this.subItems[this.list.focusIndex].placeAt(((MenuItem)this.list.items[this.list.focusIndex]).left, y);
	}

	/**
	 * Lays out the real items first, because the copies' positions are taken from the items' left
	 * edges.
	 */
	private void layoutItems() {
		this.list.layoutItems(this.list.viewX, this.list.viewY);
		if (this.subItems == null) {
			return;
		}

		// 2: first item focused, copies go before the list; 1: last item focused, copies go after it
		int side = 0;
		int startX = 0;
		
		int y = this.list.viewY + (this.list.viewHeight - this.list.items[0].height) / 2;
		if (this.list.focusIndex == 0) {
			side = 2;
		} else if (this.list.focusIndex == this.list.items.length - 1) {
			side = 1;
		}

		if (side == 2) {
			// Ends the chain of copies one spacing before the first item, since contentHeight here
			// is the list's total length.
			startX = ((MenuItem)this.list.items[0]).left - this.list.itemSpacing - this.list.contentHeight;
		} else if (side == 1) {
			startX = ((MenuItem)this.list.items[this.list.items.length - 1]).left
					+ ((MenuItem)this.list.items[this.list.items.length - 1]).width
					+ this.list.itemSpacing;
		}

		if (side > 0) {
			this.subItems[0].placeAt(startX, y);

			for (int index = 1; index < this.subItems.length; ++index) {
				this.subItems[index].placeAt(this.subItems[index - 1].left + this.subItems[index - 1].width + this.list.itemSpacing, y);
			}
		} else {
			this.layoutSubItems();
		}

		// Finishes a wrap. The focus moves to the copy's index, and each item trades places with
		// its copy, so the target is now a real item at the copy's position. The pending scroll
		// still aims at that spot.
		if (this.pendingIndex > -1) {
			((MenuItem)this.list.items[this.list.focusIndex]).highlight = 0;
			this.subItems[this.pendingIndex].highlight = 0;
			this.list.focusIndex = this.pendingIndex;
			this.pendingIndex = -1;
			((MenuItem)this.list.items[this.list.focusIndex]).highlight = 1;

			// swap the positions of the items and their copies
			for (int index = 0; index < this.list.items.length; ++index) {
				startX = this.subItems[index].left;
				this.subItems[index].placeAt(((MenuItem)this.list.items[index]).left, y);
				((MenuItem)this.list.items[index]).placeAt(startX, y);
			}

			// Recomputes the scroll offset from the first item's new position, so it matches the
			// swapped layout.
			this.list.scrollDelta = ((MenuItem)this.list.items[0]).left - this.list.viewX;
		}

		// Places the copies again for the focus as it now stands, because a wrap can have moved it
		// to the other end.
		if (this.list.focusIndex == 0) {
			side = 2;
		} else if (this.list.focusIndex == this.list.items.length - 1) {
			side = 1;
		}

		if (side == 2) {
			startX = ((MenuItem)this.list.items[0]).left - this.list.itemSpacing - this.list.contentHeight;
		} else if (side == 1) {
			startX = ((MenuItem)this.list.items[this.list.items.length - 1]).left
					+ ((MenuItem)this.list.items[this.list.items.length - 1]).width
					+ this.list.itemSpacing;
		}

		if (side > 0) {
			this.subItems[0].placeAt(startX, y);

			for (int index = 1; index < this.subItems.length; ++index) {
				this.subItems[index].placeAt(this.subItems[index - 1].left + this.subItems[index - 1].width + this.list.itemSpacing, y);
			}
		} else {
			this.layoutSubItems();
		}
	}

	/**
	 * Draws the tiled background and the two arrow frames, then either advances the scroll
	 * animation or draws the flash. Last, it draws the items and the copies inside the view clip.
	 */
	public final void paint(Graphics g) {
		if (!enabled)
			return;

		g.setFont(font);
		g.setClip(list.anchorX, list.anchorY, list.width, list.height);

		if (tileImage != null)
			drawTiled(g, tileImage, list.anchorX, list.anchorY, list.width, list.height);

		if (list.items == null)
			return;

		if (list.items.length > 1 && arrowImage != null) {
			// The arrow image holds two side-by-side frames: frame 0 is drawn 3 pixels left of the
			// view and frame 1 is drawn 3 pixels right of it.
			GraphicsUtil.drawImageFrame(g, arrowImage, list.viewX - 3 - arrowImage.getWidth()/2, list.anchorY, arrowImage.getWidth() / 2, list.height, 0, 2, true);
			GraphicsUtil.drawImageFrame(g, arrowImage, list.viewX + list.viewWidth + 3, list.anchorY, arrowImage.getWidth() / 2, list.height, 1, 2, true);
		}
		
		int step;
		if (this.list.pendingScroll != 0) {
			// Takes one smoothed step of the remaining distance and moves the list by it, then
			// re-places the items and copies for this call.
			step = GraphicsUtil.smoothScroll(this.list.pendingScroll, 5);
			this.list.pendingScroll -= step;
			this.list.scrollDelta += step;
			this.flashFrame = 0;
			this.layoutItems();
		} else if (this.flashImage != null) {
			GraphicsUtil.drawImageFrame(g, this.flashImage,
					this.list.viewX + (this.list.viewWidth - this.flashImage.getHeight()) / 2,
					this.list.viewY + (this.list.viewHeight - this.flashImage.getHeight()) / 2, 
					this.flashImage.getHeight(), this.flashImage.getHeight(), this.flashFrame, 5, true);
			if (this.focused) {
				if (this.flashFrame < 3) {
					++this.flashFrame;
				} else {
					this.flashFrame = 3;
				}
			} else {
				this.flashFrame = 4;
			}
		}
		
		g.setClip(this.list.viewX, this.list.viewY, this.list.viewWidth, this.list.viewHeight);

		for (int index = 0; index < this.list.items.length; ++index) {
			this.list.items[index].paintWidget(g, this.list.viewX, this.list.viewY, this.list.viewWidth, this.list.viewHeight);
		}

		if (this.subItems != null) {
			for (int index = 0; index < this.subItems.length; ++index) {
				// The copy at the focus index overlaps the focused item in the middle layout, so
				// it is skipped.
				if (index != this.list.focusIndex) {
					this.subItems[index].paintWidget(g, this.list.viewX, this.list.viewY, this.list.viewWidth, this.list.viewHeight);
				}
			}
		}
	}

	/**
	 * Acts only while focused and loaded. Keys -4/54 step forward and -3/52 step back, and at
	 * either end they wrap through a copy. Keys -2/56 set state 7 without moving.
	 */
	public final boolean onKeyDown(int key) {
		if (this.focused && this.list.items != null) {
			int center = this.list.anchorX + this.list.width / 2;
			switch (key) {
			case -4:
			case 54:
				this.list.items[this.list.focusIndex].highlight = 0;
				// A second wrap is refused while one is pending, and so is any step past an end
				// when there are no copies; the highlight is restored and the key is left
				// unhandled.
				if (this.list.focusIndex < this.list.items.length - 1 && this.pendingIndex == -1) {
					++this.list.focusIndex;
				} else {
					if (this.subItems == null || this.pendingIndex != -1) {
						this.list.items[this.list.focusIndex].highlight = 1;
						return false;
					}

					// wrap around to the first item through its copy
					this.pendingIndex = 0;
				}

				this.sendItemMessage(true);
				break;
			case -3:
			case 52:
				this.list.items[this.list.focusIndex].highlight = 0;
				if (this.list.focusIndex > 0 && this.pendingIndex == -1) {
					--this.list.focusIndex;
				} else {
					if (this.subItems == null || this.pendingIndex != -1) {
						this.list.items[this.list.focusIndex].highlight = 1;
						return false;
					}

					// wrap around to the last item through its copy
					this.pendingIndex = this.list.items.length - 1;
				}

				this.sendItemMessage(true);
				break;
			case -2:
			case 56:
				state = 7;
				
				return true;
			default:
				return false;
			}

			if (this.pendingIndex > -1 && this.subItems != null) {
				this.subItems[this.pendingIndex].highlight = 1;
				// Sets the distance that brings the target's centre to the list centre: centre 88,
				// left 120, width 40 gives 88 - 120 - 20 = -52.
				this.list.pendingScroll = center - this.subItems[this.pendingIndex].left - this.subItems[this.pendingIndex].width / 2;
			} else if (this.list.items.length > 1) {
				this.list.items[this.list.focusIndex].highlight = 1;
				this.list.pendingScroll = center - this.list.items[this.list.focusIndex].left - this.list.items[this.list.focusIndex].width / 2;
			}

			return true;
		}

		return false;
	}

	public final boolean onKeyPress(int key) {
		return false;
	}

	public final boolean onKeyUp(int key) {
		return false;
	}

	/**
	 * Fills the shared slot with length 3, start 100 and the item's name. The flag is 0xD after a
	 * key step and 0xE otherwise. During a wrap it reports the pending index.
	 */
	private void sendItemMessage(boolean fromKey) {
		int index = this.pendingIndex > -1 ? this.pendingIndex : this.list.focusIndex;
		if (this.focused) {
			Application.a.canvas.titleBar.setText(((MenuItem)this.list.items[index]).text);
		}

		pendingItem.length = 3;
		pendingItem.flags = fromKey ? 0xD : 0xE;
		pendingItem.payload = ((MenuItem)this.list.items[index]).name;
		pendingItem.start = 100;
	}
}
