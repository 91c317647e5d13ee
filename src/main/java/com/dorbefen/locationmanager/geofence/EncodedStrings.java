/*
 * Turns encoded string constants back into text by XORing their characters with a key stream from
 * an AES-style block cipher. On first use, initTables builds the S-box, four lookup tables, round
 * constants and expanded round keys. It stores them with a four-word seed block in the shared
 * tables array, and findCallerIndex then records a stack depth in the array's last slot. Each
 * decode call hashes the class and method name of the frame at that depth and mixes the hash into
 * the seed block. It then encrypts the block again for every eight characters, so each character
 * gets sixteen bits of key stream, and the same routine both encodes and decodes.
 */
package com.dorbefen.locationmanager.geofence;

public class EncodedStrings {
    // S-box, four round tables, expanded key, block seed and caller frame index
    private static Object[] tables;

    /**
     * Rotates right by distance bits. Java uses only the low five bits of a shift count, so for
     * distance 8 the left shift is by 24; for example 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int rotated = value >>> distance | value << -distance;
        return rotated;
    }

    /**
     * Runs each of the four bytes of a word through the S-box and keeps their positions. The top
     * byte is left unmasked because shifting it left by 24 drops its sign-extended bits.
     */
    private static final int subWord(byte[] tables, int word) {
        try {
            return tables[word & 255] & 255 | (tables[word >> 8 & 255] & 255) << 8 | (tables[word >> 16 & 255] & 255) << 16 | tables[word >> 24 & 255] << 24;
        } catch (Throwable error) {
            return tables[word & 127] >> 8;
        }
    }

    private static final byte[] emptyBytes(long seed) {
        return new byte[] {
        }
         ;
    }

    private static final long mixSeed(long seed) {
        long result = 1896891775577512768L;
        try {
            // always divides by zero
            long quotient = seed / (seed - seed);
        } catch (Exception error) {
            result += -8277501633185380627L;
        }

        return result;
    }

    private static final long seedConstant() {
        return -195797918405633758L;
    }

    /**
     * Builds every lookup table and the round keys in one pass and publishes them together in
     * tables; decode calls this while tables is still null.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;

        // powers[i] holds 3 raised to i in GF(2^8). value<<1 with the 283 reduction doubles the
        // value, and XORing the old value back adds one more copy, giving 1, 3, 5, 15, 17 and so
        // on.
        for (int index = 0; index < 256; ++index) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        // Zero has no multiplicative inverse and never appears in powers, so its S-box entry is
        // set directly.
        sbox[0] = 99;

        try {
            // The inverse of 3^i is 3^(255-i). Copying the byte into bits 8..15 lets each right
            // shift act as a rotation of the low eight bits, and the byte cast keeps only those
            // bits, which gives the affine step with constant 99.
            for (int index = 0; index < 255; ++index) {
                int mixed = powers[255 - index];
                mixed |= mixed << 8;
                sbox[powers[index]] = (byte) (mixed ^ mixed >> 4 ^ mixed >> 5 ^ mixed >> 6 ^ mixed >> 7 ^ 99);
            }

            // Each entry packs the column (2s, s, s, 3s) little-endian into one int. table1..3
            // hold the same column rotated left by 8, 16 and 24 bits, since >>> -8 shifts by 24.
            for (int index = 0; index < 256; ++index) {
                int entry = sbox[index] & 255;
                int doubled = entry << 1 ^ (entry >>> 7) * 283;
                int tripled = entry ^ doubled;
                int column = (tripled << 24 ^ entry << 16 ^ entry << 8 ^ doubled) & -1;
                table0[index] = column;
                table1[index] = column << 8 | column >>> -8;
                table2[index] = column << 16 | column >>> -16;
                table3[index] = column << 24 | column >>> -24;
            }

            int constant = 1;

            // Round constants are successive doublings with the same reduction: 1, 2, 4 up to 128,
            // then 27, then 54.
            for (int index = 0; index < 30; ++index) {
                roundConstants[index] = constant;
                constant = constant << 1 ^ (constant >>> 7) * 283;
            }
        } catch (Exception error) {
        }

        byte[] key = new byte[16];

        // the copy from the empty array always fails, so the catch fills the key
        try {
            System.arraycopy(emptyBytes(mixSeed(seedConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
            key[16] = 34;
        } catch (Exception error) {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        // A 16-byte key gives keyWords 4, so the schedule holds (4+6+1)*4 = 44 words, which is
        // eleven 4-word round keys for decode.
        int keyWords = key.length / 4;
        int[] roundKeys = new int[(keyWords + 6 + 1) * 4];
        int wordIndex = 0;
        int loaded = 0;

        try {
            try {
                // Loads the key bytes little-endian into the first keyWords words; the index
                // expression index%4 + index/4*4 equals index itself.
                while (loaded < keyWords) {
                    roundKeys[wordIndex % 4 + wordIndex / 4 * 4] = key[loaded * 4] & 255 | (key[loaded * 4 + 1] & 255) << 8 | (key[loaded * 4 + 2] & 255) << 16 | key[loaded * 4 + 3] << 24;
                    ++loaded;
                    ++wordIndex;
                }
            } catch (Exception error) {
            }

            int totalWords = (keyWords + 6 + 1) * 4;

            // Each new word is the word keyWords places back XORed with the previous word. At
            // every keyWords-th position the previous word is first rotated, substituted and mixed
            // with a round constant; the keyWords > 6 branch applies only to longer keys.
            for (int index = keyWords; index < totalWords; ++index) {
                int previous = roundKeys[(index - 1) % 4 + (index - 1) / 4 * 4];
                if (index % keyWords == 0) {
                    previous = subWord(sbox, rotateRight(previous, 8)) ^ roundConstants[index / keyWords - 1];
                } else if (keyWords > 6 && index % keyWords == 4) {
                    previous = subWord(sbox, previous);
                }

                roundKeys[index % 4 + index / 4 * 4] = roundKeys[(index - keyWords) % 4 + (index - keyWords) / 4 * 4] ^ previous;
            }
        } catch (Exception error) {
        }

        // decode reads these slots by position: 0 is the S-box, 1..4 the tables, 5 the round keys,
        // 6 the seed block and 7 the frame index that findCallerIndex fills.
        tables = new Object[]{sbox, table0, table1, table2, table3, roundKeys, new int[]{0, 0, 0, 0}, null};
        findCallerIndex();
    }

    // finds the stack depth of the frame whose class and method name hash to the expected value
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int length = trace.length;

            // Starting at 1 skips the getStackTrace frame itself, and the first frame with a
            // matching hash stops the search. An exception while reading a frame writes 4, and a
            // failure outside the loop writes 3.
            for (int index = 1; index < length; ++index) {
                StringBuilder frameName = new StringBuilder();
                try {
                    frameName = frameName.append(trace[index].getClassName()).append(trace[index].getMethodName());
                } catch (Exception error) {
                    tables[7] = 4;
                } finally {
                    if (frameName.toString().hashCode() == -1023112379) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception error) {
            tables[7] = 3;
        }
    }

    static final String decode(Object encoded) {
        // The tables are built lazily on the first call and reused by every later call.
        if (tables == null) {
            initTables();
        }

        // the key stream is seeded with the class and method name of the caller
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Uses the frame at the depth findCallerIndex recorded, so the same encoded text decodes
        // differently when reached from a different class or method.
        int callerHash = (trace[((Integer) tables[7]).intValue()].getClassName() + trace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        // The caller hash is XORed into each of the four seed words to form the starting 128-bit
        // block.
        int block0 = callerHash ^ ((int[]) tables[6])[0];
        int block1 = callerHash ^ ((int[]) tables[6])[1];
        int block2 = callerHash ^ ((int[]) tables[6])[2];
        int block3 = callerHash ^ ((int[]) tables[6])[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) encoded).toCharArray();

        try {
            int position = 0;
            int length = chars.length;

            while (position < length) {
                // every eight characters the block is encrypted again to give new key material
                if (position % 8 == 0) {
                    // Mixes in round key words 0..3 before the first round.
                    int word0 = block0 ^ roundKeys[0];
                    int word1 = block1 ^ roundKeys[1];
                    int word2 = block2 ^ roundKeys[2];
                    int word3 = block3 ^ roundKeys[3];

                    int keyIndex;
                    // Each pass does two full table rounds, with round keys at keyIndex and
                    // keyIndex+4. The loop runs for keyIndex 4, 12, 20 and 28, giving eight
                    // rounds, and leaves keyIndex at 36.
                    for (keyIndex = 4; keyIndex < 36; keyIndex += 8) {
                        int temp0 = table0[word0 & 255] ^ table1[word1 >> 8 & 255] ^ table2[word2 >> 16 & 255] ^ table3[word3 >>> 24] ^ roundKeys[keyIndex];
                        int temp1 = table0[word1 & 255] ^ table1[word2 >> 8 & 255] ^ table2[word3 >> 16 & 255] ^ table3[word0 >>> 24] ^ roundKeys[keyIndex + 1];
                        int temp2 = table0[word2 & 255] ^ table1[word3 >> 8 & 255] ^ table2[word0 >> 16 & 255] ^ table3[word1 >>> 24] ^ roundKeys[keyIndex + 2];
                        int temp3 = table0[word3 & 255] ^ table1[word0 >> 8 & 255] ^ table2[word1 >> 16 & 255] ^ table3[word2 >>> 24] ^ roundKeys[keyIndex + 3];
                        word0 = table0[temp0 & 255] ^ table1[temp1 >> 8 & 255] ^ table2[temp2 >> 16 & 255] ^ table3[temp3 >>> 24] ^ roundKeys[keyIndex + 4];
                        word1 = table0[temp1 & 255] ^ table1[temp2 >> 8 & 255] ^ table2[temp3 >> 16 & 255] ^ table3[temp0 >>> 24] ^ roundKeys[keyIndex + 5];
                        word2 = table0[temp2 & 255] ^ table1[temp3 >> 8 & 255] ^ table2[temp0 >> 16 & 255] ^ table3[temp1 >>> 24] ^ roundKeys[keyIndex + 6];
                        word3 = table0[temp3 & 255] ^ table1[temp0 >> 8 & 255] ^ table2[temp1 >> 16 & 255] ^ table3[temp2 >>> 24] ^ roundKeys[keyIndex + 7];
                    }

                    // A ninth full round uses round key words 36..39.
                    int temp0 = table0[word0 & 255] ^ table1[word1 >> 8 & 255] ^ table2[word2 >> 16 & 255] ^ table3[word3 >>> 24] ^ roundKeys[keyIndex];
                    int temp1 = table0[word1 & 255] ^ table1[word2 >> 8 & 255] ^ table2[word3 >> 16 & 255] ^ table3[word0 >>> 24] ^ roundKeys[keyIndex + 1];
                    int temp2 = table0[word2 & 255] ^ table1[word3 >> 8 & 255] ^ table2[word0 >> 16 & 255] ^ table3[word1 >>> 24] ^ roundKeys[keyIndex + 2];
                    int temp3 = table0[word3 & 255] ^ table1[word0 >> 8 & 255] ^ table2[word1 >> 16 & 255] ^ table3[word2 >>> 24] ^ roundKeys[keyIndex + 3];
                    int lastIndex = keyIndex + 4;
                    // The last round goes through the S-box only, without the column tables, and
                    // adds key words 40..43, which makes ten rounds. The output replaces the
                    // block, so the next eight characters use the encryption of this output.
                    block0 = sbox[temp0 & 255] & 255 ^ (sbox[temp1 >> 8 & 255] & 255) << 8 ^ (sbox[temp2 >> 16 & 255] & 255) << 16 ^ sbox[temp3 >>> 24] << 24 ^ roundKeys[lastIndex];
                    block1 = sbox[temp1 & 255] & 255 ^ (sbox[temp2 >> 8 & 255] & 255) << 8 ^ (sbox[temp3 >> 16 & 255] & 255) << 16 ^ sbox[temp0 >>> 24] << 24 ^ roundKeys[lastIndex + 1];
                    block2 = sbox[temp2 & 255] & 255 ^ (sbox[temp3 >> 8 & 255] & 255) << 8 ^ (sbox[temp0 >> 16 & 255] & 255) << 16 ^ sbox[temp1 >>> 24] << 24 ^ roundKeys[lastIndex + 2];
                    block3 = sbox[temp3 & 255] & 255 ^ (sbox[temp0 >> 8 & 255] & 255) << 8 ^ (sbox[temp1 >> 16 & 255] & 255) << 16 ^ sbox[temp2 >>> 24] << 24 ^ roundKeys[lastIndex + 3];
                }

                try {
                    // Each 32-bit block word covers two characters, high half first. With block0 =
                    // 0x12345678, character 0 is XORed with 0x1234 and character 1 with 0x5678,
                    // and the char cast drops any higher bits.
                    switch (position % 8) {
                        case 0:
                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                            break;
                        case 1:
                            chars[position] = (char) (block0 ^ chars[position]);
                            break;
                        case 2:
                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                            break;
                        case 3:
                            chars[position] = (char) (block1 ^ chars[position]);
                            break;
                        case 4:
                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                            break;
                        case 5:
                            chars[position] = (char) (block2 ^ chars[position]);
                            break;
                        case 6:
                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                            break;
                        case 7:
                            chars[position] = (char) (block3 ^ chars[position]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception error) {
                }

                ++position;
            }
        } catch (Exception error) {
        }

        // The characters were changed in place in a copy from toCharArray, and that copy becomes
        // the result.
        return new String(chars);
    }
}
