/*
 * Encodes and decodes text under a key. encrypt builds an HMAC-SHA256 Mac from the key and
 * computes the four-symbol checksum tag. It then seeds a Keystream with that tag and shifts each
 * text symbol by the next keystream value. decrypt reads the tag back, runs the same keystream to
 * undo the shifts, and accepts the text only if its checksum equals the tag. One Mac instance
 * serves both the checksum and the keystream; this works because each doFinal resets it and each
 * use feeds it completely just before its own doFinal.
 */
package com.valtetor.library.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of the app's own stored data: preference values, database fields and the puzzle
 * strings shipped in resources, keyed by R.string.MY_APP_HASH.
 *
 * Each character of the text becomes one symbol out of 84 (a character outside the common set
 * takes an escape symbol and three more). The symbols are shifted by a keystream made with
 * HMAC-SHA256 over the key, and a four-symbol keyed checksum of the text leads the output and
 * seeds the keystream. So the output is four characters longer than the text, holds only
 * printable ASCII without | ' " \ & < > @ ? % or blanks (safe in '|'-joined fields, SQL quotes and
 * XML resources), and the same text and key always give the same output. A wrong key or damaged
 * text fails the checksum and throws.
 */
public class SoodexCrypt {
    /**
     * These are the 84 output symbols; a symbol's position in this string is its value, from 0 to
     * 83.
     */
    private static final String OUT_SYMBOLS =
            "!#$()*+,-./0123456789:;=[]^_`{}~ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    // The characters that take one symbol each; the last symbol index is the escape.
    private static final String TEXT_SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyz"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\n |',.-_:;/+=#()[]{}\"";
    /**
     * BASE must equal the length of OUT_SYMBOLS. TEXT_SYMBOLS fills indices 0 to 82, which leaves
     * 83 free for the escape.
     */
    private static final int BASE = 84;
    private static final int ESCAPE = BASE - 1;
    private static final int TAG_LENGTH = 4;

    /**
     * These are reverse lookups over ASCII, holding -1 for any character not in the string.
     */
    private static final int[] OUT_INDEX = indexOf(OUT_SYMBOLS);
    private static final int[] TEXT_INDEX = indexOf(TEXT_SYMBOLS);

    private final String key;

    public SoodexCrypt(String key) {
        this.key = key;
    }

    public String encryptNumber(int number) throws GeneralSecurityException {
        return encrypt(key, number);
    }

    public static String encryptNumberWithKey(String key, int number) throws GeneralSecurityException {
        return encrypt(key, number);
    }

    /**
     * Every number and text entry point ends in encrypt(String, String). A number is encoded as
     * its decimal text, so -42 becomes the three characters -42.
     */
    public static String encrypt(String key, int number) throws GeneralSecurityException {
        return encrypt(key, String.valueOf(number));
    }

    public static String encryptText(String key, String text) throws GeneralSecurityException {
        return encrypt(key, text);
    }

    public static String encrypt(String key, String text) throws GeneralSecurityException {
        Mac mac = newMac(key);
        String tag = checksum(mac, text);
        Keystream keystream = new Keystream(mac, tag);
        // The capacity is only a size hint; escaped characters may grow the builder beyond it.
        StringBuilder sb = new StringBuilder(text.length() + TAG_LENGTH + 8);
        sb.append(tag);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters at 128 and above fall outside the lookup table, so they always take the
            // escape.
            int symbol = c < 128 ? TEXT_INDEX[c] : -1;
            if (symbol >= 0) {
                // For example, 'a' is text symbol 10. With keystream value 80 it becomes (10 + 80)
                // % 84 = 6, which is the output character '+'.
                sb.append(OUT_SYMBOLS.charAt((symbol + keystream.next()) % BASE));
            } else {
                // The escape is followed by the character code as three base-84 digits, most
                // significant first. The largest char, 65535, has the digits 9, 24 and 15.
                sb.append(OUT_SYMBOLS.charAt((ESCAPE + keystream.next()) % BASE));
                sb.append(OUT_SYMBOLS.charAt((c / (BASE * BASE) + keystream.next()) % BASE));
                sb.append(OUT_SYMBOLS.charAt((c / BASE % BASE + keystream.next()) % BASE));
                sb.append(OUT_SYMBOLS.charAt((c % BASE + keystream.next()) % BASE));
            }
        }
        return sb.toString();
    }

    public static String decrypt(String key, String data) throws GeneralSecurityException {
        // Data shorter than a full tag cannot be checked.
        if (data.length() < TAG_LENGTH) {
            throw new GeneralSecurityException("SoodexCrypt: text too short");
        }
        Mac mac = newMac(key);
        // The unverified tag seeds the keystream, so decoding runs first and the check comes only
        // at the end.
        String tag = data.substring(0, TAG_LENGTH);
        Keystream keystream = new Keystream(mac, tag);
        StringBuilder sb = new StringBuilder(data.length());
        int i = TAG_LENGTH;
        while (i < data.length()) {
            int symbol = symbolAt(data, i++, keystream);
            if (symbol != ESCAPE) {
                // symbolAt returns 0..83, so any value other than the escape indexes TEXT_SYMBOLS
                // directly.
                sb.append(TEXT_SYMBOLS.charAt(symbol));
            } else {
                // An escape needs three more symbols; fewer remaining means the data was cut
                // short.
                if (i + 3 > data.length()) {
                    throw new GeneralSecurityException("SoodexCrypt: damaged text");
                }
                int c = symbolAt(data, i++, keystream) * BASE * BASE;
                c += symbolAt(data, i++, keystream) * BASE;
                c += symbolAt(data, i++, keystream);
                // Only characters outside the common set are escaped.
                if (c > Character.MAX_VALUE || (c < 128 && TEXT_INDEX[c] >= 0)) {
                    throw new GeneralSecurityException("SoodexCrypt: damaged text");
                }
                // At this point c is at most Character.MAX_VALUE, so the cast keeps the exact
                // code.
                sb.append((char) c);
            }
        }
        String text = sb.toString();
        // A wrong key produces different keystream values and therefore different text. Its
        // checksum then differs from the tag unless the four symbols happen to match.
        if (!checksum(mac, text).equals(tag)) {
            throw new GeneralSecurityException("SoodexCrypt: wrong key or damaged text");
        }
        return text;
    }

    private static int symbolAt(String data, int i, Keystream keystream) throws GeneralSecurityException {
        char c = data.charAt(i);
        int symbol = c < 128 ? OUT_INDEX[c] : -1;
        if (symbol < 0) {
            throw new GeneralSecurityException("SoodexCrypt: damaged text");
        }
        // This undoes the shift applied by encrypt. Adding BASE before % keeps the result
        // non-negative; for example, symbol 6 with keystream 80 gives (6 - 80 + 84) % 84 = 10.
        return (symbol - keystream.next() + BASE) % BASE;
    }

    private static Mac newMac(String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac;
    }

    // Four symbols from the keyed hash of the text.
    private static String checksum(Mac mac, String text) {
        // The leading byte 0 keeps checksum inputs apart from keystream inputs, which start with
        // byte 1, so the two never hash the same message.
        mac.update((byte) 0);
        byte[] h = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Takes the first four hash bytes as an unsigned 32-bit number.
        long v = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16) | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
        char[] tag = new char[TAG_LENGTH];
        // Writes the lowest four base-84 digits of v, last digit first, and drops any higher
        // digits. For example, v = 7141 gives the digits 0, 1, 1, 1, which is the tag !###.
        for (int i = TAG_LENGTH - 1; i >= 0; i--) {
            tag[i] = OUT_SYMBOLS.charAt((int) (v % BASE));
            v /= BASE;
        }
        return new String(tag);
    }

    private static int[] indexOf(String symbols) {
        int[] index = new int[128];
        java.util.Arrays.fill(index, -1);
        for (int i = 0; i < symbols.length(); i++) {
            index[symbols.charAt(i)] = i;
        }
        return index;
    }

    // Values 0..83 from HMAC-SHA256(key, 1 | tag | block number), block after block.
    private static class Keystream {
        private final Mac mac;
        private final byte[] seed;
        /**
         * The block starts empty so that the first next() computes block 0.
         */
        private byte[] block = new byte[0];
        private int pos;
        private int blockNumber;

        Keystream(Mac mac, String tag) {
            this.mac = mac;
            this.seed = tag.getBytes(StandardCharsets.US_ASCII);
        }

        int next() {
            while (true) {
                if (pos >= block.length) {
                    mac.update((byte) 1);
                    mac.update(seed);
                    // The block number is fed as four big-endian bytes, so every 32-byte block has
                    // distinct input.
                    mac.update(new byte[] {(byte) (blockNumber >>> 24), (byte) (blockNumber >>> 16),
                            (byte) (blockNumber >>> 8), (byte) blockNumber});
                    block = mac.doFinal();
                    blockNumber++;
                    pos = 0;
                }
                // Masking gives 0..255. Bytes 252 to 255 are skipped, and the loop reads on,
                // fetching a new block when the current one runs out.
                int b = block[pos++] & 0xff;
                // 252 is the largest multiple of 84 below 256, so every value is equally likely.
                if (b < 252) {
                    return b % BASE;
                }
            }
        }
    }
}
