/*
 * Turns a string into another of the same length by XORing each char with 16 bits of a keystream
 * made by a block cipher built in code. On first use, initTables computes an S-box, four round
 * lookup tables, round constants and an expanded key schedule of 44 words. It caches these in
 * tables with four starting words, and locateCaller records which stack frame index to read. Each
 * decrypt call hashes the class and method name found at that frame and XORs the hash into the
 * starting words. It then encrypts the block repeatedly, each 128-bit output becoming the next
 * input and covering eight chars, so the result depends on the calling method as well as the text.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class StringDecryptor {
    // [0] S-box, [1..4] round tables, [5] round keys, [6] nonce words, [7] caller frame index
    private static Object[] tables;

    private static final int rotateRight(int val, int n) {
        // Java uses only the low five bits of a shift count, so << -n shifts left by 32 - n. For
        // example, rotateRight(0x11223344, 8) gives 0x44112233.
        return (val >>> n) | (val << -n);
    }

    private static final int subWord(byte[] sbox, int val) {
        // Replaces each of the four bytes of val through the S-box. The top byte needs no mask
        // because its sign bits are shifted out.
        return (sbox[val & 0xff] & 0xff)
                | ((sbox[val >> 8 & 0xff] & 0xff) << 8)
                | ((sbox[val >> 16 & 0xff] & 0xff) << 16)
                | (sbox[val >> 24 & 0xff] << 24);
    }

    private static final byte[] emptyBytes(long val) {
        // Ignores its argument and returns a zero-length array.
        return new byte[0];
    }

    private static final long mixLong(long val) {
        long result = 4189651306850794385L;
        try {
            // Always divides by zero
            long unused = val / (val - val);
        } catch (Exception e) {
            // The result is the same fixed sum for every input, since the catch branch is always
            // taken.
            result += -5172711990807350898L;
        }
        return result;
    }

    private static final long constantSeed() {
        return 7248340393804619573L;
    }

    private static final void initTables() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] sub1 = new int[256], sub2 = new int[256], sub3 = new int[256], sub4 = new int[256];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int val = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = val;
            // Each step XORs val with val doubled, reducing when bit 7 carries out. Tracing from 1
            // gives 1, 3, 5, 15, and so on.
            val ^= val << 1 ^ (val >>> 7) * 283;
        }
        // Zero has no entry in the power table, so its S-box value is set directly and the loop
        // fills the other 255 entries.
        sbox[0] = 99;
        try {
            // S-box from the multiplicative inverses
            for (int j = 0; j < 255; j++) {
                // pow repeats every 255 steps, so pow[255 - j] times pow[j] gives pow[255], which
                // is 1. This makes inverse the multiplicative inverse of pow[j].
                int inverse = pow[255 - j];
                int doubled = inverse | inverse << 8;
                sbox[pow[j]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }

            // Build S-box lookup tables
            for (int i = 0; i < 256; i++) {
                int temp = sbox[i] & 0xff;
                int doubled = temp << 1 ^ (temp >>> 7) * 283;
                // The word combines the byte and its doubled value in four byte lanes. sub2 to
                // sub4 hold the same word rotated left by 8, 16 and 24 bits, so each round can
                // look up all four byte positions.
                int word = ((temp ^ doubled) << 24 ^ temp << 16 ^ temp << 8 ^ doubled) & ~0;
                sub1[i] = word;
                sub2[i] = word << 8 | word >>> -8;
                sub3[i] = word << 16 | word >>> -16;
                sub4[i] = word << 24 | word >>> -24;
            }

            // create rcon values
            int rc = 1;
            for (int j = 0; j < 30; j++) {
                rcon[j] = rc;
                // The constants are successive doublings: 1, 2, 4 up to 128, then 128 doubled is
                // 256, which XOR 283 gives 27.
                rc = rc << 1 ^ (rc >>> 7) * 283;
            }
        } catch (Exception e) {
            // ignored
        }

        // Cipher key; the copy always fails, so the fallback bytes are used
        byte[] key = new byte[16];
        try {
            try {
                System.arraycopy(emptyBytes(mixLong(constantSeed()) ^ (Long.MAX_VALUE - System.currentTimeMillis()) >>> 63 & 1), 0, key, 0, 8);
                key[16] = 0;
            } catch (Exception e) {
                key[8] = 0;
                key[9] = 0;
                key[10] = 0;
                key[11] = 0;
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        // Expand key
        int keyLen = 4;
        // Four key words give 10 rounds and a schedule of (10 + 1) * 4 = 44 words.
        int rounds = keyLen + 6;
        int[] ks = new int[(rounds + 1) * 4];
        try {
            int next = 0;
            int byteCount = 0;
            try {
                while (byteCount < 16) {
                    ks[(next >> 2) * 4 + next & 3] = key[byteCount] & 0xff | (key[byteCount + 1] & 0xff) << 8
                            | (key[byteCount + 2] & 0xff) << 16 | key[byteCount + 3] << 24;
                    byteCount += 4;
                    next++;
                }
            } catch (Exception e) {
                // ignored
            }
            // + binds tighter than <<, so total is (10 + 1) << 2, which is 44.
            int total = rounds + 1 << 2;
            for (int i = keyLen; i < total; i++) {
                int temp = ks[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word is rotated, passed through the S-box and mixed with a round
                // constant. The keyLen > 6 branch cannot run, since keyLen is 4.
                if (i % keyLen == 0) {
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyLen - 1];
                } else if (keyLen > 6 && i % keyLen == 4) {
                    temp = subWord(sbox, temp);
                }
                // (i >> 2) * 4 + (i & 3) equals i, so word i becomes word i - 4 XOR temp.
                ks[(i >> 2) * 4 + (i & 3)] = ks[(i - keyLen >> 2) * 4 + (i - keyLen & 3)] ^ temp;
            }
        } catch (Exception e) {
            // ignored
        }

        int[] mixCols = new int[4];
        mixCols[0] = 0;
        mixCols[1] = 0;
        mixCols[2] = 0;
        mixCols[3] = 0;

        // Cache tables
        tables = new Object[]{sbox, sub1, sub2, sub3, sub4, ks, mixCols, null};
        StringDecryptor.locateCaller();
    }

    // Finds the stack frame index at which the caller of decrypt appears
    private static final void locateCaller() {
        // Scans frames from index 1 for the first whose class name plus method name hashes to the
        // fixed value, and stores that index in slot 7. If an exception is thrown, it stores a
        // fixed fallback index.
        try {
            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            int length = stacktrace.length;
            int hash = 2027438980;
            for (int i = 1; i < length; i++) {
                StringBuilder tb = new StringBuilder();
                try {
                    try {
                        tb = tb.append(stacktrace[i].getClassName())
                                .append(stacktrace[i].getMethodName());
                    } catch (Exception e) {
                        tables[7] = 4;
                    }
                } finally {
                    if (tb.toString().hashCode() == hash) {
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
     * obj is cast to String, so any other type throws ClassCastException. An empty string comes
     * back empty.
     */
    static final String decrypt(Object obj) {
        if (tables == null) {
            initTables();
        }


        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // The same input passed from different methods gives different output, because this hash
        // seeds the keystream.
        int methodHash = (stacktrace[(int) tables[7]].getClassName() + stacktrace[(int) tables[7]].getMethodName()).hashCode();
        int val1 = methodHash ^ ((int[]) tables[6])[0];
        int val2 = methodHash ^ ((int[]) tables[6])[1];
        int val3 = methodHash ^ ((int[]) tables[6])[2];
        int val4 = methodHash ^ ((int[]) tables[6])[3];

        int[] ks = (int[]) tables[5];

        int[] sub1 = (int[]) tables[1],
                sub2 = (int[]) tables[2],
                sub3 = (int[]) tables[3],
                sub4 = (int[]) tables[4];

        byte[] sbox = (byte[]) tables[0];

        char[] chars = ((String) obj).toCharArray();

        try {
            for (int i = 0, length = chars.length; i < length; i++) {
                // 8 chars of 16 bits use up one 128-bit block, so a new block is produced at
                // positions 0, 8, 16 and so on.
                if (i % 8 == 0) {
                    // Encrypt the previous block to get the next 8 chars of keystream
                    int round1 = val1 ^ ks[0];
                    int round2 = val2 ^ ks[1];
                    int round3 = val3 ^ ks[2];
                    int round4 = val4 ^ ks[3];
                    int mixCol1, mixCol2, mixCol3, mixCol4;
                    int ksIndex;

                    // Apply round transforms, two per pass
                    for (ksIndex = 4; ksIndex < 36; ksIndex += 8) {
                        mixCol1 = sub1[round1 & 0xff] ^ sub2[(round2 >> 8) & 0xff] ^ sub3[(round3 >> 16) & 0xff] ^ sub4[round4 >>> 24] ^ ks[ksIndex];
                        mixCol2 = sub1[round2 & 0xff] ^ sub2[(round3 >> 8) & 0xff] ^ sub3[(round4 >> 16) & 0xff] ^ sub4[round1 >>> 24] ^ ks[ksIndex + 1];
                        mixCol3 = sub1[round3 & 0xff] ^ sub2[(round4 >> 8) & 0xff] ^ sub3[(round1 >> 16) & 0xff] ^ sub4[round2 >>> 24] ^ ks[ksIndex + 2];
                        mixCol4 = sub1[round4 & 0xff] ^ sub2[(round1 >> 8) & 0xff] ^ sub3[(round2 >> 16) & 0xff] ^ sub4[round3 >>> 24] ^ ks[ksIndex + 3];
                        round1 = sub1[mixCol1 & 0xff] ^ sub2[(mixCol2 >> 8) & 0xff] ^ sub3[(mixCol3 >> 16) & 0xff] ^ sub4[mixCol4 >>> 24] ^ ks[ksIndex + 4];
                        round2 = sub1[mixCol2 & 0xff] ^ sub2[(mixCol3 >> 8) & 0xff] ^ sub3[(mixCol4 >> 16) & 0xff] ^ sub4[mixCol1 >>> 24] ^ ks[ksIndex + 5];
                        round3 = sub1[mixCol3 & 0xff] ^ sub2[(mixCol4 >> 8) & 0xff] ^ sub3[(mixCol1 >> 16) & 0xff] ^ sub4[mixCol2 >>> 24] ^ ks[ksIndex + 6];
                        round4 = sub1[mixCol4 & 0xff] ^ sub2[(mixCol1 >> 8) & 0xff] ^ sub3[(mixCol2 >> 16) & 0xff] ^ sub4[mixCol3 >>> 24] ^ ks[ksIndex + 7];
                    }
                    mixCol1 = sub1[round1 & 0xff] ^ sub2[(round2 >> 8) & 0xff] ^ sub3[(round3 >> 16) & 0xff] ^ sub4[round4 >>> 24] ^ ks[ksIndex];
                    mixCol2 = sub1[round2 & 0xff] ^ sub2[(round3 >> 8) & 0xff] ^ sub3[(round4 >> 16) & 0xff] ^ sub4[round1 >>> 24] ^ ks[ksIndex + 1];
                    mixCol3 = sub1[round3 & 0xff] ^ sub2[(round4 >> 8) & 0xff] ^ sub3[(round1 >> 16) & 0xff] ^ sub4[round2 >>> 24] ^ ks[ksIndex + 2];
                    mixCol4 = sub1[round4 & 0xff] ^ sub2[(round1 >> 8) & 0xff] ^ sub3[(round2 >> 16) & 0xff] ^ sub4[round3 >>> 24] ^ ks[ksIndex + 3];
                    ksIndex = (ksIndex + 4);

                    // Final round
                    val1 = (sbox[mixCol1 & 0xff] & 0xFF
                            ^ ((sbox[(mixCol2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(mixCol3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[mixCol4 >>> 24] << 24) ^ ks[ksIndex + 0]);
                    val2 = ((sbox[mixCol2 & 0xff] & 0xFF)
                            ^ ((sbox[(mixCol3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(mixCol4 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[mixCol1 >>> 24] << 24) ^ ks[ksIndex + 1]);
                    val3 = ((sbox[mixCol3 & 0xff] & 0xFF)
                            ^ ((sbox[(mixCol4 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(mixCol1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[mixCol2 >>> 24] << 24) ^ ks[ksIndex + 2]);
                    val4 = ((sbox[mixCol4 & 0xff] & 0xFF)
                            ^ ((sbox[(mixCol1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(mixCol2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[mixCol3 >>> 24] << 24) ^ ks[ksIndex + 3]);
                }

                // XOR the char with 16 bits of the keystream
                try {
                    // Even positions take the high 16 bits of a word and odd positions the low 16,
                    // which the char cast keeps. For example, i = 3 uses the low half of val2.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (chars[i] ^ val1 >> 16);
                            break;
                        case 1:
                            chars[i] = (char) (chars[i] ^ val1);
                            break;
                        case 2:
                            chars[i] = (char) (chars[i] ^ val2 >> 16);
                            break;
                        case 3:
                            chars[i] = (char) (chars[i] ^ val2);
                            break;
                        case 4:
                            chars[i] = (char) (chars[i] ^ val3 >> 16);
                            break;
                        case 5:
                            chars[i] = (char) (chars[i] ^ val3);
                            break;
                        case 6:
                            chars[i] = (char) (chars[i] ^ val4 >> 16);
                            break;
                        case 7:
                            chars[i] = (char) (chars[i] ^ val4);
                            break;
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        } catch (Exception e) {
            // ignored
        }
        // The keystream depends only on the tables and the caller hash. So XORing the result again
        // in the same calling method returns the input text.
        return new String(chars);
    }
}
