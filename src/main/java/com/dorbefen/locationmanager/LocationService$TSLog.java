/*
 * Turns each encoded string into plain text by XOR with a keystream made by a 128-bit, ten-round
 * AES-style block cipher. On the first call to decryptString, E32207 builds the S-box, four
 * T-tables, the round constants and the expanded key once. It stores them with a four-word
 * starting mask in the shared tables array, then findCallerIndex writes a stack depth into its
 * last slot. decryptString hashes the class and method name of the frame at that depth and XORs
 * the hash into the mask to form the first block. It then encrypts block after block, and each
 * block covers eight characters, so the output depends on which method calls, not only on the
 * input.
 */
package com.dorbefen.locationmanager;

public class LocationService$TSLog {
    /**
     * Slot layout: 0 S-box bytes, 1 to 4 T-tables, 5 the 44 round-key words, 6 the starting mask,
     * 7 the stack depth as an Integer; it stays null until E32207 runs, and decryptString tests
     * for null to build it lazily.
     */
    private static Object[] tables;

    /**
     * A negative shift count works because Java keeps only the low five bits of an int shift
     * count, so x << -8 is x << 24.
     */
    private static final int rotateRight(int x, int y) {
        return x >>> y | x << -y;
    }

    /**
     * Substitutes each of the four bytes in place; the top byte needs no mask because the sign
     * bits it drags in are shifted out past bit 31.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[10] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Throwable exception) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Throwable inner) {
                return fallback;
            }
        }
    }

    private static final byte[] longToBytes(long number) {
        return new byte[] {};
    }

    private static final long mixLong(long value) {
        long result = -3269539998744581544L;
        try {
            // always divides by zero, so the offset below is always added
            long quotient = value / (value - value);
        } catch (Exception exception) {
            result += 3559005953770000196L;
        }
        return result;
    }

    private static final long getSeed() {
        return -7650180050718841741L;
    }

    // Builds the tables. The method name is kept as is: findCallerIndex matches stack frames by class and method name.
    private static final void E32207() {
        // powers[i] holds 3^i in GF(2^8), so powers[255 - i] is the multiplicative inverse of
        // powers[i], which the S-box loop relies on.
        int powers[] = new int[256];
        byte sbox[] = new byte[256];
        int t0[] = new int[256];
        int t1[] = new int[256];
        int t2[] = new int[256];
        int t3[] = new int[256];
        int rcon[] = new int[30];
        long maxTime = Long.MAX_VALUE;

        /* powers of 3 in GF(2^8) */
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplies by 3 as power ^ 2·power; when bit 7 is set, XOR with 283 (0x11B) reduces
            // by the field polynomial and clears bit 8, giving 1, 3, 5, 15, 17, ...
            power ^= power << 1 ^ (power >>> 7) * 283;
        }

        /* S-box. */
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                int inverse = powers[255 - i];
                // Copying the byte into bits 8 to 15 makes each right shift by 4 to 7 act as a
                // left rotation of the low byte by 4 to 1, and the cast to byte keeps only that
                // byte.
                int x = inverse | inverse << 8;
                sbox[powers[i]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
            }

            /* T-boxes. */
            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 0xff;
                // doubled is 2·s in the field, so s ^ doubled below is 3·s.
                int doubled = s << 1 ^ (s >>> 7) * 283;
                // Packs the column (2s, s, s, 3s) from low byte to high, matching the
                // little-endian word layout of state and key; t1 to t3 are the same word rotated
                // by one, two and three bytes, so each byte position has its own table.
                int word = (s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled;
                t0[i] = word;
                t1[i] = word << 8 | word >>> -8;
                t2[i] = word << 16 | word >>> -16;
                t3[i] = word << 24 | word >>> -24;
            }

            /* round constants */
            int constant = 1;
            // rcon[i] is 2^i in the field: 1, 2, 4, ..., 128, then 27 after reduction; key
            // expansion reads only the first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = constant;
                constant = constant << 1 ^ (constant >>> 7) * 283;
            }
        } catch (Exception exception) {
        }

        /* key bytes */
        byte raw[] = new byte[16];
        try {
            System.arraycopy(longToBytes(mixLong(getSeed()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, raw, 0, 8);
            raw[16] = 0;
        } catch (Exception exception) {
            raw[8] = 0;
            raw[9] = 0;
            raw[10] = 0;
            raw[11] = 0;
        } finally {
            raw[12] = 0;
            raw[13] = 0;
            raw[14] = 0;
            raw[15] = 0;
        }

        /* key expansion */
        int nk = 4;
        // nk is the key length in 32-bit words and nr = nk + 6 the round count: 16 key bytes, 10
        // rounds and (10 + 1) · 4 = 44 round-key words.
        int nr = nk + 6;
        int key[] = new int[(nr + 1) * 4];
        try {
            for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
                key[(word >> 2) * 4 + word & 3] = raw[offset] & 0xff | (raw[offset + 1] & 0xff) << 8 | (raw[offset + 2] & 0xff) << 16 | raw[offset + 3] << 24;
            }
        } catch (Exception exception) {
        }

        try {
            // nkf is the total of 44 round-key words; each word after the first four depends on
            // the word before it and the one nk places back.
            int nkf = nr + 1 << 2;
            for (int i = nk; i < nkf; i++) {
                int temp = key[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // At the start of every four-word group the previous word is rotated one byte,
                // passed through the S-box and XORed with the next round constant; the nk > 6
                // branch is for longer keys and never runs with nk = 4.
                if (i % nk == 0) {
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
                } else if (nk > 6 && i % nk == 4) {
                    temp = substituteWord(sbox, temp);
                }
                key[(i >> 2) * 4 + (i & 3)] = key[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
            }
        } catch (Exception exception) {
        }

        int magic[] = new int[] { 0, 0, 0, 0 };

        // tables must be assigned before findCallerIndex runs, because that method writes slot 7
        // of this same array.
        tables = new Object[] { sbox, t0, t1, t2, t3, key, magic, null };

        findCallerIndex();
    }

    // Stores the stack index of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            final StackTraceElement stck[] = Thread.currentThread().getStackTrace();
            // Starting at 1 skips frame 0; the first frame whose class name plus method name
            // hashes to h wins, and its index is boxed into slot 7.
            for (int i = 1, s = stck.length, h = 495165348; i < s; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stck[i].getClassName()).append(stck[i].getMethodName());
                } catch (Exception x) {
                    // 4 is stored only when appending throws; the finally check still runs on the
                    // partial text and can overwrite it.
                    tables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == h) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            // Depth 3 is stored only when reading the trace throws; if no frame matches and
            // nothing throws, slot 7 stays null.
            tables[7] = 3;
        }
    }

    static final String decryptString(Object str) {
        // str must be a String, or the cast below throws ClassCastException.
        if (tables == null)
            E32207();

        StackTraceElement s[] = Thread.currentThread().getStackTrace();
        // The hash comes from whatever frame sits at the stored depth, so moving a call site into
        // another method or class changes the output; if slot 7 is null, the unboxing throws
        // NullPointerException.
        int h = (s[((Integer) tables[7]).intValue()].getClassName() +
                s[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int magic[] = (int[]) tables[6];
        int d0 = h ^ magic[0];
        int d1 = h ^ magic[1];
        int d2 = h ^ magic[2];
        int d3 = h ^ magic[3];

        int rounds[] = (int[]) tables[5];
        int t0[] = (int[]) tables[1], t1[] = (int[]) tables[2], t2[] = (int[]) tables[3], t3[] = (int[]) tables[4];
        byte si[] = (byte[]) tables[0];
        char input[] = ((String) str).toCharArray();

        try {
            // Any exception inside this loop is swallowed, and the characters processed so far are
            // returned as they stand.
            for (int off = 0, il = input.length; off < il; off++) {
                /* every 8 characters take a new keystream block, made by encrypting the previous one */
                if ((off % 8) == 0) {

                    // Initial round-key addition with key words 0 to 3.
                    d0 ^= rounds[0];
                    d1 ^= rounds[1];
                    d2 ^= rounds[2];
                    d3 ^= rounds[3];

                    int rk = 4;
                    // Each pass does two full rounds and uses eight key words, so rk runs 4, 12,
                    // 20, 28, 36 for eight rounds; the block after the loop is the ninth round and
                    // the S-box-only block the tenth, ending at rk = 44.
                    while (rk < 36) {
                        int t0_1, t1_1, t2_1, t3_1;

                        // Each output word takes one byte from each input word along a diagonal,
                        // and the T-tables fold the S-box and column mixing into four lookups.
                        t0_1 = t0[0xFF & d0] ^
                                t1[0xFF & (d1 >> 8)] ^
                                t2[0xFF & (d2 >> 16)] ^
                                t3[d3 >>> 24] ^
                                rounds[rk++];

                        t1_1 = t0[0xFF & d1] ^
                                t1[0xFF & (d2 >> 8)] ^
                                t2[0xFF & (d3 >> 16)] ^
                                t3[d0 >>> 24] ^
                                rounds[rk++];

                        t2_1 = t0[0xFF & d2] ^
                                t1[0xFF & (d3 >> 8)] ^
                                t2[0xFF & (d0 >> 16)] ^
                                t3[d1 >>> 24] ^
                                rounds[rk++];

                        t3_1 = t0[0xFF & d3] ^
                                t1[0xFF & (d0 >> 8)] ^
                                t2[0xFF & (d1 >> 16)] ^
                                t3[d2 >>> 24] ^
                                rounds[rk++];

                        d0 = t0[0xFF & t0_1] ^
                                t1[0xFF & (t1_1 >> 8)] ^
                                t2[0xFF & (t2_1 >> 16)] ^
                                t3[t3_1 >>> 24] ^
                                rounds[rk++];

                        d1 = t0[0xFF & t1_1] ^
                                t1[0xFF & (t2_1 >> 8)] ^
                                t2[0xFF & (t3_1 >> 16)] ^
                                t3[t0_1 >>> 24] ^
                                rounds[rk++];

                        d2 = t0[0xFF & t2_1] ^
                                t1[0xFF & (t3_1 >> 8)] ^
                                t2[0xFF & (t0_1 >> 16)] ^
                                t3[t1_1 >>> 24] ^
                                rounds[rk++];

                        d3 = t0[0xFF & t3_1] ^
                                t1[0xFF & (t0_1 >> 8)] ^
                                t2[0xFF & (t1_1 >> 16)] ^
                                t3[t2_1 >>> 24] ^
                                rounds[rk++];
                    }

                    int t0_1, t1_1, t2_1, t3_1;

                    t0_1 = t0[0xFF & d0] ^
                            t1[0xFF & (d1 >> 8)] ^
                            t2[0xFF & (d2 >> 16)] ^
                            t3[d3 >>> 24] ^
                            rounds[rk++];

                    t1_1 = t0[0xFF & d1] ^
                            t1[0xFF & (d2 >> 8)] ^
                            t2[0xFF & (d3 >> 16)] ^
                            t3[d0 >>> 24] ^
                            rounds[rk++];

                    t2_1 = t0[0xFF & d2] ^
                            t1[0xFF & (d3 >> 8)] ^
                            t2[0xFF & (d0 >> 16)] ^
                            t3[d1 >>> 24] ^
                            rounds[rk++];

                    t3_1 = t0[0xFF & d3] ^
                            t1[0xFF & (d0 >> 8)] ^
                            t2[0xFF & (d1 >> 16)] ^
                            t3[d2 >>> 24] ^
                            rounds[rk++];

                    // The last round skips column mixing and uses plain S-box bytes; the top byte
                    // needs no mask because its sign bits move past bit 31.
                    d0 = (si[0xFF & t0_1] & 0xFF) ^
                            (si[0xFF & (t1_1 >> 8)] & 0xFF) << 8 ^
                            (si[0xFF & (t2_1 >> 16)] & 0xFF) << 16 ^
                            si[t3_1 >>> 24] << 24 ^ rounds[rk++];

                    d1 = (si[0xFF & t1_1] & 0xFF) ^
                            (si[0xFF & (t2_1 >> 8)] & 0xFF) << 8 ^
                            (si[0xFF & (t3_1 >> 16)] & 0xFF) << 16 ^
                            si[t0_1 >>> 24] << 24 ^ rounds[rk++];

                    d2 = (si[0xFF & t2_1] & 0xFF) ^
                            (si[0xFF & (t3_1 >> 8)] & 0xFF) << 8 ^
                            (si[0xFF & (t0_1 >> 16)] & 0xFF) << 16 ^
                            si[t1_1 >>> 24] << 24 ^ rounds[rk++];

                    d3 = (si[0xFF & t3_1] & 0xFF) ^
                            (si[0xFF & (t0_1 >> 8)] & 0xFF) << 8 ^
                            (si[0xFF & (t1_1 >> 16)] & 0xFF) << 16 ^
                            si[t2_1 >>> 24] << 24 ^ rounds[rk++];

                }

                // Each character uses 16 bits of the block, so eight characters use all 128: even
                // offsets take the high half of a word, odd offsets the low half. For example, off
                // 3 XORs input[3] with the low 16 bits of d1, and the compound ^= narrows the int
                // back to char.
                switch (off % 8) {
                case 0:
                    input[off] ^= (d0 >> 16);
                    break;
                case 1:
                    input[off] ^= d0;
                    break;
                case 2:
                    input[off] ^= (d1 >> 16);
                    break;
                case 3:
                    input[off] ^= d1;
                    break;
                case 4:
                    input[off] ^= (d2 >> 16);
                    break;
                case 5:
                    input[off] ^= d2;
                    break;
                case 6:
                    input[off] ^= (d3 >> 16);
                    break;
                case 7:
                    input[off] ^= d3;
                    break;
                }
            }
        } catch (Exception x) {
        }
        // The result always has the same length as the input.
        return new String(input);
    }
}
