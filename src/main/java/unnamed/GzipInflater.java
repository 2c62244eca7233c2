/*
 * Decompresses a whole gzip byte array in memory into a new byte array sized from the uncompressed
 * length in the trailer. inflate parses the header, then decodes deflate blocks one after another
 * until the final-block bit is set. It uses readBits for fixed-width fields and decodeSymbol to
 * walk trees built by buildHuffmanTable, and dynamic blocks first decode their code lengths
 * through readCodeLengths. The bit position lives in three static fields that inflate resets at
 * entry and every helper advances, so one inflate call must finish before another starts.
 * Malformed input ends in an exception that inflate rethrows unchanged.
 */
package unnamed;

public final class GzipInflater {
    /**
     * Indexed by literal/length symbol minus 257: the extra bits that follow the symbol and, in
     * lengthBase, the match length they are added to. Symbol 266 gives index 9, base 13 and one
     * extra bit, so a length of 13 or 14.
     */
    private static final int[] lengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
    private static final int[] lengthBase = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    /**
     * Indexed by distance symbol 0 to 29: the extra bits and, in distanceBase, the base distance.
     * Symbol 4 has base 5 and one extra bit, so it reaches 5 or 6 bytes back.
     */
    private static final int[] distanceExtraBits = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final int[] distanceBase = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    /**
     * Order in which a dynamic block lists the 3-bit lengths of the 19 code-length symbols;
     * symbols not listed keep length 0.
     */
    private static final int[] codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    /**
     * Index of the next input byte not yet loaded.
     */
    private static int inputPos;
    /**
     * Last byte loaded; bitCount is how many of its low bits are already used, and 0 means the
     * next read loads a fresh byte.
     */
    private static int bitBuffer;
    private static int bitCount;

    public static byte[] inflate(byte[] p_input) {
        try {
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;
            // Checks the gzip identification bytes and that the compression method is 8 (deflate).
            if (GzipInflater.readBits(p_input, 16) != 35615 || GzipInflater.readBits(p_input, 8) != 8) {
                throw new Exception("Invalid GZIP format");
            }
            // The header is read while bitCount stays 0, so the steps below can move inputPos
            // directly. Flag bits 4, 8, 16 and 2 mark an extra field, a zero-terminated name, a
            // zero-terminated comment and a 2-byte header CRC, which are skipped in that order.
            int flags = GzipInflater.readBits(p_input, 8);
            // skip modification time, extra flags and OS
            inputPos += 6;
            if ((flags & 4) != 0) {
                int extraLength = GzipInflater.readBits(p_input, 16);
                inputPos += extraLength;
            }
            if ((flags & 8) != 0) {
                while (p_input[inputPos++] != 0) {
                }
            }
            if ((flags & 16) != 0) {
                while (p_input[inputPos++] != 0) {
                }
            }
            if ((flags & 2) != 0) {
                inputPos += 2;
            }
            int dataStart = inputPos;
            // the uncompressed size is stored in the last four bytes
            inputPos = p_input.length - 4;
            // Reads the 32-bit size as two little-endian halves; a size with the top bit set
            // becomes negative and is rejected below.
            int outputSize = GzipInflater.readBits(p_input, 16) | GzipInflater.readBits(p_input, 16) << 16;
            // deflate cannot expand its input by more than a factor of 1032
            if (outputSize < 0 || outputSize > p_input.length * 1032L) {
                throw new Exception("Invalid GZIP format");
            }
            // The output is allocated once, and every write below checks its length, so data
            // longer than the declared size throws instead of growing the array.
            byte[] output = new byte[outputSize];
            int outputPos = 0;
            // The 32-bit read leaves bitCount at 0, so the first block header starts on a byte
            // boundary.
            inputPos = dataStart;
            int finalBlock;
            do {
                // Each block starts with a final-block bit and a 2-bit type: 0 stored, 1 fixed
                // codes, 2 dynamic codes.
                finalBlock = GzipInflater.readBits(p_input, 1);
                int compression;
                if ((compression = GzipInflater.readBits(p_input, 2)) != 0) {
                    int[] litTree;
                    int[] distTree;
                    if (compression == 2) {
                        // Dynamic block header: 257 to 288 literal/length codes, 1 to 32 distance
                        // codes and 4 to 19 code-length codes.
                        int litLimit = GzipInflater.readBits(p_input, 5) + 257;
                        int distLimit = GzipInflater.readBits(p_input, 5) + 1;
                        int codeLimit = GzipInflater.readBits(p_input, 4);
                        byte[] codeLen = new byte[19];
                        int i = 0;
                        while (i < codeLimit + 4) {
                            codeLen[codeLengthOrder[i]] = (byte) GzipInflater.readBits(p_input, 3);
                            ++i;
                        }
                        // Tree for the code-length alphabet, symbols 0 to 18.
                        int[] huffman = GzipInflater.buildHuffmanTable(codeLen, 18);
                        // Both length lists form one sequence: a repeat may run from one into the other.
                        byte[] allLengths = GzipInflater.readCodeLengths(p_input, huffman, litLimit + distLimit);
                        byte[] litLengths = new byte[litLimit];
                        System.arraycopy(allLengths, 0, litLengths, 0, litLimit);
                        // Each tree covers exactly its own symbol count, so maxSymbol is that
                        // count minus 1.
                        litTree = GzipInflater.buildHuffmanTable(litLengths, litLimit - 1);
                        byte[] distLengths = new byte[distLimit];
                        System.arraycopy(allLengths, litLimit, distLengths, 0, distLimit);
                        distTree = GzipInflater.buildHuffmanTable(distLengths, distLimit - 1);
                    } else {
                        int i = 0;
                        // Fixed deflate lengths: 8 bits for symbols 0 to 143, 9 for 144 to 255, 7
                        // for 256 to 279 and 8 for 280 to 287. All 32 distance codes take 5 bits.
                        byte[] fixed = new byte[288];
                        while (i < 144) {
                            fixed[i] = 8;
                            ++i;
                        }
                        i = 144;
                        while (i < 256) {
                            fixed[i] = 9;
                            ++i;
                        }
                        i = 256;
                        while (i < 280) {
                            fixed[i] = 7;
                            ++i;
                        }
                        i = 280;
                        while (i < 288) {
                            fixed[i] = 8;
                            ++i;
                        }
                        litTree = GzipInflater.buildHuffmanTable(fixed, 287);
                        i = 0;
                        byte[] distFixed = new byte[32];
                        while (i < distFixed.length) {
                            distFixed[i] = 5;
                            ++i;
                        }
                        distTree = GzipInflater.buildHuffmanTable(distFixed, 31);
                    }
                    int litCode;
                    // Symbols below 256 are literal bytes, 256 ends the block, and symbols above
                    // 256 start a length/distance match.
                    while ((litCode = GzipInflater.decodeSymbol(p_input, litTree)) != 256) {
                        if (litCode > 256) {
                            litCode -= 257;
                            int length = lengthBase[litCode];
                            int lengthExtra = lengthExtraBits[litCode];
                            if (lengthExtra > 0) {
                                length += GzipInflater.readBits(p_input, lengthExtra);
                            }
                            int distCode = GzipInflater.decodeSymbol(p_input, distTree);
                            int distance = distanceBase[distCode];
                            int distExtra = distanceExtraBits[distCode];
                            if (distExtra > 0) {
                                distance += GzipInflater.readBits(p_input, distExtra);
                            }
                            // Rejects a match that reaches before the start of the output or runs
                            // past its end, which keeps both array copies below in bounds.
                            if (distance > outputPos || length > output.length - outputPos) {
                                throw new Exception("Invalid GZIP format");
                            }
                            int srcPos = outputPos - distance;
                            // overlapping copies are done in growing chunks
                            while (distance < length) {
                                // System.arraycopy copies overlapping ranges as if through a
                                // temporary buffer, which would not repeat a pattern. So each pass
                                // copies only bytes that already exist, while srcPos stays fixed
                                // and the doubled distance takes in the bytes just written. With
                                // distance 1 and length 5 it copies 1, then 2, then the last 2
                                // bytes, giving five copies of one byte.
                                System.arraycopy(output, srcPos, output, outputPos, distance);
                                outputPos += distance;
                                length -= distance;
                                distance <<= 1;
                            }
                            System.arraycopy(output, srcPos, output, outputPos, length);
                            outputPos += length;
                            continue;
                        }
                        if (outputPos >= output.length) {
                            throw new Exception("Invalid GZIP format");
                        }
                        output[outputPos++] = (byte) litCode;
                    }
                    // This continue goes to the do-while condition and skips the stored-block
                    // code.
                    continue;
                }
                // stored block
                bitCount = 0;
                // Zeroing bitCount drops the rest of the current byte, so LEN is read from the
                // next byte boundary; the following 16 bits (NLEN) are read and skipped.
                int len = GzipInflater.readBits(p_input, 16);
                GzipInflater.readBits(p_input, 16);
                // Both the output and the remaining input must hold len bytes.
                if (len > output.length - outputPos || len > p_input.length - inputPos) {
                    throw new Exception("Invalid GZIP format");
                }
                System.arraycopy(p_input, inputPos, output, outputPos, len);
                inputPos += len;
                outputPos += len;
            } while (finalBlock == 0);
            return output;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the next p_numBits bits, least significant first, the order deflate packs them in.
     * It starts from the unused high bits of bitBuffer, or a fresh byte when bitCount is 0, and
     * appends whole bytes above them until enough bits are gathered. With bitCount 5 and 5 bits
     * wanted, it takes 3 bits from the old byte and 2 from the next, leaving bitCount 2. Reading
     * past the end of the input throws ArrayIndexOutOfBoundsException.
     */
    private static int readBits(byte[] p_data, int p_numBits) {
        int result;
        if (bitCount == 0) {
            result = p_data[inputPos++] & 0xFF;
            bitBuffer = result;
        } else {
            result = bitBuffer >> bitCount;
        }
        int i = 8 - bitCount;
        while (i < p_numBits) {
            bitBuffer = p_data[inputPos++] & 0xFF;
            result |= bitBuffer << i;
            i += 8;
        }
        // Parsed as (bitCount + p_numBits) & 7.
        bitCount = bitCount + p_numBits & 7;
        return result & (1 << p_numBits) - 1;
    }

    /**
     * Walks the tree from the root one input bit at a time: 0 goes to the left child in the high
     * 16 bits and 1 to the right child in the low 16 bits. It shares its bit position with
     * readBits. node holds the packed entry, not an index, and a leaf's sign bit ends the loop,
     * leaving the symbol in the low 16 bits.
     */
    private static int decodeSymbol(byte[] p_data, int[] p_tree) {
        int bit;
        int node = p_tree[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = p_data[inputPos++] & 0xFF;
            }
            bit = bitBuffer & 1 << bitCount;
            node = bit == 0 ? p_tree[node >> 16] : p_tree[node & 0xFFFF];
            bitCount = bitCount + 1 & 7;
        }
        return node & 0xFFFF;
    }

    /**
     * Decodes p_numLengths code lengths. Symbols 0 to 15 are lengths, 16 repeats the previous
     * length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros; 18 with extra
     * bits 5 writes 16 zeros. A run past p_numLengths throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] readCodeLengths(byte[] p_data, int[] p_huffmanTable, int p_numLengths) {
        int repeat;
        byte[] lengths = new byte[p_numLengths];
        int idx = 0;
        int temp = 0;
        int prev = 0;
        while (idx < p_numLengths) {
            if ((temp = GzipInflater.decodeSymbol(p_data, p_huffmanTable)) < 16) {
                lengths[idx++] = (byte) temp;
                prev = temp;
                continue;
            }
            if (temp == 16) {
                repeat = 3 + GzipInflater.readBits(p_data, 2);
                temp = prev;
            } else {
                repeat = temp == 17 ? 3 + GzipInflater.readBits(p_data, 3) : 11 + GzipInflater.readBits(p_data, 7);
                temp = 0;
            }
            while (repeat-- > 0) {
                lengths[idx++] = (byte) temp;
            }
            // After a zero run the previous length becomes 0, so a following 16 repeats zeros.
            prev = temp;
        }
        return lengths;
    }

    /**
     * Builds a canonical Huffman tree, in which codes of each length are numbered one after
     * another in symbol order, shorter lengths first. Lengths {2, 1, 3, 3} give nextCode 0, 2 and
     * 6 for lengths 1, 2 and 3, so the four symbols get codes 10, 0, 110 and 111. Only symbols 0
     * to p_maxSymbol are placed.
     */
    private static int[] buildHuffmanTable(byte[] p_codeLengths, int p_maxSymbol) {
        int[] blCount = new int[17];
        for (int i = 0; i < p_codeLengths.length; ++i) {
            blCount[p_codeLengths[i]] = blCount[p_codeLengths[i]] + 1;
        }
        // Unused symbols have length 0 and must not move the first code of length 1.
        blCount[0] = 0;
        int[] nextCode = new int[17];
        int i = 1;
        int code = 0;
        while (i <= 16) {
            // Parsed as (code + blCount[i - 1]) << 1.
            nextCode[i] = code = code + blCount[i - 1] << 1;
            ++i;
        }
        // each node packs the left child in the high and the right child in the low 16 bits;
        // leaves have the sign bit set and hold the symbol
        int[] huffmanTable = new int[(p_maxSymbol << 1) + 16];
        // Node 0 is the root and is never a child, so a child field of 0 means that child has not
        // been made yet.
        int idx = 1;
        i = 0;
        while (i <= p_maxSymbol) {
            int length;
            if ((length = p_codeLengths[i]) != 0) {
                int code2 = nextCode[length]++;
                int node = 0;
                int bit = length - 1;
                // Codes are placed most significant bit first, the order in which decodeSymbol
                // meets the bits of a Huffman code.
                while (bit >= 0) {
                    if ((code2 & 1 << bit) == 0) {
                        int left = huffmanTable[node] >> 16;
                        if (left == 0) {
                            huffmanTable[node] |= idx << 16;
                            node = idx++;
                        } else {
                            node = left;
                        }
                    } else {
                        int right = huffmanTable[node] & 0xFFFF;
                        if (right == 0) {
                            huffmanTable[node] |= idx;
                            node = idx++;
                        } else {
                            node = right;
                        }
                    }
                    --bit;
                }
                // Leaf entry: the negative value stops decodeSymbol, and the low bits keep the
                // symbol.
                huffmanTable[node] = Integer.MIN_VALUE | i;
            }
            ++i;
        }
        return huffmanTable;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the caller's T be inferred as an unchecked type, so a checked
        // exception passes without a throws clause. The RuntimeException return type exists only
        // so callers can write throw.
        throw (T) thrown;
    }
}
