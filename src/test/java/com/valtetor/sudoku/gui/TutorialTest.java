/*
 * Runs the first-run tutorial the way a player reaches it from the map, and checks what it reports
 * back to MainActivity. openTutorialFromMap clicks Play, waits for the level 1 button, clicks it
 * and returns the intent MainActivity started. Each test then builds TutorialActivity from that
 * intent; when the tutorial finishes, returnResult hands its result back to MainActivity. click
 * sends real touch events at a view's centre, and fragment idles before looking a fragment up by
 * tag.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.AppRunner;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.UserMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import nl.dionsegijn.konfetti.xml.KonfettiView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone: the tutorial's rows fit on it
public class TutorialTest {

    /** The splash runs its first-run setup once per process; each test starts as a new process. */
    @Before
    public void newProcess() {
        SoodexApp.setBillingFlag(false);
        // Both values are app-wide state set through SoodexApp, so they are reset before every
        // test instead of depending on test order.
        SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.destroyed);
    }

    @After
    public void tearDown() {
        DBManager.closeDatabases();
        GameServerStandIn.stop();
    }

    /** Main menu, Play (map), level 1: the tutorial opens as the map starts it. */
    private static Intent openTutorialFromMap(MainActivity activity) {
        View menu = activity.getSupportFragmentManager().findFragmentByTag("css.g.MF").getView();
        menu.findViewById(R.id.main_btnPlay).performClick();
        // The test waits up to 30 seconds for the button tagged lvlID:1, because the map fragment
        // can exist before its level buttons do.
        AppRunner.idleUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("css.g_MLF");
            return f != null && f.getView() != null && f.getView().findViewWithTag("lvlID:1") != null;
        }, 30000);
        activity.getSupportFragmentManager().findFragmentByTag("css.g_MLF").getView().findViewWithTag("lvlID:1").performClick();
        // getNextStartedActivity takes the next recorded start, so the tutorial must be the first
        // activity started after the level click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps as a user does: a touch at the view's place on the window, so whatever lies on top gets it. */
    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The tap lands at the centre: window position plus half the width and height, so a 100 by
        // 40 view at (20, 300) is tapped at (70, 320).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap. Sending them through the decor view lets
        // hit testing pick the topmost view, which performClick on v would bypass.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idleUntil(() -> true, 0);
    }

    /** Hands the tutorial's result back to the main activity, as Android does when it closes. */
    private static void returnResult(MainActivity activity, Intent started, TutorialActivity tutorial) {
        // The tutorial must already be finishing, so its result code and intent are final before
        // they are handed back.
        assertTrue(tutorial.isFinishing());
        // Delivers the result to MainActivity as the answer to the request that started the
        // tutorial.
        shadowOf(activity).receiveResult(started, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        AppRunner.idleUntil(() -> true, 0);
    }

    private static Fragment fragment(FragmentActivity a, String tag) {
        // Idles first so committed fragment transactions are applied before the lookup.
        AppRunner.idleUntil(() -> true, 0);
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void runWithOneWrongAnswerGivesLevelOneTwoStars() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        Intent started = openTutorialFromMap(activity);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        int[] buttons = {R.id.tutorial_tvBtn1, R.id.tutorial_tvBtn2, R.id.tutorial_tvBtn3, R.id.tutorial_tvBtn4};
        int[] answers = {1, 3, 4, 1, 1, 2, 3, 4, 1, 3, 2, 3}; // steps 5..16

        // Each of the first four steps must show the string named TU_0<step>Title, built from the
        // step number and looked up by name.
        click(tutorial, R.id.tutorial_tvBtnTutorial);
        for (int step = 1; step <= 4; step++) {
            assertEquals(getString(tutorial, "TU_0" + step + "Title"), ((TextView) tutorial.findViewById(R.id.tutorial_tvStepTitle)).getText().toString());
            click(tutorial, R.id.tutorial_layBtnNext);
        }
        assertFalse(tutorial.findViewById(R.id.tutorial_ivFinish).isShown()); // no way past a question unanswered
        click(tutorial, R.id.tutorial_tvBtn4); // wrong at step 5 (the answer is 1)
        // The wrong answer shows the hint.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_tvStepDescriptionHint).getVisibility());
        for (int answer : answers) {
            // Answers are button numbers starting at 1, so an answer of 3 clicks buttons[2], which
            // is tutorial_tvBtn3.
            click(tutorial, buttons[answer - 1]);
        }
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_layGameOver).getVisibility());
        // Lets 1.5 seconds pass before idling, so the delayed star display has run before the
        // stars are checked.
        SystemClock.sleep(1500);
        AppRunner.idleUntil(() -> true, 0);
        // With one wrong answer the second star shows and the third does not.
        assertEquals(R.drawable.ic_star, starShown(tutorial, R.id.tutorial_gameOver_ivStar2));
        assertNotEquals(R.drawable.ic_star, starShown(tutorial, R.id.tutorial_gameOver_ivStar3));
        assertTrue(((KonfettiView) tutorial.findViewById(R.id.tutorial_konfettiView)).isActive());
        click(tutorial, R.id.tutorial_ivFinish);

        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        // The tutorial reports RESULT_OK with 1 under css.g_TA_res.
        assertEquals(1, shadowOf(tutorial).getResultIntent().getIntExtra("css.g_TA_res", -1));
        returnResult(activity, started, tutorial);
        // Level 1's stars are read from character 1 of the game progress string: one wrong answer
        // gives 2.
        assertEquals(2, Character.getNumericValue(UserMgr.getGameProgress().charAt(1)));
    }

    /**
     * Robolectric records the resource id a drawable was created from, so a star is identified by
     * its resource rather than by its pixels.
     */
    private static int starShown(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String getString(Activity a, String name) {
        // Resolves a string resource by name at run time, so names such as TU_01Title can be built
        // from a step number.
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    @Test
    public void skipAfterConfirmingReturnsCancelledAndStartsTheGame() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        Intent started = openTutorialFromMap(activity);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        click(tutorial, R.id.tutorial_ivBtnSkip);
        // The confirmation dialog is looked up under an empty tag.
        fragment(tutorial, "").getView().findViewById(R.id.dial_yes_no_tvBtnYes).performClick();
        AppRunner.idleUntil(() -> true, 0);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(tutorial).getResultCode());
        returnResult(activity, started, tutorial);
        // After a cancelled tutorial, MainActivity itself starts GameActivity for level 1.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("sudoku_id", -1));
    }

    @Test
    public void notesTipShowsOnce() throws Exception {
        MainActivity activity = AppRunner.startToMainMenu();
        Intent started = openTutorialFromMap(activity);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        click(tutorial, R.id.tutorial_tvBtnPlay);
        returnResult(activity, started, tutorial);
        // Play leaves the tutorial; the game is built from the intent MainActivity recorded next.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // The first switch to notes opens the tip titled TUD_03_Title. After it is closed,
        // switching twice more shows no tip, so the tip appears only once.
        click(game, R.id.switch_num_note);
        Fragment tip = fragment(game, "css.g_TD");
        assertEquals(getString(game, "TUD_03_Title"), ((TextView) tip.getView().findViewById(R.id.dial_tutorial_tvTitle)).getText().toString());
        tip.getView().findViewById(R.id.dial_tutorial_ivBtnClose).performClick();
        assertNull(fragment(game, "css.g_TD"));
        click(game, R.id.switch_num_note);
        click(game, R.id.switch_num_note);
        assertNull(fragment(game, "css.g_TD"));
    }
}
