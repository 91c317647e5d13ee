/*
 * Turns an encoded string back into text by XOR-ing each character with a keystream made by
 * repeatedly running a ten-round AES-style block encryption. initTables builds the S-box, four
 * combined round tables and the expanded round keys once, stores them in the shared tables array
 * and then has findCallerIndex pick a stack position. decrypt builds the tables on first use,
 * hashes the class and method name found at that position, seeds a 128-bit state with that hash
 * and re-encrypts the state every eight characters.
 */
package com.dorbefen.locationmanager.settings;

/**
 * Decodes obfuscated string constants: the characters are XOR-ed with an AES keystream whose first block
 * is derived from the hash of the calling method.
 */
public class AesStringCipher {
    /**
     * Shared lookup state filled by initTables and read by position in decrypt: slot 0 the S-box,
     * 1 to 4 the round tables, 5 the round keys, 6 a four-word mask for the seed, 7 the stack
     * index from findCallerIndex.
     */
    private static Object[] tables;

    /**
     * Java masks int shift counts to five bits, so << -l shifts left by 32 - l; for l = 8 that is
     * a left shift of 24, completing a right rotation.
     */
    private static final int rotateRight(int i, int l) {
        return i >>> l | i << -l;
    };

    /**
     * Replaces each of the four bytes of in with its S-box value in the same byte position; the
     * top byte needs no & 0xff because shifting a sign-extended byte left by 24 drops the extended
     * bits.
     */
    private static final int subWord(byte[] sBox, int in) {
        int fallback = sBox[10] << 16;
        try {
            return (sBox[(in >> 8 & 0xff)] & 0xff) << 8 | (sBox[in & 0xff] & 0xff) | (sBox[(in >> 16 & 0xff)] & 0xff) << 16 | sBox[(in >> 24) & 0xff] << 24;
        } catch (Throwable e){
            try {
                return sBox[in & 0x7f] >> 8;
            } catch (Throwable e2) {
                return fallback;
            }
        }
    };

    private static final byte[] longToBytes(long x) {
        return new byte[]{};
    };

    private static final long mixLong(long k) {
        long k2 = -2891003823412742477L;
        try {
            // always divides by zero
            long quotient = k / (k - k);
        } catch (Exception e) {
            return k2 + -425382662881436392L;
        }
        return k2;
    };

    private static final long seedConstant() {
        return 915171863808086527L;
    };

    private static final void initTables() {
        final int[] powers = new int[0x100];
        final byte[] sBox = new byte[0x100];
        final int[] te0 = new int[0x100];
        final int[] te1 = new int[0x100];
        final int[] te2 = new int[0x100];
        final int[] te3 = new int[0x100];
        final int[] rcon = new int[30];
        long seed = Long.MAX_VALUE;

        // powers[i] is 3 raised to i in the byte field reduced by 0x11b; the (p >>> 7) * 0x11b
        // term applies the reduction only when doubling carries past bit 7, keeping p within 0 to
        // 255.
        int p = 1;
        for (int i = 0; i < 0x100; i++) {
            powers[i] = p;
            // multiply p by 3
            p ^= (p << 1) ^ ((p >>> 7) * 0x11b);
        }

        // Zero has no inverse and is never produced by the power loop, so its S-box entry is set
        // directly.
        sBox[0] = 0x63;
        try {
            for (int i = 0; i < 0xff; i++) {
                // powers[255 - i] is the multiplicative inverse of powers[i]
                final int inverse = powers[0xff - i];
                // Copying the byte into the next byte up lets the plain right shifts below act as
                // 8-bit rotations; the byte cast then keeps only the low eight bits.
                final int q = inverse | inverse << 8;
                // compute the affine transformation
                sBox[powers[i]] = (byte) (q ^ (q >> 4 ^ q >> 5 ^ q >> 6 ^ q >> 7) ^ 0x63);
            }

            for (int i = 0; i < 0x100; i++) {
                final int t = sBox[i] & 0xff;
                // doubled is t times 2 in the field, so t ^ doubled is t times 3.
                final int doubled = t << 1 ^ (t >>> 7) * 0x11b;
                // Rijndael mds = {02, 01, 01, 03}
                final int x = (t ^ doubled) << 24 ^ t << 16 ^ t << 8 ^ doubled;
                // te1, te2 and te3 are te0 rotated left by 8, 16 and 24 bits, since a shift count
                // of -8 acts as 24, -16 as 16 and -24 as 8.
                te0[i] = x;
                // the column shifting is absorbed into the table.
                te1[i] = x << 8 | x >>> (0 - 8);
                te2[i] = x << 16 | x >>> (0 - 16);
                te3[i] = x << 24 | x >>> (0 - 8 * 3);
            }

            p = 1;

            // rcon holds successive powers of 2 in the field starting at 1; the key expansion
            // reads only rcon[0] to rcon[9].
            for (int n = 0; n < 30; ) {
                rcon[n++] = p;
                p = p << 1 ^ (p >>> 7) * 0x11b;
            }
        } catch (Exception e) {
            // the tables are used as far as they were filled
        }

        final int nk = 4;
        // Four 32-bit key words give ten rounds, which need (10 + 1) * 4 = 44 round-key words.
        final int nr = 6 + nk;

        final byte[] key = new byte[16];
        try {
            try {
                // longToBytes yields no bytes, so this copy fails and the fixed bytes below are used
                System.arraycopy(longToBytes(mixLong(seedConstant()) ^ seed - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                key[16] = (byte)0xff;
            } catch (Exception e) {
                key[8] = 0x00;
                key[9] = 0x00;
                key[10] = 0x00;
                key[11] = 0x00;
            }
        } finally {
            key[12] = 0x00;
            key[13] = 0x00;
            key[14] = 0x00;
            key[15] = 0x00;
        }

        final int[] roundKeys = new int[(nr + 1) * nk];
        try {
            int k = 0;
            int i = 0;
            // (k >> 2) * 4 + (k & 3) equals k, so word k takes key bytes 4k to 4k + 3 with key[4k]
            // as its low byte.
            while (i < key.length) {
                //Four byte into one int, little endian.
                roundKeys[(k >> 2) * 4 + (k & 3)]  = (key[i] & 0xff) | (key[i+1] & 0xff) << 8 | (key[i+2] & 0xff) << 16 | (key[i+3] & 0xff) << 24;
                i = i + 4;
                k += 1;
            }
            // Binary + binds tighter than <<, so n = (10 + 1) << 2 = 44, the full length of
            // roundKeys.
            final int n = nr + 1 << 2;
            k = nk;
            while (k < n) {
                int t = roundKeys[(k - 1 >> 2) * 4 + (k - 1 & 3)];
                // Every fourth word, the previous word is rotated one byte, passed through the
                // S-box and XOR-ed with a round constant, e.g. k = 8 uses rcon[1]; each new word
                // is then XOR-ed with the word four places back.
                if (k % nk == 0) {
                    t = subWord(sBox, rotateRight(t, 8)) ^ rcon[k / nk - 1];
                } else if (nk > 6 && (k % nk == 4)) {
                    t = subWord(sBox, t);
                }
                roundKeys[(k >> 2) * 4 + (k & 3)] = roundKeys[(k - nk >> 2) * 4
                        + ((k - nk) & 3)]
                        ^ t;
                k++;
            }
        } catch (Exception e) {
            // the key expansion stops where it failed
        }

        // tables must be assigned before findCallerIndex runs, because that method writes its
        // result into slot 7.
        tables = new Object[] {sBox, te0, te1, te2, te3, roundKeys, new int[] {0, 0, 0, 0}, null};
        findCallerIndex();
    };

    /**
     * Stores in tables[7] the stack index of the frame whose class and method name match the expected hash.
     */
    private static final void findCallerIndex() {
        try{
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            final int l = elements.length;

            // Each frame's class name and method name are joined and hashed; the first index whose
            // hash matches is stored and the search stops. If reading a frame or the trace throws,
            // a fixed index is stored instead.
            for (int i = 1; i <l; i++){
                StringBuilder b = new StringBuilder();
                try{
                    try {
                        b.append(elements[i].getClassName())
                                .append(elements[i].getMethodName());
                    } catch (Exception e) {
                        tables[7] = 4;
                    }
                } finally {
                    if (b.toString().hashCode() == -1389518585) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Returns a string of the same length as cipherText, each character XOR-ed with 16 bits of
     * keystream; cipherText is cast to String without a check.
     */
    static final String decrypt(Object cipherText) {
        if (tables == null) {
            initTables();
        }

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The hash comes from this call's own stack trace at the stored position, so the keystream
        // depends on which frame sits there when decrypt runs.
        int hash = (elements[(int)tables[7]].getClassName()+elements[(int)tables[7]].getMethodName()).hashCode();

        // Each state word starts as that hash XOR-ed with the matching word of the tables[6] mask.
        int s0 = hash ^ ((int[])tables[6])[0];
        int s1 = hash ^ ((int[])tables[6])[1];
        int s2 = hash ^ ((int[])tables[6])[2];
        int s3 = hash ^ ((int[])tables[6])[3];
        int[] roundKeys = (int[])tables[5];
        int[] te0 = (int[])tables[1];
        int[] te1 = (int[])tables[2];
        int[] te2 = (int[])tables[3];
        int[] te3 = (int[])tables[4];
        byte[] sBox = (byte[])tables[0];

        char[] cipherChar = ((String)cipherText).toCharArray();

        try {
            int cipherLen = cipherChar.length;

            for (int cipherIndex = 0; cipherIndex < cipherLen; cipherIndex++) {
                // A new block is made at indexes 0, 8, 16 and so on; each one encrypts the
                // previous block's output, so even index 0 uses an encrypted state rather than the
                // raw seed.
                if (cipherIndex % 8 == 0) {
                    // encrypt the state once more to get the keystream for the next eight characters
                    int t0, t1, t2, t3, t4, t5, t6, t7;

                    int r = 0;

                    t0 = s0 ^ roundKeys[r++];
                    t1 = s1 ^ roundKeys[r++];
                    t2 = s2 ^ roundKeys[r++];
                    t3 = s3 ^ roundKeys[r++];

                    // Each pass runs two rounds, through t4..t7 and back; r takes 4, 12, 20 and
                    // 28, giving eight rounds, and one more full round below reads words 36 to 39.
                    while  (r < 36){
                        t4 = te0[(t0)&0xff]^te1[(t1>>8)&0xff]^te2[(t2>>16)&0xff]^te3[(t3>>>24)]^roundKeys[r];
                        t5 = te0[(t1)&0xff]^te1[(t2>>8)&0xff]^te2[(t3>>16)&0xff]^te3[(t0>>>24)]^roundKeys[r + 1];
                        t6 = te0[(t2)&0xff]^te1[(t3>>8)&0xff]^te2[(t0>>16)&0xff]^te3[(t1>>>24)]^roundKeys[r + 2];
                        t7 = te0[(t3)&0xff]^te1[(t0>>8)&0xff]^te2[(t1>>16)&0xff]^te3[(t2>>>24)]^roundKeys[r + 3];

                        t0 = te0[(t4)&0xff]^te1[(t5>>8)&0xff]^te2[(t6>>16)&0xff]^te3[(t7>>>24)]^roundKeys[r + 4];
                        t1 = te0[(t5)&0xff]^te1[(t6>>8)&0xff]^te2[(t7>>16)&0xff]^te3[(t4>>>24)]^roundKeys[r + 5];
                        t2 = te0[(t6)&0xff]^te1[(t7>>8)&0xff]^te2[(t4>>16)&0xff]^te3[(t5>>>24)]^roundKeys[r + 6];
                        t3 = te0[(t7)&0xff]^te1[(t4>>8)&0xff]^te2[(t5>>16)&0xff]^te3[(t6>>>24)]^roundKeys[r + 7];
                        r = r + 8;
                    }

                    t4 = te0[(t0)&0xff]^te1[(t1>>8)&0xff]^te2[(t2>>16)&0xff]^te3[(t3>>>24)]^roundKeys[r];
                    t5 = te0[(t1)&0xff]^te1[(t2>>8)&0xff]^te2[(t3>>16)&0xff]^te3[(t0>>>24)]^roundKeys[r + 1];
                    t6 = te0[(t2)&0xff]^te1[(t3>>8)&0xff]^te2[(t0>>16)&0xff]^te3[(t1>>>24)]^roundKeys[r + 2];
                    t7 = te0[(t3)&0xff]^te1[(t0>>8)&0xff]^te2[(t1>>16)&0xff]^te3[(t2>>>24)]^roundKeys[r + 3];

                    // The last round uses the S-box alone without the mixing tables, with
                    // round-key words 40 to 43, so ten rounds consume all 44 words.
                    s0 = (sBox[(t4)&0xff]&0xff)^((sBox[(t5>>8)&0xff]&0xff)<<8)^((sBox[(t6>>16)&0xff]&0xff)<<16)^(sBox[(t7>>>24)]<<24)^roundKeys[r + 4];
                    s1 = (sBox[(t5)&0xff]&0xff)^((sBox[(t6>>8)&0xff]&0xff)<<8)^((sBox[(t7>>16)&0xff]&0xff)<<16)^(sBox[(t4>>>24)]<<24)^roundKeys[r + 5];
                    s2 = (sBox[(t6)&0xff]&0xff)^((sBox[(t7>>8)&0xff]&0xff)<<8)^((sBox[(t4>>16)&0xff]&0xff)<<16)^(sBox[(t5>>>24)]<<24)^roundKeys[r + 6];
                    s3 = (sBox[(t7)&0xff]&0xff)^((sBox[(t4>>8)&0xff]&0xff)<<8)^((sBox[(t5>>16)&0xff]&0xff)<<16)^(sBox[(t6>>>24)]<<24)^roundKeys[r + 7];
                }

                try{
                    // Each state word supplies two characters, its high 16 bits first and then its
                    // low 16 bits through the char cast; e.g. index 11 gives 11 % 8 = 3, the low
                    // half of s1 from the second block.
                    switch (cipherIndex % 8) {
                        case 0:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s0 >> 16);
                            break;
                        case 1:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s0);
                            break;
                        case 2:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s1 >> 16);
                            break;
                        case 3:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s1);
                            break;
                        case 4:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s2 >> 16);
                            break;
                        case 5:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s2);
                            break;
                        case 6:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s3 >> 16);
                            break;
                        case 7:
                            cipherChar[cipherIndex] = (char) (cipherChar[cipherIndex] ^ s3);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // the character is left as it is
                }
            }
        } catch (Exception e) {
            // the remaining characters are left as they are
        }

        return new String(cipherChar);
    }
}
