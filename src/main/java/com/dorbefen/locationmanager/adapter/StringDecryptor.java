/*
 * Decodes string constants with an AES-style block cipher run as a key stream. Static tables,
 * built lazily on the first call, hold an S-box, four round tables, an expanded key, a four-word
 * nonce and a stack depth. decrypt hashes the class and method name found at that stack depth,
 * XORs the hash into the nonce, encrypts the result and XORs each char with 16 bits of the output,
 * re-encrypting after every 8 chars. Because the seed comes from the calling frame, the same input
 * yields different output at different call sites.
 */
package com.dorbefen.locationmanager.adapter;

public class StringDecryptor {
    /**
     * Slot layout: 0 S-box bytes, 1 to 4 round tables, 5 expanded key words, 6 nonce, 7 the
     * Integer stack depth written by locateCallerFrame; null until initTables assigns it.
     */
    private static Object[] tables;

    /**
     * Returns n rotated right by r bits, since a left shift by -r equals a shift by 32 - r.
     * Example: rotateRight(0x12345678, 8) gives 0x00123456 | 0x78000000 = 0x78123456.
     */
    private static final int rotateRight(int n, int r) {
        int ignoredFlag = 0;
        int original = n;
        int result = r;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int step = 3;
            result = n >>> r | n << -r;
        } else {
            Object placeholder = null;
            int step = 0;
            if (step == 0) {
                step++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Passes each of the four bytes of w through table t and keeps each result in its original
     * byte position; for example, a low byte of 0x01 becomes t[1] in bits 0 to 7.
     */
    private static final int subWord(byte[] t, int w) {
        int ignoredFlag = 0;
        int result = t[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            if (state != 0) {
                Throwable previous = failure;
                int retryState = 0;
                Throwable retryFailure = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return t[w & 0x7f] >> 8;
                    } catch (Throwable th) {
                        retryFailure = th;
                    }
                }
                Throwable lastFailure = retryFailure;
                return result;
            }
            try {
                state = 3;
                // Bytes 0 to 2 are masked with 0xff before shifting so sign extension cannot spill
                // into higher bytes; the top byte needs no mask because its extra bits shift out
                // past bit 31.
                result = t[w & 0xff] & 0xff | (t[w >> 8 & 0xff] & 0xff) << 8 | (t[w >> 16 & 0xff] & 0xff) << 16
                        | t[w >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable th) {
                failure = th;
            }
        }
    }

    private static final byte[] toBytes(long l) {
        return new byte[]{};
    }

    /**
     * l - copy is always zero, so the division throws ArithmeticException and the second pass
     * returns 5877451155648476109 + 3076822637572669341 = 8954273793221145450 for any argument.
     */
    private static final long probeDivision(long l) {
        int ignoredFlag = 0;
        long copy = l;
        long result = 5877451155648476109L;
        long mixed = result + copy >> 24;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += 3076822637572669341L;
                } else {
                    Object placeholder = null;
                }
                return result;
            }
            try {
                state++;
                long quotient = l / (l - copy);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return result;
        }
    }

    private static final long seed() {
        return 5169661439877361328L;
    }

    // Builds the S-box, round tables and key schedule used by decrypt
    private static final void initTables() {
        int ignoredFlag = 0;
        int ignoredCount = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] rcon = new int[30];
        long s = Long.MAX_VALUE;
        int generator = 1;
        // powers[i] holds the generator raised to the i-th power: each step XORs x with 2x, and (x
        // >>> 7) * 283 clears bit 8 again whenever bit 7 was set, so every value stays within one
        // byte.
        for (int index = 0; index < 256; index++) {
            powers[index] = generator;
            generator ^= generator << 1 ^ (generator >>> 7) * 283;
        }
        // Zero has no power of the generator, so its entry is set directly; the loop below fills
        // the 255 nonzero entries.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableFailure = null;
        while (true) {
            if (tableState != 0) {
                Exception previous = tableFailure;
                break;
            }
            try {
                tableState = 1;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] is the field inverse of powers[index]; repeating the
                    // byte in two halves lets the shifts by 4 to 7 act as byte rotations before
                    // the constant is XORed in.
                    int power = powers[255 - index];
                    int spread = power | power << 8;
                    sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    // Each Te0 word packs the mixing multiples of the S-box value, 3x, x, x and 2x
                    // from top byte to bottom; Te1 to Te3 are that word rotated left by 8, 16 and
                    // 24 bits.
                    int word = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    Te0[index] = word;
                    Te1[index] = word << 8 | word >>> -8;
                    Te2[index] = word << 16 | word >>> -16;
                    Te3[index] = word << 24 | word >>> -24;
                }
                int roundConstant = 1;
                // rcon holds successive doublings of 1, reduced into a byte the same way; with a
                // 4-word key only rcon[0] to rcon[9] are read.
                for (int index = 0; index < 30; index++) {
                    rcon[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                tableFailure = e;
                continue;
            }
            break;
        }
        // Copying eight bytes from the empty array returned by toBytes throws, so the catch runs
        // and the loop's next pass writes bytes 8 to 11 and breaks, leaving bytes 0 to 7 at zero;
        // bytes 12 to 15 are written by the finally block on every path.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception previous = keyFailure;
                    Exception earlier = previous;
                    key[8] = 71;
                    key[9] = -66;
                    key[10] = 83;
                    key[11] = -80;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(toBytes(probeDivision(seed()) ^ s - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -80;
                    break;
                } catch (Exception e) {
                    keyFailure = e;
                }
            }
        } finally {
            key[12] = -124;
            key[13] = -20;
            key[14] = -82;
            key[15] = -80;
        }
        // keyLen counts 32-bit key words, which gives 10 rounds and (10 + 1) * 4 = 44 schedule
        // words.
        int keyLen = 4;
        int rounds = keyLen + 6;
        int[] W = new int[(rounds + 1) * 4];
        int scheduleState = 0;
        Exception scheduleFailure = null;
        schedule: while (true) {
            if (scheduleState != 0) {
                Exception previous = scheduleFailure;
                break;
            }
            int word;
            int offset;
            try {
                scheduleState++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                scheduleFailure = e;
                continue;
            }
            expand: while (true) {
                int loadState = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState = 2;
                                if (offset < 16) {
                                    // Each pass of the expand loop loads one little-endian key
                                    // word into W[word] and starts over; once offset reaches 16,
                                    // W[0] to W[3] are filled and that pass falls through to the
                                    // expansion below.
                                    W[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadFailure = e;
                                continue;
                            }
                        } else {
                            Exception previousLoad = loadFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Every fourth word takes the previous word rotated by 8, substituted
                        // through the S-box and XORed with a round constant; the keyLen > 6 branch
                        // never runs for a 4-word key. Example: index 4 sets W[4] = W[0] ^
                        // (subWord(rotated W[3]) ^ rcon[0]).
                        for (int index = keyLen; index < total; index++) {
                            int temp = W[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyLen == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyLen - 1];
                            } else if (keyLen > 6 && index % keyLen == 4) {
                                temp = subWord(sbox, temp);
                            }
                            W[(index >> 2) * 4 + (index & 3)] = W[(index - keyLen >> 2) * 4 + (index - keyLen & 3)] ^ temp;
                        }
                        break expand;
                    }
                } catch (Exception e) {
                    scheduleFailure = e;
                    continue schedule;
                }
            }
            break;
        }
        // These four words form the fixed input block; decrypt XORs the caller hash into each word
        // before the first encryption.
        int[] nonce = new int[4];
        nonce[0] = -1379729148;
        nonce[1] = -1118110842;
        nonce[2] = -331012843;
        nonce[3] = -942148734;
        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = Te0;
        values[2] = Te1;
        values[3] = Te2;
        values[4] = Te3;
        values[5] = W;
        values[6] = nonce;
        tables = values;
        // Runs only after tables is assigned, because it writes slot 7.
        locateCallerFrame();
    }

    // Stores the stack depth of the frame whose class and method name hash matches the expected value
    private static final void locateCallerFrame() {
        int ignoredFlag = 0;
        int ignoredCount = 0;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception previous = failure;
                // If reading the stack trace throws, slot 7 falls back to depth 3.
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frames from 1 upward each concatenate class and method name and compare the
                // String hash with this constant; the index of the first matching frame is stored
                // in slot 7 and the method returns.
                int expectedHash = -662173117;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendFailure = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception previousAppend = appendFailure;
                                Exception earlier = previousAppend;
                                tables[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[frame].getClassName())
                                        .append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailure = e;
                            }
                        }
                    } finally {
                        // The hash check sits in finally so it also runs after the append path has
                        // set slot 7 to 4, and a match then overwrites that value.
                        if (builder.toString().hashCode() == expectedHash) {
                            tables[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return;
        }
    }

    // Decrypts a string with a key stream seeded by the calling class and method name
    static final String decrypt(Object input) {
        int ignoredFlag = 0;
        int ignoredCount = 0;
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the stored depth is the one whose class and method names seed the key
        // stream, so the same input decodes differently from different methods.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // The caller hash is XORed into every nonce word to form the initial 128-bit block.
        int block0 = callerHash ^ nonce[0];
        int block1 = callerHash ^ nonce[1];
        int block2 = callerHash ^ nonce[2];
        int block3 = callerHash ^ nonce[3];
        int[] W = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1];
        int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3];
        int[] Te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) input).toCharArray();
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // Each 128-bit block supplies eight 16-bit halves, so the block is
                        // encrypted again at positions 0, 8, 16 and so on, and each output becomes
                        // the next input.
                        if (position % 8 == 0) {
                            int spareA = 0;
                            int spareB = 0;
                            int spareC = 0;
                            int spareD = 0;
                            // This is the initial key addition with W[0] to W[3]. The loop then
                            // runs two rounds per pass for round = 4, 12, 20 and 28, which is
                            // eight rounds; after it, one more table round and an S-box-only round
                            // bring the total to 10.
                            int s0 = block0 ^ W[0];
                            int s1 = block1 ^ W[1];
                            int s2 = block2 ^ W[2];
                            int s3 = block3 ^ W[3];
                            int round;
                            int next;
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = Te0[s0 & 0xff] ^ Te1[s1 >> 8 & 0xff] ^ Te2[s2 >> 16 & 0xff]
                                        ^ Te3[s3 >>> 24] ^ W[round];
                                int t1 = Te0[s1 & 0xff] ^ Te1[s2 >> 8 & 0xff] ^ Te2[s3 >> 16 & 0xff]
                                        ^ Te3[s0 >>> 24] ^ W[round + 1];
                                int t2 = Te0[s2 & 0xff] ^ Te1[s3 >> 8 & 0xff] ^ Te2[s0 >> 16 & 0xff]
                                        ^ Te3[s1 >>> 24] ^ W[round + 2];
                                int t3 = Te0[s3 & 0xff] ^ Te1[s0 >> 8 & 0xff] ^ Te2[s1 >> 16 & 0xff]
                                        ^ Te3[s2 >>> 24] ^ W[round + 3];
                                next = round + 4;
                                s0 = Te0[t0 & 0xff] ^ Te1[t1 >> 8 & 0xff] ^ Te2[t2 >> 16 & 0xff] ^ Te3[t3 >>> 24]
                                        ^ W[next];
                                s1 = Te0[t1 & 0xff] ^ Te1[t2 >> 8 & 0xff] ^ Te2[t3 >> 16 & 0xff] ^ Te3[t0 >>> 24]
                                        ^ W[next + 1];
                                s2 = Te0[t2 & 0xff] ^ Te1[t3 >> 8 & 0xff] ^ Te2[t0 >> 16 & 0xff] ^ Te3[t1 >>> 24]
                                        ^ W[next + 2];
                                s3 = Te0[t3 & 0xff] ^ Te1[t0 >> 8 & 0xff] ^ Te2[t1 >> 16 & 0xff] ^ Te3[t2 >>> 24]
                                        ^ W[next + 3];
                            }
                            int t0 = Te0[s0 & 0xff] ^ Te1[s1 >> 8 & 0xff] ^ Te2[s2 >> 16 & 0xff] ^ Te3[s3 >>> 24]
                                    ^ W[round];
                            int t1 = Te0[s1 & 0xff] ^ Te1[s2 >> 8 & 0xff] ^ Te2[s3 >> 16 & 0xff] ^ Te3[s0 >>> 24]
                                    ^ W[round + 1];
                            int t2 = Te0[s2 & 0xff] ^ Te1[s3 >> 8 & 0xff] ^ Te2[s0 >> 16 & 0xff] ^ Te3[s1 >>> 24]
                                    ^ W[round + 2];
                            int t3 = Te0[s3 & 0xff] ^ Te1[s0 >> 8 & 0xff] ^ Te2[s1 >> 16 & 0xff] ^ Te3[s2 >>> 24]
                                    ^ W[round + 3];
                            int last = round + 4;
                            // The last round skips the table mixing, uses the S-box alone, and
                            // adds W[40] to W[43].
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ W[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ W[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ W[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ W[last + 3];
                        }
                        int charState = 0;
                        Exception charFailure = null;
                        while (true) {
                            if (charState == 0) {
                                try {
                                    charState = 3;
                                    // Even positions take the high 16 bits of a block word and odd
                                    // positions the low 16 bits, so block0 covers positions 0 and
                                    // 1, block1 covers 2 and 3, and so on; the cast to char keeps
                                    // only the low 16 bits. Example: position 5 XORs its char with
                                    // the low half of block2.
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
                                } catch (Exception e) {
                                    charFailure = e;
                                    continue;
                                }
                            } else {
                                Exception previousChar = charFailure;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
            } else {
                Exception previous = failure;
            }
            // XOR is its own inverse, so this routine both encodes and decodes a string for the
            // same caller hash.
            return new String(chars);
        }
    }
}
