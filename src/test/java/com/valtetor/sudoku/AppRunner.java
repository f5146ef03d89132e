/*
 * Runs the app in-process for Robolectric tests and drives its main looper until the main menu is
 * up. The sequence is startServer, then building MainActivity, then idleUntil polling the fragment
 * state.
 */
package com.valtetor.sudoku;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.gui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Starts the program as Android would under Robolectric: the game-server stand-in, then
 * MainActivity (SoodexApp is the manifest's application), through the splash to the main menu.
 */
public class AppRunner {

    /** The main menu's lifecycle, for tests that leave it for another screen and come back. */
    public static ActivityController<MainActivity> menu;

    public static void startServer() throws Exception {
        // The port is read from the service URL resource, so GameServerStandIn listens where WSMgr
        // posts.
        GameServerStandIn.start(new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.URL_SOODEX_SERVICE)).getPort());
    }

    /** Runs the main looper (and so the app's timers and tasks) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Running the main looper's queue lets posted timers and task results run. The 20 ms
            // sleep gives background threads, such as web-service calls, time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs work posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity startToMainMenu() throws Exception {
        startServer();
        // setup takes the activity through create, start and resume, and the controller is kept in
        // menu.
        menu = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = menu.get();
        idleUntil(() -> {
            // The menu counts as shown only when the fragment tagged "css.g.MF" is resumed and has
            // a view.
            Fragment main = activity.getSupportFragmentManager().findFragmentByTag("css.g.MF");
            return main != null && main.isResumed() && main.getView() != null;
        }, 60000);
        return activity;
    }
}
