package unnamed;

public final class GifDecoder {

	public int width; // full image width
	public int height; // full image height

	private boolean hasGlobalTable; // global color table used
	private int globalTableSize; // size of global color table
	private int[] globalTable; // global color table
	private int[] localTable; // local color table
	private int[] activeTable; // active color table
	private int backgroundIndex; // background color index
	private int backgroundColor; // background color
	private int prevBackgroundColor; // previous background color
	private boolean hasLocalTable; // local color table flag
	private boolean interlaced; // interlace flag
	private int localTableSize; // size of local color table
	private int frameLeft; // current frame left
	private int frameTop; // current frame top
	private int frameWidth; // current frame width
	private int frameHeight; // current frame height
	private int lastLeft; // previous frame left
	private int lastTop; // previous frame top
	private int lastWidth; // previous frame width
	private int lastHeight; // previous frame height
	private int[] currentFrame; // current frame image
	private int[] previousFrame; // previous frame
	private byte[] blockBuffer; // current data block
	private int blockSize; // block size
	private int disposal; // disposal method for last frame
	private int prevDisposal; // previous disposal method
	private boolean hasTransparency; // transparent color flag
	private int delay; // delay in milliseconds
	private int transparentIndex; // transparent color index

	// LZW decoding tables
	private short[] prefix;
	private byte[] suffix;
	private byte[] pixelStack;
	private byte[] indexPixels;

	public int frameCount; // frames read from current file
	public int[][] frames; // frames read from current file
	public int[] delays;

	// input data
	private byte[] rawData; // the gif data
	private int position; // current index into data
	private int dataLength;
	private int status;

	public final int read(byte[] data) {
		if (data != null) {
			blockBuffer = new byte[256];
			rawData = data;
			dataLength = data.length;

			// read GIF file header information
			String id = "";
			for (int i = 0; i < 6; i++) {
				id += (char) readByte();
			}
			if (!id.startsWith("GIF")) {
				status = 1;
			} else {
				// logical screen descriptor
				width = readShort();
				height = readShort();
				if (width < 0 || height < 0
						|| (long) width * height > Integer.MAX_VALUE) {
					status = 1;
				}
				int packed = readByte();
				hasGlobalTable = (packed & 0x80) != 0; // 1 : global color
				// table flag
				// 2-4 : color resolution
				// 5 : gct sort flag
				globalTableSize = 2 << (packed & 7); // 6-8 : gct size
				backgroundIndex = readByte(); // background color index
				readByte(); // pixel aspect ratio
				if (hasGlobalTable && status == 0) {
					globalTable = readColorTable(globalTableSize);
					if (globalTable != null)
						backgroundColor = globalTable[backgroundIndex];
				}
			}
			if (status == 0) {
				readFrames(); // read frames
				if (frameCount < 0)
					status = 1;
			}
		} else {
			status = 2;
		}
		return status;
	}

	private int readByte() {
		if (position < dataLength) {
			return rawData[position++] & 0xff;
		} else {
			return -1;
		}
	}

	private int readBlock() {
		blockSize = readByte();
		if (blockSize >= 0 && blockSize + position < dataLength) {
			System.arraycopy(rawData, position, blockBuffer, 0, blockSize);
			position += blockSize;
			return blockSize;
		} else {
			// A block cut off by the end of the data ends the input: the next read gives -1.
			position = dataLength;
			return 0;
		}
	}

	private int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		if (position + nbytes < dataLength) {
			byte[] c = new byte[nbytes];
			System.arraycopy(rawData, position, c, 0, nbytes);
			position += nbytes;

			int[] tab = new int[256];
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = (c[j++] & 0xff);
				int g = (c[j++] & 0xff);
				int b = (c[j++] & 0xff);
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
			return tab;
		} else {
			status = 1;
			return null;
		}
	}

	private void readFrames() {
		boolean done = false;
		while (!done && status == 0) {
			switch (readByte()) {
			case 0x2C: // image separator
				frameLeft = readShort(); // (sub)image position & size
				frameTop = readShort();
				frameWidth = readShort();
				frameHeight = readShort();
				int packed = readByte();
				hasLocalTable = (packed & 0x80) != 0; // 1 : local color table
				// 2 : interlace flag
				// 3 : sort flag
				// 4-5 : reserved
				// 6-8 : local color table size
				interlaced = (packed & 0x40) != 0;
				localTableSize = 2 << (packed & 7);
				if (hasLocalTable) {
					localTable = readColorTable(localTableSize); // read table
					activeTable = localTable; // make local table active
				} else {
					activeTable = globalTable; // make global table active
					if (backgroundIndex == transparentIndex)
						backgroundColor = 0; // no background in GIF89
				}
				int save = 0;
				if (hasTransparency && activeTable != null) {
					save = activeTable[transparentIndex];
					activeTable[transparentIndex] = 0; // set transparent color
					// if specified
				}
				if (activeTable == null)
					status = 1; // no color table defined
				if (frameLeft < 0 || frameTop < 0 || frameWidth < 0
						|| frameHeight < 0
						|| (long) frameWidth * frameHeight > Integer.MAX_VALUE)
					status = 1; // invalid frame descriptor
				if (status == 0) {
					// decode pixels

					// decode LZW image data into pixel array
					int nPixels = frameWidth * frameHeight;
					if (indexPixels == null || indexPixels.length < nPixels)
						indexPixels = new byte[nPixels];
					if (prefix == null)
						prefix = new short[4096];
					if (suffix == null)
						suffix = new byte[4096];
					if (pixelStack == null)
						pixelStack = new byte[4097];
					int dataSize = readByte();
					int clear = 1 << dataSize;
					int endOfInformation = clear + 1;
					int available = clear + 2;
					int old_code = -1;
					int codeSize = dataSize + 1;
					int codeMask = (1 << codeSize) - 1;
					for (int i = 0; i < clear; i++) {
						prefix[i] = 0;
						suffix[i] = (byte) i;
					}
					int datum = 0;
					int bits = 0;
					int count = 0;
					int first = 0;
					int top = 0;
					int pi = 0;
					int bi = 0;
					for (int i = 0; i < nPixels;) {
						if (top == 0) {
							if (bits < codeSize) {
								if (count == 0) {
									count = readBlock();
									if (count <= 0)
										break;
									bi = 0;
								}
								datum += (blockBuffer[bi] & 0xff) << bits;
								bits += 8;
								bi++;
								count--;
								continue;
							}
							// get next code
							int code = datum & codeMask;
							datum >>= codeSize;
							bits -= codeSize;
							if (code > available || code == endOfInformation)
								break;
							if (code == clear) {
								codeSize = dataSize + 1;
								codeMask = (1 << codeSize) - 1;
								available = clear + 2;
								old_code = -1;
								continue;
							}
							// interpret the code data
							if (old_code == -1) {
								pixelStack[top++] = suffix[code];
								old_code = code;
								first = code;
								continue;
							}
							int in_code = code;
							if (code == available) {
								pixelStack[top++] = (byte) first;
								code = old_code;
							}
							while (code > clear) {
								pixelStack[top++] = suffix[code];
								code = prefix[code];
							}
							first = suffix[code] & 0xff;
							pixelStack[top++] = (byte) first;
							// A full table takes no new entries until the next clear code.
							if (available < 4096) {
								prefix[available] = (short) old_code;
								suffix[available] = (byte) first;
								available++;
							}
							if ((available & codeMask) == 0 && available < 4096) {
								codeSize++;
								codeMask += available;
							}
							old_code = in_code;
						}
						// pop the stack
						top--;
						indexPixels[pi++] = pixelStack[top];
						i++;
					}
					// clear missing pixels
					for (int i = pi; i < nPixels; i++) {
						indexPixels[i] = 0;
					}
					skipExtensionBlocks();
					if (status == 0) {
						frameCount++;

						// assemble
						int pixels[] = new int[width * height];
						if (prevDisposal > 0) {
							if (prevDisposal == 3) {
								// restore to previous
								int n = frameCount - 2;
								if (n > 0) {
									previousFrame = frames[n - 1];
								} else {
									previousFrame = null;
								}
							}
							if (previousFrame != null) {
								System.arraycopy(previousFrame, 0, pixels, 0,
										previousFrame.length);
								if (prevDisposal == 2) {
									int c = 0;
									if (!hasTransparency) {
										c = prevBackgroundColor;
									}
									for (int j = 0; j < lastHeight; j++) {
										int row = lastTop + j;
										if (row >= height)
											break;
										int rowEnd = row * width + width;
										int k = row * width + lastLeft;
										int kn = k + lastWidth;
										if (kn > rowEnd) {
											kn = rowEnd;
										}
										for (; k < kn; k++) {
											pixels[k] = c;
										}
									}
								}
							}
						}
						int iPass = 1;
						int iInc = 8;
						int srci = 0;
						for (int i = 0; i < frameHeight; i++) {
							int sourceYOffset = i;
							if (interlaced) {
								if (srci >= frameHeight) {
									iPass++;
									switch (iPass) {
									case 2:
										srci = 4;
										break;
									case 3:
										srci = 2;
										iInc = 4;
										break;
									case 4:
										srci = 1;
										iInc = 2;
									}
								}
								sourceYOffset = srci;
								srci += iInc;
							}
							int line = sourceYOffset + frameTop;
							if (line < height) {
								int desty = line * width;
								int di = desty + frameLeft;
								int dn = di + frameWidth;
								if (desty + width < dn) {
									dn = desty + width;
								}
								int j = i * frameWidth;
								for (; di < dn; di++) {
									int index = indexPixels[j++] & 0xff;
									// argb
									int color = activeTable[index];
									if (color != 0) {
										pixels[di] = color;
									}
								}
							}
						}

						currentFrame = pixels;

						if (frames == null) {
							frames = new int[1][];
						} else {
							int[][] buffer = new int[frames.length + 1][];
							System.arraycopy(frames, 0, buffer, 0,
									frames.length);
							frames = buffer;
						}
						frames[frames.length - 1] = currentFrame;

						// update delays of frames
						if (delays == null) {
							delays = new int[1];
						} else {
							int[] buffer = new int[delays.length + 1];
							System.arraycopy(delays, 0, buffer, 0,
									delays.length);
							delays = buffer;
						}
						delays[delays.length - 1] = delay;

						// reset local table
						if (hasTransparency) {
							activeTable[transparentIndex] = save;
						}

						prevDisposal = disposal; // last disposal method
						lastLeft = frameLeft; // frame position
						lastTop = frameTop;
						lastWidth = frameWidth; // frame size
						lastHeight = frameHeight;
						previousFrame = currentFrame;

						prevBackgroundColor = backgroundColor;
						// clear graphic control values
						disposal = 0;
						hasTransparency = false;
						delay = 0;
						localTable = null;
					}
				} else
					break;
				break;
			case 0x21: // extension
				switch (readByte()) {
				case 0xf9: // graphics control extension
					// 1 : frame, 0 : image - first bit is 1
					// 2-4 : disposal method
					// 5 : transparency flag
					// 6 : delay in milliseconds
					readByte();
					int packed2 = readByte();
					disposal = (packed2 & 0x1c) >> 2;
					if (disposal == 0) {
						disposal = 1;
					}
					hasTransparency = (packed2 & 1) != 0;
					delay = readShort() * 10;
					transparentIndex = readByte();
					readByte(); // block terminator
					break;

				case 0xff: // application extension
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app += (char) blockBuffer[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						skipBlocks();
					} else { // don't care
						skipExtensionBlocks();
					}
					break;

				default: // uninteresting extension
					skipExtensionBlocks();
					break;
				}
				break;
			case 0x3b: // trailer
				done = true;
				break;
			case 0x00: // bad byte, but keep going and see what happens
				break;
			default:
				status = 1;
			}
		}
	}

	private void skipBlocks() {
		do {
			readBlock();
		} while (blockSize > 0 && status == 0);
	}

	private int readShort() {
		return readByte() | (readByte() << 8);
	}

	private void skipExtensionBlocks() {
		do {
			readBlock();
		} while (blockSize > 0 && status == 0);
	}
}
