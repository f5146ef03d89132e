/*
 * Checks the settings dialog, and the dialogs it opens, from the main menu: the sound toggle, the
 * signed-in name, the language change, the tutorial reset, the account-deletion slider and the
 * list of other games. openSettings clicks Options on the menu fragment, and shown idles until a
 * fragment with a given tag has a view, so every dialog is reached by the same click-then-wait
 * steps. Statics persist between tests, so newProcess clears the billing flag and sign-in account
 * first, and stopServer stops GameServerStandIn afterwards.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Each test is a fresh start of the app, with no splash run and no account yet in this process. */
    @Before
    public void newProcess() {
        SoodexApp.setBillingFlag(false);
        SoodexApp.setSignInAccount(null);
    }

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    private static View shown(MainActivity activity, String tag) {
        // Polls for up to 5000 until the tagged fragment exists and has inflated its view, because
        // dialogs are added after the click returns.
        AppRunner.idleUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        }, 5000);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static View openSettings(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView()
                .findViewById(R.id.main_btnOptions).performClick();
        return shown(activity, "css.g_SGD");
    }

    @Test
    public void togglingSoundIsStoredAndSoundMgrStaysSilent() throws Exception {
        View settings = openSettings(AppRunner.startToMainMenu());
        // A one-element array, so the lambda below can increment it.
        int[] players = {0};
        // Counts every MediaPlayer created from here on, which serves as the count of sounds
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);

        settings.findViewById(R.id.setupGame_btnSound).performClick();
        assertEquals(1, players[0]); // the click sound of the toggle, while sound was still on
        // The sound setting is read from key spm001 with default true and must now be false.
        assertFalse(SoodexApp.getSpMgr().getBoolean("spm001", true));

        settings.findViewById(R.id.setupGame_btnClose).performClick();
        // Closing the dialog with sound off creates no player, so the count stays at 1.
        assertEquals(1, players[0]);
    }

    @Test
    public void firstSignInKeepsThePlayersNameAndSendsIt() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        // Waits up to 60000 for sign-in to give the user a positive id.
        AppRunner.idleUntil(() -> UserMgr.getUserId() > 0, 60000);
        // The nickname GameServerStandIn holds for that id must match the one stored locally.
        String name = GameServerStandIn.getUser(UserMgr.getUserId()).nickname;
        assertNotNull(name);
        assertEquals(name, UserMgr.getNickname());
        // The settings screen shows GP_connected_msg formatted with that name.
        assertEquals(activity.getString(R.string.GP_connected_msg, name),
                ((TextView) openSettings(activity).findViewById(R.id.setupGame_tvSignedAccount)).getText().toString());
    }

    @Test
    public void pickingAnotherInstalledLanguageRecreatesTheActivityInIt() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        openSettings(activity).findViewById(R.id.setupGame_btnLanguage).performClick();
        ViewGroup installed = shown(activity, "css.g_SLD").findViewById(R.id.setupLang_tblActiveLanguages);
        Activity[] created = {null};
        // Records the last activity created, which is the only handle on the activity that the
        // recreation produces.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created[0] = a; }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });

        // Clicks the row tagged "de" in the list of installed languages.
        installed.findViewWithTag("de").performClick();
        AppRunner.idleUntil(() -> created[0] instanceof MainActivity
                && ((MainActivity) created[0]).getSupportFragmentManager().findFragmentByTag("css.g.MF") != null
                && ((MainActivity) created[0]).getSupportFragmentManager().findFragmentByTag("css.g.MF").getView() != null, 60000);

        // The old MainActivity is destroyed and replaced, not updated in place.
        assertTrue(activity.isDestroyed());
        View menu = ((MainActivity) created[0]).getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
        assertEquals("Spielen", ((TextView) menu.findViewById(R.id.main_btnPlay)).getText().toString());

        // Counting the installed languages, as a new process does once, leaves the screen in German.
        java.lang.reflect.Field count = LanguageMgr.class.getDeclaredField("cachedLanguageCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        LanguageMgr.getLanguageCount(created[0]);
        assertEquals("Spielen", created[0].getString(R.string.lbl_play));
    }

    @Test
    public void resetTutorialsMakesTheTutorialRunAgain() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        TutorialMgr.resetTutorial(TutorialMgr.Tutorial.GAMEPLAY); // as when the tutorial was finished
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        // The earlier loop drained all queued starts, so the next started activity is the one this
        // reset triggers.
        openSettings(activity).findViewById(R.id.setupGame_btnResetTutorials).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(TutorialMgr.isTutorialEnabled(TutorialMgr.Tutorial.GAMEPLAY)); // shown on the next Play
    }

    @Test
    public void deleteStaysDisabledUntilTheSliderShowsTheRightSum() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        openSettings(activity).findViewById(R.id.setupGame_btnDeleteAccount).performClick();
        View dialog = shown(activity, "css.g_DAD");
        View delete = dialog.findViewById(R.id.dial_delete_account_tvBtnDelete);
        // Splits the operation on runs of non-digits; for example "7 + 5 = ?" gives ["7", "5"], so
        // answer is 12.
        String[] sum = ((TextView) dialog.findViewById(R.id.dial_delete_account_tvOperation)).getText().toString().split("\\D+");
        int answer = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);
        SeekBar slider = dialog.findViewById(R.id.dial_delete_account_sbResult);
        // The shadow returns the listener set on the slider, so the test can call the touch
        // callbacks around setProgress as a real drag would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();

        drag.onStartTrackingTouch(slider);
        slider.setProgress(answer - 1);
        drag.onStopTrackingTouch(slider);
        // One below the sum, for example 11 for 12, leaves Delete disabled.
        assertFalse(delete.isEnabled());

        drag.onStartTrackingTouch(slider);
        slider.setProgress(answer);
        drag.onStopTrackingTouch(slider);
        // At the right value the operation text ends with "= " and the sum, and Delete becomes
        // enabled.
        assertTrue(((TextView) dialog.findViewById(R.id.dial_delete_account_tvOperation)).getText().toString().endsWith("= " + answer));
        assertTrue(delete.isEnabled());
    }

    @Test
    public void moreGamesListsTheOfferedGamesAndOpensDownloadGameDialog() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        openSettings(activity).findViewById(R.id.setupGame_btnInfo).performClick();
        shown(activity, "css.g_ID").findViewById(R.id.info_btnMoreGames).performClick();
        ViewGroup games = shown(activity, "Dlg_MorGam").findViewById(R.id.dialogMoreGames_tblMoreGames);

        String[] names = new String[games.getChildCount()];
        // Reads the game names row by row, so the assertion below also checks the list order.
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) games.getChildAt(i).findViewById(R.id.rowGame_tvGameName)).getText().toString();
        }
        assertArrayEquals(new String[] {"Sudoku", "Word Search", "Word Travel", "Futoshiki"}, names);

        // Clicking the second row opens the download dialog titled with that row's game.
        games.getChildAt(1).performClick();
        View download = shown(activity, "css.g_DGD");
        assertEquals("Word Search", ((TextView) download.findViewById(R.id.dialogDownloadGame_tvTitle)).getText().toString());
    }
}
