/*
 * Holds the app's Remote Config settings in static fields and wraps Firebase Analytics calls.
 * applyRemoteConfig copies the activated values into the fields and pushes the level total into
 * PageMgr; onRemoteConfigApplied follows it so that user progress, ads and ad ids are rebuilt from
 * the new values. Every getter just returns a field, and every Firebase call is wrapped so errors
 * are logged through SoodexApp instead of reaching the caller.
 */
package com.valtetor.sudoku.managers;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valtetor.sudoku.SoodexApp;

/**
 * Analytics events and user properties, and the settings read from Remote Config.
 * The settings keep their defaults (the same as res/xml/remote_config_defaults.xml) until
 * applyRemoteConfig has read them, so every getter answers without Firebase.
 */
public class FirebaseMgr {

    /**
     * Set only after every value in applyRemoteConfig was read without an exception.
     */
    private static boolean remoteConfigActive = false;

    /**
     * The getters never check remoteConfigActive, so callers get these starting values before the
     * first read.
     */
    private static int maxAdLoadAttempts = 20;
    private static int minGamesForAds = 3;
    private static int minGamesForOwnAds = 5;
    private static long adCooldownSeconds = 60;
    private static float minRewardRatio = 0.5f;
    // null until Remote Config has been read; AdsMgr asks again then
    private static Boolean ownAdFlag = null;
    private static int rewardedTtl = 3600;
    private static int shopDiscount = 0;
    private static boolean shopEnabled = true;
    private static boolean adsNoticeEnabled = true;
    private static boolean consentDialogEnabled = true;
    private static boolean consentRetryEnabled = false;
    private static int hourOffset = 0;
    private static int lastLevel = 560;
    private static float revenueFactor = 1.0f;
    private static String adIdsConfig = null;
    private static String mapsUrl = null;

    // ================================================================================ Analytics
    public static void logEvent(String name, Bundle params) {
        // Firebase rejects empty names
        if (name == null || name.isEmpty()) return;
        // Analytics failures are logged and swallowed, so logging an event never interrupts the
        // caller.
        try {
            FirebaseAnalytics.getInstance(SoodexApp.getAppContext()).logEvent(name, params);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * The app's own milestone events (sdx_*).
     */
    public static void logCustomEvent(String name, Bundle params) {
        // Goes through logEvent, so it has the same empty-name check and error handling.
        logEvent(name, params);
    }

    public static void setUserProperty(String key, String value) {
        try {
            FirebaseAnalytics.getInstance(SoodexApp.getAppContext()).setUserProperty(key, value);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    // ============================================================================ Remote Config
    /**
     * Reads the activated values. [0] the values were read, [1] the total number of levels changed.
     */
    public static boolean[] applyRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        // Both flags start false, so a failure returns false for each.
        boolean[] result = new boolean[2];
        try {
            // The settings are assigned one by one; if a read throws part way, those before it
            // keep their new values while the rest and remoteConfigActive stay as they were.
            maxAdLoadAttempts = (int) remoteConfig.getLong("max_ad_load_attempts");
            minGamesForAds = (int) remoteConfig.getLong("min_games_for_ads");
            minGamesForOwnAds = (int) remoteConfig.getLong("min_games_for_own_ads");
            adCooldownSeconds = remoteConfig.getLong("ad_cooldown_seconds");
            minRewardRatio = (float) remoteConfig.getDouble("min_reward_ratio");
            ownAdFlag = remoteConfig.getBoolean("own_ad_enabled");
            rewardedTtl = (int) remoteConfig.getLong("rewarded_ttl_seconds");
            shopDiscount = (int) remoteConfig.getLong("shop_discount");
            shopEnabled = remoteConfig.getBoolean("shop_enabled");
            adsNoticeEnabled = remoteConfig.getBoolean("ads_notice_enabled");
            consentDialogEnabled = remoteConfig.getBoolean("consent_dialog_enabled");
            consentRetryEnabled = remoteConfig.getBoolean("consent_retry_enabled");
            hourOffset = (int) remoteConfig.getLong("hour_offset");
            lastLevel = (int) remoteConfig.getLong("last_level");
            revenueFactor = (float) remoteConfig.getDouble("revenue_factor");
            adIdsConfig = remoteConfig.getString("ad_ids");
            mapsUrl = remoteConfig.getString("maps_url");
            // PageMgr ignores totals below 1 and reports false for an unchanged total; its answer
            // becomes the second flag.
            result[1] = PageMgr.setTotalLevels((int) remoteConfig.getLong("total_levels"));
            remoteConfigActive = true;
            result[0] = true;
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return result;
    }

    /**
     * Lets what depends on the settings follow the new values.
     */
    public static void onRemoteConfigApplied() {
        // Each step has its own try, so a failure in one still lets the later ones run: progress
        // is reset first, then ads are initialized, then the ad ids are loaded.
        try {
            UserMgr.resetDefaultProgress();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        try {
            AdsMgr.initialize();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        try {
            SoodexApp.loadAdIds();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    public static boolean isRemoteConfigActive() {
        return remoteConfigActive;
    }

    /**
     * "1|extraIdFirst|admobAppId|bannerAdId|interstitialId|rewardedGameId|extraIdSixth|rewardedInterstitialId",
     * or null when none is set.
     */
    public static String getAdIdsConfig() {
        // An empty remote value counts as unset, the same as never read.
        if (adIdsConfig == null || adIdsConfig.isEmpty()) return null;
        return adIdsConfig;
    }

    public static int getMaxAdLoadAttempts() {
        return maxAdLoadAttempts;
    }

    public static int getMinGamesForAds() {
        return minGamesForAds;
    }

    public static int getMinGamesForOwnAds() {
        return minGamesForOwnAds;
    }

    public static long getAdCooldownSeconds() {
        return adCooldownSeconds;
    }

    public static float getMinRewardRatio() {
        return minRewardRatio;
    }

    public static Boolean getOwnAdFlag() {
        return ownAdFlag;
    }

    /**
     * Seconds a loaded rewarded ad is kept before it is reloaded.
     */
    public static int getRewardedTtl() {
        return rewardedTtl;
    }

    public static int getShopDiscount() {
        return shopDiscount;
    }

    public static boolean isShopEnabled() {
        return shopEnabled;
    }

    public static boolean isAdsNoticeEnabled() {
        return adsNoticeEnabled;
    }

    public static boolean isConsentDialogEnabled() {
        return consentDialogEnabled;
    }

    public static boolean isConsentRetryEnabled() {
        return consentRetryEnabled;
    }

    /**
     * Hours added to the server time to decide the daily challenge day.
     */
    public static int getHourOffset() {
        return hourOffset;
    }

    public static int getLastLevel() {
        return lastLevel;
    }

    /**
     * Revenue, in thousandths, of an ad of the given value.
     */
    public static float getRevenueValue(int adValue) {
        // Scales linearly by the remote factor: with the starting factor 1.0 an ad value of 3
        // gives 3.0, with 0.5 it gives 1.5.
        return adValue * revenueFactor;
    }

    /**
     * The maps URL template (one %s): the remote one when set, else the bundled one given.
     */
    public static String resolveUrl(String defaultUrl) {
        // Same empty-as-unset rule as the ad ids, so an empty remote string falls back to the
        // bundled URL.
        if (mapsUrl == null || mapsUrl.isEmpty()) return defaultUrl;
        return mapsUrl;
    }
}
