/*
 * Runs the settings screen where the player picks a help mode, switches boolean options stored
 * through SoodexApp's preference manager, turns sound and music on or off, and chooses a visual
 * theme. A theme that ThemeMgr reports as locked opens a LockedThemeDialog. Confirming the dialog
 * shows a rewarded ad, from AdMob or AppLovin MAX depending on AdsMgr.isOwnAdEnabled, and earning
 * the reward saves the theme. adStatus (0 idle, 1 loading, 2 loaded, 3 showing) is shared by the
 * load callbacks, the show path, the dialog updates and the delayed tasks, which all run on one
 * Handler. A reward earned after onSaveInstanceState, or a show that outlasts the timeout, is
 * stored under a preference key and granted in onResume.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.ironsource.mediationsdk.IronSource;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.managers.UserMgr;

import java.util.concurrent.TimeUnit;

/**
 * Gets dialog callbacks from LockedThemeDialog; onDismissed(true) is what starts showRewardedAd.
 */
public class GameSetupActivity extends FragmentActivity implements LockedThemeDialog.LockedThemeDialogCallbacks {
    /**
     * Inflated lazily by ToastRunnable and then kept, so every toast reuses this one view; it is
     * package-private so that class can reach it.
     */
    View toastView;
    private Handler handler;
    private RewardedAd rewardedAd;
    private int adFailureCount;
    private boolean themeChanged = false;
    /**
     * loadRewardedAd, the failure retry, the TTL reload, the pending show and ToastRunnable all do
     * nothing while this is true.
     */
    boolean paused=true;    // Initial value true. It only gets false in onResume

    /**
     * Two ints parsed from a clicked theme view's tag of the form "a|b"; index 1 is passed to the
     * dialog as themeID, and both are saved across recreation so a reward still applies the right
     * theme.
     */
    private int[] selectedTheme = new int[2];

    /**
     * The failure branch retries initialisation 500 ms later while the count is below 5, so at
     * most five init attempts run in a row; a success resets the count.
     */
    private MainActivity.InitAdsSDK_Callbacks sdkInitCallbacks = new MainActivity.InitAdsSDK_Callbacks() {
        @Override public void onSuccess() {
            adFailureCount = 0;
            // loadRewardedAd returns early until this is true, so it must be set before any load
            // is requested.
            adsInitialized = true;
            // Loads AdMob directly, so the trial, pause and adStatus checks in loadRewardedAd are
            // not applied here.
            loadAdmobRewarded();
        }

        @Override public void onFailure() {
            adFailureCount++;

            if (adFailureCount < 5) {
                getHandler().postDelayed(new Runnable() {
                    @Override public void run() { MainActivity.initAds(GameSetupActivity.this, sdkInitCallbacks); }
                }, 500); // 500ms
            }
        }
    };


    /**
     * An unlocked theme is applied at once; a locked one starts an ad load if needed and opens the
     * dialog, passing the current adStatus so it can show whether an ad is loading or ready.
     */
    View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            SoodexApp.getSoundMgr().playButtonClickSound();
            selectedTheme = SoodexTools.splitToInts(v.getTag().toString(), '|');

            if (ThemeMgr.canUseTheme(selectedTheme[0], selectedTheme[1]))
                applySelectedTheme();
            else {
                // Only the AdMob reference is checked here, but loadRewardedAd itself returns
                // while adStatus is not 0, so a load already running is not duplicated.
                if (rewardedAd == null) loadRewardedAd(false);

                LockedThemeDialog dialog = new LockedThemeDialog();
                Bundle dialogBundle = new Bundle();
                dialogBundle.putInt("themeID", selectedTheme[1]);
                dialogBundle.putInt("adStatus", adStatus);
                dialog.setArguments(dialogBundle);

                // The tag "css.g_LTD" is also how the load and show code later find this dialog to
                // push new adStatus values into it.
                showDialog(dialog, "css.g_LTD", true, true);
            }
        }
    };


    /**
     * themeChanged is only ever set to true here, and the back button reports it to the caller.
     */
    private void applySelectedTheme() {
        ThemeMgr.saveTheme(selectedTheme[0], selectedTheme[1]);
        highlightSelectedTheme();
        themeChanged = true;
    }


    /**
     * Maps the tag case-insensitively: "rules" gives 2, "none" gives 3, and any other non-null tag
     * gives 1; for example a tag "Rules" gives 2.
     */
    View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v.getTag() == null)
                return;

            SoodexApp.getSoundMgr().playButtonClickSound();

            int modeValue = 1;
            if (v.getTag().toString().equalsIgnoreCase("rules"))
                modeValue = 2;
            else if (v.getTag().toString().equalsIgnoreCase("none"))
                modeValue = 3;

            GameSetupMgr.setHelpMode(modeValue);
            // Mode 1 also forces the error-limit option on, both in preferences and on its toggle.
            updateModeButtons(modeValue);
        }
    };


    // ================================================================================================== Toggles
    String toggleTag = null;
    /**
     * The view tag is used as the preference key. A ToggleButton flips its checked state before
     * its click listener runs, so isChecked already holds the new value to store.
     */
    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v.getTag() == null)
                return;

            SoodexApp.getSoundMgr().playButtonClickSound();
            toggleTag = v.getTag().toString();
            boolean toggleValue = ((ToggleButton) v).isChecked();
            SoodexApp.getSpMgr().putBoolean(toggleTag, toggleValue);
        }
    };


    // ================================================================================================== ADS
    private boolean adsInitialized = false;
    /**
     * While this flag is stored, a reward is owed: it is set when the reward arrives after state
     * was saved, when the show timeout fires, or when granting fails, and it is cleared by
     * grantReward or by a dismissal with no reward.
     */
    private String pendingRewardKey = "css.g_GSA_PenRew";
    /**
     * Set by onSaveInstanceState while an ad is showing; the reward callbacks then store the
     * pending key instead of granting at once.
     */
    private boolean rewardPendingSave = false;
    private int adStatus = 0;   // 0: Not initialized / no longer used / failed to load      1: Loading        2: Loaded       3: Showing
    /**
     * Records that the player asked for an ad that was not ready, so onRewardLoaded shows it as
     * soon as a load succeeds.
     */
    private boolean showPendingAd = false;
    /**
     * Millisecond time of the last successful load, reset to 0 when a new load starts; it is only
     * used to log the ad's age when a show fails.
     */
    private long adLoadTime = 0L;
    /**
     * Counts consecutive load failures; it sets the retry delay and, once it reaches
     * AdsMgr.rewardFrequency, switches AdMob to the backfill unit. A successful load resets it to
     * 0.
     */
    private int loadAttempts = 0;

    /**
     * The full-screen callback is attached as soon as the ad arrives, so every show of this ad
     * reports dismissal and failures.
     */
    RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
        @Override public void onAdLoaded(@NonNull RewardedAd loadedAd) {
            rewardedAd = loadedAd;
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            onRewardLoaded();
        }

        @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            onRewardLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
        }
    };


    /**
     * Dismissal, show failure and a successful show each clear the AdMob reference, so every ad
     * object is shown at most once.
     */
    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            SoodexApp.logDebug("ADS_REW", "Rewarded_onAdDismissedFullScreenContent");
            // Still showing means no reward was earned, so a pending key the show timeout stored
            // is dropped.
            if (adStatus == 3) SoodexApp.getSpMgr().removeKey(pendingRewardKey);
            // The ad is not reloaded here; the next showRewardedAd finds nothing ready and starts
            // a new load.
            adStatus = 0;
            rewardedAd = null;
            SoodexApp.getSoundMgr().setStreamMuted(GameSetupActivity.this, false);
        }

        @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            rewardedAd = null;
            adStatus = 0;
            SoodexApp.getSoundMgr().setStreamMuted(GameSetupActivity.this, false);
            // Age of the failed ad in seconds, used only in the logged message.
            long adLoadTTL = (System.currentTimeMillis() - adLoadTime) / 1000;
            // A forced reload skips the adStatus check in loadRewardedAd.
            loadRewardedAd(true);
            SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:" + adLoadTTL + "\nMSG:" + adError.toString()));
        }

        @Override public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            SoodexApp.logDebug("ADS_REW", "Rewarded_onAdShowedFullScreenContent");
            // rewardPendingSave is reset because a new show has begun, and it only matters for a
            // save that happens during this show.
            adStatus = 3;
            rewardPendingSave = false;
            rewardedAd = null;

            FirebaseMgr.logEvent("sdx_rwd_theme_shown", null);
            // Cancels a timeout left from an earlier show before posting a new one, so only one is
            // ever queued.
            cancelTask(showTimeoutTask);
            // Fallback: if the ad is still marked as showing after interstitialFrequency seconds,
            // the reward is persisted for onResume. For example, a frequency of 30 gives 30000 ms.
            // A dismissal without a reward drops it again, so nothing is granted then.
            getHandler().postDelayed(showTimeoutTask, AdsMgr.interstitialFrequency * 1000);// Create fallback task
        }
    };


    /**
     * Handles the AdMob reward; the MAX listener's onUserRewarded does the same steps.
     */
    OnUserEarnedRewardListener userRewardListener = new OnUserEarnedRewardListener() {
        @Override public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // Setting 0 before dismissal means onAdDismissedFullScreenContent no longer sees 3, so
            // it does not remove the pending key this reward may have just stored.
            adStatus = 0;
            AdsMgr.recordLastShown();

            // After state was saved, the reward is only stored as the pending key, and onResume
            // grants it later.
            if (rewardPendingSave) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else
                grantReward();

            FirebaseMgr.logEvent("sdx_rwd_theme_rewarded", null);
        }
    };


    /**
     * The key is removed before the theme is applied; if any step throws, the key is set again so
     * onResume retries the grant.
     */
    private void grantReward() {
        try {
            ThemeMgr.recordThemeDate();
            SoodexApp.getSpMgr().removeKey(pendingRewardKey);
            applySelectedTheme();
            SoodexApp.logDebug("ADS_REW", "Rewarded_Given!!");
        } catch(Exception e) {
            SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
            SoodexApp.logException(e);
        }
    }


    // ================================================================================================== onCreate()
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the current screen name with crash reports.
        SoodexApp.logCrashMessage(this.getClass().getSimpleName());

        LanguageMgr.applyLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, so these window settings precede
        // inflating the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        handler = new Handler();
        hideSystemUi();
        setContentView(R.layout.activity_game_setup);

        // after recreation
        if (savedInstanceState != null) {
            // Only the pending theme choice is restored; the saved theme itself is read from
            // ThemeMgr.
            selectedTheme[0] = savedInstanceState.getInt("selectedTheme_0");
            selectedTheme[1] = savedInstanceState.getInt("selectedTheme_1");
        }

        bindClickListeners();
        refreshToggleStates();
        // An out-of-range value makes updateModeButtons read the stored mode from GameSetupMgr.
        updateModeButtons(0);         // Parametre can be anything different than 1,2,3
        highlightSelectedTheme();
        showBoardHighlight();

        // If initialisation is already done, an AdMob ad is loaded right away; otherwise
        // sdkInitCallbacks loads one once the SDK is ready.
        adsInitialized = MainActivity.isAdsInitialized();
        if (adsInitialized)
            loadAdmobRewarded();
        else {
            MainActivity.initAds(this, sdkInitCallbacks);
        }
    }


    private void bindClickListeners() {
        findViewById(R.id.gameSetup_ivBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                Intent intent = new Intent();
                // Lets the caller know whether a theme was saved while this screen was open.
                intent.putExtra("themeChanged", themeChanged);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.gameSetup_laySolution).setOnClickListener(modeClickListener);
        findViewById(R.id.gameSetup_layRules).setOnClickListener(modeClickListener);
        findViewById(R.id.gameSetup_layNone).setOnClickListener(modeClickListener);

        findViewById(R.id.gameSetup_btnTimer).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_btnErrorLimit).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_btnShowTotals).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_btnButtonDescription).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_btnHighlightRows).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_btnHighlightNumbers).setOnClickListener(toggleClickListener);
        findViewById(R.id.gameSetup_btnHighlightNotes).setOnClickListener(toggleClickListener);

        findViewById(R.id.gameSetup_btnSound).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // The toggles are redrawn from the sound manager, so the buttons show its actual
                // state rather than their own checked state.
                SoodexApp.getSoundMgr().toggleSoundEffects();
                refreshToggleStates();
            }
        });

        findViewById(R.id.gameSetup_btnMusic).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                SoodexApp.getSoundMgr().toggleMusic(1);
                refreshToggleStates();
            }
        });

        findViewById(R.id.gameSetup_layTheme_Map).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Random).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Valley).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Desert).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Glacier).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Sea).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Volcano).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Classic).setOnClickListener(themeClickListener);
        findViewById(R.id.gameSetup_layTheme_Dark).setOnClickListener(themeClickListener);
    }


    /**
     * Picks the unit id in order: the setup id, then the backfill id once loadAttempts reaches
     * AdsMgr.rewardFrequency, then the remote-config id, which overrides both when
     * isRemoteConfigOk is true. For example, with a frequency of 3 the fourth attempt after three
     * failures uses the backfill id unless remote config supplies one.
     */
    private void loadAdmobRewarded() {
        rewardedAd = null;
        AdRequest adRequest = new AdRequest.Builder().build();

        String adId = getString(R.string.ADMOB_REWARDED_ID_SETUP);

        if (loadAttempts >= AdsMgr.rewardFrequency)
            adId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID);

        try {
            if (SoodexApp.isRemoteConfigOk())
                adId = SoodexApp.getRewardedAdId(this);
        } catch(Exception e) {
            SoodexApp.logException(e);
        }

        RewardedAd.load(this, adId, adRequest, rewardedLoadCallback);
        SoodexApp.logDebug("ADS_REW", "Rewarded_Load");
    }


    /**
     * The listener is set before loadAd so its callbacks reach onRewardLoaded and
     * onRewardLoadFailed.
     */
    private void loadMaxRewarded() {
        maxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.APPLOVIN_REWARDED_ID), this);
        maxRewardedAd.setListener(maxRewardListener);
        maxRewardedAd.loadAd();
        SoodexApp.logDebug("ADS_REW", "Max Rewarded_Load");
    }


    private MaxRewardedAd maxRewardedAd;
    /**
     * Follows the AdMob flow, but onAdDisplayed is empty, so no show timeout is posted for MAX
     * ads, and a display failure reloads straight from the SDK rather than through loadRewardedAd.
     */
    MaxRewardedAdListener maxRewardListener = new MaxRewardedAdListener() {
        @Override public void onAdLoaded(MaxAd maxAd) { onRewardLoaded(); }

        @Override public void onAdDisplayed(MaxAd maxAd) { }

        @Override public void onAdHidden(MaxAd maxAd) {
            adStatus = 0;
            SoodexApp.getSoundMgr().setStreamMuted(GameSetupActivity.this, false);
        }

        @Override public void onAdClicked(MaxAd maxAd) { }

        @Override public void onRewardedVideoStarted(MaxAd maxAd) { }

        @Override public void onRewardedVideoCompleted(MaxAd maxAd) { }

        @Override public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            adStatus = 0;
            AdsMgr.recordLastShown();

            if (rewardPendingSave) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else
                grantReward();
        }

        @Override public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            onRewardLoadFailed(maxError.getCode(), maxError.getMessage());
        }

        @Override public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            adStatus = 0;
            SoodexApp.getSoundMgr().setStreamMuted(GameSetupActivity.this, false);
            maxRewardedAd.loadAd();
        }
    };


    /**
     * Checks run in order: an active trial, an SDK not yet initialised, then a paused screen or,
     * unless forced, a status other than idle. The TTL task needs forceReload because the status
     * is still 2 when it runs.
     */
    private void loadRewardedAd(boolean forceReload) {
        if (UserMgr.isTrialActive()) return;

        if (!adsInitialized) {
            SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
            return;
        }

        if (paused || (!forceReload && adStatus != 0))
            return; //Dialog on pause, Already waiting for initialization or ad loading progress

        try {
            // Status 1 is set before the load call, so clicks during loading do not start parallel
            // loads.
            adStatus = 1;
            adLoadTime = 0L;

            if (!AdsMgr.isOwnAdEnabled())
                loadAdmobRewarded();
            else
                loadMaxRewarded();
        } catch(Exception e) {
            SoodexApp.logException(e);
            return;
        }

        try {
            FirebaseMgr.logEvent("sdx_rwd_theme_request", null);
            // The dialog is found by tag and is null when it is not open.
            LockedThemeDialog dialog = (LockedThemeDialog) getSupportFragmentManager().findFragmentByTag("css.g_LTD");
            if (dialog != null) dialog.setAdStatus(adStatus);
        } catch(Exception e) {}
    }


    // ================================================================================================== Highlight
    private void refreshToggleStates() {
        ((ToggleButton) findViewById(R.id.gameSetup_btnHighlightRows)).setChecked(SoodexApp.getSpMgr().getBoolean("sp_g002", true));
        ((ToggleButton) findViewById(R.id.gameSetup_btnHighlightNumbers)).setChecked(SoodexApp.getSpMgr().getBoolean("sp_g003", true));
        ((ToggleButton) findViewById(R.id.gameSetup_btnHighlightNotes)).setChecked(SoodexApp.getSpMgr().getBoolean("sp_g004", true));
        ((ToggleButton) findViewById(R.id.gameSetup_btnTimer)).setChecked(SoodexApp.getSpMgr().getBoolean("sp19", true));
        ((ToggleButton) findViewById(R.id.gameSetup_btnErrorLimit)).setChecked(SoodexApp.getSpMgr().getBoolean("sp19a", true));
        ((ToggleButton) findViewById(R.id.gameSetup_btnShowTotals)).setChecked(SoodexApp.getSpMgr().getBoolean("sp17", false));
        ((ToggleButton) findViewById(R.id.gameSetup_btnButtonDescription)).setChecked(SoodexApp.getSpMgr().getBoolean("sp17b", true));
        ((ToggleButton) findViewById(R.id.gameSetup_btnSound)).setChecked(SoodexApp.getSoundMgr().isSoundEffectsEnabled());
        ((ToggleButton) findViewById(R.id.gameSetup_btnMusic)).setChecked(SoodexApp.getSoundMgr().isMusicEnabled());
    }


    /**
     * Builds the tag to match from ThemeMgr's state: the first value, a '|', then the second value
     * only when the first is 2, otherwise "0". For example {2, 5} gives "2|5" and {1, 7} gives
     * "1|0". Every child's frame is cleared and only the matching one gets the purple frame.
     */
    private void highlightSelectedTheme() {
        int[] themeState = ThemeMgr.getThemeState();
        String currentThemeValue = themeState[0] + "|";
        if (themeState[0] == 2) currentThemeValue += themeState[1]; else currentThemeValue += "0";

        LinearLayout themeContainer = (LinearLayout) findViewById(R.id.gameSetup_layTheme_Container);

        for (int i = 0; i < themeContainer.getChildCount(); i++) {
            View themeView = themeContainer.getChildAt(i);
            themeView.setBackground(null);

            if (themeView.getTag() != null && themeView.getTag().toString().equals(currentThemeValue)) {
                themeView.setBackgroundResource(R.drawable.frame_purple);

                // getMaxScrollAmount is derived from the view's width, so it is 0 before layout.
                // In that case, for a selection in the right half (with 9 children, 9/2 − 1 = 3,
                // so indices 4 to 8), the scroll to the right end is deferred to the first
                // pre-draw.
                if (((HorizontalScrollView) findViewById(R.id.gameSetup_svTheme)).getMaxScrollAmount() == 0 && i > ((themeContainer.getChildCount() / 2)- 1))
                    findViewById(R.id.gameSetup_svTheme)
                        .getViewTreeObserver()
                            .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override public boolean onPreDraw() {
                                        // The listener removes itself first, so the scroll happens
                                        // only once.
                                        findViewById(R.id.gameSetup_svTheme).getViewTreeObserver().removeOnPreDrawListener(this);

                                        try {
                                            ((HorizontalScrollView) findViewById(R.id.gameSetup_svTheme)).fullScroll(View.FOCUS_RIGHT);
                                        } catch (Exception e) { SoodexApp.logException(e);}

                                        return true;
                                    }
                                }
                            );
            }
        }
    }


    // ================================================================================================== CALLBACKS
    private void onRewardLoadFailed(int errorCode, String errorMessage) {
        // Both ad references are cleared and the status returns to idle, so a later show request
        // starts a fresh load.
        loadAttempts++;
        rewardedAd = null;
        maxRewardedAd = null;
        adStatus = 0;

        try {
            // No retry is scheduled while paused; a later theme click or show request starts the
            // next load.
            if (!paused) {
                LockedThemeDialog dialog = (LockedThemeDialog) getSupportFragmentManager().findFragmentByTag("css.g_LTD");
                if (dialog != null) dialog.setAdStatus(adStatus);

                // Failures after the sixth keep waiting 64 seconds; for example, attempt 3 waits
                // 2^3 = 8 s, which is 8000 ms.
                long delaySeconds = (long) Math.pow(2, Math.min(6, loadAttempts)); // 2,4,8,16,32,64 seconds
                long delayMS = TimeUnit.SECONDS.toMillis(delaySeconds);

                getHandler().postDelayed(
                        new Runnable() {@Override public void run() { loadRewardedAd(true); }},
                        delayMS
                );
            }
        } catch(Exception ignored) { }

        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdFailedToLoad Attempt #" + String.valueOf(loadAttempts) + "\nMsg: " + errorMessage);
    }


    /**
     * Resets the failure count, stamps the load time, marks the ad ready and cancels any earlier
     * TTL task before deciding what to do next.
     */
    private void onRewardLoaded() {
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdLoaded!!");
        loadAttempts = 0;
        adLoadTime = System.currentTimeMillis();
        adStatus = 2;
        cancelTask(ttlTask);

        LockedThemeDialog dialog = (LockedThemeDialog) getSupportFragmentManager().findFragmentByTag("css.g_LTD");

        try {
            if (dialog != null) {
                dialog.setAdStatus(adStatus);
                FirebaseMgr.logEvent("sdx_rwd_theme_visible", null);
            } else
                FirebaseMgr.logEvent("sdx_rwd_theme_loaded_late", null);
        } catch(Exception ignored) {}

        try {
            // If the player already asked for the ad and the screen is in front, it is shown at
            // once and no TTL task is posted.
            if (showPendingAd && !paused) {
                showPendingAd = false;
                if (dialog != null) dialog.setAdStatus(adStatus);
                SoodexApp.getSoundMgr().setStreamMuted(this, true);
                showRewardedAd();
                return;
            }
        } catch(Exception e) {
            SoodexApp.logException(e);
        }

        // After FirebaseMgr.getRewardedTtl seconds the loaded ad is dropped and reloaded; for
        // example, a TTL of 3600 gives 3,600,000 ms.
        getHandler().postDelayed(ttlTask, FirebaseMgr.getRewardedTtl() * 1000L);     // Create TTL Task
    }


    /**
     * An ad counts as ready when an AdMob object is held or the MAX ad reports isReady, and the
     * status is not already 3.
     */
    private void showRewardedAd() {
        try {
            if ((rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady())) && adStatus != 3) {
                // Status 3 is set before show, so a second call during the show is refused.
                adStatus = 3;
                SoodexApp.getSoundMgr().setStreamMuted(this, true);

                if (rewardedAd != null)
                    rewardedAd.show(this, userRewardListener);
                else
                    maxRewardedAd.showAd();

                return;
            }

            // A load in progress keeps status 1; any other status falls back to 0 before the
            // dialog is updated.
            if (adStatus != 1)
                adStatus = 0;

            LockedThemeDialog dialog = (LockedThemeDialog) getSupportFragmentManager().findFragmentByTag("css.g_LTD");
            if (dialog != null) dialog.setAdStatus(adStatus);

            // Marks the request as pending, so onRewardLoaded shows the ad when it arrives; the
            // load call is a no-op if one is already running.
            showPendingAd = true;
            loadRewardedAd(false);
        } catch(Exception e) {
            SoodexApp.logException(e);
        }
    }


    // =================================================================================================== UI Functions
    private void updateModeButtons(int modeParam) {
        // An out-of-range value is replaced by the stored help mode.
        if (modeParam < 1 || modeParam > 3)
            modeParam = GameSetupMgr.getHelpMode();

        ((TextView_Soodex) findViewById(R.id.gameSetup_tvWarning)).setText(getString(R.string.SG_modeWarningOn));
        ((TextView_Soodex) findViewById(R.id.gameSetup_tvWarning)).setTextColor(getResources().getColor(R.color.sdx_msg_warning));

        // The warning text and color are set first and only case 1 replaces them, so modes 2 and 3
        // keep the warning. The default branch also covers any stored value outside 1 to 3.
        switch(modeParam) {
            case 1: // Solution
            default:
                findViewById(R.id.gameSetup_laySolution).setBackgroundResource(R.drawable.btn_frame_purple);
                findViewById(R.id.gameSetup_layRules).setBackgroundResource(R.drawable.btn_frame_grey);
                findViewById(R.id.gameSetup_layNone).setBackgroundResource(R.drawable.btn_frame_grey);
                ((TextView_Soodex) findViewById(R.id.gameSetup_tvWarning)).setText(getString(R.string.SG_modeWarningOff));
                ((TextView_Soodex) findViewById(R.id.gameSetup_tvWarning)).setTextColor(getResources().getColor(R.color.sdx_text_common_light));
                SoodexApp.getSpMgr().putBoolean("sp19a", true);
                ((ToggleButton) findViewById(R.id.gameSetup_btnErrorLimit)).setChecked(true);
                break;
            case 2: // Rules
                findViewById(R.id.gameSetup_laySolution).setBackgroundResource(R.drawable.btn_frame_grey);
                findViewById(R.id.gameSetup_layRules).setBackgroundResource(R.drawable.btn_frame_purple);
                findViewById(R.id.gameSetup_layNone).setBackgroundResource(R.drawable.btn_frame_grey);
                break;
            case 3: // None
                findViewById(R.id.gameSetup_laySolution).setBackgroundResource(R.drawable.btn_frame_grey);
                findViewById(R.id.gameSetup_layRules).setBackgroundResource(R.drawable.btn_frame_grey);
                findViewById(R.id.gameSetup_layNone).setBackgroundResource(R.drawable.btn_frame_purple);
                break;
        }
    }


    /**
     * Hides the status and navigation bars in sticky immersive mode; it is reapplied on resume and
     * on focus gain because the bars can come back when focus is lost.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    private void showBoardHighlight() {
        findViewById(R.id.gameSetup_layBoardHighlight).setVisibility(View.VISIBLE);
    }


    public enum MsgType {
        ERROR,
        WARNING,
        NORMAL
    }


    // ================================================================================================== onSaveInstance()
    @Override protected void onSaveInstanceState(Bundle outState) {
        // Keeps the pending theme choice so a reward granted after recreation applies the theme
        // the player clicked.
        outState.putInt("selectedTheme_0", selectedTheme[0]);
        outState.putInt("selectedTheme_1", selectedTheme[1]);
        super.onSaveInstanceState(outState);
        // After this flag is set, a reward that arrives is stored as the pending key rather than
        // granted while the activity is in the background.
        if (adStatus == 3)
            rewardPendingSave = true;   //Save state is called befor active into background
    }


    // ================================================================================================== onPause()
    @Override protected void onPause() {
        super.onPause();
        // Forwards the lifecycle to IronSource as well as stopping music.
        IronSource.onPause(this);
        SoodexApp.getSoundMgr().stopMusic();
        paused = true;
    }


    // ================================================================================================== onResume()
    @Override protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        // paused is cleared before the pending reward is granted, so loads and toasts work again.
        paused = false;
        SoodexApp.getSoundMgr().playMusic(1);
        hideSystemUi();

        // Fallback mechanism
        if (SoodexApp.getSpMgr().getBoolean(pendingRewardKey, false)) {
            // grantReward removes the key, so each stored reward is granted once.
            grantReward();
            FirebaseMgr.logEvent("rwd_theme_by_workaround_error", null);
        }
    }


    // ================================================================================================== onWindowFocusChanged()
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are only hidden again when focus returns; losing focus changes nothing.
        if (hasFocus)
            hideSystemUi();
    }


    // ================================================================================================== OTHER HELPERS
    public void showDialog(DialogFragment dialog, String tag, boolean addToBackstack, boolean horizontalAnimation) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // An earlier dialog with the same tag is removed in the same transaction, so at most one
        // copy is shown.
        Fragment previousInstance = getSupportFragmentManager().findFragmentByTag(tag);

        if (previousInstance != null)
            fragmentTransaction.remove(previousInstance);

        if (horizontalAnimation)
            fragmentTransaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);

        // With a back-stack entry, Back pops the dialog and the transaction is reversed.
        if (addToBackstack) fragmentTransaction.addToBackStack(null);

        try {
            // Any exception from show, such as committing after state was saved, is ignored and no
            // dialog appears.
            dialog.show(fragmentTransaction, tag);
        } catch(Exception ignore) { }
    }


    /**
     * Creates the Handler lazily on the calling thread's looper, so delayed tasks posted before
     * onCreate still have a handler.
     */
    private Handler getHandler() {
        if (handler == null)
            handler = new Handler();

        return handler;
    }


    // ================================================================================================== onDismissed CALLBACK (LockedThemeDialog)
    @Override public void onDismissed(boolean dismissed) { if (dismissed) showRewardedAd(); }


    // ================================================================================================== Timed tasks
    Runnable showTimeoutTask = new Runnable() {
        // Stores the pending reward only if the ad is still marked as showing when the timeout
        // fires.
        public void run() {
            if (adStatus == 3)
                SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
        }
    };


    /**
     * Drops the AdMob ad that has outlived its TTL; the reload is forced because the status is
     * still 2, and it is skipped while paused.
     */
    Runnable ttlTask = new Runnable() {public void run() {
        rewardedAd = null;
        if (!paused) {
            loadRewardedAd(true);
            SoodexApp.logDebug("ADS_REW", "Rewarded TTL limit reached, reloading");
        }
    }};


    /**
     * Does nothing if no Handler was created yet, since then no task could have been posted.
     */
    private void cancelTask(Runnable taskToCancel) {
        if (handler != null)
            handler.removeCallbacks(taskToCancel);
    }


    // ================================================================================================== ATTACH BASE CONTEXT
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs after super so the activity gets the code and resources of installed split modules.
        SplitCompat.install(this);
    }
}
