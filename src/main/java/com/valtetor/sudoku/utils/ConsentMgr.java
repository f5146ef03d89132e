package com.valtetor.sudoku.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtetor.sudoku.SoodexApp;

import java.util.regex.Pattern;

/**
 * Reads the IAB Transparency and Consent Framework values stored in the default shared preferences.
 */
public class ConsentMgr {

    /**
     * Removes the stored TC string from the application shared preferences
     *
     * @param ctx the context to access the shared preferences
     */
    public static void clearTcString(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // apply() writes to disk in the background, but reads in this process see the removal at
        // once.
        sp.edit().remove("IABTCF_TCString").apply();
    }

    /**
     * Determines if the stored TC string is older than one year, and clears it if so
     *
     * @param ctx the context to access the shared preferences
     * @return true if the TC string was older than one year and has been cleared
     */
    public static boolean isConsentExpired(Context ctx) {
        // The stored string needs at least 7 characters, because substring(1,7) throws on a
        // shorter one. Without a stored string the method returns false.
        boolean result = false;
        String tcString =  getTcString(ctx);
        // Characters 1..6 hold the creation time in deciseconds
        long isoDate = 0;
        if (tcString != null) {
            // Six characters of 6 bits each form a 36-bit count of deciseconds. For example
            // "BAAAAA" gives 1 × 64^5 = 1,073,741,824.
            tcString = tcString.substring(1,7);
            String base64UrlChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            for (int i = 0; i < tcString.length(); i++) {
                isoDate = isoDate * 64 + base64UrlChars.indexOf(tcString.charAt(i));
            }
            // Deciseconds × 100 gives milliseconds, and dividing by 86,400,000 gives whole days.
            // The integer division truncates, so an age of 365.9 days counts as 365.
            isoDate = (System.currentTimeMillis() - isoDate * 100) / (1000 * 60 * 60 * 24);
            // Expiry means more than 365 whole days. Leap years are not taken into account.
            if (isoDate > 365) {
                clearTcString(ctx);
                result = true;
            }
        }
        return result;
    }

    /**
     * Get the ads configuration depending on the user's existing consent
     *
     * @param ctx the context to access the shared preferences
     * @return a AdConfiguration enum, one of ALL, NONPERSONALIZED, LIMITED, UNCLEAR or NONE
     */
    public static AdConfiguration getAdConfiguration(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Missing keys act as all-'0' strings. Without any stored consent, purposesOK is false and
        // the result is NONE.
        String purposeConsents = sp.getString("IABTCF_PurposeConsents", "0000000000");
        String purposeLegitimateInterests = sp.getString("IABTCF_PurposeLegitimateInterests", "0000000000");
        String vendorConsents = sp.getString("IABTCF_VendorConsents", "0");
        AdConfiguration adConfiguration = AdConfiguration.ALL;
        // Starts as LIMITED. Purpose 1 alone gives NONPERSONALIZED, and purposes 1, 3 and 4
        // together give ALL. Character index i stands for purpose i+1.
        AdConfiguration adConsent = AdConfiguration.LIMITED;
        if ((purposeConsents.length() >= 4) && (purposeConsents.charAt(0) == '1') && (purposeConsents.charAt(2) == '1')  && (purposeConsents.charAt(3) == '1')) {
            adConsent = AdConfiguration.ALL;
        } else {
            if ((purposeConsents.length() >= 1) && (purposeConsents.charAt(0) == '1')) {
                adConsent = AdConfiguration.NONPERSONALIZED;
            }
        }
        // Consent is only valid if purposesOK is true
        // For purposes 2, 7, 9 and 10, consent is okay if the user consents or provides legitimate interest
        boolean purposesOK = (
                ((purposeConsents.length() > 1 && purposeConsents.charAt(1) == '1') || (purposeLegitimateInterests.length() > 1 && purposeLegitimateInterests.charAt(1) == '1'))
                        && ((purposeConsents.length() > 6 && purposeConsents.charAt(6) == '1') || (purposeLegitimateInterests.length() > 6 && purposeLegitimateInterests.charAt(6) == '1'))
                        && ((purposeConsents.length() > 8 && purposeConsents.charAt(8) == '1') || (purposeLegitimateInterests.length() > 8 && purposeLegitimateInterests.charAt(8) == '1'))
                        && ((purposeConsents.length() > 9 && purposeConsents.charAt(9) == '1') || (purposeLegitimateInterests.length() > 9 && purposeLegitimateInterests.charAt(9) == '1'))
        );
        // NONE wins over any vendor result. Vendor consents are only examined once the required
        // purposes pass.
        if (!purposesOK) {
            adConfiguration = AdConfiguration.NONE;
        } else {
            // Consent is only valid if all the required vendors have consent
            if ((vendorConsents != null) && (vendorConsents.length() < 986)) {
                // A shorter vendor string is UNCLEAR. The default "0" always ends here.
                adConfiguration = AdConfiguration.UNCLEAR;
            } else {
                // every '0' of the required vendors mask matches any value
                String vendorMask = "00000000000000000000000000000000000000000000000000000000000000000000000000010000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001000000000000000000000000000000000000000000000000000000000000010000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000010000000000000000000000000000000000000010000000000000000000000000000000000000000000000000000000000000000000000000000000000000001000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001"
                        .replace("0", ".");
                // lookingAt() anchors only the start, so a consent string longer than the mask (a
                // vendor list covering more vendors) still matches. Each '1' in the mask must face a
                // '1' in the consent string, and every '.' accepts any character.
                Pattern pattern = Pattern.compile(vendorMask);
                if ((vendorConsents == null) || (!pattern.matcher(vendorConsents).lookingAt())) {
                    adConfiguration = AdConfiguration.UNCLEAR;
                } else {
                    // if some consent has been given, set type of consent
                    adConfiguration = adConsent;
                }
            }
        }
        return adConfiguration;
    }

    /**
     * Read the stored TC string for the user consent to show advertising
     *
     * @param ctx the context to access the shared preferences
     * @return the TC string containing the user consent as set by the CMP library, or null if it is not set
     */
    public static String getTcString(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getString("IABTCF_TCString", null);
    }

    /**
     * Called on the opt-in path before the networks are told; it only logs the ad configuration
     * that the stored TC values give.
     */
    public static void applyConsent(Context ctx) {
        SoodexApp.logDebug("GDPR", "Consent applied: " + getAdConfiguration(ctx));
    }

    public enum AdConfiguration {
        ALL, // all ads are personalized
        NONPERSONALIZED, // non-personalized ads
        LIMITED, // ads are limited because there is no complete user consent
        UNCLEAR, // vendor consents are missing or don't match the required vendors
        NONE // the required purposes are not consented
    }
}
