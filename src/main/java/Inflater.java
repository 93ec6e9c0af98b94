/**
 * Plain DEFLATE decoder (RFC 1951) for the compressed scene data that TileMap2 reads. A zlib
 * header (RFC 1950) in front of the blocks is skipped and its trailing checksum is not checked.
 * Throws on data that is not valid deflate.
 */
public final class Inflater {
    private static final short[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final byte[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 4, 4, 5, 5, 5, 5, 0 };
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257,
            385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final byte[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9,
            9, 10, 10, 11, 11, 12, 12, 13, 13 };
    // Order in which a dynamic block lists the lengths of the code length code.
    private static final byte[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private byte[] in;
    private int pos;
    private int bitBuf;
    private int bitCount;
    private byte[] out;
    private int outLength;

    public static final byte[] inflate(byte[] data) throws Exception {
        Inflater z = new Inflater();
        z.in = data;
        // zlib header: compression method 8 and a header value that is a multiple of 31
        if (data.length > 2 && (data[0] & 15) == 8 && (((data[0] & 255) << 8) | (data[1] & 255)) % 31 == 0) {
            z.pos = 2;
        }
        z.out = new byte[data.length * 4 + 64];
        int last;
        do {
            last = z.bits(1);
            int type = z.bits(2);
            if (type == 0) {
                z.stored();
            } else if (type == 1) {
                byte[] lengths = new byte[318];
                for (int i = 0; i < 318; i++) {
                    lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : i < 288 ? 8 : 5);
                }
                z.codes(lengths, 288, 30);
            } else if (type == 2) {
                z.dynamic();
            } else {
                throw new Exception("bad block type");
            }
        } while (last == 0);
        byte[] result = new byte[z.outLength];
        System.arraycopy(z.out, 0, result, 0, z.outLength);
        return result;
    }

    private int bits(int need) throws Exception {
        int value = bitBuf;
        while (bitCount < need) {
            if (pos >= in.length) {
                throw new Exception("unexpected end of data");
            }
            value |= (in[pos++] & 255) << bitCount;
            bitCount += 8;
        }
        bitBuf = value >> need;
        bitCount -= need;
        return value & ((1 << need) - 1);
    }

    private void put(byte b) {
        if (outLength == out.length) {
            byte[] bigger = new byte[out.length * 2];
            System.arraycopy(out, 0, bigger, 0, outLength);
            out = bigger;
        }
        out[outLength++] = b;
    }

    private void stored() throws Exception {
        bitBuf = 0;
        bitCount = 0;
        if (pos + 4 > in.length) {
            throw new Exception("unexpected end of data");
        }
        int length = (in[pos] & 255) | (in[pos + 1] & 255) << 8;
        pos += 4;
        if (pos + length > in.length) {
            throw new Exception("unexpected end of data");
        }
        while (length-- > 0) {
            put(in[pos++]);
        }
    }

    /**
     * Canonical Huffman table: count[len] codes of each length, symbols in code order.
     */
    private static short[][] build(byte[] lengths, int offset, int n) {
        short[] count = new short[16];
        short[] symbol = new short[n];
        short[] next = new short[16];
        for (int s = 0; s < n; s++) {
            count[lengths[offset + s]]++;
        }
        for (int len = 1; len < 15; len++) {
            next[len + 1] = (short) (next[len] + count[len]);
        }
        for (int s = 0; s < n; s++) {
            if (lengths[offset + s] != 0) {
                symbol[next[lengths[offset + s]]++] = (short) s;
            }
        }
        return new short[][] { count, symbol };
    }

    private int decode(short[][] table) throws Exception {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= 15; len++) {
            code |= bits(1);
            int count = table[0][len];
            if (code - count < first) {
                return table[1][index + (code - first)];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new Exception("bad code");
    }

    private void dynamic() throws Exception {
        int literalCount = bits(5) + 257;
        int distCount = bits(5) + 1;
        int codeCount = bits(4) + 4;
        byte[] codeLengths = new byte[19];
        for (int i = 0; i < codeCount; i++) {
            codeLengths[ORDER[i]] = (byte) bits(3);
        }
        short[][] lengthCode = build(codeLengths, 0, 19);
        int total = literalCount + distCount;
        byte[] lengths = new byte[total];
        int index = 0;
        while (index < total) {
            int symbol = decode(lengthCode);
            if (symbol < 16) {
                lengths[index++] = (byte) symbol;
            } else {
                byte length = 0;
                int repeat;
                if (symbol == 16) {
                    if (index == 0) {
                        throw new Exception("repeat with no first length");
                    }
                    length = lengths[index - 1];
                    repeat = 3 + bits(2);
                } else if (symbol == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                if (index + repeat > total) {
                    throw new Exception("too many lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = length;
                }
            }
        }
        codes(lengths, literalCount, distCount);
    }

    private void codes(byte[] lengths, int literalCount, int distCount) throws Exception {
        short[][] literals = build(lengths, 0, literalCount);
        short[][] distances = build(lengths, literalCount, distCount);
        int symbol;
        while ((symbol = decode(literals)) != 256) {
            if (symbol < 256) {
                put((byte) symbol);
            } else {
                symbol -= 257;
                if (symbol >= 29) {
                    throw new Exception("bad length");
                }
                int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                int d = decode(distances);
                if (d >= 30) {
                    throw new Exception("bad distance");
                }
                int distance = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                if (distance > outLength) {
                    throw new Exception("distance too far back");
                }
                while (length-- > 0) {
                    put(out[outLength - distance]);
                }
            }
        }
    }
}
