/*
 * Checks SoodexCrypt round trips for text and numbers, the size and character set of the encoded
 * text, and that decryption throws on a wrong key, a changed character or text that was never
 * encoded.
 */
package com.valtetor.library.crypt;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoodexCryptTest {
    private static final String KEY = "55DA33229ECCEE1A11A18F67A36818EE";

    @Test
    public void textAndNumbersRoundTripInCompactSafeText() throws Exception {
        String text = "4\n1,0,-|2,0,1\n'x' ü€";
        String encoded = SoodexCrypt.encryptText(KEY, text);
        // The encoding avoids pipes, quotes and newlines, so it can sit inside pipe-separated or
        // quoted data.
        assertFalse(encoded.contains("|") || encoded.contains("'") || encoded.contains("\n"));
        assertEquals(text, SoodexCrypt.decrypt(KEY, encoded));
        String cells = "3412234112344123";
        // Encoding adds exactly four characters: the 16 cell digits become 20.
        assertEquals(cells.length() + 4, SoodexCrypt.encrypt(KEY, cells).length());

        assertEquals("2", SoodexCrypt.decrypt(KEY, SoodexCrypt.encrypt(KEY, 2)));
        assertEquals("1", SoodexCrypt.decrypt(KEY, SoodexCrypt.encryptNumberWithKey(KEY, 1)));
        // Numbers decode to their decimal text, negatives included, whichever of the three
        // encoders made them.
        assertEquals("-7", SoodexCrypt.decrypt(KEY, new SoodexCrypt(KEY).encryptNumber(-7)));
    }

    @Test
    public void wrongKeyOrDamagedTextThrows() throws Exception {
        String encoded = SoodexCrypt.encrypt(KEY, "true");
        assertThrows(Exception.class, () -> SoodexCrypt.decrypt("C0D5A19987A0E986685A0E58EE4F675E", encoded));
        char last = encoded.charAt(encoded.length() - 1);
        // The last character is swapped between 'a' and 'b', so the damaged text always differs
        // from the encoded text.
        String damaged = encoded.substring(0, encoded.length() - 1) + (last == 'a' ? 'b' : 'a');
        assertThrows(Exception.class, () -> SoodexCrypt.decrypt(KEY, damaged));
        // Plain text that was never encoded also throws.
        assertThrows(Exception.class, () -> SoodexCrypt.decrypt(KEY, "true"));
    }
}
