/*
 * Drives the level map from the main menu under Robolectric. AppRunner.startToMainMenu brings the
 * app up, and openMap clicks Play and idles until the map fragment shows its scroll of level
 * buttons. Each test then clicks levels, paging buttons or the daily prize and checks the views,
 * UserMgr and stored values. Level buttons are found by their "lvlID:" tags, so a missing tag
 * means that level is not on the page shown. Statics survive between tests, so newProcess clears
 * the billing flag and open databases first, and stopServer stops GameServerStandIn after each
 * test.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelMapTest {

    @Before
    public void newProcess() {
        // Each test is a fresh start of the app: a new process begins with the splash's flag clear
        // and no game database open (the sandbox keeps the app's statics between tests).
        SoodexApp.setBillingFlag(false);
        DBManager.closeDatabases();
    }

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    /** Play on the main menu (map mode), then waits until the page's level buttons are built. */
    private static View openMap(MainActivity activity) {
        activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView()
                .findViewById(R.id.main_btnPlay).performClick();
        // Waits up to 30000 for the map fragment to exist, be shown and have its level scroll
        // visible. mapView is called on every poll because the fragment may not be added yet.
        AppRunner.idleUntil(() -> mapView(activity) != null && mapView(activity).isShown()
                && mapView(activity).findViewById(R.id.MapLevels_svScroll).getVisibility() == View.VISIBLE, 30000);
        return mapView(activity);
    }

    private static View mapView(MainActivity activity) {
        // Returns null before the map fragment is added or after it is removed, which the waits
        // after the Back button depend on.
        MapLevelsFragment map = (MapLevelsFragment) activity.getSupportFragmentManager().findFragmentByTag("css.g_MLF");
        return map == null ? null : map.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View level(View map, int id) {
        // For example level 36 is tagged "lvlID:36"; the result is null when that level is not on
        // the page shown.
        return map.findViewWithTag("lvlID:" + id);
    }

    @Test
    public void playOpensTheMapWithLevelOneCurrentAndItsTutorial() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        View map = openMap(activity);
        // Fresh progress means only level 1 is playable, no stars are shown, coins are shown over
        // 15, and the first page has no Previous button.
        assertTrue(level(map, 1).isEnabled());
        assertFalse(level(map, 2).isEnabled());
        assertEquals("0", text(map, R.id.MapLevels_tvStars));
        assertEquals(UserMgr.getCoins() + "/15", text(map, R.id.MapLevels_tvCoins));
        assertEquals(View.GONE, map.findViewById(R.id.MapLevels_ivBtnPrevious).getVisibility());

        level(map, 1).performClick();
        // Level 1 opens TutorialActivity for a result, not GameActivity.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void winningLevelOneUnlocksLevelTwoAndShowsItsStars() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        View map = openMap(activity);
        level(map, 1).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The tutorial (level 1) ends without mistakes.
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_OK, new Intent().putExtra("css.g_TA_res", 0));
        // The map rebuilds after the result, so the test waits until level 2 exists and is
        // enabled.
        AppRunner.idleUntil(() -> level(mapView(activity), 2) != null && level(mapView(activity), 2).isEnabled(), 30000);

        map = mapView(activity);
        assertEquals("3", text(map, R.id.MapLevels_tvStars));
        // The expected background is the one getLevelBackground picks for 3 stars with level 1's
        // info. It is compared by constant state because separate loads of one resource are
        // different Drawable objects.
        int threeStars = MapLevelsFragment.getLevelBackground(3, PageMgr.getLevelInfo(1)[0]);
        assertSame(activity.getDrawable(threeStars).getConstantState(), level(map, 1).getBackground().getConstantState());
        assertFalse(level(map, 3).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nextPageShowsLevels36To70OverItsDownloadedMap() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        View map = openMap(activity);
        // Remembers the colour of page 1's bundled background for the comparisons after paging.
        int bundledMap = mapColour(map);
        map.findViewById(R.id.MapLevels_ivBtnNext).performClick();
        AppRunner.idleUntil(() -> level(mapView(activity), 36) != null, 30000);

        map = mapView(activity);
        // Page 2 holds exactly levels 36 to 70, so its neighbours 35 and 71 have no buttons.
        assertNotNull(level(map, 70));
        assertNull(level(map, 35));
        assertNull(level(map, 71));
        // Level 36 is locked because none of the levels before it has been won.
        assertFalse(level(map, 36).isEnabled());
        assertEquals(View.VISIBLE, map.findViewById(R.id.MapLevels_ivBtnPrevious).getVisibility());
        // The map of page 2 comes from the game server, with no failure toast.
        assertNotEquals(bundledMap, mapColour(map));
        assertFalse(mapFailureShown(activity));

        map.findViewById(R.id.MapLevels_ivBtnPrevious).performClick();
        AppRunner.idleUntil(() -> level(mapView(activity), 1) != null, 30000);
        // Going back to page 1 shows the bundled background again.
        assertEquals(bundledMap, mapColour(mapView(activity)));
        assertFalse(mapFailureShown(activity));
    }

    static boolean mapFailureShown(Activity activity) {
        // Checks every toast the app has shown, not only the latest, so a failure toast from
        // earlier still counts.
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            if (text(toast.getView(), R.id.toast_tvDescription).equals(activity.getString(R.string.errmsg_mapDownloadFailed)))
                return true;
        }
        return false;
    }

    /** The colour at the middle of the map's background image. */
    private static int mapColour(View map) {
        Bitmap image = ((BitmapDrawable) ((ImageView) map.findViewById(R.id.MapLevels_ivBackgroundImage)).getDrawable()).getBitmap();
        // The middle pixel, for example (540, 960) on a 1080 x 1920 image.
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void dailyPrizeAddsACoinOnceADayAndNoneAtTheCap() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        // The prize day runs on the game server's clock, as the first sync with it records it.
        SoodexApp.saveSessionData(System.currentTimeMillis());
        View map = openMap(activity);
        View prize = map.findViewById(R.id.MapLevels_ivDailyPrize);
        assertTrue(prize.isShown());
        int coins = UserMgr.getCoins();
        // Clicking twice adds only one coin, because the prize is taken once a day.
        prize.performClick();
        prize.performClick();
        assertEquals(coins + 1, UserMgr.getCoins());
        // The coin label updates later, so the test waits for it, for example 4/15 after 3 coins.
        AppRunner.idleUntil(() -> text(mapView(activity), R.id.MapLevels_tvCoins).equals((coins + 1) + "/15"), 30000);

        // Back on the main menu and into the map again on the same day: no prize.
        map.findViewById(R.id.MapLevels_statusbar_layBtnBack).performClick();
        AppRunner.idleUntil(() -> mapView(activity) == null, 30000);
        map = openMap(activity);
        assertFalse(map.findViewById(R.id.MapLevels_ivDailyPrize).isShown());

        // The next day, with the coins at the cap.
        UserMgr.earnCoins(UserMgr.getCoinCap());
        // Moves the time stored under csh.m_DPM_002 back 86400000 ms, one day, before the session
        // time, so the map treats this as a new day.
        SoodexApp.getSpMgr().putLong("csh.m_DPM_002", SoodexApp.getSessionData() - 86400000L);
        map.findViewById(R.id.MapLevels_statusbar_layBtnBack).performClick();
        AppRunner.idleUntil(() -> mapView(activity) == null, 30000);
        map = openMap(activity);
        map.findViewById(R.id.MapLevels_ivDailyPrize).performClick();
        // At the cap the prize adds nothing, and the latest toast reports that the maximum has
        // been reached.
        assertEquals(UserMgr.getCoinCap(), UserMgr.getCoins());
        assertEquals(activity.getString(R.string.errmsg_maxCoinsReached),
                text(ShadowToast.getLatestToast().getView(), R.id.toast_tvDescription));
    }

    @Test
    public void milestoneRaiseChangesTheComingLevelsDifficulty() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        // Levels 1 to 3 won as the game records them; level 3 is the first milestone.
        for (int id = 1; id <= 3; id++) UserMgr.setLevelDigit(id, 0, true);
        View map = openMap(activity);
        // With level 3 won the milestone is reached, so the difficulty check panel is shown.
        assertEquals(View.VISIBLE, map.findViewById(R.id.MapLevels_layDifficultyCheck).getVisibility());
        String before = text(map, R.id.MapLevels_tvDifficulty);

        map.findViewById(R.id.MapLevels_DC_btnRiseDifficulty).performClick();
        assertNotEquals(before, text(map, R.id.MapLevels_tvDifficulty));
        // Raising the difficulty changes the label and clears the milestone flag.
        assertFalse(UserMgr.isMilestoneReached());

        // Playing level 4 now builds it at the raised difficulty.
        level(map, 4).performClick();
        // peek waits without taking the intent, so getNextStartedActivity below returns that same
        // intent.
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(4, game.getIntExtra("sudoku_id", 0));
        // Playing level 4 wrote row 4 of tbl1, and its fld1 must equal the raised level index;
        // try-with-resources closes the cursor.
        try (Cursor cur = DBManager.getInstance().runQuery("SELECT fld1 FROM tbl1 WHERE _id = ?", new String[] {"4"})) {
            assertTrue(cur.moveToFirst());
            assertEquals(UserMgr.getLevelIndex(), cur.getInt(0));
        }
    }
}
