// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served): loading always
// succeeds (reported on the main thread, as the SDK does); showing calls the full-screen callbacks at
// once in their order: shown, then dismissed. Test-only switch: while failLoads is above 0, each load
// fails instead (no fill) and counts it down.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    /** Test-only: the number of coming loads that fail with "no fill" (code 3). */
    public static int failLoads = 0;
    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failLoads > 0) {
                    failLoads--;
                    loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                    return;
                }
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * The activity goes unused and nothing is drawn, whereas the SDK displays the ad over that
     * activity.
     */
    public void show(Activity activity) {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
