/*
 * Runs each sync task fragment against a local GameServerStandIn and checks the result code the
 * task reports and the state it leaves in UserMgr and on the server. The server listens on the
 * port from the app's service URL, so the tasks reach it without changes. run attaches a task to a
 * fresh Host and pumps the main looper until onTaskResult fills in the result. Tests that need an
 * account run TF_wsSyncUser first, so a user exists both locally and on the server.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.*;

import androidx.fragment.app.FragmentActivity;

import com.valtetor.futoshiki.R;
import com.valtetor.server.GameServerStandIn;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.tasks.TF_ws;
import com.valtetor.sudoku.tasks.TF_wsDeleteAccount;
import com.valtetor.sudoku.tasks.TF_wsHandShake;
import com.valtetor.sudoku.tasks.TF_wsSyncCoins;
import com.valtetor.sudoku.tasks.TF_wsSyncDCProgress;
import com.valtetor.sudoku.tasks.TF_wsSyncGameProgress;
import com.valtetor.sudoku.tasks.TF_wsSyncUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;

/**
 * The sync tasks against the game-server stand-in, reporting to a host like MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class WSMgrTest {

    public static class Host extends FragmentActivity implements TF_ws.TaskCallbacks {
        /**
         * result is an Integer, so null means no callback has arrived yet, which is what run polls
         * for.
         */
        Integer result;
        int msgCode;

        @Override
        public void onTaskResult(int resultCode, int msgCode, String priClass) {
            result = resultCode;
            this.msgCode = msgCode;
        }

        @Override
        public void onTaskProgress() {
        }

        @Override
        public void onTaskCancelled() {
        }
    }

    @Before
    public void startServer() throws Exception {
        GameServerStandIn.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());
    }

    @After
    public void stopServer() {
        GameServerStandIn.stop();
    }

    private Host run(TF_ws task) throws InterruptedException {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the task synchronously, so it has started before polling begins.
        host.getSupportFragmentManager().beginTransaction().add(task, "task").commitNow();
        // The loop polls up to 1000 times, 10 ms apart, which is about ten seconds. Each pass
        // idles the main looper so that callbacks posted to it are delivered. If time runs out,
        // result stays null and the caller's cast to int throws.
        for (int i = 0; i < 1000 && host.result == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return host;
    }

    @Test
    public void firstSyncCreatesTheUserAndStoresTheServerTime() throws Exception {
        // The first sync reports 100, creates a user with a positive id that the server knows, and
        // stores a session time within 5 seconds of the local clock.
        assertEquals(100, (int) run(new TF_wsSyncUser()).result);

        int id = UserMgr.getUserId();
        assertTrue(id > 0);
        assertNotNull(GameServerStandIn.getUser(id));
        assertTrue(Math.abs(SoodexApp.getSessionData() - System.currentTimeMillis()) < 5000);
        assertNotNull(SoodexApp.getDailyChallengeMgr());
    }

    @Test
    public void coinsEarnedAreSentAndTheDeltaCleared() throws Exception {
        run(new TF_wsSyncUser());
        UserMgr.earnCoins(5);

        // Syncing coins reports 300; the server holds the 5 coins earned, the local earned delta
        // drops to 0 and the local balance stays 5.
        assertEquals(300, (int) run(new TF_wsSyncCoins()).result);
        assertEquals(5, GameServerStandIn.getUser(UserMgr.getUserId()).coins);
        assertEquals(0, UserMgr.getCoinsEarned());
        assertEquals(5, UserMgr.getCoins());
    }

    @Test
    public void gameProgressAndDailyChallengeRecordReachTheServer() throws Exception {
        run(new TF_wsSyncUser());
        UserMgr.setLevelDigit(5, 0, true);
        DailyChallengeMgr dc = SoodexApp.getDailyChallengeMgr();
        UserMgr.updateDailyChallengeRecord(dc.getYear(), dc.getMonth(), 115);

        assertEquals(200, (int) run(new TF_wsSyncGameProgress()).result);
        // Game progress reports 200 and the daily challenge reports 400.
        assertEquals(400, (int) run(new TF_wsSyncDCProgress()).result);

        GameServerStandIn.User user = GameServerStandIn.getUser(UserMgr.getUserId());
        // After setLevelDigit(5, 0, true), the server's progress holds '3' at position 5.
        assertEquals('3', user.progress.charAt(5));
        // charAt gives a char, which is compared by its code, so the record 115 is kept as one
        // character at the month's position.
        assertEquals(115, user.dcRecords.charAt(DailyChallengeMgr.getMonthPosition(dc.getYear(), dc.getMonth())));
        // A successful sync leaves the level range at {0, 0} and clears the daily challenge dirty
        // flag.
        assertArrayEquals(new int[2], UserMgr.getLevelRange());
        assertFalse(UserMgr.isDailyChallengeDirty());
    }

    @Test
    public void serverErrorComesBackAsItsCode() throws Exception {
        // With error code 50 set on the server, the task reports -3 and passes 50 through as
        // msgCode.
        GameServerStandIn.setErrorCode(50);

        Host host = run(new TF_wsSyncUser());
        assertEquals(-3, (int) host.result);
        assertEquals(50, host.msgCode);
    }

    @Test
    public void newerReleaseAsksForTheNewVersion() throws Exception {
        // A server release one above the app's schema version makes the handshake report 2.
        GameServerStandIn.setRelease(SoodexApp.getSchemaVersion() + 1, null);

        assertEquals(2, (int) run(new TF_wsHandShake()).result);
    }

    @Test
    public void deletingTheAccountRemovesTheUserOnTheServer() throws Exception {
        run(new TF_wsSyncUser());
        int id = UserMgr.getUserId();

        // Deleting reports 600, removes the user from the server and resets the local user id to
        // 0.
        assertEquals(600, (int) run(new TF_wsDeleteAccount()).result);
        assertNull(GameServerStandIn.getUser(id));
        assertEquals(0, UserMgr.getUserId());
    }
}
