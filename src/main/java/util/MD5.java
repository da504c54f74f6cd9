/*
 * Computes an MD5 digest in steps: addInput copies bytes into a 64-byte buffer and runs transform
 * on each full block, which folds the block into the four state words. getMD pads a snapshot of
 * the message to whole blocks, appends its bit length and reads the state out as 16 bytes, then
 * restores the saved fields so that more input can follow.
 */
package util;

/**
 * MD5 message digest (RFC 1321) in plain CLDC Java, since CLDC has no MessageDigest.
 * Feed data with addInput (calls accumulate), then read the 16-byte digest with getMD.
 */
public class MD5 {

    /**
     * Left-rotate amounts for the 64 steps of transform, indexed by step; each group of 16 steps
     * cycles through its own four amounts.
     */
    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };

    /**
     * Additive constants, one for each of the 64 steps of transform.
     */
    private static final int[] K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    /**
     * Running digest words; transform adds each block's result into them, and getMD changes them
     * while padding and then puts the saved values back.
     */
    private int[] state = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
    private byte[] buffer = new byte[64];
    /**
     * Bytes waiting in buffer, from 0 to 63 between calls.
     */
    private int bufLen;
    private long count; // total bytes added
    private final int[] x = new int[16];

    public MD5() {
    }

    /** Adds the first length bytes of data to the message. */
    public void addInput(byte[] data, int length) {
        // A 100-byte call on an empty buffer transforms one block and leaves bufLen at 36.
        for (int i = 0; i < length; i++) {
            buffer[bufLen++] = data[i];
            if (bufLen == 64) {
                transform(buffer);
                bufLen = 0;
            }
        }
        count += length;
    }

    /** Returns the 16-byte digest of all input so far; more input may still be added after. */
    public byte[] getMD() {
        // Every field the padding changes is copied here so that getMD leaves the object as it
        // found it.
        int[] savedState = new int[4];
        System.arraycopy(state, 0, savedState, 0, 4);
        byte[] savedBuf = new byte[64];
        System.arraycopy(buffer, 0, savedBuf, 0, 64);
        int savedLen = bufLen;
        long savedCount = count;

        // The byte count times 8 gives the length in bits.
        long bits = count << 3;
        // Padding brings the buffered length to 56 modulo 64, leaving room for the 8 length bytes:
        // bufLen 10 gives padLen 46, and 10 + 46 + 8 = 64; bufLen 60 gives padLen 60, and 60 + 60
        // + 8 = 128, two blocks.
        int padLen = (bufLen < 56) ? (56 - bufLen) : (120 - bufLen);
        byte[] pad = new byte[padLen + 8];
        // A single 1 bit starts the pad; the rest of the new array is already zero.
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The bit length is stored low byte first.
            pad[padLen + i] = (byte) (bits >>> (8 * i));
        }
        // The padded input ends on a block boundary, so every byte has passed through transform
        // before the state is read.
        addInput(pad, pad.length);

        byte[] md = new byte[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each state word is written low byte first, word 0 first.
                md[i * 4 + j] = (byte) (state[i] >>> (8 * j));
            }
        }

        state = savedState;
        buffer = savedBuf;
        bufLen = savedLen;
        count = savedCount;
        return md;
    }

    private void transform(byte[] block) {
        for (int i = 0; i < 16; i++) {
            int j = i * 4;
            // The 64 block bytes are read as 16 little-endian words.
            x[i] = (block[j] & 0xff) | ((block[j + 1] & 0xff) << 8)
                    | ((block[j + 2] & 0xff) << 16) | ((block[j + 3] & 0xff) << 24);
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            // Each group of 16 steps uses its own mixing function f and its own order g for
            // picking the message words.
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (b & d) | (c & ~d);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int t = a + f + K[i] + x[g];
            // The four words shift one place per step, and only b takes the rotated sum.
            a = d;
            d = c;
            c = b;
            b = b + ((t << S[i]) | (t >>> (32 - S[i])));
        }
        // Adding to the previous state chains this block's result into the next one.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
