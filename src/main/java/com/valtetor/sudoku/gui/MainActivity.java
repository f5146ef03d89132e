/*
 * Hosts the game's front screens (splash, main menu and daily-challenge map fragments) and
 * connects them to ads, consent, Google sign-in, billing and server sync. onCreate sets up
 * Firebase, the ad SDKs, stored-data migrations and the first fragment. onResume retries sign-in,
 * pending syncs and interstitial preloading. onPause stops music and the sync animation. Server
 * work runs as tagged task fragments queued through addTaskFragment; each reports back through
 * onTaskResult, which drives the sync indicator and queues follow-up tasks. Interstitials are
 * preloaded into fields whose state code gates reloads, and showInterstitialAd parks an intent
 * that resumePendingAction starts once the ad flow ends.
 */
package com.valtetor.sudoku.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.adcolony.sdk.AdColonyAppOptions;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.FacebookSdk;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku.tasks.TF_mapsCache;
import com.valtetor.sudoku.tasks.TF_masterLevelsCache;
import com.valtetor.sudoku.tasks.TF_ownAdsCache;
import com.valtetor.sudoku.tasks.TF_ws;
import com.valtetor.sudoku.tasks.TF_wsDeleteAccount;
import com.valtetor.sudoku.tasks.TF_wsHandShake;
import com.valtetor.sudoku.tasks.TF_wsNewPurchase;
import com.valtetor.sudoku.tasks.TF_wsSyncCoins;
import com.valtetor.sudoku.tasks.TF_wsSyncDCProgress;
import com.valtetor.sudoku.tasks.TF_wsSyncGameProgress;
import com.valtetor.sudoku.tasks.TF_wsSyncUser;
import com.valtetor.sudoku.utils.ConsentMgr;
import com.valtetor.sudoku.utils.billing.BillingManager;
import com.valtetor.sudoku.utils.notification.NotiMgr;
import com.unity.pk.z;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements TF_ws.TaskCallbacks so task fragments report progress, cancellation and results here.
 * Implements GameModeDialogCallbacks so a closed game-mode dialog updates the main fragment.
 */
public class MainActivity extends FragmentActivity implements TF_ws.TaskCallbacks, GameModeDialog.GameModeDialogCallbacks {
    /**
     * Most recently created instance, cleared in onDestroy. It is static so initAds and callbacks
     * can reach a live activity. requestConsent also sets it, and the leaderboard callback sets it
     * when it finds it null.
     */
    private static Context currentActivity;
    /**
     * Counts consecutive failed ad SDK initializations across all instances. onSuccess resets it
     * to 0, and onFailure retries only while the count is below 5, so at most five attempts run in
     * a row.
     */
    private static int initRetryCount;
    /**
     * Set true by either SDK's initialization callback; loadInterstitialAd does nothing until
     * then.
     */
    private static boolean adsInitialized;
    /**
     * Request code for the interactive Google sign-in activity, matched in onActivityResult.
     */
    public static int signInRequestCode = 9001;
    private View toastView;
    private View loadingLayout;
    private InterstitialAd interstitialAd;
    private MaxInterstitialAd maxInterstitialAd;
    private AnimationDrawable syncAnimation;
    private GoogleSignInClient signInClient;
    /**
     * Notification type from the launch intent, -1 when there is none. DAILY opens the
     * daily-challenge map right after the main fragment is shown, and then the value is reset to
     * -1.
     */
    private int notificationType = -1;
    private Handler handler;
    /**
     * Intent parked by showInterstitialAd and started by resumePendingAction.
     */
    private Intent pendingIntent;
    private String message = "";
    /**
     * signInPending defers interactive sign-in while the splash fragment is present. signInFailed
     * stops further silent sign-in attempts. shouldSyncUser and achievementsSynced make onSignedIn
     * run the user sync and the score/achievement load once per session. isPaused blocks
     * fragments, tasks and toasts between onPause and onResume.
     */
    private boolean dialogShown = false,
            quotaDialogShown = false,
            syncIndicatorVisible = false,
            newVersionPending = false,
            signInPending = false,
            isPaused = false,
            achievementsSynced = false,
            signInFailed = false,
            hasPendingSync = false,
            signInEnabled = true,
            shouldSyncUser = true,
            handshakeDone = false;
    private PlayersClient playersClient;
    private FirebaseRemoteConfig remoteConfig;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    private InstallReferrerClient installReferrerClient;
    /**
     * Language saved at create or last resume; checkLanguageChange compares it with the stored
     * choice.
     */
    private String languageCode;
    // Tags of the task fragments added and not yet ended: an add is found by tag only once its
    // transaction has run, so two callers in one pass would otherwise both add one.
    private final HashSet<String> taskTags = new HashSet<>();
    /**
     * Handles the ad SDK init result. Success resets the retry count and preloads an interstitial
     * when ads are enabled. Failure schedules initAds again after 500 ms.
     */
    InitAdsSDK_Callbacks initAdsCallbacks = new InitAdsSDK_Callbacks() {
        @Override
        public void onSuccess() {
            initRetryCount = 0;
            if (AdsMgr.isEnabled()) loadInterstitialAd();
        }

        @Override
        public void onFailure() {
            // Example: the fifth straight failure makes the count 5, so no retry is posted. A
            // success in between sets the count back to 0.
            initRetryCount++;
            if (initRetryCount < 5)
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initAds(MainActivity.this, initAdsCallbacks);
                    }
                }, 500);
        }
    };
    /**
     * interstitialState is 0 when no ad is loading or held, 1 while a load is in flight, and 2
     * once an ad is loaded. The two attempt counters count consecutive load failures per network;
     * they drive the retry backoff and the own-ad fallback in showInterstitialAd.
     */
    private int interstitialLoadAttempts = 0, maxLoadAttempts, interstitialState = 0;
    /**
     * Start time of the last load or load success. With interstitialState it lets
     * loadInterstitialAd skip a reload for 2 minutes while loading and 5 minutes while loaded.
     */
    private long lastInterstitialLoadTime = 0;
    /**
     * Launches the in-house interstitial activity. Whatever that activity returns, the ad is
     * recorded as shown, the state is reset and the parked intent is started.
     */
    ActivityResultLauncher ownAdLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    AdsMgr.recordLastShown();
                    interstitialState = 0;
                    interstitialAd = null;
                    SoodexApp.logDebug("ADS_INT", "OwnInterstitial_Dismissed.");
                    resumePendingAction();
                }
            });
    /**
     * AdMob full-screen callbacks. Dismissal and show failure both unmute the sound muted before
     * show and call resumePendingAction; a shown ad waits for its dismissal.
     */
    FullScreenContentCallback interstitialCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            interstitialState = 0;
            interstitialAd = null;
            SoodexApp.getSoundMgr().setStreamMuted(MainActivity.this, false);
            SoodexApp.logDebug("ADS_INT", "Interstitial_Dismissed.");
            // resumePendingAction starts the parked intent once, because it moves the game status
            // to started and a second call then finds neither destroyed nor requested.
            resumePendingAction();
            AdsMgr.recordLastShown();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;
            interstitialState = 0;
            FirebaseMgr.logEvent("main_ad_int_show_failed", null);
            SoodexApp.getSoundMgr().setStreamMuted(MainActivity.this, false);
            // Reloads right away so a later request finds an ad; the load still passes every gate
            // in loadInterstitialAd.
            loadInterstitialAd();
            SoodexApp.logDebug("ADS_INT", "Interstitial_Failed_to_show.");
            SoodexApp.logException(new Exception(adError.getMessage()));
            resumePendingAction();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // The field is dropped as soon as the ad is shown, so the same ad object is never
            // shown twice; the next load fills it again.
            interstitialAd = null;
            interstitialState = 0;
            UserMgr.setLastAdNetwork(2);
            UserMgr.trackInterstitialShown();
            SoodexApp.logDebug("ADS_INT", "Interstitial_shown");
            AdsMgr.recordLastShown();
            FirebaseMgr.logEvent("main_ad_int_show_ok", null);
        }
    };
    /**
     * AppLovin MAX listener. Unlike the AdMob path, a loaded ad stays in maxInterstitialAd
     * whatever the game status is; the status only changes which event is logged.
     */
    MaxAdListener maxAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            lastInterstitialLoadTime = System.currentTimeMillis();
            maxLoadAttempts = 0;
            interstitialState = 2;
            SoodexApp.logDebug("ADS_INT", "MaxInterstitial_onAdLoaded");
            if (SoodexApp.getGameActivityStatus() != SoodexApp.GameActivityStatus.destroyed) {
                FirebaseMgr.logEvent("main_ad_intmax_load_ok_late", null);
            } else {
                FirebaseMgr.logEvent("main_ad_intmax_load_ok", null);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            SoodexApp.logDebug("ADS_INT", "Max Interstitial_shown");
        }

        // Hidden means the ad closed: the ad is cleared, sound is unmuted, the parked intent is
        // started and the showing is recorded.
        @Override
        public void onAdHidden(MaxAd ad) {
            maxInterstitialAd = null;
            interstitialState = 0;
            lastInterstitialLoadTime = 0;
            SoodexApp.getSoundMgr().setStreamMuted(MainActivity.this, false);
            resumePendingAction();
            UserMgr.trackInterstitialShown();
            AdsMgr.recordLastShown();
            FirebaseMgr.logEvent("main_ad_intmax_show_ok", null);
            SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdHidden");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            maxInterstitialAd = null;
            interstitialState = 0;
            lastInterstitialLoadTime = 0;
            maxLoadAttempts++;
            SoodexApp.logDebug("ADS_INT", "Max Interstitial failed: " + error.getMessage());
            interstitialState = 0;
            lastInterstitialLoadTime = System.currentTimeMillis();
            // Retries stop once the count reaches the remote maximum; the counter resets only on a
            // successful load.
            if (maxLoadAttempts >= FirebaseMgr.getMaxAdLoadAttempts()) return;
            if (!isPaused) {
                // The backoff doubles with each failure and is capped at 2^6 seconds. Attempt 1
                // waits 2 s, attempt 3 waits 8 s, and attempt 6 or later waits 64 s. No retry is
                // posted while paused; onResume starts a fresh load instead.
                long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, maxLoadAttempts)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMaxInterstitial();
                    }
                }, retryDelay);
            }
            FirebaseMgr.logEvent("main_ad_intmax_load_fail_" + error.getCode(), null);
            SoodexApp.logDebug("ADS_INT", "MaxInterstitial_onAdFailedToLoad" + "\nAttempts: " + String.valueOf(maxLoadAttempts) + "\n Msg: " + error.getMessage());
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdClicked");
        }

        // A failed display unmutes, reloads through the usual gates and still starts the parked
        // intent, so the user is not left waiting.
        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError e) {
            maxInterstitialAd = null;
            interstitialState = 0;
            lastInterstitialLoadTime = 0;
            SoodexApp.getSoundMgr().setStreamMuted(MainActivity.this, false);
            FirebaseMgr.logEvent("main_ad_intmax_show_fail", null);
            loadInterstitialAd();
            SoodexApp.logDebug("ADS_INT", "MaxInterstitial_Failed_to_show.");
            SoodexApp.logException(new Exception(e.getMessage()));
            resumePendingAction();
        }
    };

    /**
     * Initializes the ad SDK chosen by AdsMgr.isOwnAdEnabled: AdMob when it is false, AppLovin MAX
     * when it is true. Consent settings are pushed to the mediated networks first, so they apply
     * before any load. The context is the live activity if there is one, else the application
     * context, and only then the argument. Only the SDK callbacks report success; onFailure comes
     * from an exception while starting initialization or from having no context.
     */
    public static void initAds(Context context, InitAdsSDK_Callbacks initAdsCallbacks) {
        if (currentActivity != null) context = currentActivity;
        else if (SoodexApp.getAppContext() != null) context = SoodexApp.getAppContext();
        if (context != null) {
            try {
                applyConsentSettings(context);
                if (!AdsMgr.isOwnAdEnabled()) {
                    // Ad unit ids are loaded before AdMob starts, so the first interstitial load
                    // can read them.
                    SoodexApp.loadAdIds();
                    MobileAds.initialize(SoodexApp.getAppContext(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            adsInitialized = true;
                            AdsMgr.initialize();
                            initAdsCallbacks.onSuccess();
                            SoodexApp.logDebug("ADS", "ADMOB initilized!");
                        }
                    });
                } else {
                    // MAX must be set as mediation provider before initializeSdk is called.
                    AppLovinSdk.getInstance(context).setMediationProvider("max");
                    AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                            // AppLovin SDK is initialized, start loading ads
                            adsInitialized = true;
                            AdsMgr.initialize();
                            // Carries the app's mute setting over to AppLovin ads.
                            if (SoodexApp.getSoundMgr().isMuted()) {
                                AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(SoodexApp.getAppContext());
                                appLovinSdk.getSettings().setMuted(true);
                            }
                            SoodexApp.logDebug("ADS", "APPLOVIN MAX initilized!");
                            initAdsCallbacks.onSuccess();
                        }

                    });
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
                if (initAdsCallbacks != null) initAdsCallbacks.onFailure();
            }
        } else if (initAdsCallbacks != null) initAdsCallbacks.onFailure();
    }

    /**
     * Initializes Firebase and tags analytics with the server user id when one exists (id above
     * 0). It then fetches remote config and stores the FCM token. Both requests complete
     * asynchronously. An exception from the synchronous part is reported and not thrown, so
     * onCreate keeps going.
     */
    private void initFirebase() {
        try {
            FirebaseApp.initializeApp(this);
            if (UserMgr.getUserId() > 0) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.setUserId(String.valueOf(UserMgr.getUserId()));
            }
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // The XML defaults apply until a fetch succeeds.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // The argument is the minimum fetch interval in seconds; 43200 s is 12 hours, and
            // within that window cached values are served. The listener is bound to this activity,
            // so the Tasks API drops it when the activity stops.
            remoteConfig.fetch(43200L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task != null && task.isSuccessful()) {
                        remoteConfig.activate();
                        // The second flag of the result requests the rc_newTotalLevel toast; an
                        // array of length 1 or less shows none.
                        boolean[] remoteConfigResult = FirebaseMgr.applyRemoteConfig(remoteConfig);
                        if (remoteConfigResult.length > 1 && remoteConfigResult[1]) {
                            showToast(MainActivity.MsgType.NORMAL, getString(R.string.rc_newTotalLevel));
                        }
                        FirebaseMgr.onRemoteConfigApplied();
                        // Redraws fragments with the new values, and this also attempts an
                        // interstitial load.
                        refreshFragments();
                    }
                }
            });
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // "null" is logged when the token request fails, and the stored token
                            // is left unchanged.
                            String instanceToken = "null";
                            if (task.isSuccessful()) {
                                instanceToken = task.getResult();
                                UserMgr.setFcmToken(instanceToken);
                            }
                            SoodexApp.logDebug("FCM_InstanceTokenID", instanceToken);
                        }
                    });
        } catch (Exception e) {
            SoodexApp.reportException(e, "MainActivity->initFirebase()");
        }
    }

    /**
     * A tap on the loading overlay hides it 4 seconds later, so a stuck overlay can be dismissed.
     * Each tap posts its own delayed hide, which also resets the tag to 0.
     */
    private void initLoadingOverlay() {
        loadingLayout = findViewById(R.id.mainActivity_layLoading);
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(v.getTag().toString()) == 0) {
                    v.setTag(1);
                }
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingLayout.setVisibility(View.GONE);
                            loadingLayout.setTag(0);
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }

                    }
                }, 4000);
            }
        });
    }

    /**
     * Pushes the stored consent choice to AdColony, AppLovin, Vungle, IronSource and Unity Ads. An
     * expired consent first removes both stored keys, so the choice falls back to the default of
     * 3. Exceptions are logged and leave the earlier settings in place.
     */
    private static void applyConsentSettings(Context context) {
        if (context != null) {
            try {
                if (ConsentMgr.isConsentExpired(context)) {
                    SoodexApp.getSpMgr().removeKey("sp_cg014");
                    SoodexApp.getSpMgr().removeKey("sp_cg015");
                }
                // Values 2 and 99 opt out of every network. Any other value, including the default
                // 3, runs ConsentMgr.applyConsent and opts in.
                int adConfiguration = SoodexApp.getSpMgr().getInt("sp_cg015", 3);
                if (adConfiguration != 2 && adConfiguration != 99) {
                    ConsentMgr.applyConsent(context);
                    long lastConsentTime = 0;
                    try {
                        // The consent time is read inside a guard: a key holding the wrong type is
                        // deleted and treated as 0.
                        lastConsentTime = SoodexApp.getSpMgr().getLong("sp_cg014", 0);
                    } catch (Exception e) {
                        SoodexApp.getSpMgr().removeKey("sp_cg014");
                    }
                    // With no stored consent time, AdColony is told GDPR does not apply. With a
                    // stored time, GDPR applies and consent is given.
                    if (lastConsentTime == 0) {
                        AdColonyAppOptions adColonyAppOptions = AdColonyMediationAdapter.getAppOptions();
                        adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", false);
                    } else {
                        AdColonyAppOptions adColonyAppOptions = AdColonyMediationAdapter.getAppOptions();
                        adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", true);
                        adColonyAppOptions.setPrivacyConsentString("GDPR", "1");
                    }
                    AppLovinPrivacySettings.setHasUserConsent(true, context);
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    IronSource.setConsent(true);
                    MetaData metaData = new MetaData(context);
                    metaData.set("gdpr.consent", true);
                    metaData.commit();
                } else {
                    AdColonyAppOptions adColonyAppOptions = AdColonyMediationAdapter.getAppOptions();
                    adColonyAppOptions.setPrivacyFrameworkRequired("GDPR", true);
                    adColonyAppOptions.setPrivacyConsentString("GDPR", "0");
                    AppLovinPrivacySettings.setHasUserConsent(false, context);
                    IronSource.setConsent(false);
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    MetaData metaData = new MetaData(context);
                    metaData.set("gdpr.consent", false);
                    metaData.commit();
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Starts an interstitial load unless a gate blocks it: a trial or pro user, a recent load or
     * held ad, ads disabled, too few games played, or an SDK that is not ready yet. Example: state
     * 1 started 90 s ago returns, but 150 s ago it reloads. State 2 loaded 4 minutes ago returns,
     * but 6 minutes ago it loads again. The network follows the same flag that initAds uses.
     */
    private void loadInterstitialAd() {
        if (UserMgr.isTrialActive() || UserMgr.isPro()) {
            return;
        }
        if ((interstitialState == 1 && (System.currentTimeMillis() - lastInterstitialLoadTime < TimeUnit.MINUTES.toMillis(2)))
                || (interstitialState == 2 && (System.currentTimeMillis() - lastInterstitialLoadTime < TimeUnit.MINUTES.toMillis(5)))) {
            return;
        }
        if (!AdsMgr.isEnabled()) {
            return;
        }
        // Below the remote minimum number of games no ad is requested; -1 is passed through to
        // UserStatsMgr as given.
        if (UserStatsMgr.getBestPlayStreak(-1) < FirebaseMgr.getMinGamesForAds()) {
            return;
        }
        if (!adsInitialized) {
            SoodexApp.logDebug("ADS_INT", "loadInterstitialAd: Ads provider not initialized yet..");
            return;
        }
        if (!AdsMgr.isOwnAdEnabled()) {
            loadAdmobInterstitial();
        } else {
            loadMaxInterstitial();
        }
    }

    /**
     * Handles a signed-in Google account. It stores the account, submits a leftover score, and
     * asks for the current player to bind the local profile. The leaderboard and achievement work
     * runs before the player answer arrives. achievementsSynced guards it, and the answer sets
     * that flag true, so it runs once per session until resetSession or setSignInEnabled(true)
     * clears it.
     */
    private void onSignedIn(@NonNull GoogleSignInAccount googleSignInAccount) {
        SoodexApp.setSignInAccount(googleSignInAccount);
        // Submit Lost Scores
        try {
            // A score saved under these two keys is submitted once and then both keys are removed;
            // nothing is sent unless both are present and the score is above 0.
            int lostScore = SoodexApp.getSpMgr().getInt("sp_usl002", 0);
            String leaderboardID = SoodexApp.getSpMgr().getString("sp_usl001", null);
            if (lostScore > 0 && leaderboardID != null) {
                Games.getLeaderboardsClient(this, googleSignInAccount).submitScore(leaderboardID, lostScore);
                SoodexApp.getSpMgr().removeKey("sp_usl002");
                SoodexApp.getSpMgr().removeKey("sp_usl001");
            }
        } catch (Exception e) {
            SoodexApp.reportException(e, "onConnected");
        }
        playersClient = Games.getPlayersClient(this, googleSignInAccount);
        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                if (task != null && task.isSuccessful()) {
                    UserMgr.saveProfileKey(task.getResult().getPlayerId());
                    // The signed-in player owns the local data (another player's is wiped), and
                    // the name is kept with that profile.
                    UserMgr.switchProfile(task.getResult().getPlayerId());
                    UserMgr.saveNickname(task.getResult().getDisplayName());
                    syncPurchases();
                } else {
                    // A failed player lookup counts as a failed sign-in: the preference is turned
                    // off, the account is dropped and fragments are redrawn. trySilentSignIn will
                    // not retry until signInFailed is reset.
                    MainActivity.this.showToast(MsgType.ERROR, getString(R.string.errmsg_fetching_profile));
                    signInFailed = true;
                    SoodexApp.initSpMgr(currentActivity).putBoolean("sp_cg005", false);
                    SoodexApp.setSignInAccount(null);
                    refreshFragments();
                }
                // The user sync runs on success and on failure, unless a handshake has already
                // cleared shouldSyncUser (onTaskResult code 100).
                if (shouldSyncUser) syncUser();
                achievementsSynced = true;
            }
        });
        if (!achievementsSynced) {
            submitAllLeaderboardScores();
            AchievementMgr achievementMgr = new AchievementMgr(this);
            achievementMgr.loadAchievements(Games.getAchievementsClient(this, googleSignInAccount));
        }
    }

    /**
     * Returns to a signed-out state. The sync and achievement flags are re-armed, player data is
     * cleared and pro status is dropped before fragments redraw.
     */
    private void resetSession() {
        shouldSyncUser = true;
        achievementsSynced = false;
        UserMgr.clearPlayer();
        SoodexApp.setPro(false);
        refreshFragments();
    }

    /**
     * Starts the parked intent only when the game status is destroyed or requested, then sets it
     * to started. This way, when two ad callbacks both end here, the second starts nothing. A null
     * intent is logged as an exception instead.
     */
    private void resumePendingAction() {
        if (SoodexApp.getGameActivityStatus() == SoodexApp.GameActivityStatus.destroyed || SoodexApp.getGameActivityStatus() == SoodexApp.GameActivityStatus.requested) {
            if (pendingIntent != null) {
                startActivity(pendingIntent);
                SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.started);
            } else {
                SoodexApp.logException(new NullPointerException("resumePendingAction(): mIntent Null"));
            }

        }
    }

    /**
     * Marks the app ready before touching the SDK, so readiness holds even if the Facebook calls
     * throw. One flag turns both automatic event logging and advertiser id collection on or off.
     */
    private void setFacebookTracking(boolean setAutoLogging) {
        SoodexApp.setReady(true);
        try {
            FacebookSdk.setAutoLogAppEventsEnabled(setAutoLogging);
            FacebookSdk.setAdvertiserIDCollectionEnabled(setAutoLogging);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * The second button opens the store listing and closes the app; the first button only closes
     * the dialog. Without network a toast is shown and the dialog stays open. dialogShown is set
     * once a dialog is created.
     */
    private void showNewVersionDialog() {
        final Dialog dialog = SoodexApp.createTwoButtonDialog(this);
        if (dialog != null) {
            dialogShown = true;
            ((TextView_Soodex) dialog.findViewById(R.id.dialog2b_tvTitle)).setText(getString(R.string.NV_title));
            ((TextView_Soodex) dialog.findViewById(R.id.dialog2b_description)).setText(getString(R.string.NV_description));
            ((Button_Soodex) dialog.findViewById(R.id.dialog2b_btn2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    if (SoodexApp.isNetworkConnected()) {
                        Intent goToStore = null;
                        try {
                            // The market scheme needs the store app. If starting it throws, the
                            // same intent is retried with the web URL. If both fail, the dialog
                            // closes and the app keeps running.
                            goToStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackageName()));
                            goToStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplication().startActivity(goToStore);
                        } catch (Exception e) {
                            // google play app is not installed, use browser
                            try {
                                goToStore.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackageName()));
                                getApplication().startActivity(goToStore);
                            } catch (Exception e2) {
                                dialog.dismiss();
                                return;
                            }
                        }
                        dialog.dismiss();
                        MainActivity.this.finishApp();
                    } else
                        Toast.makeText(MainActivity.this, R.string.errmsg_NoInternet, Toast.LENGTH_LONG).show();
                }
            });
            ((Button_Soodex) dialog.findViewById(R.id.dialog2b_btn1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Slides the sync icon in, or slides it out for results 0 and 1. Any other result leaves the
     * icon visible and only sets syncIndicatorVisible. Each step returns quietly if the activity
     * is finishing or an animation fails to load.
     */
    private void animateSyncIcon(boolean slideIn, int result) {
        if (this.isFinishing()) {
            return;
        }
        try {
            Animation slide;
            ImageView ivSync = findViewById(R.id.main_ivSync);
            int visibility = View.VISIBLE;
            if (slideIn) {
                try {
                    slide = AnimationUtils.loadAnimation(this, R.anim.ani_right_in);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return;
                }
            } else {
                try {
                    if (result == 1 || result == 0) {
                        slide = AnimationUtils.loadAnimation(this, R.anim.ani_right_out);
                        visibility = View.INVISIBLE;
                    } else {
                        slide = null;
                        if (!this.isFinishing() && ivSync != null && ivSync.getVisibility() == View.VISIBLE) {
                            this.syncIndicatorVisible = true;
                        }
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return;
                }
            }
            if (slide != null && !this.isFinishing() && ivSync != null) {
                try {
                    ivSync.startAnimation(slide);
                    ivSync.setVisibility(visibility);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Clears the billing flag before finishing, so the next onCreate starts on the splash
     * fragment.
     */
    final void finishApp() {
        SoodexApp.setBillingFlag(false);
        this.finish();
    }

    /**
     * Skips if sign-in already failed or an account is held. It goes on only when the stored
     * preference (default true) equals signInEnabled; otherwise it just runs the user sync. On
     * silent failure, interactive sign-in starts at once, unless the splash fragment is present;
     * then signInPending defers it to openScreen(0).
     */
    private void trySilentSignIn() {
        if (signInFailed || SoodexApp.getSignInAccount() != null) return;
        if (signInEnabled == SoodexApp.initSpMgr(this).getBoolean("sp_cg005", true)) {
            signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task != null && task.isSuccessful()) {
                        SoodexApp.logDebug("GoogleSignIn", "Successful");
                        onSignedIn(task.getResult());
                    } else {
                        SoodexApp.logDebug("GoogleSignIn", "Failed with exception:" + task.getException() + "\n:4:4 cambiar debug.keystore");
                        Fragment splash = getSupportFragmentManager().findFragmentByTag("css.g_SF");
                        if (splash != null) signInPending = true;
                        else startSignInIntent();
                    }
                }
            });
        } else syncUser();
    }

    /**
     * Forgets the account locally without calling Google. The preference is turned off so
     * trySilentSignIn skips, then session state is reset.
     */
    private void signOutLocally() {
        SoodexApp.initSpMgr(currentActivity).putBoolean("sp_cg005", false);
        SoodexApp.setSignInAccount(null);
        resetSession();
    }

    /**
     * The result comes back in onActivityResult under signInRequestCode.
     */
    private void startSignInIntent() {
        signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        startActivityForResult(signInClient.getSignInIntent(), signInRequestCode);
    }

    /**
     * Queues the purchase sync only when there is purchase data to send; the fixed tag keeps it to
     * one at a time.
     */
    private void syncPurchases() {
        TF_wsNewPurchase syncNewPurchase = new TF_wsNewPurchase();
        if (syncNewPurchase.hasPurchaseData()) addTaskFragment(syncNewPurchase, "TFwsNP");
    }

    /**
     * Reconciles one difficulty's local record with its all-time public leaderboard score.
     * Example: local 1200 against remote 900 submits 1200; local 900 against remote 1200 raises
     * the local record to 1200; equal scores do nothing. If the remote score cannot be read it
     * counts as 0, so any positive local record is submitted. Nothing happens without a
     * leaderboard id and a signed-in account.
     */
    private void submitLeaderboardScore(final int difficulty) {
        if (currentActivity != null) {
            // Scores under either of these two player tags are compared but never submitted.
            boolean realSubmission = !"g00000000000000000001".equals(UserMgr.getPlayerTag()) && !"g00000000000000000002".equals(UserMgr.getPlayerTag());
            String leaderboard_id = LevelMgr.getLeaderboardName(currentActivity, difficulty);
            final int newScore = UserMgr.getDifficultyRecord(difficulty);
            if (leaderboard_id != null && SoodexApp.getSignInAccount() != null) {
                try {
                    Games.getLeaderboardsClient(currentActivity, SoodexApp.getSignInAccount())
                            .loadCurrentPlayerLeaderboardScore(leaderboard_id, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                            .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                                @Override
                                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                                    int hiScore = 0;
                                    if (task.isSuccessful()) try {
                                        if (currentActivity == null) {
                                            currentActivity = MainActivity.this;
                                        }
                                        try {
                                            hiScore = (int) task.getResult().get().getRawScore();
                                        } catch (Exception e) {
                                        }
                                        if (newScore > hiScore) {
                                            if (realSubmission)
                                                Games.getLeaderboardsClient(currentActivity, SoodexApp.getSignInAccount())
                                                        .submitScore(leaderboard_id, newScore);
                                            SoodexApp.logDebug("GS_LEADERBOARDS", "Update score to leaderboard: " + leaderboard_id + " Score:" + newScore);
                                        } else {
                                            if (newScore < hiScore) {
                                                UserMgr.updateDifficultyRecord(difficulty, hiScore);
                                            }
                                        }
                                    } catch (Exception e) {
                                        SoodexApp.logException(e);
                                    }
                                    else {
                                        if (task.getException() != null && task.getException().getMessage() != null) {
                                            // This no-data network error is ignored silently. Any
                                            // other failure that has a message is reported and
                                            // shown as a toast.
                                            if (!task.getException().getMessage().equals("26504: NETWORK_ERROR_NO_DATA")) {
                                                SoodexApp.reportException(task.getException(), "Leaderboards");
                                                showToast(MsgType.ERROR, String.format(getString(R.string.errmsg_leaderboard_failed), getString(R.string.errmsg_network_error)));
                                            }
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        }
    }

    /**
     * With progress true, slides the icon in and starts the animated sync drawable. With progress
     * false it acts only when that animation exists: it stops it, shows the ok or error icon with
     * a toast of the message, and slides the icon out 1.5 s later. After onPause has cleared the
     * animation, a finishing task shows neither icon nor toast.
     */
    private void updateSyncIndicator(boolean progress, int result, String message) {
        ImageView ivSync = findViewById(R.id.main_ivSync);
        if (progress) {
            try {
                animateSyncIcon(true, 0);
                ivSync.setImageDrawable(getResources().getDrawable(R.drawable.ani_sync));
                syncAnimation = (AnimationDrawable) ivSync.getDrawable();
                syncAnimation.start();
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        } else {
            if (syncAnimation != null) {
                try {
                    syncAnimation.stop();
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
                if (result == 1) {
                    ivSync.setImageResource(R.drawable.ic_sync_ok);
                    showToast(MsgType.NORMAL, message);
                } else {
                    ivSync.setImageResource(R.drawable.ic_sync_error);
                    showToast(MsgType.ERROR, message);
                }
                try {
                    getHandler().postDelayed(new SyncAniHandler(result), 1500);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }

            }
        }
    }

    /**
     * Asks the level map to reload when at least 480 minutes separate the session time from the
     * time stored under sp5. A session time with nothing stored also counts. Example: 30,000,000
     * ms apart is 500 minutes, which triggers a reload. If the map fragment is not attached, sp7
     * is set to true instead.
     */
    private void checkLevelsRefresh() {
        long systemTime = SoodexApp.getSessionData();
        long registeredAt = SoodexApp.initSpMgr(this).getLong("sp5", 0);
        long interval = systemTime - registeredAt;
        long minutes = interval / 60000;
        if (registeredAt == 0 && systemTime > 0) minutes = 480;
        if (minutes >= 480) {
            MapLevelsFragment mapLF = (MapLevelsFragment) getSupportFragmentManager().findFragmentByTag("css.g_MLF");
            if (mapLF != null) {
                mapLF.reloadPage(true);
            } else SoodexApp.initSpMgr(this).putBoolean("sp7", true);
        }
    }

    /**
     * Tries an interstitial load, then redraws whichever of the main fragment, setup-game dialog
     * and daily-challenge map have views. The daily map reloads only outside archive mode, and
     * only when a new DailyChallengeMgr reports a later day than the map holds. The UI part is
     * posted with runOnUiThread, so callbacks on other threads can call this.
     */
    private void refreshFragments() {
        try {
            loadInterstitialAd();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainFragment mainF = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
                        if (mainF != null && mainF.getView() != null) mainF.refreshUi();
                        SetupGameDialog setupGame = (SetupGameDialog) getSupportFragmentManager().findFragmentByTag("css.g_SGD");
                        if (setupGame != null && setupGame.getView() != null) setupGame.refreshViews();
                        DailyChallengeMapLevelsFragment DC_mapLF = (DailyChallengeMapLevelsFragment) getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
                        if (DC_mapLF != null && DC_mapLF.getView() != null) {
                            if (!DC_mapLF.getChallengeMgr().isArchiveMode()) {
                                DailyChallengeMgr DCMgr = new DailyChallengeMgr(MainActivity.this);
                                if (DCMgr.getDay() > DC_mapLF.getChallengeMgr().getDay())
                                    DC_mapLF.loadMap(false);
                            }
                        }
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Reads the Play install referrer once per install; sp_insref001 is set only after an OK
     * response is parsed. utm_source and utm_medium values form one analytics event name. Example:
     * utm_source=sdx_news-letter&utm_medium=email stores sp_ref001 and strips the sdx_ prefix.
     * news-letter then becomes news_letter, is cut to 10 characters (news_lette), and the event
     * fo_news_lette_email is logged.
     */
    private void readInstallReferrer() {
        if (SoodexApp.getSpMgr().getBoolean("sp_insref001", false) == false) {
            try {
                installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                installReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    if (MainActivity.this.installReferrerClient != null) {
                                        ReferrerDetails response = installReferrerClient.getInstallReferrer();
                                        SoodexApp.logDebug("css.g_MA_referrer", response.getInstallReferrer().toString());
                                        String referrer = "fo";
                                        String[] items = response.getInstallReferrer().split("&");
                                        for (String item : items) {
                                            String value = null;
                                            if (item.contains("utm_source=")) {
                                                value = item.replace("utm_source=", "");
                                                if (value.startsWith("sdx")) {
                                                    SoodexApp.getSpMgr().putBoolean("sp_ref001", true);
                                                    value = value.replace("sdx_", "");
                                                }
                                            } else if (item.contains("utm_medium=")) {
                                                value = item.replace("utm_medium=", "");
                                            }
                                            if (value != null && value.length() > 0) {
                                                value = value.replace("-", "_");
                                                value = value.replace("%20", "_");
                                                value = value.replace(")", "");
                                                value = value.replace("(", "");
                                                if (value.length() > 10) value = value.substring(0, 10);
                                                referrer = referrer + "_" + value;
                                            }
                                        }
                                        SoodexApp.getSpMgr().putBoolean("sp_insref001", true);
                                        // The prefix alone has length 2, so an event is logged
                                        // only if at least one value was appended.
                                        if (referrer != null && referrer.length() > 2)
                                            FirebaseMgr.logEvent(referrer, null);
                                    }
                                } catch (Exception e) {
                                    SoodexApp.logException(e);
                                } finally {
                                    try {
                                        if (MainActivity.this.installReferrerClient != null) {
                                            // After an OK response the connection is closed
                                            // whether parsing succeeded or not.
                                            installReferrerClient.endConnection();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app.
                                SoodexApp.logDebug("css.g_MA_referrer", "FEATURE_NOT_SUPPORTED");
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // Connection could not be established.
                                SoodexApp.logDebug("css.g_MA_referrer", "SERVICE_UNAVAILABLE");
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // A disconnect drops the client, so a late OK callback sees null and skips
                        // reading.
                        MainActivity.this.installReferrerClient = null;
                    }
                });
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Runs only on first launch, from checkVersionChange when no version is stored yet.
     */
    private void logInitialAnalytics() {
        FirebaseMgr.setUserProperty("level_range", "0");
        FirebaseMgr.logEvent("sdx_gamesWon_0", null);
        SoodexApp.logFirstLaunch();
    }

    /**
     * Created lazily and bound to the looper of the thread that first calls it.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * Uses immersive sticky fullscreen: swiped-in bars hide again by themselves, and
     * onWindowFocusChanged reapplies the flags when focus returns.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Builds a new MAX ad object on each call, so a retry replaces the earlier one. The state goes
     * to loading and the timestamp restarts the 2-minute guard.
     */
    void loadMaxInterstitial() {
        SoodexApp.logDebug("ADS_INT", "Max load interstitial attempt " + maxLoadAttempts);
        maxInterstitialAd = new MaxInterstitialAd(getString(R.string.APPLOVIN_INTERSTITIAL_ID), this);
        maxInterstitialAd.setListener(maxAdListener);
        maxInterstitialAd.loadAd();
        interstitialState = 1;
        lastInterstitialLoadTime = System.currentTimeMillis();
    }

    /**
     * Removes the tagged fragment if present, optionally with a left slide.
     * commitAllowingStateLoss lets this run after state is saved, and any exception is ignored.
     */
    public void popFragment(String tag, boolean animate) {
        if (tag != null && tag.length() > 0) {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (animate) {
                        transaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out);
                    }
                    transaction.remove(fragment).commitAllowingStateLoss();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Replaces the frame's content. The call is dropped while finishing or paused, so a late
     * callback in that window shows nothing.
     */
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        if (!isFinishing() && !isPaused) {
            if (addToBackStack) {
                getSupportFragmentManager().beginTransaction().replace(R.id.mainActivity_frameContainer, fragment, tag).addToBackStack(null).commit();
            } else getSupportFragmentManager().beginTransaction().replace(R.id.mainActivity_frameContainer, fragment, tag).commit();
        }
    }

    /**
     * Clears the billing flag so the new instance starts on the splash fragment, then relaunches
     * with the same intent and no transition.
     */
    public void restartActivity() {
        SoodexApp.setBillingFlag(false);
        finish();
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * Shows an interstitial before starting the given action. The intent is stored first because
     * every exit path ends in resumePendingAction, which is what starts it: skipped, shown,
     * failed to show, or own ad. The overlay shown here stays until onResume sees the game status
     * as destroyed, or until a tap hides it.
     */
    public void showInterstitialAd(Intent action) {
        if (!isDestroyed()) {
            pendingIntent = action;
            SoodexApp.logDebug("ADS_INT", "showInterstitialAd");
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setTag(0);
            // Users who see no ads skip straight to resumePendingAction. The game status has not
            // been set to requested yet, so the intent starts only if that status is already
            // destroyed.
            if (UserMgr.isTrialActive() || UserMgr.isPro() || UserStatsMgr.getBestPlayStreak(-1) < FirebaseMgr.getMinGamesForAds() || !AdsMgr.isEnabled()) {
                resumePendingAction();
                return;
            }
            // The status must be requested before any ad callback fires, because
            // resumePendingAction starts the intent only in the destroyed or requested status.
            SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.requested);
            if (!AdsMgr.isOwnAdEnabled()) {
                FirebaseMgr.logEvent("main_ad_int_show", null);
                // A held ad gets the callbacks and is shown 500 ms later, with sound muted just
                // before.
                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(interstitialCallback);
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SoodexApp.getSoundMgr().setStreamMuted(MainActivity.this, true);
                                interstitialAd.show(MainActivity.this);
                                interstitialState = 0;
                                FirebaseMgr.logEvent("main_ad_int_show_ok", null);
                            } catch (Exception e) {
                                SoodexApp.logCrashMessage("interstitial_show_runnable");
                                SoodexApp.logException(e);
                            }
                        }
                    }, 500);
                } else {
                    FirebaseMgr.logEvent("main_ad_int_show_no_ad", null);
                    // The own ad replaces a missing AdMob ad only after six consecutive load
                    // failures and enough games played. Example: with five failures the intent
                    // starts directly.
                    if (UserStatsMgr.getBestPlayStreak(-1) < FirebaseMgr.getMinGamesForOwnAds() || interstitialLoadAttempts < 6) {
                        resumePendingAction();
                        return;
                    }
                    SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
                    ownAdLauncher.launch(AdsMgr.createInterstitialIntent(this));
                    FirebaseMgr.logEvent("main_ad_int_own_ad", null);
                }
            } else {
                FirebaseMgr.logEvent("main_ad_intmax_show", null);
                // isReady confirms the MAX ad finished loading; showing it ends in onAdHidden or
                // onAdDisplayFailed.
                if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
                    maxInterstitialAd.showAd();
                } else {
                    FirebaseMgr.logEvent("main_ad_intmax_show_no_ad", null);
                    // Same fallback rule as the AdMob branch, on the MAX failure count.
                    if (UserStatsMgr.getBestPlayStreak(-1) < FirebaseMgr.getMinGamesForOwnAds() || maxLoadAttempts < 6) {
                        resumePendingAction();
                        return;
                    }
                    SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
                    ownAdLauncher.launch(AdsMgr.createInterstitialIntent(this));
                    FirebaseMgr.logEvent("main_ad_intmax_own_ad", null);
                }
            }
        } else {
            // On a destroyed activity only an event is logged; the intent is neither kept nor
            // started.
            FirebaseMgr.logEvent("main_ad_intshow_destroyed", null);
        }
    }

    /**
     * With 0, plays menu music, shows the main fragment and runs what the splash deferred: the
     * daily-challenge map for a DAILY notification, the new-version dialog and a pending sign-in.
     * Any other value finishes the activity.
     */
    public void openScreen(int screen) {
        if (screen == 0) {
            if (!isFinishing()) {
                SoodexApp.getSoundMgr().playMusic(1);
                showFragment(new MainFragment(), "css.g.MF", false);
                if (notificationType == NotiMgr.type.DAILY.ordinal()) {
                    showFragment(new DailyChallengeMapLevelsFragment(), "css.g_DCMLF", true);
                    notificationType = -1;
                }
                if (newVersionPending) showNewVersionDialog();
                if (signInPending) trySilentSignIn();
            }
        } else finish();
    }

    /**
     * Wraps the base context in one carrying the saved locale before super, so resources load in
     * the chosen language. SplitCompat is installed afterwards so split resources are reachable.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration();
        configuration.setLocale(LanguageMgr.getLocale(base));
        Context context = base.createConfigurationContext(configuration);
        super.attachBaseContext(context);
        SplitCompat.installActivity(this);
    }

    /**
     * Maps a task's result code to dialogs, follow-up tasks and the sync indicator. Negative codes
     * are errors; 2 and 3 show an update dialog; 4 returns early; 100 is a completed handshake;
     * 200, 300, 400, 500 and 801 are plain successes; 600 and 666 end account deletion. The
     * finally block clears the tag and removes the task fragment on every path, even when a paused
     * or finishing activity drops the result.
     */
    @Override
    public void onTaskResult(int result, int extra, String fragmentTag) {
        SoodexApp.logDebug("WS", "Task: " + fragmentTag + " Result: " + String.valueOf(result) + " ErrorCode: " + String.valueOf(extra));
        try {
            if (isFinishing() || isPaused) return;
            if (result != 0) {
                boolean isError = true;
                String infoMsg = null;
                // -4 and -2 show the generic service error. When sp_ssl001 is true, the
                // application's enableTls12 is also called.
                if (result == -4 || result == -2) {
                    infoMsg = getString(R.string.ws_error);
                    if (SoodexApp.getSpMgr().getBoolean("sp_ssl001", false))
                        ((SoodexApp) getApplication()).enableTls12();
                } else if (result == -3) {
                    // -3 uses extra as a sub-code. 50 shows the maintenance message. 100 shows
                    // yes/no dialog type 6 once per activity instance, with the ws_errorMVC text.
                    // Any other extra shows the generic error.
                    if (extra == 50)
                        infoMsg = getString(R.string.ws_errorMaintenanceBreak);
                    else if (extra == 100) {
                        if (!quotaDialogShown) {
                            YesNoDialog ynDialog = new YesNoDialog();
                            Bundle args = new Bundle();
                            args.putInt("dialogType", 6);
                            ynDialog.setArguments(args);
                            showDialog(ynDialog, "css.g_YND", false, true);
                            quotaDialogShown = true;
                        }
                        infoMsg = getString(R.string.ws_errorMVC);
                    } else
                        infoMsg = getString(R.string.ws_error);
                } else if (result == -1) {
                    infoMsg = getString(R.string.ws_user_cacelled);
                } else if (result == 2 || result == 3) {
                    // 2 and 3 open the matching yes/no dialog type and count as success for the
                    // indicator.
                    YesNoDialog dialog = new YesNoDialog();
                    Bundle args = new Bundle();
                    if (result == 2)
                        args.putInt("dialogType", 2);
                    else
                        args.putInt("dialogType", 3);
                    dialog.setArguments(args);
                    showDialog(dialog, "css.g_YND", false, true);
                    isError = false;
                    infoMsg = getString(R.string.ws_handshake_newversion);
                } else if (result == 4) {
                    // 4 returns before the indicator is touched; the finally block still removes
                    // the task.
                    return;
                } else if (result == 100) {
                    // A handshake that returned a player tag other than the text "null" clears
                    // shouldSyncUser, so onSignedIn skips its user sync. The cache tasks are then
                    // queued, master levels only past level 375.
                    if (!"null".equals(UserMgr.getPlayerTag())) this.shouldSyncUser = false;
                    addTaskFragment(new TF_mapsCache(), "TFmc");
                    addTaskFragment(new TF_ownAdsCache(), "TFoac");
                    if (UserMgr.getHighestLevel() > 375) addTaskFragment(new TF_masterLevelsCache(), "TFmlc");
                    isError = false;
                    infoMsg = getString(R.string.ws_handshake_ok);
                    refreshFragments();
                } else if (result == 200 || result == 300 || result == 400 || result == 500 || result == 801) {
                    if (result == 500) refreshFragments();
                    isError = false;
                } else if (result == 600) {
                    // 600 is a finished account deletion: sign out locally, clear the billing
                    // flag, hide the overlay shown by deleteAccount and recreate the activity.
                    signOutLocally();
                    SoodexApp.setBillingFlag(false);
                    findViewById(R.id.mainActivity_layDeletingAccount).setVisibility(View.GONE);
                    recreate();
                } else if (result == 666) {
                    infoMsg = getString(R.string.ws_error);
                    findViewById(R.id.mainActivity_layDeletingAccount).setVisibility(View.GONE);
                }
                // Codes with no case, such as 1, reach here as errors with no message, and
                // showToast ignores null text.
                updateSyncIndicator(false, isError ? 0 : 1, infoMsg);
                // Any positive code, including 2 and 3, may trigger a level-map reload.
                if (result > 0) checkLevelsRefresh();
            }
        } finally {
            taskTags.remove(fragmentTag);
            popFragment(fragmentTag, false);
        }
    }


    /**
     * After the game-mode dialog closes, the main fragment's mode views are updated if it has a
     * view.
     */
    @Override
    public void onDialogDismissed() {
        MainFragment fMain = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
        if (fMain != null && fMain.getView() != null) fMain.updateGameModeViews();
    }

    /**
     * If a dialog with the tag already exists, it is shown again and the new dialog object is
     * discarded. Otherwise the new one is added with optional slide animations and a back-stack
     * entry. A show that throws, for example after state is saved, is logged.
     */
    public void showDialog(DialogFragment dialog, String tag, boolean addToBackStack, boolean animated) {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        DialogFragment prev = ((DialogFragment) getSupportFragmentManager().findFragmentByTag(tag));
        if (prev != null) {
            fragTransaction.show(prev);
            SoodexApp.logDebug("main", "ShowingDialog: " + dialog.getClass().getSimpleName());
        } else {
            SoodexApp.logDebug("main", "AddingDialog: " + dialog.getClass().getSimpleName());
            if (animated) {
                int in_left_anim = R.anim.ani_left_in;
                int out_left_anim = R.anim.ani_left_out;
                fragTransaction.setCustomAnimations(in_left_anim, out_left_anim, in_left_anim, out_left_anim);
            }
            if (addToBackStack) fragTransaction.addToBackStack(null);
            try {
                dialog.show(fragTransaction, tag);
            } catch (Exception e) {
                SoodexApp.logError("css.g_MA", e.getMessage());
            }
        }
    }

    /**
     * Refused while finishing or paused, or when a fragment with the tag already exists or is
     * still being added, so one task per tag runs at a time. A true return only means the add was attempted; an exception
     * from the commit is logged, not returned.
     */
    public boolean addTaskFragment(Fragment fragment, String fragmentTag) {
        if (isFinishing() || isPaused || getSupportFragmentManager().findFragmentByTag(fragmentTag) != null || taskTags.contains(fragmentTag)) return false;
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.mainActivity_frameTaskContainer, fragment, fragmentTag);
            transaction.commitAllowingStateLoss();
            taskTags.add(fragmentTag);
        } catch (Exception e) {
            SoodexApp.reportException(e, "Fragment: " + fragmentTag);
        }
        return true;
    }

    /**
     * Pops the top back-stack entry immediately and reports whether there was one. If popping
     * throws, the activity restarts and false is returned.
     */
    public boolean handleBackStack() {
        try {
            return getSupportFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            SoodexApp.logException(e);
            restartActivity();
        }
        return false;
    }

    /**
     * Redraws only the header of the daily-challenge map, and only when that fragment has a view.
     */
    public void refreshDailyChallenge() {
        DailyChallengeMapLevelsFragment mapLF = (DailyChallengeMapLevelsFragment) getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
        if (mapLF != null && mapLF.getView() != null) {
            mapLF.updateHeader(true);
        }
    }

    /**
     * Result of initAds. onFailure covers only failures seen while starting initialization, not
     * the SDKs' own status.
     */
    public interface InitAdsSDK_Callbacks {
        void onSuccess();

        void onFailure();
    }

    /**
     * Chooses the toast text colour in showToast.
     */
    public enum MsgType {
        ERROR, WARNING, NORMAL
    }

    public void background_onClick(View view) {
    }

    /**
     * Runs only when a single language is available or no language choice is pending, and never
     * for premium or exempt users. Passing true resets the UMP state and clears both stored
     * consent keys before asking again.
     */
    public void requestConsent(boolean resetConsent) {
        if (LanguageMgr.getLanguageCount(MainActivity.this) == 1
                || !LanguageMgr.isLanguagePending()) {
            if (!UserMgr.isPro() && !SoodexApp.isPro()) {
                // Stored statically, so helpers that read currentActivity see this instance.
                currentActivity = this;
                ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();
                consentInformation = UserMessagingPlatform.getConsentInformation(this);
                if (resetConsent) {
                    consentInformation.reset();
                    SoodexApp.getSpMgr().removeKey("sp_cg014");
                    SoodexApp.getSpMgr().removeKey("sp_cg015");
                }
                consentInformation.requestConsentInfoUpdate(
                        this,
                        params,
                        new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                            @Override
                            public void onConsentInfoUpdateSuccess() {
                                int status = consentInformation.getConsentStatus();
                                // REQUIRED shows the UMP form when one is available. Any other
                                // status that is not OBTAINED uses the app's own flow below.
                                if (status == ConsentInformation.ConsentStatus.REQUIRED) {
                                    if (consentInformation.isConsentFormAvailable()) {
                                        showConsentForm();
                                    }
                                } else if (status != ConsentInformation.ConsentStatus.OBTAINED) {
                                    // With the remote switch on, the in-app ConsentDialog appears
                                    // when no consent time is stored. With a stored time, tracking
                                    // follows whether the stored configuration is 3. With the
                                    // switch off, tracking is enabled. Either way, the main
                                    // fragment is then asked for its ads dialog.
                                    if (FirebaseMgr.isConsentDialogEnabled()) {
                                        long lastConsentTime = 0;
                                        try {
                                            lastConsentTime = SoodexApp.getSpMgr().getLong("sp_cg014", 0);
                                        } catch (Exception e) {
                                            SoodexApp.getSpMgr().removeKey("sp_cg014");
                                        }
                                        if (lastConsentTime == 0) {
                                            showDialog(new ConsentDialog(), "css.g_CD", false, true);

                                        } else {
                                            setFacebookTracking(SoodexApp.getSpMgr().getInt("sp_cg015", 3) == 3);
                                        }
                                    } else
                                        setFacebookTracking(true);
                                    MainFragment fMain = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
                                    if (fMain != null) fMain.showAdsDialog();
                                } else {
                                    // With consent OBTAINED, the resulting ad configuration is
                                    // recorded as a user property.
                                    ConsentMgr.AdConfiguration adConfiguration = ConsentMgr.getAdConfiguration(MainActivity.this);
                                    switch (adConfiguration) {
                                        case ALL:
                                            SoodexApp.logDebug("GDPR", "ALL");
                                            FirebaseMgr.setUserProperty("consent_status", "all");
                                            break;
                                        case NONPERSONALIZED:
                                            SoodexApp.logDebug("GDPR", "NONPERSONALIZED");
                                            FirebaseMgr.setUserProperty("consent_status", "nonp");
                                            break;
                                        case LIMITED:
                                            SoodexApp.logDebug("GDPR", "LIMITED");
                                            FirebaseMgr.setUserProperty("consent_status", "lim");
                                            break;
                                        case UNCLEAR:
                                            SoodexApp.logDebug("GDPR", "UNCLEAR");
                                            FirebaseMgr.setUserProperty("consent_status", "uncl");
                                            break;
                                        default:
                                            SoodexApp.logDebug("GDPR", "NONE");
                                            FirebaseMgr.setUserProperty("consent_status", "none");
                                            break;
                                    }
                                    // With retry enabled, any configuration other than ALL or
                                    // NONPERSONALIZED resets consent and asks again.
                                    if (FirebaseMgr.isConsentRetryEnabled()
                                            && adConfiguration != ConsentMgr.AdConfiguration.ALL
                                            && adConfiguration != ConsentMgr.AdConfiguration.NONPERSONALIZED) {
                                        requestConsent(true);
                                    } else {
                                        // Otherwise the stored consent time is aged. A missing
                                        // time reads as 0, so the elapsed time equals the whole
                                        // current epoch time and consent is asked again.
                                        Calendar calendar = Calendar.getInstance();
                                        Date currentTime = calendar.getTime();
                                        Date previousTime = new Date();
                                        long lastConsentTime = 0;
                                        try {
                                            lastConsentTime = SoodexApp.getSpMgr().getLong("sp_cg014", 0);
                                        } catch (Exception e) {
                                            SoodexApp.getSpMgr().removeKey("sp_cg014");
                                        }
                                        previousTime.setTime(lastConsentTime);
                                        long elapsedTime = currentTime.getTime() - previousTime.getTime();
                                        // ask again once the stored consent is older than about 13 months
                                        if (elapsedTime > 34187400000L)
                                            requestConsent(true);
                                    }
                                }
                            }
                        },
                        new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                            @Override
                            public void onConsentInfoUpdateFailure(FormError formError) {
                                // Consent gathering failed.
                                SoodexApp.setReady(false);
                            }
                        });
            }
        }
    }

    /**
     * Recreates the activity when the saved language differs, ignoring case, from the one recorded
     * at create or resume. Otherwise it goes on to the consent request.
     */
    public void checkLanguageChange() {
        if (!languageCode.equalsIgnoreCase(LanguageMgr.getSavedLanguage(MainActivity.this))) {
            languageCode = LanguageMgr.getSavedLanguage(MainActivity.this);
            recreate();
        } else requestConsent(false);
    }

    /**
     * Runs stored-data migrations between the stored version code (sp1) and the current one, one
     * version at a time. A first launch stores the current version, so no migration runs. Example:
     * stored 9 and current 31 run the steps for 10, 25 and 30 in that order. sp1 is written after
     * each step, so a step that returns false leaves the version below it and retries next launch.
     */
    public boolean checkVersionChange() {
        if (SoodexApp.initSpMgr(currentActivity) != null) {
            int lastVersion = SoodexApp.initSpMgr(currentActivity).getInt("sp1", 0);
            int newVersion = SoodexApp.getVersionCode();
            if (lastVersion == 0) {
                SoodexApp.initSpMgr(currentActivity).putInt("sp1", newVersion);
                lastVersion = newVersion;
                logInitialAnalytics();
            }
            while (lastVersion < newVersion) {
                lastVersion++;
                // Cases are matched by value, so their order in the switch does not matter.
                switch (lastVersion) {
                    case 25:
                        AdsMgr.clearLegacyKeys();
                        break;
                    case 30:
                        TutorialMgr.disableAllTutorials();
                        try {
                            // Moves the value from the old key to the new one, defaulting to 15
                            // when the old key is absent.
                            int lives = SoodexApp.getSpMgr().getInt("spus_0400", 15);
                            SoodexApp.getSpMgr().putInt("spus_5000", lives);
                            SoodexApp.getSpMgr().removeKey("spus_0400");
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }
                        break;
                    case 10:
                        String earnedBadges = SoodexApp.getSpMgr().getString("spus_0332", "");
                        DailyChallengeMgr DCMgr;
                        try {
                            DCMgr = new DailyChallengeMgr(MainActivity.this);
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                            return false;
                        }
                        int maxBadge = 0;
                        int i = 0;
                        boolean updateBadges = false;
                        try {
                            maxBadge = DailyChallengeMgr.getMonthPosition(DCMgr.getYear(), DCMgr.getMonth());
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                            return false;
                        }
                        // For each position up to the one getMonthPosition gives for the current
                        // year and month, a greater character 24 places later replaces the earlier
                        // one. Example: 'a' at 3 and 'c' at 27 make position 3 'c'. The loop ends
                        // at min(maxBadge + 1, length), which is also the length kept when saving.
                        for (; i <= maxBadge && i < earnedBadges.length(); i++) {
                            if (earnedBadges.length() > i + 24) {
                                if (earnedBadges.charAt(i + 24) > earnedBadges.charAt(i)) {
                                    earnedBadges = SoodexTools.replaceCharAt(earnedBadges, earnedBadges.charAt(i + 24), i);
                                    updateBadges = true;
                                }
                            }
                        }
                        // Only a changed string is saved; it is then flagged under spus_0331 and
                        // merged into the daily progress.
                        if (updateBadges) {
                            SoodexApp.getSpMgr().putString("spus_0332", earnedBadges.substring(0, i));
                            SoodexApp.getSpMgr().putInt("spus_0331", 1);
                            UserMgr.mergeDailyProgress(earnedBadges.substring(0, i));
                        }
                        break;

                }
                SoodexApp.initSpMgr(currentActivity).putInt("sp1", lastVersion);
            }
        } else {
            SoodexApp.logException(new Exception("SPMgr Nulo! en Splash->checkVersionChange()"));
            return false;
        }
        return true;
    }

    /**
     * Queued only for a server user (id above 0) who has coins earned.
     */
    public void syncCoins() {
        if (UserMgr.getUserId() > 0 && UserMgr.getCoinsEarned() > 0)
            addTaskFragment(new TF_wsSyncCoins(), "TFwsSC");
    }

    /**
     * Routes results by request code: sign-in under signInRequestCode, achievements 9003,
     * leaderboards 9004, tutorial 9500. Any other code goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null) {
                if (result.isSuccess()) {
                    // The signed in account is stored in the result.
                    onSignedIn(result.getSignInAccount());
                } else {
                    // A failed sign-in turns the preference off and sets signInFailed, so no
                    // automatic retry follows. The status message is shown, or a generic text when
                    // it is empty.
                    try {
                        SoodexApp.initSpMgr(currentActivity).putBoolean("sp_cg005", false);
                        signInFailed = true;
                        String msgError = null;
                        try {
                            msgError = result.getStatus().getStatusMessage();
                        } catch (Exception e) {
                        }
                        if (msgError == null || msgError.isEmpty()) {
                            msgError = getString(R.string.signin_other_error);
                        } else {
                            SoodexApp.logException(new Exception("GooglePlay failed login. Result:" + String.valueOf(resultCode) + " Msg: " + msgError));
                        }
                        SoodexApp.setSignInAccount(null);
                        showToast(MsgType.ERROR, msgError);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }

                }
            }
        } else if (requestCode == 9003) { // Achievements  ACTIVITY
            // A result other than cancelled from this screen, and likewise from leaderboards under
            // 9004, signs out locally.
            if (resultCode != RESULT_CANCELED) {
                signOutLocally();
            }
        } else if (requestCode == 9004) { // Leaderboards activity
            if (resultCode != RESULT_CANCELED) {
                signOutLocally();
            }
        } else if (requestCode == 9500) {
            // Only an OK result reads the extra. Values 0 to 2 are recorded as the tutorial
            // result. The game then restarts with the current level whatever the result.
            if (resultCode == RESULT_OK) {
                int tutorialResult = data.getIntExtra("css.g_TA_res", 0);
                if (tutorialResult >= 0 && tutorialResult < 3)
                    UserMgr.setLevelDigit(1, tutorialResult, true);
            }
            // Relaunches the game at the highest reached level with doNotPause set.
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing game instance in the
            // task.
            Intent newGame = new Intent(currentActivity, GameActivity.class);
            newGame.putExtra("sudoku_id", UserMgr.getHighestLevel());
            newGame.putExtra("doNotPause", true);
            newGame.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newGame);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * currentActivity is set before initAds and checkVersionChange, which both read it.
     * setContentView must come before initLoadingOverlay, which looks up the overlay. Fragments
     * are added only on a fresh start; after a recreation the fragment manager restores them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        z.r(this);
        super.onCreate(savedInstanceState);
        currentActivity = this;
        initFirebase();
        SoodexApp.logCrashMessage(this.getClass().getSimpleName());
        // Started before setContentView; the result arrives later through initAdsCallbacks.
        initAds(this, initAdsCallbacks);
        // A failed migration only shows a toast, and startup continues.
        if (!checkVersionChange())
            showToast(MsgType.ERROR, getString(R.string.errmsg_update));
        LanguageMgr.getSavedLanguage(this);
        LanguageMgr.applyLocale(this);
        hideSystemUi();
        setContentView(R.layout.activity_main);
        initLoadingOverlay();
        languageCode = LanguageMgr.getSavedLanguage(MainActivity.this);
        // trySilentSignIn and startSignInIntent build their own client later;
        // setSignInEnabled(false) signs out through whichever client is current.
        signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        // Billing state is observed for this activity's lifecycle.
        observeBillingState();
        if (savedInstanceState == null) {
            notificationType = getIntent().getIntExtra("type", -1);
            NotiMgr.updateNotification(this, NotiMgr.type.UNDEFINED, false);
            NotiMgr.updateNotification(this, NotiMgr.type.REPORTS, false);
            // With the billing flag set, the splash is skipped and the main fragment is shown
            // directly.
            if (!SoodexApp.isBillingFlag()) {
                showFragment(new SplashFragment(), "css.g_SF", false);
            } else {
                showFragment(new MainFragment(), "css.g.MF", false);
                if (notificationType == NotiMgr.type.DAILY.ordinal()) {
                    // Return from a DC notification
                    showFragment(new DailyChallengeMapLevelsFragment(), "css.g_DCMLF", true);
                    notificationType = -1;
                }
            }
        }
        // Runs on every creation; the stored flag turns repeat runs into no-ops.
        readInstallReferrer();
    }

    /**
     * Clears the static reference so static code falls back to the application context, then
     * recycles the view tree and ignores any error doing so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentActivity = null;
        try {
            SoodexTools.recycleView(findViewById(R.id.mainActivity_rootView));
        } catch (Exception e) {

        }
        System.gc();
    }

    /**
     * Back pops the fragment back stack, or opens the exit dialog when the stack is empty; the key
     * is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackStack()) return true;
            else {
                showExitDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the activity paused, which blocks fragments, tasks and toasts until onResume. A
     * running sync animation is stopped, rewound and dropped, and the icon slides out.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        IronSource.onPause(this);
        SoodexApp.getSoundMgr().stopMusic();
        if (syncAnimation != null && syncAnimation.isRunning()) {
            try {
                syncAnimation.stop();
                syncAnimation.selectDrawable(0);
                syncAnimation = null;
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
            try {
                animateSyncIcon(false, 0);
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Clears the pause flag first so the tasks queued below are accepted. It then refreshes the
     * language code, re-queries purchases if billing is ready, and retries sign-in and pending
     * syncs. Once the game status is destroyed it hides the loading overlay, and it preloads an
     * interstitial.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        IronSource.onResume(this);
        languageCode = LanguageMgr.getSavedLanguage(MainActivity.this);
        BillingManager billingManager = ((SoodexApp) getApplication()).getBillingManager();
        if (billingManager != null && BillingManager.BillingState.SERVICE_READY.equals(billingManager.getState().getValue())) {
            billingManager.queryPurchases();
        }
        trySilentSignIn();
        // After a failed sign-in, with session data still 0, the user sync runs without an
        // account.
        if (signInFailed && SoodexApp.getSessionData() == 0) syncUser();
        if (UserMgr.isDailyChallengeDirty()) syncDailyChallengeProgress();
        if (SoodexApp.getGameActivityStatus() == SoodexApp.GameActivityStatus.destroyed) {
            loadingLayout.setVisibility(View.GONE);
            loadingLayout.setTag(0);
        }
        if (AdsMgr.isEnabled()) loadInterstitialAd();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Needs network, a server user id and unsent daily progress.
     */
    public void syncDailyChallengeProgress() {
        if (SoodexApp.isNetworkConnected() && UserMgr.getUserId() > 0 && UserMgr.isDailyChallengeDirty()) {
            addTaskFragment(new TF_wsSyncDCProgress(), "TFwsSDCP");
        }
    }

    /**
     * Shows the deleting overlay and queues the delete task; onTaskResult hides the overlay on 600
     * or 666. Without network or a server user id, only an error toast appears.
     */
    public void deleteAccount() {
        if (SoodexApp.isNetworkConnected()) {
            if (UserMgr.getUserId() > 0) {
                findViewById(R.id.mainActivity_layDeletingAccount).setVisibility(View.VISIBLE);
                addTaskFragment(new TF_wsDeleteAccount(), "css.t_WSDA");
            } else showToast(MsgType.ERROR, getString(R.string.errmsg_authentication_reopen));
        } else showToast(MsgType.ERROR, getString(R.string.errmsg_NoInternet));
    }

    /**
     * The progress string must start with a digit, and only a first digit above 0 queues the sync.
     */
    public void syncGameProgress() {
        if (UserMgr.getUserId() > 0 && Integer.valueOf(UserMgr.getGameProgress().substring(0, 1)) > 0) {
            addTaskFragment(new TF_wsSyncGameProgress(), "TFwsSGP");
        }
    }

    /**
     * Confirm moves the task to the back and finishes; cancel only closes the dialog.
     */
    protected void showExitDialog() {
        final Dialog dialog = SoodexApp.createTwoButtonDialog(this);
        if (dialog != null) {
            ((TextView_Soodex) dialog.findViewById(R.id.dialog2b_tvTitle)).setText(getString(R.string.EXIT_title));
            ((TextView_Soodex) dialog.findViewById(R.id.dialog2b_description)).setText(getString(R.string.EXIT_description));
            ((TextView_Soodex) dialog.findViewById(R.id.dialog2b_description)).setGravity(Gravity.CENTER);
            ((Button_Soodex) dialog.findViewById(R.id.dialog2b_btn2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    dialog.dismiss();
                    MainActivity.this.moveTaskToBack(true);
                    MainActivity.this.finish();
                }
            });
            ((Button_Soodex) dialog.findViewById(R.id.dialog2b_btn1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The show transaction is not on the back stack, so commit returns a negative id and a found
     * fragment is then removed.
     */
    public void popFragmentIfPresent(String tag) {
        Fragment taskF = this.getSupportFragmentManager().findFragmentByTag(tag);
        if (taskF != null) {
            if (this.getSupportFragmentManager().beginTransaction().show(taskF).commit() < 0)
                popFragment(tag, false);
        }
    }

    /**
     * Turning sign-in on re-arms every session flag, stores the preference and tries silent
     * sign-in. Turning it off signs out of Google first, then clears local state once that call
     * completes, whatever its result.
     */
    public void setSignInEnabled(boolean enabled) {
        if (enabled) {
            signInEnabled = true;
            shouldSyncUser = true;
            achievementsSynced = false;
            SoodexApp.initSpMgr(this).putBoolean("sp_cg005", true);
            SoodexApp.setPro(false);
            signInFailed = false;
            trySilentSignIn();
        } else {
            signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    signOutLocally();
                }
            });
        }
    }

    /**
     * Reports whether either SDK's init callback has run.
     */
    public static boolean isAdsInitialized() {
        return adsInitialized;
    }


    /**
     * Loads one AdMob interstitial on the UI thread. The unit id comes from resources unless
     * remote config is ready and supplies one.
     */
    private void loadAdmobInterstitial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SoodexApp.logDebug("ADS_INT", "load interstitial attempt " + interstitialLoadAttempts);
                    String interstitial_unit_id = getString(R.string.ADMOB_INTERSTITIAL_ID);
                    try {
                        if (SoodexApp.isRemoteConfigOk()) interstitial_unit_id = SoodexApp.getInterstitialAdId(MainActivity.this);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                    AdRequest rq = new AdRequest.Builder().build();
                    interstitialState = 1;
                    lastInterstitialLoadTime = System.currentTimeMillis();
                    InterstitialAd.load(MainActivity.this, interstitial_unit_id, rq, new InterstitialAdLoadCallback() {
                        // The ad is kept only while the game status is destroyed; otherwise it is
                        // dropped and logged as late.
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            lastInterstitialLoadTime = System.currentTimeMillis();
                            interstitialLoadAttempts = 0;
                            SoodexApp.logDebug("ADS_INT", "Interstitial_onAdLoaded");
                            if (SoodexApp.getGameActivityStatus() != SoodexApp.GameActivityStatus.destroyed) {
                                MainActivity.this.interstitialAd = null;
                                interstitialState = 0;
                                FirebaseMgr.logEvent("main_ad_int_load_ok_late", null);
                            } else {
                                MainActivity.this.interstitialAd = interstitialAd;
                                interstitialState = 2;
                                FirebaseMgr.logEvent("main_ad_int_load_ok", null);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            MainActivity.this.interstitialAd = null;
                            interstitialState = 0;
                            lastInterstitialLoadTime = 0;
                            interstitialLoadAttempts++;
                            if (interstitialLoadAttempts >= FirebaseMgr.getMaxAdLoadAttempts()) return;
                            // Retries use the same 2 to 64 second backoff as the MAX path, but
                            // only while not paused and while the game status is destroyed. The
                            // retry goes back through every gate in loadInterstitialAd.
                            if (!isPaused && SoodexApp.getGameActivityStatus() == SoodexApp.GameActivityStatus.destroyed) {
                                long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialLoadAttempts)));
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadInterstitialAd();
                                    }
                                }, retryDelay);
                            }
                            FirebaseMgr.logEvent("main_ad_int_load_fail_" + adError.getCode(), null);
                            SoodexApp.logDebug("ADS_INT", "Interstitial_onAdFailedToLoad" + "\nAttempts: " + String.valueOf(interstitialLoadAttempts) + "\n Msg: " + adError.toString());
                        }
                    });
                    FirebaseMgr.logEvent("main_ad_int_load", null);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });
    }


    /**
     * Loads the UMP form and shows it only while the status is still REQUIRED. On dismissal it
     * loads the form again, which shows nothing once consent is no longer required. A dismissal
     * without error stores the current time and configuration 3, enables tracking and asks the
     * main fragment for its ads dialog.
     */
    private void showConsentForm() {
        UserMessagingPlatform.loadConsentForm(this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm form) {
                        consentForm = form;
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    MainActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {
                                            showConsentForm();
                                            if (formError == null) {
                                                Calendar calendar = Calendar.getInstance();
                                                Date currentTime = calendar.getTime();
                                                SoodexApp.getSpMgr().putLong("sp_cg014", currentTime.getTime());
                                                SoodexApp.getSpMgr().putInt("sp_cg015", 3);
                                                setFacebookTracking(true);
                                                MainFragment fMain = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
                                                if (fMain != null) fMain.showAdsDialog();
                                            }
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        SoodexApp.logDebug("GDPR Consent Form", formError.getMessage());
                    }
                }
        );
    }

    /**
     * Turns billing state changes into toasts, which are suppressed while the fragment tagged
     * css.g_PD is present. A completed purchase also queues the purchase sync, and an unavailable
     * service goes on to the consent request.
     */
    private void observeBillingState() {
        SoodexApp app = (SoodexApp) getApplication();
        app.getBillingManager().getState().observe(this, new Observer<BillingManager.BillingState>() {
            @Override
            public void onChanged(@Nullable BillingManager.BillingState billingState) {
                int purchaseDialog = 0;
                if (getSupportFragmentManager().findFragmentByTag("css.g_PD") != null) purchaseDialog = 1;
                switch (billingState) {
                    case SERVICE_READY:
                        break;
                    case PURCHASE_PENDING: {
                        if (purchaseDialog == 0)
                            showToast(MsgType.WARNING, getString(R.string.PU_purchaseErrorPending));
                    }
                    break;
                    case PURCHASE_IN_PROGRESS: {
                        if (purchaseDialog == 0)
                            showToast(MsgType.WARNING, getString(R.string.PU_purchasing));
                    }
                    break;
                    case SERVICE_UNAVAILABLE: {
                        if (purchaseDialog == 0)
                            showToast(MsgType.ERROR, getString(R.string.PU_errorBillingUnavailable));
                        requestConsent(false);
                    }
                    break;
                    case PURCHASE_COMPLETED: {
                        if (purchaseDialog == 0)
                            showToast(MsgType.NORMAL, getString(R.string.PU_purchasingOk));
                        syncPurchases();
                    }
                    break;
                    case PURCHASE_ERROR: {
                        if (purchaseDialog == 0) {
                            int responseCode = ((SoodexApp) getApplication()).getBillingManager().getLastResponseCode();
                            String message = "";
                            // -1 gives the timeout text, 2 to 4 the unavailable text and 7 the
                            // already-owned text; any other code gives the generic text. The code
                            // is formatted into every message except the owned one.
                            switch (responseCode) {
                                case -1:
                                    message = String.format(getString(R.string.PU_errorTimeoutDisconnected), responseCode);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    message = String.format(getString(R.string.PU_errorUnavailable), responseCode);
                                    break;
                                case 7:
                                    message = getString(R.string.PU_errorItemOwned);
                                    break;
                                default:
                                    message = String.format(getString(R.string.PU_errorNotDefined), responseCode);
                                    break;
                            }
                            showToast(MsgType.ERROR, message);
                        }
                    }
                }
            }
        });
    }

    public boolean hasFragment(String fragmentTag) {
        return getSupportFragmentManager().findFragmentByTag(fragmentTag) != null;
    }

    /**
     * Shows a long custom toast on the UI thread, coloured by type, and reuses one inflated view
     * across calls. Null or empty text, or a paused or finishing activity, shows nothing.
     */
    public void showToast(final MsgType msgType, final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (text == null || text.length() == 0) return;
                    if (isPaused || isFinishing()) return;
                    if (toastView == null) toastView = getLayoutInflater().inflate(R.layout.toast, null);
                    if (toastView != null) {
                        TextView tvDesc = (TextView) toastView.findViewById(R.id.toast_tvDescription);
                        tvDesc.setText(text);
                        switch (msgType) {
                            case ERROR:
                                tvDesc.setTextColor(getResources().getColor(R.color.sdx_text_error));
                                break;
                            case WARNING:
                                tvDesc.setTextColor(getResources().getColor(R.color.sdx_text_finalLevel));
                                break;
                            default:
                                tvDesc.setTextColor(getResources().getColor(R.color.sdx_text_common_highlighted));
                                break;
                        }
                        Toast toast = new Toast(MainActivity.this);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(toastView);
                        toast.show();
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });
    }

    /**
     * The result is handled under 9003 in onActivityResult.
     */
    public void startAchievementsIntent(Intent achIntent) {
        startActivityForResult(achIntent, 9003);
    }


    /**
     * The result is handled under 9004 in onActivityResult.
     */
    public void startLeaderboardsIntent(Intent ldIntent) {
        startActivityForResult(ldIntent, 9004);
    }

    /**
     * Difficulties 1 to 4, each reconciled separately and asynchronously.
     */
    public void submitAllLeaderboardScores() {
        for (int i = 1; i <= 4; i++)
            submitLeaderboardScore(i);
    }

    /**
     * Any task reporting progress starts the shared sync indicator.
     */
    @Override
    public void onTaskProgress() {
        updateSyncIndicator(true, 0, null);
    }

    /**
     * Ends the indicator as an error with the cancelled text.
     */
    @Override
    public void onTaskCancelled() {
        updateSyncIndicator(false, 0, getString(R.string.ws_user_cacelled));
    }

    /**
     * Its 100 result makes onTaskResult queue the cache tasks.
     */
    public void startHandshake() {
        addTaskFragment(new TF_wsHandShake(), "TFwsHS");
    }

    public void syncUser() {
        addTaskFragment(new TF_wsSyncUser(), "TFwsSU");
    }

    /**
     * Posted on the UI thread's handler, where runOnUiThread runs the slide-out at once.
     */
    class SyncAniHandler extends TimerTask {
        /**
         * 0 or 1 slides the icon out; other values leave it shown.
         */
        private int resultCode;

        public SyncAniHandler(int resultCode) {
            this.resultCode = resultCode;
        }

        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        animateSyncIcon(false, resultCode);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            });
        }

    }

}
