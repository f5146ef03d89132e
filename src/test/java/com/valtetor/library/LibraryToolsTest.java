/*
 * Checks SoodexTools' split, join and parse helpers, its duration and date formatting, and
 * GamesSoodex's choice of an offered game. It runs under Robolectric with a plain Application, so
 * only the library code and its resources are exercised.
 */
package com.valtetor.library;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryToolsTest {

    @Test
    public void splitsParsesAndJoinsRoundTrip() {
        int[] ints = SoodexTools.splitToInts("5,4,3", ',');
        assertArrayEquals(new int[] {5, 4, 3}, ints);
        assertEquals("5|4|3", SoodexTools.joinIntsPipe(ints));
        String[] parts = SoodexTools.splitToStrings("a|NULL|c", '|');
        assertArrayEquals(new String[] {"a", null, "c"}, parts);
        // An empty input gives null from split rather than an empty array.
        assertNull(SoodexTools.split("", '|'));
        boolean[] flags = new boolean[3];
        // Booleans joined with pipes parse back into the given array, and the parse reports true
        // when it succeeds.
        assertTrue(SoodexTools.parseBooleansPipe(SoodexTools.joinBooleansPipe(new boolean[] {true, false, true}), flags));
        assertArrayEquals(new boolean[] {true, false, true}, flags);
        // A non-numeric item makes parseInts return false.
        assertFalse(SoodexTools.parseInts("1,x", new int[2], ','));
    }

    @Test
    public void formatsDurationsAndParsesDates() {
        assertEquals("42", SoodexTools.formatDuration(42, null));
        // 123 s is 2 min 3 s, and the seconds are padded to two digits.
        assertEquals("2:03", SoodexTools.formatDuration(123, null));
        // 93 621 s is 86 400 + 7 200 + 21, so one day, 2 h, 0 min and 21 s.
        assertEquals("1d 2:00:21", SoodexTools.formatDuration(93621, null));
        // "19700102" "010101" is expected one day plus 1 h 1 min 1 s after the epoch, 90 061 000
        // ms.
        assertEquals(86400000L + 3600000L + 60000L + 1000L,
                SoodexTools.parseDateTimeMillis("19700102", "010101"));
        // Input that does not parse returns 0 instead of throwing.
        assertEquals(0, SoodexTools.parseDateTimeMillis("bad", "date"));
    }

    @Test
    public void picksAnOfferedGameOtherThanTheOneToAvoid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Twenty fresh constructions with 13 to avoid must each pick a different game with a
        // title, a "com." package and the library footer.
        for (int i = 0; i < 20; i++) {
            GamesSoodex game = new GamesSoodex(context, 13);
            assertNotEquals(13, game.getGameId());
            assertTrue(game.getTitle().length() > 0);
            assertTrue(game.getGamePackage().startsWith("com."));
            assertEquals(context.getString(com.valtetor.soodexlibrary.R.string.a), game.getFooter());
        }
        // The three-argument form yields game 13 itself, which the two-argument form had to avoid.
        GamesSoodex futoshiki = new GamesSoodex(context, 13, 0);
        assertEquals("13", futoshiki.getFormattedId());
        assertEquals("Futoshiki", futoshiki.getTitle());
    }
}
