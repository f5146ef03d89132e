/*
 * Checks that SPMgr keeps values in the default shared preferences in encoded form. An int written
 * through it is not stored as plain digits, decrypts back to those digits with SoodexCrypt and the
 * app's hash string, and reads back as the int. A stored value that cannot be decoded yields the
 * caller's default and is removed from the preferences.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtetor.futoshiki.R;
import com.valtetor.library.crypt.SoodexCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SPMgrTest {

    @Test
    public void storesEncodedValuesAndDropsOnesThatDoNotDecode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences raw = PreferenceManager.getDefaultSharedPreferences(context);
        SPMgr spMgr = new SPMgr(context);

        spMgr.putInt("coins", 42);
        String stored = raw.getString("coins", null);
        assertNotEquals("42", stored);
        assertEquals("42", SoodexCrypt.decrypt(context.getString(R.string.MY_APP_HASH), stored));
        assertEquals(42, spMgr.getInt("coins", 0));

        // commit writes synchronously, so the damaged value is in place before spMgr reads it.
        raw.edit().putString("coins", "damaged").commit();
        assertEquals(7, spMgr.getInt("coins", 7));
        assertFalse(raw.contains("coins"));
    }
}
