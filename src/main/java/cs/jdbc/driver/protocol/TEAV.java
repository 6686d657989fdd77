/*
 * Enciphers bytes with TEA: 64-bit blocks, a 128-bit key of four big-endian ints and 32 rounds per
 * block. encode pads the bytes and enciphers them into an int array, and binToHex and hexToBin
 * turn that array into text of eight hex digits per int and back. decode reverses encode, and all
 * of these use the constructor's key until destroy wipes it.
 */
package cs.jdbc.driver.protocol;

import java.util.Arrays;

/**
 * The Tiny Encryption Algorithm over 64-bit blocks, used to keep a password encoded in memory and
 * in hex text. The data is padded with zero bytes to whole blocks.
 */
public class TEAV {

    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;

    private final int[] key = new int[4];

    public TEAV(byte[] keyBytes) {
        // Only the first 16 bytes are used; any bytes beyond them are ignored.
        if (keyBytes.length < 16) {
            throw new IllegalArgumentException("The key needs 16 bytes.");
        }
        for (int i = 0; i < 4; i++) {
            key[i] = toInt(keyBytes, i * 4);
        }
    }

    private static int toInt(byte[] b, int off) {
        // Masking each byte with 0xff stops sign extension; byte 0x80 would otherwise fill the
        // upper 24 bits with ones.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /**
     * Encodes the first len bytes of data into pairs of ints, one pair per 8 bytes.
     */
    public int[] encode(byte[] data, int len) {
        // Rounds len up to a multiple of 8: len 17 gives 24 bytes, which is three blocks and six
        // ints, and len 0 gives an empty result.
        byte[] padded = Arrays.copyOf(data, (len + 7) / 8 * 8);
        // copyOf already pads with zeros, but when data is longer than len the bytes past len have
        // to be cleared too.
        Arrays.fill(padded, len, padded.length, (byte) 0);
        int[] out = new int[padded.length / 4];
        for (int i = 0; i < out.length; i += 2) {
            int v0 = toInt(padded, i * 4);
            int v1 = toInt(padded, i * 4 + 4);
            int sum = 0;
            for (int r = 0; r < ROUNDS; r++) {
                sum += DELTA;
                v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
                v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            }
            out[i] = v0;
            out[i + 1] = v1;
        }
        // The padded copy holds the plain bytes, so it is wiped before returning.
        Arrays.fill(padded, (byte) 0);
        return out;
    }

    /**
     * Decodes pairs of ints back into bytes, the zero padding included.
     */
    public byte[] decode(int[] data) {
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("The data is not whole blocks.");
        }
        byte[] out = new byte[data.length * 4];
        for (int i = 0; i < data.length; i += 2) {
            int v0 = data[i];
            int v1 = data[i + 1];
            // Starts from the sum that encode reaches after all rounds, with int overflow wrapping
            // the same way. It then undoes the rounds in reverse, v1 before v0.
            int sum = DELTA * ROUNDS;
            for (int r = 0; r < ROUNDS; r++) {
                v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
                v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
                sum -= DELTA;
            }
            for (int b = 0; b < 4; b++) {
                out[i * 4 + b] = (byte) (v0 >>> (24 - 8 * b));
                out[i * 4 + 4 + b] = (byte) (v1 >>> (24 - 8 * b));
            }
        }
        return out;
    }

    public String binToHex(int[] data) {
        StringBuilder buf = new StringBuilder(data.length * 8);
        for (int v : data) {
            // toHexString gives no leading zeros, so 255 gives "ff", which is padded to
            // "000000ff", and -1 gives "ffffffff".
            String hex = Integer.toHexString(v);
            for (int i = hex.length(); i < 8; i++) {
                buf.append('0');
            }
            buf.append(hex);
        }
        return buf.toString();
    }

    public int[] hexToBin(String hex) {
        if (hex.length() % 8 != 0) {
            throw new IllegalArgumentException("The hex text is not whole ints.");
        }
        int[] out = new int[hex.length() / 8];
        for (int i = 0; i < out.length; i++) {
            // Parsing as a long takes "ffffffff" as 4294967295, which Integer.parseInt would
            // refuse; the cast gives -1 back.
            out[i] = (int) Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
        }
        return out;
    }

    /**
     * Wipes the key.
     */
    public void destroy() {
        Arrays.fill(key, 0);
    }
}
