/*
 * Robolectric tests that drive the real activities and fragments through the ad and consent flows:
 * a level start that passes through an interstitial, the app's own ad when every load fails,
 * rewarded ads that unlock themes, and the stored consent choice with ConsentMgr's reading of the
 * TCF keys. Each test first writes shared preferences through SoodexApp.getSpMgr(), then starts
 * the app and drives it with clicks and main-looper idling. Afterwards it checks preferences,
 * started intents and manager state. Static state that would outlive a test
 * (InterstitialAd.failLoads, the game activity status, GameServerStandIn) is reset in tearDown, so
 * the tests do not depend on their order.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.utils.ConsentMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {

    /**
     * Runs after every test, pass or fail, so the next test starts with no forced load failures
     * and no game activity marked as started.
     */
    @After
    public void tearDown() {
        InterstitialAd.failLoads = 0;
        SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.destroyed); // as GameActivity.onDestroy
        GameServerStandIn.stop();
    }

    /**
     * Advances the paused main looper by simulated time, running every posted task and delayed
     * message that falls due; no real time passes.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Main menu, Play, the first level of the map. */
    private static void playFirstLevel(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView()
                .findViewById(R.id.main_btnPlay).performClick();
        // The map fragment and its level buttons appear only after later looper work, so the test
        // polls for the level 1 tag, with a limit of 30000, instead of waiting a fixed time.
        AppRunner.idleUntil(() -> {
            MapLevelsFragment f = (MapLevelsFragment) activity.getSupportFragmentManager().findFragmentByTag("css.g_MLF");
            return f != null && f.getView() != null && f.getView().findViewWithTag("lvlID:1") != null;
        }, 30000);
        activity.getSupportFragmentManager().findFragmentByTag("css.g_MLF").getView()
                .findViewWithTag("lvlID:1").performClick();
        // One more simulated second lets the work started by the click run, such as the ad or the
        // activity start.
        idle(1);
    }

    @Test
    public void startingALevelGoesThroughTheInterstitialThenOpensTheGame() throws Exception {
        SoodexApp.getSpMgr().putInt("sp_cg007", 5); // games played: above the minimum for ads
        MainActivity activity = AppRunner.startToMainMenu();
        // Taken before the click, so a timestamp written while the ad is shown must be at least
        // this value.
        long before = System.currentTimeMillis();
        playFirstLevel(activity);

        assertTrue(SoodexApp.getSpMgr().getLong("css.m_AdM_001", 0) >= before); // the ad was shown
        // getNextStartedActivity removes and returns the oldest recorded start, so this checks
        // that GameActivity was the one launched.
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SoodexApp.GameActivityStatus.started, SoodexApp.getGameActivityStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainActivity_layLoading).getVisibility());
    }

    @Test
    public void withAdsFailingTheOwnAdShowsAndItsCloseButtonAppearsAfterTheCountdown() throws Exception {
        InterstitialAd.failLoads = 100;
        SoodexApp.getSpMgr().putInt("sp_cg007", 5);
        MainActivity activity = AppRunner.startToMainMenu();
        idle(70); // back-off retries after 2, 4, 8, 16 and 32 s
        // 100 minus the remaining count is the number of loads tried. The first load plus the five
        // back-off retries, whose delays add up to 62 s, gives at least 6 within the 70 s idled.
        assertTrue(100 - InterstitialAd.failLoads >= 6);
        playFirstLevel(activity);

        // The app's own ad is started for a result, so the menu gets control back through its
        // result callback, which is simulated at the end of the test.
        ShadowActivity.IntentForResult ownAd = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SDX_InterstitialActivity.class.getName(), ownAd.intent.getComponent().getClassName());
        // Robolectric only records the start; building the activity from the recorded intent runs
        // its create, start and resume.
        Activity ad = Robolectric.buildActivity(SDX_InterstitialActivity.class, ownAd.intent).setup().get();
        assertFalse(((TextView) ad.findViewById(R.id.ads_tvGameName)).getText().toString().isEmpty());
        TextView close = ad.findViewById(R.id.ads_tvBtnCloseText);
        // The close button first shows a countdown from 5. After 6 simulated seconds it reads X,
        // and a click then finishes the ad.
        assertEquals("5", close.getText().toString());
        idle(6);
        assertEquals("X", close.getText().toString());
        ad.findViewById(R.id.ads_btnClose).performClick();
        assertTrue(ad.isFinishing());

        // Delivering the cancelled result, as when the player closes the ad, is what makes the
        // menu go on to start GameActivity.
        shadowOf(activity).receiveResult(ownAd.intent, Activity.RESULT_CANCELED, null);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRewardedAdUnlocksTheThemesForTheDay() throws Exception {
        // Android's clock under Robolectric starts in 1970, where DateUtils.isToday(0) holds
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class).setup().get();
        idle(1);
        // Tapping a locked theme opens the dialog tagged css.g_LTD instead of selecting the theme.
        setup.findViewById(R.id.gameSetup_layTheme_Desert).performClick();
        idle(1);
        LockedThemeDialog dialog = (LockedThemeDialog) setup.getSupportFragmentManager().findFragmentByTag("css.g_LTD");
        View watch = dialog.getView().findViewById(R.id.lockedTheme_btnWatchAd);
        assertTrue(watch.isEnabled());
        watch.performClick();
        idle(1);

        assertArrayEquals(new int[] {2, 2}, ThemeMgr.getThemeState());
        assertTrue(ThemeMgr.canUseTheme(2, 6)); // the others are unlocked too, for today
        setup.findViewById(R.id.gameSetup_layTheme_Dark).performClick();
        idle(1);
        // No dialog opens this time: the second theme is taken directly, and the state becomes {2,
        // 6}, the pair canUseTheme accepted above.
        assertNull(setup.getSupportFragmentManager().findFragmentByTag("css.g_LTD"));
        assertArrayEquals(new int[] {2, 6}, ThemeMgr.getThemeState());
    }

    @Test
    public void aRewardedAdClosedBeforeItsRewardUnlocksNothingAfterTheShowTimeout() throws Exception {
        // Same clock setup as in the test above, so both tests judge "today" the same way.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<GameSetupActivity> controller = Robolectric.buildActivity(GameSetupActivity.class).setup();
        GameSetupActivity setup = controller.get();
        // The ad stays on screen past the show timeout, then is closed without earning its reward.
        setup.fullScreenCallback.onAdShowedFullScreenContent();
        // One second more than AdsMgr.interstitialFrequency passes the show timeout named in the
        // test.
        idle(AdsMgr.interstitialFrequency + 1);
        setup.fullScreenCallback.onAdDismissedFullScreenContent();
        // The pause and resume are run before the check, as when the player comes back from a
        // full-screen ad.
        controller.pause().resume();
        assertFalse(ThemeMgr.canUseTheme(2, 6));
    }

    @Test
    public void theConsentDialogsChoiceIsStoredAndApplied() throws Exception {
        SoodexApp.getSpMgr().putString("sp9", "de"); // consent is asked when not in the default language
        SoodexApp.getSpMgr().putLong("sp_cg014", 1000L); // an earlier choice: personalised ads
        SoodexApp.getSpMgr().putInt("sp_cg015", 3);
        MainActivity activity = AppRunner.startToMainMenu();
        // The earlier choice stored above is applied at start-up, so AppLovin already reports
        // consent.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView()
                .findViewById(R.id.main_btnOptions).performClick();
        idle(1);
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("css.g_SGD"))
                .getView().findViewById(R.id.setupGame_btnInfo).performClick();
        idle(1);
        View info = activity.getSupportFragmentManager().findFragmentByTag("css.g_ID").getView();
        assertEquals(activity.getString(R.string.GDPR_personalizedAds), ((TextView) info.findViewById(R.id.info_tvGPDRStatus)).getText().toString());
        info.findViewById(R.id.info_btnGPDRConsent).performClick(); // asks again
        idle(1);

        // Taken before the choice, so the stored choice time must be at least this value.
        long before = System.currentTimeMillis();
        ConsentDialog consent = (ConsentDialog) activity.getSupportFragmentManager().findFragmentByTag("css.g_CD");
        consent.getView().findViewById(R.id.dialogConsent_btnNonPersonalized).performClick();
        idle(1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_CD"));
        assertTrue(SoodexApp.getSpMgr().getLong("sp_cg014", 0) >= before);
        // Reading with the earlier value 3 as the default means the check passes only when the
        // choice overwrote the key with 2.
        assertEquals(2, SoodexApp.getSpMgr().getInt("sp_cg015", 3));

        MainActivity.initAds(activity, null); // as on the next start
        // After ads are set up again, the non-personalised choice turns AppLovin's consent flag
        // off.
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void consentMgrMapsTheStoredTcfStringsToItsConfigurations() {
        // ConsentMgr reads the IABTCF keys from the default shared preferences, where the TCF
        // standard stores them, so the test writes there.
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With no TCF keys stored, the configuration is NONE.
        assertEquals(ConsentMgr.AdConfiguration.NONE, ConsentMgr.getAdConfiguration(RuntimeEnvironment.getApplication()));
        // All 986 vendor consents are granted, so in the first three cases only the purpose string
        // decides the result.
        char[] vendors = new char[986];
        java.util.Arrays.fill(vendors, '1');
        // Each pair holds a purpose consent bit string and the configuration name it must map to.
        String[][] cases = {
                {"1111111111", "ALL"}, {"1100001011", "NONPERSONALIZED"}, {"0100001011", "LIMITED"}};
        for (String[] c : cases) {
            sp.edit().putString("IABTCF_PurposeConsents", c[0]).putString("IABTCF_VendorConsents", new String(vendors)).commit();
            assertEquals(c[1], ConsentMgr.getAdConfiguration(RuntimeEnvironment.getApplication()).name());
        }
        char[] moreVendors = new char[1200]; // a vendor list covering more vendors than the mask
        java.util.Arrays.fill(moreVendors, '1');
        sp.edit().putString("IABTCF_VendorConsents", new String(moreVendors)).commit();
        // The purpose string is still the one from the last case, so getting LIMITED shows that
        // vendor bits beyond the mask change nothing.
        assertEquals(ConsentMgr.AdConfiguration.LIMITED, ConsentMgr.getAdConfiguration(RuntimeEnvironment.getApplication()));
        vendors[75] = '0'; // a required vendor (76) without consent
        sp.edit().putString("IABTCF_VendorConsents", new String(vendors)).commit();
        // One refused required vendor gives UNCLEAR, even though the purposes alone give LIMITED.
        assertEquals(ConsentMgr.AdConfiguration.UNCLEAR, ConsentMgr.getAdConfiguration(RuntimeEnvironment.getApplication()));

        // A TC string made 366 days ago less a few minutes, its creation time ending in "__" (63, 63).
        String url = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        // Dividing by 100 gives deciseconds, the unit of the TCF creation time. Adding 10 moves
        // the time 1 s later, and OR with 4095 sets the low 12 bits. The time therefore lands
        // between 1 s and about 410 s after the 366-day mark.
        long created = ((System.currentTimeMillis() - 366L * 86400000L) / 100 + 10) | 4095;
        StringBuilder tc = new StringBuilder("C");
        // Six base64url characters of 6 bits each, taken from bit 30 down to bit 0, encode the
        // 36-bit time; the last two are index 63 because of the OR above.
        for (int shift = 30; shift >= 0; shift -= 6) tc.append(url.charAt((int) (created >> shift) & 63));
        sp.edit().putString("IABTCF_TCString", tc + "AAAA").commit();
        assertFalse(ConsentMgr.isConsentExpired(RuntimeEnvironment.getApplication())); // 365 whole days
        assertNotNull(ConsentMgr.getTcString(RuntimeEnvironment.getApplication()));
    }
}
