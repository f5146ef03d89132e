/*
 * Robolectric tests of app start-up: the splash handing over to the main menu, the splash text,
 * the order of the start-up dialogs, and the exit confirmation on Back. Most tests reach the menu
 * through AppRunner.startToMainMenu. One builds MainActivity itself and so starts the server with
 * AppRunner.startServer. GameServerStandIn is stopped after every test.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    @Test
    public void splashHandsOverToTheMainMenuWithItsButtons() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        // By the time the menu is reached, the splash fragment has been removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_SF"));
        View menu = activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
        for (int id : new int[] {R.id.main_btnPlay, R.id.main_btnGameMode,
                R.id.main_btnDailyChallenge_ivBackground, R.id.main_btnStats, R.id.main_btnOptions,
                R.id.main_btnShop}) {
            // The resource entry name is the assertion message, so a failure names the button that
            // is not shown.
            assertTrue(activity.getResources().getResourceEntryName(id), menu.findViewById(id).isShown());
        }
        // Firebase started, with its components, and Remote Config serves the defaults
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        assertEquals(20, FirebaseRemoteConfig.getInstance().getLong("max_ad_load_attempts"));
    }

    @Test
    public void theSplashShowsAHintNotTheUpgradeMessage() throws Exception {
        SoodexApp.setBillingFlag(false); // the splash runs once per process
        AppRunner.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda keep the text it saw, since a local variable
        // captured by a lambda must be effectively final.
        String[] shown = {""};
        AppRunner.idleUntil(() -> {
            Fragment splash = activity.getSupportFragmentManager().findFragmentByTag("css.g_SF");
            if (splash != null && splash.getView() != null)
                shown[0] = ((TextView) splash.getView().findViewById(R.id.splash_tvLoadDescription)).getText().toString();
            return !shown[0].isEmpty();
        }, 10000);

        assertNotEquals(activity.getString(R.string.splash_msg01Upgrade), shown[0]);
        // Waits for the menu so that start-up has finished before the test ends.
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g.MF") != null, 60000);
    }

    @Test
    public void theAdsNoticeComesFirstAndClosingItMovesOnToTheBetaInvitation() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The beta dialog is not up while the ads notice is showing.
        assertNull(fm.findFragmentByTag("css.g_BD"));
        ((DialogFragment) fm.findFragmentByTag("css.g_YND")).getView()
                .findViewById(R.id.dial_yes_no_tvBtnOK).performClick();
        AppRunner.idleUntil(() -> fm.findFragmentByTag("css.g_BD") != null, 10000);

        assertNull(fm.findFragmentByTag("css.g_YND"));
        assertTrue(SoodexApp.getSpMgr().getBoolean("sp_ads010", false)); // not shown again
    }

    @Test
    public void backOnTheMainMenuAsksToExitAndYesFinishes() throws Exception {
        SoodexApp.getSpMgr().putBoolean("sp_ads010", true); // no startup dialogs in the way
        UserMgr.setPromoShown(true);
        MainActivity activity = AppRunner.startToMainMenu();
        // Both a down and an up event are sent, as a real key press produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Robolectric records the most recently shown dialog, which here is the exit confirmation.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.EXIT_title),
                ((TextView) exit.findViewById(R.id.dialog2b_tvTitle)).getText().toString());
        assertFalse(activity.isFinishing());
        // The second button confirms the exit.
        exit.findViewById(R.id.dialog2b_btn2).performClick();
        assertTrue(activity.isFinishing());
    }
}
