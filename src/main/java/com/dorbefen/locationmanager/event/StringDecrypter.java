/*
 * Runs the same table-driven AES-128 keystream as its sibling cipher class but with its own
 * constants, caching everything in one static array built lazily by the first decrypt call.
 * initTables computes the S-box, column tables, round constants, key schedule and starting words,
 * then checkCaller looks for a stack frame whose name hash matches a fixed value and stores its
 * index. decrypt hashes the class and method name at that index, XORs the hash into the starting
 * words, and encrypts blocks in a chain. Each char is XORed with half of a keystream word.
 */
package com.dorbefen.locationmanager.event;

// Decrypts obfuscated string constants with an AES-based keystream.
public class StringDecrypter {
        /**
         * Lazily built cache. Slot 0 is the S-box, slots 1 to 4 are the column tables, slot 5 the
         * 44 round-key words, slot 6 the starting words and slot 7 the frame index. The field
         * stays null until the first decrypt call.
         */
        private static Object[] tables;
        /**
         * A negative int shift count is reduced modulo 32, so n << -s acts as n << (32 - s). For s
         * = 8, 0xAABBCCDD becomes 0xDDAABBCC.
         */
        private static final int rotateRight(final int n, final int s) {
            return (n >>> s) | (n << -s);
        }

        /**
         * Substitutes each byte of n through SBOX without moving it. The masks remove the ones
         * that sign extension of a negative byte would spread into the higher lanes.
         */
        private static final int subWord(final byte[] SBOX, final int n) {
            return (((int) SBOX[(n & 0xFF)]) & 0xFF)
                    | ((((int) SBOX[((n >> 8) & 0xFF)]) << 8) & 0xFF00)
                    | ((((int) SBOX[((n >> 16) & 0xFF)]) << 16) & 0xFF0000)
                    | ((((int) SBOX[((n >> 24) & 0xFF)]) << 24) & 0xFF000000);
        }

        /**
         * Always yields a zero-length array whatever the argument, so a copy of 8 bytes from it
         * throws IndexOutOfBoundsException.
         */
        private static final byte[] emptyBytes(final long l) {
            return new byte[] {};
        }

        /**
         * The division by seed - seed throws ArithmeticException for every seed, so the returned
         * sum is the same for any argument.
         */
        private static final long mixKey(final long seed) {
            long key = 6208601207295774241L;
            try {
                // Always divides by zero, so the catch branch runs.
                final long quotient = seed / (seed - seed);
            } catch (Exception e) {
                key += 4673245687527982300L;
            }
            return key;
        }

        private static final long seed() {
            return 5903502151674598100L;
        }

        /**
         * Fills the tables in dependency order: powers of 3, then the S-box built from them, then
         * the T tables built from the S-box, then the round constants and key schedule. The result
         * must be stored in tables before checkCaller, which writes slot 7 through that field.
         */
        private static final void initTables() {
            final int[] RCON = new int[30];
            final int[] T0 = new int[256], T1 = new int[256], T2 = new int[256], T3 = new int[256];
            final int[] POWER = new int[256];
            int i;

            int x = 1, y;

            // x steps through the powers of 3 in GF(2^8). Doubling plus the conditional XOR with
            // 0x11B keeps x within 8 bits, and XOR with the old x adds it. The sequence starts 1,
            // 3, 5, 15, 17.
            for (i = 0; i < 256; i++) {
                POWER[i] = x;
                x ^= x << 1 ^ ((x >>> 7) * 0x11B);
            }

            final byte[] SBOX = new byte[256];

            // The zero entry is fixed by hand because zero has no inverse. The loop fills the 255
            // non-zero inputs.
            SBOX[0] = 0x63;

            int n;
            try {
                for (i = 0; i < 255; i++) {
                    // Since 3 has order 255, POWER[255 - i] is the inverse of POWER[i].
                    // Duplicating the byte into bits 8 to 15 turns right shifts by 4 to 7 into
                    // left rotations of the low byte. Their XOR with 0x63 is the affine step, and
                    // the cast keeps the low 8 bits.
                    n = POWER[255 - i];
                    n |= n << 8;
                    SBOX[POWER[i]] = (byte) ((n ^ (n >> 4) ^ (n >> 5) ^ (n >> 6) ^ (n >> 7)) ^ 0x63);
                }
                // For S-box output x, y = 2x and x ^ y = 3x in GF(2^8), packed low byte first as
                // (2x, x, x, 3x). T1 to T3 rotate that word left by 8, 16 and 24 bits.
                for (i = 0; i < 256; i++) {
                    x = SBOX[i] & 0xFF;
                    y = x << 1 ^ ((x >>> 7) * 0x11B);
                    n = ((x ^ y) << 24) ^ (x << 16) ^ (x << 8) ^ y;
                    n &= 0xFFFFFFFF;
                    T0[i] = n;
                    T1[i] = n << 8 | n >>> -8;
                    T2[i] = n << 16 | n >>> -16;
                    T3[i] = n << 24 | n >>> -24;
                }
                x = 1;
                // The constants double from 1 through 128, then reduce to 0x1B. Only the first ten
                // are read with a 4-word key.
                for (i = 0; i < 30; i++) {
                    RCON[i] = x;
                    x = (x << 1) ^ (((x >>> 7)) * 0x11B);
                }
            } catch (Exception e) {
            }

            final byte[] buf = new byte[16];
            try {

                // A copy of 8 bytes from a zero-length source throws, so the catch branch always
                // runs, followed by finally.
                System.arraycopy(emptyBytes(mixKey(seed())
                        ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L), 0, buf,
                        0, 8);
                buf[16] = 0;

            } catch (Exception e) {
                // Key bytes are placeholder values.
                buf[8] = 0;
                buf[9] = 0;
                buf[10] = 0;
                buf[11] = 0;
            } finally {
                buf[12] = 0;
                buf[13] = 0;
                buf[14] = 0;
                buf[15] = 0;
            }

            // A 4-word key means ten rounds and (10 + 1) * 4 = 44 round-key words.
            final int keyWords = 4;
            final int rounds = keyWords + 6;

            final int[] roundKeys = new int[(rounds + 1) * 4];
            try {
                // Key schedule.
                int m = 0, j = 0;
                // Builds each word from four consecutive bytes in little-endian order, masking
                // each shifted byte so its sign bits stay out of the other lanes.
                while (j < buf.length) {
                    roundKeys[(m >> 2) * 4 + m & 3] =
                            ((int) buf[j]) & 0xFF
                                    | ((buf[(j + 1)] << 8) & 0xFF00)
                                    | ((buf[(j + 2)] << 16) & 0xFF0000)
                                    | (buf[(j + 3)] << 24);
                    j += 4;
                    ++m;
                }
                // Each word from 4 to 43 is the word four back XORed with the previous word. When
                // i is a multiple of 4, the previous word is first rotated right by 8, substituted
                // and XORed with RCON[i / 4 - 1]. At i = 40 that is RCON[9].
                for (i = keyWords, j = (rounds + 1) << 2; i < j; i++) {
                    x = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                    if (i % keyWords == 0) {
                        x = subWord(SBOX, rotateRight(x, 8)) ^ RCON[i / keyWords - 1];
                    } else if (keyWords > 6 && i % keyWords == 4) {
                        x = subWord(SBOX, x);
                    }
                    roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ x;
                }
            } catch (Exception e) {
            }

            // Fixed starting words, XORed with the caller hash in decrypt to give the first block
            // input.
            final int[] iv = new int[4];
            iv[0] = 1568097912;
            iv[1] = -1317829060;
            iv[2] = 616843716;
            iv[3] = -1393645114;

            final Object[] newTables = new Object[8];
            newTables[0] = SBOX;
            newTables[1] = T0;
            newTables[2] = T1;
            newTables[3] = T2;
            newTables[4] = T3;
            newTables[5] = roundKeys;
            newTables[6] = iv;
            // decrypt checks this field for null, so once it is set initTables is not run again.
            tables = newTables;

            checkCaller();
        }

        /**
         * Scans stack frames from index 1 and records in slot 7 the index of the first frame whose
         * class name plus method name hashes to a fixed value. decrypt reads the same index from
         * its own stack. An exception while handling one frame stores 4, and an exception outside
         * the loop body stores 3.
         */
        private static final void checkCaller() {
            try {
                final StackTraceElement[] ElementsArray =
                        Thread.currentThread().getStackTrace();
                for (int i = 1; i < ElementsArray.length; i++) {
                    StringBuilder builder = new StringBuilder();

                    try {
                        builder = builder.append(ElementsArray[i].getClassName()).append(
                                ElementsArray[i].getMethodName());
                    } catch (Exception e) {
                        tables[7] = 4;
                    } finally {

                        // Placed in finally so every frame is tested, even when reading its names
                        // threw.
                        if (builder.toString().hashCode() == -187807848) {
                            // Frame with the expected class and method found.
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
         * Package-private, so it can be called only from this package. The returned string has as
         * many chars as the input, and input must be a String.
         */
        static final String decrypt(final Object input) {
            if (tables == null) {
                initTables();
            }

            // The frame at the stored index depends on the chain of calls leading here. Different
            // callers can therefore yield different hashes and keystreams.
            final StackTraceElement[] frames = Thread
                    .currentThread().getStackTrace();
            final int docHashCode = (frames[(int) tables[7]]
                    .getClassName()
                    + frames[(int) tables[7]]
                    .getMethodName()).hashCode();

            // All four starting words are XORed with the same caller hash.
            int w0 = docHashCode ^ ((int[]) tables[6])[0], w1 = docHashCode
                    ^ ((int[]) tables[6])[1], w2 = docHashCode
                    ^ ((int[]) tables[6])[2], w3 = docHashCode
                    ^ ((int[]) tables[6])[3];

            final int[] roundKeys = (int[]) tables[5];
            final int[] te0 = (int[]) tables[1];
            final int[] te1 = (int[]) tables[2];
            final int[] te2 = (int[]) tables[3];
            final int[] te3 = (int[]) tables[4];
            final byte[] sbox = (byte[]) tables[0];

            final char[] c = ((String) input).toCharArray();

            int t0, t1, t2, t3;
            try {
                // A fresh block is produced whenever i % 8 == 0 by encrypting the previous block's
                // output. For a 17-char input, blocks are made at i = 0, 8 and 16, and the last
                // char uses the high half of the third block's w0.
                for (int i = 0, length = c.length; i < length; i++) {

                    // A new keystream block every 8 characters.
                    if (i % 8 == 0) {

                        t0 = 0;
                        t1 = 0;
                        t2 = 0;
                        t3 = 0;

                        // The initial round-key XOR with words 0 to 3.
                        int s0 = w0 ^ roundKeys[0];
                        int s1 = w1 ^ roundKeys[1];
                        int s2 = w2 ^ roundKeys[2];
                        int s3 = w3 ^ roundKeys[3];

                        int j;
                        // Two rounds per pass: s to t with words j to j + 3, then t back to s with
                        // words j + 4 to j + 7. Passes at j = 4, 12, 20 and 28 give rounds 1 to 8.
                        for (j = 4; j < 36;) {

                            // Four lookups, one byte from each state word in rotated order, XORed
                            // with a round-key word give one output column of a full round.
                            t0 = (te0[s0 & 0xFF] ^ te1[(s1 >> 8)
                                    & 0xFF]
                                    ^ te2[(s2 >> 16) & 0xFF]
                                    ^ te3[s3 >>> 24] ^ roundKeys[j]);

                            t1 = (te0[s1 & 0xFF] ^ te1[(s2 >> 8)
                                    & 0xFF]
                                    ^ te2[(s3 >> 16) & 0xFF]
                                    ^ te3[s0 >>> 24] ^ roundKeys[(j + 1)]);

                            t2 = (te0[s2 & 0xFF] ^ te1[(s3 >> 8)
                                    & 0xFF]
                                    ^ te2[(s0 >> 16) & 0xFF]
                                    ^ te3[s1 >>> 24] ^ roundKeys[(j + 2)]);

                            t3 = (te0[s3 & 0xFF] ^ te1[(s0 >> 8)
                                    & 0xFF]
                                    ^ te2[(s1 >> 16) & 0xFF]
                                    ^ te3[s2 >>> 24] ^ roundKeys[(j + 3)]);

                            j += 4;

                            s0 = (te0[t0 & 0xFF] ^ te1[(t1 >> 8)
                                    & 0xFF]
                                    ^ te2[(t2 >> 16) & 0xFF]
                                    ^ te3[t3 >>> 24] ^ roundKeys[j]);

                            s1 = (te0[t1 & 0xFF] ^ te1[(t2 >> 8)
                                    & 0xFF]
                                    ^ te2[(t3 >> 16) & 0xFF]
                                    ^ te3[t0 >>> 24] ^ roundKeys[(j + 1)]);

                            s2 = (te0[t2 & 0xFF] ^ te1[(t3 >> 8)
                                    & 0xFF]
                                    ^ te2[(t0 >> 16) & 0xFF]
                                    ^ te3[t1 >>> 24] ^ roundKeys[(j + 2)]);

                            s3 = (te0[t3 & 0xFF] ^ te1[(t0 >> 8)
                                    & 0xFF]
                                    ^ te2[(t1 >> 16) & 0xFF]
                                    ^ te3[t2 >>> 24] ^ roundKeys[(j + 3)]);

                            j += 4;
                        }

                        // Round 9 with words 36 to 39, after which j becomes 40.
                        t0 = (te0[s0 & 0xFF] ^ te1[(s1 >> 8)
                                & 0xFF]
                                ^ te2[(s2 >> 16) & 0xFF]
                                ^ te3[s3 >>> 24] ^ roundKeys[j]);

                        t1 = (te0[s1 & 0xFF] ^ te1[(s2 >> 8)
                                & 0xFF]
                                ^ te2[(s3 >> 16) & 0xFF]
                                ^ te3[s0 >>> 24] ^ roundKeys[(j + 1)]);

                        t2 = (te0[s2 & 0xFF] ^ te1[(s3 >> 8)
                                & 0xFF]
                                ^ te2[(s0 >> 16) & 0xFF]
                                ^ te3[s1 >>> 24] ^ roundKeys[(j + 2)]);

                        t3 = (te0[s3 & 0xFF] ^ te1[(s0 >> 8)
                                & 0xFF]
                                ^ te2[(s1 >> 16) & 0xFF]
                                ^ te3[s2 >>> 24] ^ roundKeys[(j + 3)]);

                        j += 4;

                        // The final round skips the column mix, so it uses the S-box bytes
                        // directly and then XORs in words 40 to 43.
                        s0 = (((sbox[t0 & 0xFF]) & 0xFF)
                                | ((sbox[(t1 >> 8) & 0xFF]) & 0xFF) << 8
                                | ((sbox[(t2 >> 16) & 0xFF]) & 0xFF) << 16
                                | sbox[t3 >>> 24] << 24);

                        s0 ^= roundKeys[j + 0];

                        s1 = (((sbox[t1 & 0xFF]) & 0xFF)
                                | ((sbox[(t2 >> 8) & 0xFF]) & 0xFF) << 8
                                | ((sbox[(t3 >> 16) & 0xFF]) & 0xFF) << 16
                                | sbox[t0 >>> 24] << 24);

                        s1 ^= roundKeys[j + 1];

                        s2 = (((sbox[t2 & 0xFF]) & 0xFF)
                                | ((sbox[(t3 >> 8) & 0xFF]) & 0xFF) << 8
                                | ((sbox[(t0 >> 16) & 0xFF]) & 0xFF) << 16
                                | sbox[t1 >>> 24] << 24);

                        s2 ^= roundKeys[j + 2];

                        s3 = (((sbox[t3 & 0xFF]) & 0xFF)
                                | ((sbox[(t0 >> 8) & 0xFF]) & 0xFF) << 8
                                | ((sbox[(t1 >> 16) & 0xFF]) & 0xFF) << 16
                                | sbox[t2 >>> 24] << 24);

                        s3 ^= roundKeys[j + 3];

                        // The new words serve as the keystream for the next eight chars and as the
                        // input to the next block.
                        w0 = s0;
                        w1 = s1;
                        w2 = s2;
                        w3 = s3;
                    }

                    try {
                        // Positions 0, 2, 4 and 6 use the upper 16 bits of w0 to w3, and positions
                        // 1, 3, 5 and 7 use the lower 16 bits. The char cast discards everything
                        // above bit 15.
                        switch (i % 8) {
                            case 0: {
                                c[i] = (char) (c[i] ^ w0 >> 16);
                                break;
                            }
                            case 1: {
                                c[i] = (char) (c[i] ^ w0);
                                break;
                            }
                            case 2: {
                                c[i] = (char) (c[i] ^ w1 >> 16);
                                break;
                            }
                            case 3: {
                                c[i] = (char) (c[i] ^ w1);
                                break;
                            }
                            case 4: {
                                c[i] = (char) (c[i] ^ w2 >> 16);
                                break;
                            }
                            case 5: {
                                c[i] = (char) (c[i] ^ w2);
                                break;
                            }
                            case 6: {
                                c[i] = (char) (c[i] ^ w3 >> 16);
                                break;
                            }
                            case 7: {
                                c[i] = (char) (c[i] ^ w3);
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            // The change is a pure XOR, so a second pass with the same hash restores the original
            // chars.
            return new String(c);
        }
    }
