package unnamed;

/**
 * Reads MPEG 1/2/2.5 audio frames from a MusicConnection.
 * <p/>
 * A leading ID3v2 tag is skipped; an ID3v1 tag ends reading.
 */
public final class Mp3FrameReader {
    /**
     * Samples per frame, indexed by [layer - 1][version - 1].
     */
    private static final int[][] samplesPerFrameTable = {
            {384, 384, 384},
            {1152, 1152, 1152},
            {1152, 576, 576},
    };

    /**
     * MPEG 1 bitrates (kbit/s), indexed by [bitrate index - 1][layer - 1].
     */
    private static final int[][] bitrateTable = {
            {32, 32, 32},
            {64, 48, 40},
            {96, 56, 48},
            {128, 64, 56},
            {160, 80, 64},
            {192, 96, 80},
            {224, 112, 96},
            {256, 128, 112},
            {288, 160, 128},
            {320, 192, 160},
            {352, 224, 192},
            {384, 256, 224},
            {416, 320, 256},
            {448, 384, 320},
    };

    /**
     * MPEG 2 and 2.5 bitrates (kbit/s), indexed by [bitrate index - 1]; column 0 is layer I,
     * column 1 is layers II and III.
     */
    private static final int[][] lowBitrateTable = {
            {32, 8},
            {48, 16},
            {56, 24},
            {64, 32},
            {80, 40},
            {96, 48},
            {112, 56},
            {128, 64},
            {144, 80},
            {160, 96},
            {176, 112},
            {192, 128},
            {224, 144},
            {256, 160},
    };

    /**
     * Sample rates (Hz), indexed by [version - 1][sample rate index].
     */
    private static final int[][] sampleRateTable = {
            {44100, 48000, 32000},
            {22050, 24000, 16000},
            {11025, 12000, 8000},
    };

    private MusicConnection source;
    private int version;
    private int layer;
    private int bitrate;
    private int sampleRate;
    private int padding;
    private int samplesPerFrame;
    private int[] headerBytes;

    /**
     * Constructs a new Mp3FrameReader.
     *
     * @param source The MusicConnection to read MP3 frames from.
     */
    public Mp3FrameReader(final MusicConnection source) {
        this.source = source;
    }


    /**
     * Reads the first frame header, skipping a leading ID3v2 tag.
     *
     * @return The size of the skipped ID3v2 tag, 0 if there was none, or -1 if no valid header was found.
     */
    public final int readHeader() {
        headerBytes = new int[3];
        byte[] b;
        if ((b = readBytes(3)) == null || b.length < 3) {
            return -1;
        }
        for (int i = 0; i < 3; i++) {
            headerBytes[i] = b[i] & 0xFF;
        }
        int skip = 0;
        if ((headerBytes[0] == 'I') && (headerBytes[1] == 'D') && (headerBytes[2] == '3')) {
            // Read the rest of the ID3v2 header; its last four bytes hold the tag size.
            if ((b = readBytes(7)) == null || b.length < 7) {
                return -1;
            }
            int headerSize = ((b[3] & 0x7F) << 21) | ((b[4] & 0x7F) << 14) | ((b[5] & 0x7F) << 7) | (b[6] & 0x7F);
            long toSkip = headerSize;
            for (long skipped = 0, s; skipped < toSkip; ) {
                // skip gives -1 at the end and -2 on failure; 0 means nothing is left.
                if ((s = source.skip(toSkip - skipped)) <= 0) {
                    return -1;
                }
                skipped += s;
            }
            skip = headerSize + 10;
            // Read the first MP3 header.
            if ((b = readBytes(3)) == null || b.length < 3) {
                return -1;
            }
            for (int i = 0; i < 3; i++) {
                headerBytes[i] = b[i] & 0xFF;
            }
        }
        // Read the MP3 frame header and decode it.
        if (( 255 == headerBytes[0]) && ((headerBytes[1] >> 5) == 7)) {
            // Header sync.
            switch ((headerBytes[1] & 0x18) >> 3) {
                case 0: // MPEG 2.5
                    version = 3;
                    break;
                case 2: // MPEG 2
                    version = 2;
                    break;
                case 3: // MPEG 1
                    version = 1;
                    break;
                default: // Invalid MPEG version.
                    return -1;
            }
            switch ((headerBytes[1] & 6) >> 1) {
                case 1:
                    layer = 3;
                    break;
                case 2:
                    layer = 2;
                    break;
                case 3:
                    layer = 1;
                    break;
                default: // Invalid layer.
                    return -1;
            }
            int bitrateIdx;
            if ((bitrateIdx = headerBytes[2] >> 4) < 1 || bitrateIdx > 14) {
                // Invalid bitrate index.
                return -1;
            }
            bitrateIdx--;
            if (version == 1) {
                switch (layer) {
                    case 1:
                        bitrate = bitrateTable[bitrateIdx][0];
                        break;
                    case 2:
                        bitrate = bitrateTable[bitrateIdx][1];
                        break;
                    case 3:
                        bitrate = bitrateTable[bitrateIdx][2];
                        break;
                }
            } else { // MPEG 2 and 2.5.
                switch (layer) {
                    case 1:
                        bitrate = lowBitrateTable[bitrateIdx][0];
                        break;
                    case 2:
                    case 3:
                        bitrate = lowBitrateTable[bitrateIdx][1];
                        break;
                }
            }
            if ((headerBytes[2] & 0xC) == 0xC) {
                // Reserved sample rate index.
                return -1;
            }
            sampleRate = sampleRateTable[version - 1][(headerBytes[2] & 0xC) >> 2];
            // Padding bit.
            padding = (headerBytes[2] & 2) >> 1;
            samplesPerFrame = samplesPerFrameTable[layer - 1][version - 1];
        } else {
            // No frame header found.
            return -1;
        }
        return skip;
    }

    /**
     * Reads an MP3 frame and returns the bytes, or null.
     *
     * @return The frame.
     */
    public final byte[] readFrame() {
        int bi;
        byte[] b;
        byte[] frame;

        if (headerBytes == null) {
            if ((b = readBytes(3)) == null) {
                return null;
            }
            if (b.length < 3) {
                return null;
            }
            // ID3v1 tag at the end of the stream.
            if (((b[0] & 0xFF) == 'T') && ((b[1] & 0xFF) == 'A') && ((b[2] & 0xFF) == 'G')) {
                return null;
            }
            if ((255 != (b[0] & 0xFF)) || ((b[1] & 0xFF) >> 5 != 7)) {
                // No frame header found.
                return null;
            }
            bi = (b[2] & 0xFF) >> 4;
            padding = (b[2] & 2) >> 1; // Padding bit.
        } else {
            if (headerBytes == null) {
                return null;
            }
            if (headerBytes.length < 3) {
                return null;
            }
            if ((headerBytes[0] == 'T') && (headerBytes[1] == 'A') && (headerBytes[2] == 'G')) {
                return null;
            }

            bi = headerBytes[2] >> 4;

            // Use the header read by readHeader().

            b = new byte[3];
            b[0] = (byte) headerBytes[0];
            b[1] = (byte) headerBytes[1];
            b[2] = (byte) headerBytes[2];

            headerBytes = null;
        }
        if (bi < 1 || bi > 14) {
            // Invalid bitrate index.
            return null;
        }
        bi--;
        if (version == 1) {
            switch (layer) {
                case 1:
                    bitrate = bitrateTable[bi][0];
                    break;
                case 2:
                    bitrate = bitrateTable[bi][1];
                    break;
                case 3:
                    bitrate = bitrateTable[bi][2];
                    break;
            }
        } else { // MPEG 2 and 2.5.
            switch (layer) {
                case 1:
                    bitrate = lowBitrateTable[bi][0];
                    break;
                case 2:
                case 3:
                    bitrate = lowBitrateTable[bi][1];
                    break;
            }
        }
        // Frame length in bytes, including the 3 header bytes already read. Layer I counts in
        // 4-byte slots, its padding too.
        int frameLength = layer == 1 ? ((samplesPerFrame / 32 * bitrate * 1000) / sampleRate + padding) * 4
                : ((samplesPerFrame / 8 * bitrate * 1000) / sampleRate) + padding;
        byte[] frameBytes;
        if ((frameBytes = readBytes(frameLength - 3)) == null) {
            return null;
        }
        frame = new byte[frameLength];
        System.arraycopy(b, 0, frame, 0, 3);
        System.arraycopy(frameBytes, 0, frame, 3, frameBytes.length);
        return frame;
    }

    /**
     * Reads up to numBytes from the stream.
     *
     * @param numBytes The maximum number of bytes to return.
     * @return The bytes read, shorter at the end of the stream, or null if nothing was read.
     */
    private byte[] readBytes(final int numBytes) {

        byte[] bytes = new byte[numBytes];
        int bCount = 0;
        for (int read; bCount < numBytes && (read = source.read(bytes, bCount, numBytes - bCount)) >= 0;
             bCount += read) {

        }
        if (bCount <= 0) {
            return null;
        } else if (bCount < numBytes) {
            byte[] _b = new byte[bCount];
            System.arraycopy(bytes, 0, _b, 0, bCount);
            bytes = _b;
        }
        return bytes;
    }

}
