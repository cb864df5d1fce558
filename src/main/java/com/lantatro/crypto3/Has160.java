/*
 * Keeps five 32-bit chaining words. initState seeds them, compress folds a 64-byte block into
 * them, pad builds the message trailer from byteCount, and finish emits them as a 20-byte
 * little-endian digest. The block transform is a static method sharing one scratch array, so it is
 * synchronized across all instances.
 */
package com.lantatro.crypto3;

public class Has160 extends DigestBase {

    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int state4;

    public Has160() {
        super("HAS160", 20, 64);
    }

    /**
     * Copies the chaining words, the byte count and a clone of the pending buffer, so the copy and
     * the original can be updated independently.
     */
    private Has160(Has160 md) {
        this();
        this.state0 = md.state0;
        this.state1 = md.state1;
        this.state2 = md.state2;
        this.state3 = md.state3;
        this.state4 = md.state4;
        this.byteCount = md.byteCount;
        this.buffer = md.buffer.clone();
    }

    public Object clone() {
        return new Has160(this);
    }

    /**
     * The static transform returns the five new words, which replace the state in order.
     */
    protected void compress(byte[] buf, int ofs) {
        int[] res = compress(this.state0, this.state1, this.state2, this.state3, this.state4, buf, ofs);
        this.state0 = res[0];
        this.state1 = res[1];
        this.state2 = res[2];
        this.state3 = res[3];
        this.state4 = res[4];
    }

    /**
     * Pads so that data plus padding ends 8 bytes short of a 64-byte boundary, then appends the
     * bit length. For 100 bytes the offset is 36, giving 20 pad bytes; for 60 bytes the offset is
     * 60, giving 60 pad bytes. Both cases end at 128 bytes in total.
     */
    protected byte[] pad() {
        int lenOfBitLen = 8;

        int offset = (int) (this.byteCount % 64);
        int paddingSize = offset < 56 ? 56 - offset : 120 - offset;

        int size = paddingSize + lenOfBitLen;

        byte[] padding = new byte[size];
        // The leading pad byte is 0x80, a single one bit, and the remaining pad bytes stay zero.
        padding[0] = -128;

        long BYTES_TO_BITS = 3L;
        // Shifting by 3 multiplies by 8, turning bytes into bits; the length is written least
        // significant byte first.
        long bitLen = this.byteCount << BYTES_TO_BITS;

        int index = paddingSize;
        padding[(index++)] = ((byte) bitLen);
        padding[(index++)] = ((byte) (bitLen >>> 8));
        padding[(index++)] = ((byte) (bitLen >>> 16));
        padding[(index++)] = ((byte) (bitLen >>> 24));
        padding[(index++)] = ((byte) (bitLen >>> 32));
        padding[(index++)] = ((byte) (bitLen >>> 40));
        padding[(index++)] = ((byte) (bitLen >>> 48));
        padding[(index)] = ((byte) (bitLen >>> 56));

        return padding;
    }

    /**
     * Each word is emitted least significant byte first, 4 bytes per word, for 20 bytes in total.
     */
    protected byte[] finish() {
        return new byte[] {
            (byte) this.state0, (byte) (this.state0 >>> 8), (byte) (this.state0 >>> 16), (byte) (this.state0 >>> 24),
            (byte) this.state1, (byte) (this.state1 >>> 8), (byte) (this.state1 >>> 16), (byte) (this.state1 >>> 24),
            (byte) this.state2, (byte) (this.state2 >>> 8), (byte) (this.state2 >>> 16), (byte) (this.state2 >>> 24),
            (byte) this.state3, (byte) (this.state3 >>> 8), (byte) (this.state3 >>> 16), (byte) (this.state3 >>> 24),
            (byte) this.state4, (byte) (this.state4 >>> 8), (byte) (this.state4 >>> 16), (byte) (this.state4 >>> 24)
        };
    }

    protected void initState() {
        this.state0 = 1732584193;
        this.state1 = -271733879;
        this.state2 = -1732584194;
        this.state3 = 271733878;
        this.state4 = -1009589776;
    }

    /**
     * Scratch space for the 16 message words plus 4 derived XOR words, shared by every instance;
     * this sharing is why compress is synchronized.
     */
    private static final int[] words = new int[20];
    /**
     * Per-step rotate amounts; each left value and its right partner sum to 32, so together they
     * form a 32-bit left rotation.
     */
    private static final int[] shiftLeft = {5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13};
    private static final int[] shiftRight = {27, 21, 25, 17, 26, 19, 24, 18, 25, 20, 23, 21, 24, 17, 26, 20, 23, 18, 27, 19};
    /**
     * Four rows of 20 indexes into words, one row per round. Indexes 16 to 19 select the derived
     * XOR words, which each row uses at steps 0, 5, 10 and 15.
     */
    private static int[] wordOrder = {
        18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15,

        18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0,

        18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3,

        18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12
    };

    private static final synchronized int[] compress(int c0, int c1, int c2, int c3, int c4, byte[] buf, int ofs) {
        int va = c0;
        int vb = c1;
        int vc = c2;
        int vd = c3;
        int ve = c4;

        int index = 0;
        int ts = 0;
        for (; index < 16; ) {
            // Loads 16 little-endian 32-bit words from the block. Only the top byte goes unmasked,
            // because the shift by 24 pushes its sign extension out.
            words[(index++)] = ((buf[(ofs + 3)] << 24) | ((buf[(ofs + 2)] & 0xFF) << 16) | ((buf[(ofs + 1)] & 0xFF) << 8) | (buf[ofs] & 0xFF));
            ofs += 4;
        }
        // Before each round, words 16 to 19 are refilled with a different XOR of four message
        // words; this first round XORs consecutive groups of four.
        words[16] = (words[0] ^ words[1] ^ words[2] ^ words[3]);
        words[17] = (words[4] ^ words[5] ^ words[6] ^ words[7]);
        words[18] = (words[8] ^ words[9] ^ words[10] ^ words[11]);
        words[19] = (words[12] ^ words[13] ^ words[14] ^ words[15]);

        for (index = 0; index < 20; ) {
            // Each step rotates va, mixes vb, vc and vd with the round's boolean function (here b
            // AND c OR NOT b AND d), and adds ve and the selected word. It then shifts the
            // registers down, rotating vb left by 10 into vc.
            ts = (va << shiftLeft[index] | va >>> shiftRight[index]) + (vb & vc | ~vb & vd) + ve + words[wordOrder[(index++)]];
            ve = vd;
            vd = vc;
            vc = (vb << 10 | vb >>> 22);
            vb = va;
            va = ts;
        }

        words[16] = (words[3] ^ words[6] ^ words[9] ^ words[12]);
        words[17] = (words[2] ^ words[5] ^ words[8] ^ words[15]);
        words[18] = (words[1] ^ words[4] ^ words[11] ^ words[14]);
        words[19] = (words[0] ^ words[7] ^ words[10] ^ words[13]);

        for (index = 20; index < 40; ) {
            // Round two uses XOR plus a constant and rotates vb by 17; index minus 20 reuses the
            // same shift table positions.
            ts = (va << shiftLeft[(index - 20)] | va >>> shiftRight[(index - 20)]) + (vb ^ vc ^ vd) + ve + words[wordOrder[(index++)]] + 1518500249;
            ve = vd;
            vd = vc;
            vc = (vb << 17 | vb >>> 15);
            vb = va;
            va = ts;
        }

        words[16] = (words[5] ^ words[7] ^ words[12] ^ words[14]);
        words[17] = (words[0] ^ words[2] ^ words[9] ^ words[11]);
        words[18] = (words[4] ^ words[6] ^ words[13] ^ words[15]);
        words[19] = (words[1] ^ words[3] ^ words[8] ^ words[10]);

        for (index = 40; index < 60; ) {
            // 0xFFFFFFFF ^ vd equals NOT vd, so the function is c XOR (b OR NOT d); vb rotates by
            // 25.
            ts = (va << shiftLeft[(index - 40)] | va >>> shiftRight[(index - 40)]) + (vc ^ (vb | 0xFFFFFFFF ^ vd)) + ve + words[wordOrder[(index++)]] + 1859775393;
            ve = vd;
            vd = vc;
            vc = (vb << 25 | vb >>> 7);
            vb = va;
            va = ts;
        }

        words[16] = (words[2] ^ words[7] ^ words[8] ^ words[13]);
        words[17] = (words[3] ^ words[4] ^ words[9] ^ words[14]);
        words[18] = (words[0] ^ words[5] ^ words[10] ^ words[15]);
        words[19] = (words[1] ^ words[6] ^ words[11] ^ words[12]);

        for (index = 60; index < 80; ) {
            // Round four repeats the XOR function with its own constant, subtracted here, and
            // rotates vb by 30.
            ts = (va << shiftLeft[(index - 60)] | va >>> shiftRight[(index - 60)]) + (vb ^ vc ^ vd) + ve + words[wordOrder[(index++)]] - 1894007588;
            ve = vd;
            vd = vc;
            vc = (vb << 30 | vb >>> 2);
            vb = va;
            va = ts;
        }

        // Adds the round output to the incoming chaining words, wrapping modulo 2^32.
        return new int[] {
            c0 + va, c1 + vb, c2 + vc, c3 + vd, c4 + ve
        };
    }
}
