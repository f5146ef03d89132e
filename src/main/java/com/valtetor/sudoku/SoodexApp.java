/*
 * Keeps process-wide state for the app in static fields and exposes it through static helpers that
 * the rest of the program calls. onCreate stores the application context in mContext, applies the
 * TLS setup and builds the preferences manager; almost every other helper reads mContext, so it
 * must run first. App info, service URLs, ad unit ids and the managers are loaded lazily the first
 * time a getter finds its field unset, and a failed load leaves it unset so the next call tries
 * again. Errors go to Crashlytics through reportException, and the log helpers print only in debug
 * builds.
 */
package com.valtetor.sudoku;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.gui.MainActivity;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.SoundMgr;
import com.valtetor.sudoku.utils.billing.BillingManager;

import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public class SoodexApp extends MultiDexApplication {

    /**
     * Lifecycle states of the game screen, stored by setGameActivityStatus and read back by
     * getGameActivityStatus; the initial value is destroyed.
     */
    public enum GameActivityStatus {destroyed, requested, started, created}

    private static String rewardedGameId, extraIdSixth, rewardedInterstitialId;
    private static GoogleSignInAccount signInAccount;
    private static Context mContext;
    private static SoundMgr soundMgr;
    private static SPMgr prefsMgr;
    /**
     * Plain flags set and read only through their static setters and getters; all start false.
     */
    private static boolean readyFlag = false, billingFlag = false, proFlag = false;
    private static DailyChallengeMgr dailyChallengeMgr;
    public static boolean levelDataDialogShown;
    private static String versionName, appPackageName, appId, appHash, serviceUrl, serviceUrlNp, appName, extraIdFirst, admobAppId, bannerAdId, interstitialAdId;
    /**
     * A value of -1 means loadAppInfo has not yet filled the field, so the matching getter loads
     * on demand.
     */
    private static int versionCode = -1,  schemaVersion = -1;
    /**
     * Three states: null means ad ids were never loaded (or loading failed before this was set),
     * true or false is the remote config result seen by loadAdIds.
     */
    private static Boolean remoteConfigOk = null;
    private static boolean initialized = false;
    private static GameActivityStatus gameActivityStatus = GameActivityStatus.destroyed;
    private BillingManager billingManager;

    public final static List<String> validHashes  = Arrays.asList("55DA33229ECCEE1A11A18F67A36818EE","C0D5A19987A0E986685A0E58EE4F675E","AFAAF58D886021C4400C74D4CB83AE05");

    // Network Utilities
    public static boolean isNetworkConnected() {
        // Any failure, such as a null context before onCreate or a missing service, falls through
        // to the catch and the method reports false.
        boolean flag = false;
        try {
            Context context = getAppContext();
            final ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // Counts as connected only when there is an active network and it reports itself
            // connected.
            if ((connManager.getActiveNetworkInfo() != null) && (connManager.getActiveNetworkInfo().isConnected())) {
                flag = true;
            }
        } catch (Exception e) {
            // no hacemos nada
        }
        return flag;
    }

    public static void loadAppInfo() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
            // The version name gets a "v" prefix, so "2.3" becomes "v2.3".
            versionName = "v" + pInfo.versionName;
            versionCode = pInfo.versionCode;
            // Fixed schema number that getSchemaVersion returns; it does not come from the
            // package.
            schemaVersion = 32;
            appPackageName = pInfo.packageName;
            appHash = getAppContext().getResources().getString(R.string.MY_APP_HASH);
            appName = getAppContext().getResources().getString(R.string.app_name);
            appId = getAppContext().getResources().getString(R.string.MY_APP_ID);
        } catch (Exception e) {
            // If a step throws, the fields after it stay unset, and their getters call this method
            // again on their next use.
            logException(e);
        }
    }

    // Log stuff only in debug mode
    public static void logDebug(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                // Tags are prefixed, so tag "Main" is logged as "SDX_Main".
                Log.d("SDX_" + tag, message);
            }
        } catch (Exception e) {
            // no hacemos nada
        }
    }

    public static void logError(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                Log.e("SDX_" + tag, message);
            }
        } catch (Exception e) {
            // no hacemos nada
        }
    }

    public static void logInfo(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                Log.i("SDX_" + tag, message);
            }
        } catch (Exception e) {
            // no hacemos nada
        }
    }

    public static void logWarning(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                Log.w("SDX_" + tag, message);
            }
        } catch (Exception e) {
            // no hacemos nada
        }
    }

    public static void reportException(Throwable e, String msg) {
        try {
            // para debug
            if (BuildConfig.DEBUG) {
                // In debug builds the message and the throwable's message are also written to
                // logcat, with "null" printed for either one that is missing.
                logError("Crashlytics.handledException", "message: " + (msg == null ? "null" : msg) + "throwable: " + (e.getMessage() == null ? "null" : e.getMessage()));
            }

            // reportamos a Crashlytics
            if (msg != null) {
                // The message is logged before the exception is recorded, so it appears among the
                // logs attached to that report.
                FirebaseCrashlytics.getInstance().log(msg);
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
            // no hacemos nada
        }
    }

    public static void logException(Throwable e) {
        reportException(e, null);
    }

    public static void logCrashMessage(String msg) {
        try {
            FirebaseCrashlytics.getInstance().log(msg);
        } catch (Exception e) {
            // If Crashlytics logging itself throws, that exception is reported with the original
            // message attached.
            reportException(e, msg);
        }
    }

    public static void logFirstLaunch() {
        logCrashMessage("First launch");
    }

    // Called after an OutOfMemoryError; System.gc is only a request.
    public static void freeMemory() {
        System.gc();
    }

    public static void restartApp() {
        // The relaunch goes to MainActivity through a PendingIntent that AlarmManager fires about
        // 100 ms later.
        Intent mStartActivity = new Intent(getAppContext(), MainActivity.class);
        int mPendingIntentId = 11111978;
        // FLAG_CANCEL_CURRENT replaces any pending intent already made with the same request code,
        // so repeated restarts schedule just one launch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getAppContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // The alarm has to be set before the process exits; the exit also drops all the static
        // state held in this class.
        System.exit(0);

    }

    public static void saveSessionData(long sp) {
        // Stores the session value under "sp4", which getSessionData reads, and the current time
        // under "sp_dlst001", which getElapsedSinceDaily uses.
        getSpMgr().putLong("sp4", sp);
        getSpMgr().putLong("sp_dlst001", System.currentTimeMillis());
        try {
            // Failures while syncing daily challenges are ignored so the session data above stays
            // saved.
            getDailyChallengeMgr().syncToToday();
        } catch (Exception e) {
            // no hacemos nada
        }
    }

    public static void showToast(Context context, String txt) {

        // Null or empty text shows nothing.
        if (txt != null && txt.length() > 0) {

            // Inflate the Layout
            LinearLayout view = (LinearLayout) ((FragmentActivity) context).getLayoutInflater().inflate(R.layout.toast, null);
            if (view != null) {

                // Get the TextView
                TextView tvTxt = (TextView) view.findViewById(R.id.toast_tvDescription);
                tvTxt.setText(txt);
                // Now create the Toast
                Toast toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                toast.show();
            }
        }
    }

    public static boolean isRemoteConfigOk() {
        if (remoteConfigOk == null) {
            // Loads once on first use; later calls reuse the stored result.
            loadAdIds();
        }
        // Still null when loadAdIds failed before assigning it; that counts as not ok.
        return remoteConfigOk != null && remoteConfigOk;
    }

    public static void loadServiceUrls() {
        try {
            // Both URLs come from string resources, and getServiceUrl and getServiceUrlNp reload
            // them while either is null.
            serviceUrl = getAppContext().getString(R.string.URL_SOODEX_SERVICE);
            serviceUrlNp = getAppContext().getString(R.string.URL_SOODEX_SERVICE_NP);
        } catch (Exception e) {
            logException(e);
        }
    }

    private static void applyAdMobAppId() {
        try {
            // Writes the remote AdMob app id into the metaData bundle of the ApplicationInfo
            // returned here; a null bundle throws and is logged.
            ApplicationInfo ai = getAppContext().getPackageManager().getApplicationInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;
            bundle.putString("com.google.android.gms.ads.APPLICATION_ID", admobAppId);
        } catch (Exception e) {
            logException(e);
        }
    }

    public static void loadAdIds() {
        try {
            // Set before parsing, so a parse failure below still leaves it true or false rather
            // than null.
            remoteConfigOk = FirebaseMgr.isRemoteConfigActive();
            if (remoteConfigOk) {
                String s = FirebaseMgr.getAdIdsConfig();
                if (s != null) {
                    // The config is a '|' separated string; version 1 has eight fields: version,
                    // then seven ids in the order assigned below, e.g. "1|a|b|c|d|e|f|g".
                    String[] values = SoodexTools.splitToStrings(s, '|');
                    // Two or fewer fields are ignored, and a non-numeric version makes
                    // Integer.valueOf throw, which is logged by the outer catch.
                    if (values.length > 2) {
                        int configVersion = Integer.valueOf(values[0]);
                        // Ids are only taken when the version is 1 and there are exactly eight
                        // fields; otherwise earlier values stay as they were.
                        if (configVersion == 1 && values.length == 8) {
                            extraIdFirst = values[1];
                            admobAppId = values[2];
                            bannerAdId = values[3];
                            interstitialAdId = values[4];
                            rewardedGameId = values[5];
                            extraIdSixth = values[6];
                            rewardedInterstitialId = values[7];
                        }
                        // Runs for any config with more than two fields, even when the ids above
                        // were not taken, so it can apply a null or older id.
                        applyAdMobAppId();
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public static Dialog createTwoButtonDialog(Context ctx) {
        Dialog retval = null;

        try {
            // Any failure is logged and the method returns null, or a dialog that is only partly
            // set up when a later step fails.
            retval = new Dialog(ctx);
            // The no-title feature has to be requested before setContentView, as Android does not
            // allow window features to be requested after content is added.
            retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            retval.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            retval.getWindow().setWindowAnimations(R.style.dialog_animation_in);

            retval.setContentView(R.layout.dialog_2button);
        } catch (Exception e) {
            logException(e);
        }

        return retval;
    }

    public static String getBannerAdId(Context context) {
        if (remoteConfigOk == null) {
            loadAdIds();
        }
        // The remote id is used only when remote config is active and the id is non-empty;
        // otherwise the bundled resource id is used.
        if (remoteConfigOk != null && remoteConfigOk) {
            if (bannerAdId != null && bannerAdId.length() > 0) {
                return bannerAdId;
            }
            // An active config with a blank banner id is reported before falling back to the
            // resource.
            SoodexApp.logException(new InvalidParameterException("Banner ID NULL"));
        }
        return context.getString(R.string.ADMOB_BANNER_ID);
    }

    public static String getInterstitialAdId(Context context) {
        if (remoteConfigOk == null) {
            loadAdIds();
        }
        if (remoteConfigOk != null && remoteConfigOk) {
            if (interstitialAdId != null && interstitialAdId.length() > 0) {
                return interstitialAdId;
            }
            // Same fallback as the banner id: report the blank remote id, then use the resource.
            SoodexApp.logException(new InvalidParameterException("Interstitial ID NULL"));
        }
        return context.getString(R.string.ADMOB_INTERSTITIAL_ID);
    }



    public static String getRewardedInterstitialAdId(Context context) {
        if (remoteConfigOk == null) {
            loadAdIds();
        }
        if (remoteConfigOk != null && remoteConfigOk) {
            if (rewardedInterstitialId != null && rewardedInterstitialId.length() > 0) {
                return rewardedInterstitialId;
            }
            // Same fallback as the banner id, using the rewarded interstitial resource.
            SoodexApp.logException(new InvalidParameterException("RewardedInt ID NULL"));
        }
        return context.getString(R.string.ADMOB_REWARDED_INTERSTITIAL_ID);
    }
    public static String getRewardedAdId(Context context) {
        if (remoteConfigOk == null) {
            loadAdIds();
        }
        if (remoteConfigOk != null && remoteConfigOk) {
            if (rewardedGameId != null && rewardedGameId.length() > 0) {
                return rewardedGameId;
            }
            // Same fallback as the banner id, using the rewarded resource.
            SoodexApp.logException(new InvalidParameterException("Rewarded ID NULL"));
        }
        return context.getString(R.string.ADMOB_REWARDED_ID_GAME);
    }


    public static String getAppHash() {
        if (appHash == null) {
            loadAppInfo();
        }
        return appHash;
    }

    public static String getAppId() {
        if (appId == null) {
            loadAppInfo();
        }
        return appId;
    }

    public static String getAppName() {
        if (appName == null) {
            loadAppInfo();
        }
        return appName;
    }

    public static String getAppPackageName() {
        if (appPackageName == null) {
            loadAppInfo();
        }
        return appPackageName;
    }

    public static int getVersionCode() {
        if (versionCode < 0) {
            loadAppInfo();
        }
        return versionCode;
    }

    public static int getSchemaVersion() {
        if (schemaVersion < 0) {
            loadAppInfo();
        }
        return schemaVersion;
    }

    public static String getVersionName() {
        if (versionName == null) {
            loadAppInfo();
        }
        return versionName;
    }

    public static String getBillingKey() {
        try {

            String s1 = getAppHash();
            // Each of the three string resources is decrypted with the app hash as key, and the
            // results are joined in header, body, footer order; any failure is logged and null is
            // returned.
            String r = SoodexCrypt.decrypt(s1, getAppContext().getString(R.string.BILLING_HEADER)) + SoodexCrypt.decrypt(s1, getAppContext().getString(R.string.BILLING_BODY)) + SoodexCrypt.decrypt(s1, getAppContext().getString(R.string.BILLING_FOOTER));
            return r;
        } catch (Exception e) {
            logException(e);
            return null;
        }

    }

    public static int parseNumberBeforeSlash(String s) {
        int retval = 0;
        try {
            // Takes the text before the first slash, so "12/81" gives 12; with no slash indexOf
            // returns -1 and substring throws, and "/5" parses an empty string, so both give 0.
            retval = Integer.parseInt(s.substring(0, s.indexOf("/")));
        } catch (Exception e) {
            return 0;
        }
        return retval;
    }

    static public DailyChallengeMgr getDailyChallengeMgr() {
        if (dailyChallengeMgr == null) {
            try {
                // Construction is tried again on each call while the field is null.
                dailyChallengeMgr = new DailyChallengeMgr(getAppContext());
            } catch (NumberFormatException nfe) {
                // no hacemos nada: se queda sin desafios diarios
            } catch (IllegalArgumentException iae) {
                logException(iae);
            } catch (Exception e) {
                logException(e);
            }
        }
        return dailyChallengeMgr;
    }

    public static long getElapsedSinceDaily() {

        long time = 0;

        try {
            // With no stored timestamp the start time is 0, so the result is the full epoch time
            // in milliseconds, larger than any real elapsed time.
            time = getSpMgr().getLong("sp_dlst001", 0);
        } catch (Exception e) {
            time = 0;
            logException(e);
        }

        return (System.currentTimeMillis() - time);
    }

    static public SPMgr getSpMgr() {

        SPMgr r = null;

        if (prefsMgr != null) {

            r = prefsMgr;
        } else if ((prefsMgr = initSpMgr(mContext)) != null) {
            r = prefsMgr;
        }
        return r;
    }

    static public SPMgr initSpMgr(Context c) {

        SPMgr r = null;

        try {
            // Only the first successful call creates the manager; later calls return the same one
            // whatever context they pass.
            if (prefsMgr == null) {
                // La primera vez se crea, se asigna, y se devuelve esto
                r = prefsMgr = new SPMgr(c);
            } else {
                // Las siguientes veces solamente se devuelve
                r = prefsMgr;
            }
        } catch (NullPointerException npe) {
            // A null context makes the SPMgr constructor throw this, and the method then returns
            // null.
            logException(new Exception("SPMgr(mContext), con mContext nulo"));
        }

        return r;
    }

    public static String getServiceUrlNp() {
        if (serviceUrlNp == null) {
            loadServiceUrls();
        }
        return serviceUrlNp;
    }

    public static String getServiceUrl() {
        if (serviceUrl == null) {
            loadServiceUrls();
        }
        return serviceUrl;
    }

    static public SoundMgr getSoundMgr() {

        if (soundMgr == null) {

            // Built from mContext, so a call before onCreate passes a null context.
            soundMgr = new SoundMgr(mContext);
        }
        return soundMgr;
    }

    public void enableTls12() {

        try {
            boolean useTls = getSpMgr().getBoolean("sp_ssl001", false);

            // Runs on API levels below 22, or when the "sp_ssl001" preference is true.
            if (android.os.Build.VERSION.SDK_INT < 22 || useTls) {
                // The security provider is installed before the TLSv1.2 context is requested, so
                // the context can use the updated provider.
                ProviderInstaller.installIfNeeded(getApplicationContext());
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            // no hacemos nada
        } catch (GooglePlayServicesRepairableException e) {
            logException(e);
        } catch (NoSuchAlgorithmException e) {
            logException(e);
        } catch (KeyManagementException e) {
            logException(e);
        } catch (Exception e) {
            logException(e);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale chosen by LanguageMgr is applied to a new configuration context, which
        // becomes the base context, so resources are read in that language.
        Configuration configuration = new Configuration();
        Locale locale = LanguageMgr.getLocale(base);
        configuration.setLocale(locale);
        Context newContext = base.createConfigurationContext(configuration);
        super.attachBaseContext(newContext);

        // Called after super.attachBaseContext so the application already has its base context
        // when split support is installed.
        SplitCompat.install(this);

    }

    public BillingManager getBillingManager() {

        if (billingManager == null)
            try {
                // The three product lists are decrypted from string resources with the app hash as
                // key and split on '|' before being handed to BillingManager.getInstance.
                billingManager = BillingManager.getInstance(this, SoodexTools.splitToStrings(SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownInApp)), '|'), SoodexTools.splitToStrings(SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownSubscriptions)), '|'), SoodexTools.splitToStrings(SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownConsumables)), '|'));
            } catch (Exception e) {
                // On failure the field stays null, so the next call tries again.
                SoodexApp.reportException(e, "BillingManager init failed");
            }
        return billingManager;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before enableTls12 and createSpMgr, since both use the shared context.
        mContext = getApplicationContext();
        enableTls12();
        createSpMgr();
    }


    public static Context getAppContext() {
        return mContext;
    }

    private void createSpMgr() {
        // Unlike initSpMgr, this always replaces any manager already held.
        prefsMgr = new SPMgr(mContext);
    }

    static public boolean isReady() {
        return readyFlag;
    }

    static public boolean isBillingFlag() {
        return billingFlag;
    }

    static public boolean isPro() {
        return proFlag;
    }

    static public void setReady(boolean ready) {
        readyFlag = ready;
    }

    static public void markInitialized() {
        initialized = true;
    }

    static public void setGameActivityStatus(GameActivityStatus s) {
        gameActivityStatus = s;
    }

    static public void setSignInAccount(GoogleSignInAccount account) {
        signInAccount = account;
    }

    static public void setBillingFlag(boolean value) {
        billingFlag = value;
    }

    static public void setPro(boolean value) {
        proFlag = value;
    }

    static public GameActivityStatus getGameActivityStatus() {
        return gameActivityStatus;
    }

    static public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }

    public static long getSessionData() {
        // Returns 0 when no session value was saved under "sp4".
        return getSpMgr().getLong("sp4", 0);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
