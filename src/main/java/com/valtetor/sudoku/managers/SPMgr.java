/*
 * Wraps the default SharedPreferences so that every value, whatever its type, is stored as a
 * string passed through SoodexCrypt.encrypt with the app hash resource. Typed getters read the
 * string and parse it back, and typed putters convert with String.valueOf and delegate to
 * putString. A stored value that fails to decrypt is logged, deleted and replaced by the caller's
 * default. Each write commits synchronously through one shared Editor.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtetor.futoshiki.R;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;

public class SPMgr {
    private SharedPreferences sp;
    private String app_hash;
    /**
     * Created once in the constructor and reused by every put and remove.
     */
    private SharedPreferences.Editor spe;

    /**
     * A null context throws NullPointerException instead of building a half-initialised manager.
     */
    public SPMgr(Context context) {
        if (context != null) {
            sp    = PreferenceManager.getDefaultSharedPreferences(context);
            spe   = sp.edit();

            app_hash = context.getString(R.string.MY_APP_HASH);
        } else {
            throw new NullPointerException("Null Context");
        }
    }

    /**
     * If decryption throws, the key is removed, so later reads see it as absent and return the
     * default.
     */
    private String getDecryptedString(String key, String defaultValue) {
        try {
            String value = sp.getString(key, defaultValue);
            if (value != defaultValue) {
                value = SoodexCrypt.decrypt(app_hash, value);
            }
            return value;
        } catch (Exception e) {
            SoodexApp.logException(e);

            try {
                removeKey(key);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return defaultValue;
    }

    /**
     * The default travels as text. For example, getInt("k", 5) on a missing key parses "5" back to
     * 5. A stored value that is not a number throws NumberFormatException to the caller.
     */
    public float getFloat(String key, float defaultValue) {
        String value = getString(key, String.valueOf(defaultValue));
        if (value == null) value = "0";
          return  Float.valueOf(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, String.valueOf(defaultValue));
        if (value == null) value = "0";
          return  Integer.valueOf(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, String.valueOf(defaultValue));
        if (value == null) value = "0";
          return  Long.valueOf(value);
    }

    /**
     * Checks that the key exists first, so absent keys return the default without attempting
     * decryption. Also returns the default if the lookup throws.
     */
    public String getString(String key, String defaultValue) {
        try {
            if (sp.contains(key)) {
                return getDecryptedString(key, defaultValue);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return defaultValue;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. Any other decrypted text reads
     * as false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, String.valueOf(defaultValue));
        if (value == null) value = "false";
          return  Boolean.valueOf(value);
    }

    public void removeKey(String key) {
        try {
            spe.remove(key);
            spe.commit();
        } catch (Exception e) {
            SoodexApp.reportException(e, "SharedPref:" + (key != null ? key : "NULL"));
        }
    }

    /**
     * If encryption throws, nothing is written and the previous stored value stays.
     */
    public void putString(String key, String value) {
        try {
            value = SoodexCrypt.encrypt(app_hash, value);
        } catch (Exception e) {
            SoodexApp.logException(e);
            return;
        }

        spe.putString(key, value);
        spe.commit();
    }

    /**
     * Stores decimal or boolean text, for example putFloat("k", 1.5f) stores encrypted "1.5".
     */
    public void putFloat(String key, float value) {
        putString(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }
}
