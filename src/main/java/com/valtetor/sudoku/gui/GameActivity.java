/*
 * Runs one game from opening to win or loss. onCreate loads the SudokuGame from SudokuDatabase,
 * sets up the board and input panel, and listens to the cell collection, so every move reaches
 * onGameChanged. A one-second Handler tick adds real elapsed time to the game while it is neither
 * paused nor over, and stopTimer adds the remainder. paused and gameOver together decide, through
 * refreshLock, whether the board and input accept moves. A win records score, stars, stats, daily
 * progress and achievements; a loss resets the game, which Retry then reopens for play.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanelStatePersister;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.SoundMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;

import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * The play screen. Extras: "sudoku_id" (0 the quick game, 1.. a map level, yyyyMMdd a daily
 * challenge), "isDC" (the row is in tbl3), "restartSudoku" (clear the progress first) and
 * "doNotPause" (play at once; otherwise the game opens paused). The game is saved on every pause;
 * a win or a lost game (third mistake with the error limit "sp19a" on) ends play.
 */
public class GameActivity extends FragmentActivity implements IMControlPanel.IMControlPanel_Callbacks, TutorialDialog.TutorialDialog_Callbacks {
    /**
     * Request code for GameSetupActivity. onActivityResult matches it, then either recreates for a
     * new theme or reapplies the settings.
     */
    private static final int REQUEST_GAME_SETUP = 9501;
    /**
     * Coins a hint costs.
     */
    private static final int HINT_PRICE = 1;

    /**
     * Main-thread handler, so timer ticks run on the UI thread and may update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GameTimeFormat timeFormat = new GameTimeFormat();
    private final IMControlPanelStatePersister imStatePersister = new IMControlPanelStatePersister();
    private SudokuDatabase sudokuDatabase;
    private SudokuGame game;
    private SudokuBoard board;
    private IMControlPanel imControlPanel;
    private KonfettiMgr confettiMgr;

    /**
     * 1 map level, 2 quick game, 3 daily challenge.
     */
    private int gameMode;
    private int musicTrack;
    private boolean paused;
    /**
     * Won (also a won game opened for review) or lost: no more moves.
     */
    private boolean gameOver;
    /**
     * Set once the game has left the new state, when it is counted as played.
     */
    private boolean gameStarted;
    /**
     * Mistakes seen at the last change; a higher count on the next change plays the wrong sound
     * once.
     */
    private int lastMistakes;
    /**
     * Best stars on opening, so a win can add only the stars gained beyond that.
     */
    private int bestStarsAtStart;
    private boolean timerRunning;
    /**
     * Uptime at the last start or tick; SystemClock.uptimeMillis does not advance in deep sleep.
     */
    private long timerStart;

    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Adds the time since the last tick and reposts itself, so the clock keeps going until
            // stopTimer removes it.
            addElapsedTime();
            showTime();
            handler.postDelayed(this, 1000);
        }
    };

    private final CellCollection.OnChangeListener changeListener = new CellCollection.OnChangeListener() {
        @Override
        public void onChange() {
            onGameChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.created);
        LanguageMgr.applyLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();

        int sudokuId = getIntent().getIntExtra("sudoku_id", 0);
        boolean isDC = getIntent().getBooleanExtra("isDC", false);
        // Same mapping as SudokuGame.getGameMode: the daily flag first, then 0 for the quick game,
        // and any other id for a map level. For the theme below, levels are numbered from 1 in
        // pages of 35, so level 36 gives page 35 / 35 + 1 = 2 and entry 35 % 35 = 0.
        gameMode = isDC ? 3 : (sudokuId == 0 ? 2 : 1);
        // Map levels take their page's theme, as the map shows them; the other games the classic one.
        ThemeMgr.applyTheme(this, gameMode == 1 ? PageMgr.getLevelInfo((sudokuId - 1) / 35 + 1)[(sudokuId - 1) % 35] : 0);
        // Inflating the layout can run out of memory. The activity then closes with a message and
        // returns before game is set, which onPause checks for.
        try {
            setContentView(R.layout.activity_game);
        } catch (OutOfMemoryError e) {
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            finish();
            SoodexApp.freeMemory();
            SoodexApp.logException(e);
            return;
        }

        sudokuDatabase = new SudokuDatabase(this);
        // Daily challenges are read from and saved to tbl3.
        if (isDC)
            sudokuDatabase.setTable("tbl3");
        try {
            game = sudokuDatabase.loadGame(sudokuId);
        } catch (SudokuDatabase.SudokuGameException e) {
            SoodexApp.reportException(e, "sudoku_id: " + sudokuId + " isDC: " + isDC);
            SoodexApp.showToast(this, getString(R.string.errmsg_Database));
            finish();
            return;
        }
        // Only on the first creation; a recreation (new theme) keeps the progress made since.
        if (savedInstanceState == null && getIntent().getBooleanExtra("restartSudoku", false))
            game.reset();
        game.setBoardTheme(ThemeMgr.getThemeState()[1]);

        // A completed game opens as over: it can be viewed but not played, and it does not start
        // paused.
        gameOver = game.getResumeState() == SudokuGame.STATE_COMPLETED;
        gameStarted = game.getResumeState() != SudokuGame.STATE_NEW;
        lastMistakes = game.getMistakes();
        bestStarsAtStart = game.getStars();
        // A recreation keeps the pause state it had. A first start pauses unless the game is
        // already won or the caller asked to play at once.
        if (savedInstanceState != null)
            paused = savedInstanceState.getBoolean("paused", false);
        else
            paused = !gameOver && !getIntent().getBooleanExtra("doNotPause", false);
        musicTrack = SoundMgr.randomMusicTrack();

        board = findViewById(R.id.game_sudokuBoard);
        board.setGame(game);
        imControlPanel = findViewById(R.id.game_imControlPanel);
        imControlPanel.initialize(board, game, this);
        imStatePersister.restoreState(imControlPanel);
        applySettings();
        imControlPanel.getInputMethod().start();
        // The listener is added after applySettings, so the setMode notice sent during creation
        // does not reach onGameChanged.
        game.getCells().addOnChangeListener(changeListener);
        confettiMgr = new KonfettiMgr((KonfettiView) findViewById(R.id.game_konfettiView));

        setupClickListeners();
        // Applies the initial pause or game-over lock and draws stars, coins and time before the
        // first frame.
        refreshLock();
        refreshStatusBar();
        showTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoodexApp.getSoundMgr().playMusic(musicTrack);
        hideSystemUi();
        // startTimer does nothing while paused or over, so resuming the app on a paused game does
        // not count time.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SoodexApp.getSoundMgr().stopMusic();
        if (game != null) {
            stopTimer();
            // The timer is stopped first, so the saved game includes the time elapsed up to now.
            saveGame();
            imStatePersister.saveState(imControlPanel);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing pending ticks keeps the timer task from touching the game after the screen is
        // gone.
        handler.removeCallbacks(timerTask);
        SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.destroyed);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("paused", paused);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can reappear, so they are hidden again whenever focus returns.
        if (hasFocus)
            hideSystemUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GAME_SETUP) {
            // A theme change needs a fresh layout, so the activity is recreated. The game was
            // saved in onPause, and restartSudoku is ignored on recreation.
            if (data != null && data.getBooleanExtra("themeChanged", false))
                recreate();
            else
                applySettings();
        }
    }

    /**
     * Help mode, highlights, number counts and the timer as GameSetupActivity stores them.
     */
    private void applySettings() {
        // Before setMode, whose change notice redraws the keys with both.
        imControlPanel.getInputMethod().setShowCounts(SoodexApp.getSpMgr().getBoolean("sp17", false));
        imControlPanel.getInputMethod().setHelpMode(GameSetupMgr.getHelpMode());
        game.setMode(GameSetupMgr.getHelpMode());
        board.setLevelHighlight(game.getLevelHighlights());
        board.setHighlightWrongVals(game.shouldHighlightWrongVals());
        showTime();
    }

    private void setupClickListeners() {
        findViewById(R.id.game_ivBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                finish();
            }
        });
        findViewById(R.id.game_ivBtnPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // A finished game cannot be paused; the timer stops before the pause layer shows.
                if (!gameOver) {
                    stopTimer();
                    paused = true;
                    refreshLock();
                }
            }
        });
        findViewById(R.id.game_pause_btnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                paused = false;
                refreshLock();
                // startTimer rebases timerStart, so the paused interval is not added to the game's
                // time.
                startTimer();
            }
        });
        findViewById(R.id.game_ivBtnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                startActivityForResult(new Intent(GameActivity.this, GameSetupActivity.class), REQUEST_GAME_SETUP);
            }
        });
        findViewById(R.id.game_gameOver_btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // onGameLost has already reset the game; this only reopens the board and restarts
                // the clock from the cleared time.
                gameOver = false;
                findViewById(R.id.game_layGameOver).setVisibility(View.GONE);
                refreshLock();
                refreshStatusBar();
                showTime();
                startTimer();
            }
        });
        findViewById(R.id.game_gameOver_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                finish();
            }
        });
    }

    /**
     * After each move: counts the game as played once it has started, and ends it when it is won
     * or when the third mistake is made with the error limit on.
     */
    private void onGameChanged() {
        // After a win or loss, further notices, such as the one from the reset in onGameLost, are
        // ignored.
        if (gameOver)
            return;
        // A game counts towards the play streak once, on the first notice after it leaves the new
        // state.
        if (!gameStarted && game.getResumeState() != SudokuGame.STATE_NEW) {
            gameStarted = true;
            UserStatsMgr.incrementPlayStreak(gameMode);
        }
        if (game.getMistakes() > lastMistakes)
            SoodexApp.getSoundMgr().playWrongSound();
        lastMistakes = game.getMistakes();
        refreshStatusBar();

        // A win is checked before the mistake limit, so a winning move always wins.
        if (game.getResumeState() == SudokuGame.STATE_COMPLETED)
            onGameWon();
        else if (game.getMistakes() >= 3 && SoodexApp.getSpMgr().getBoolean("sp19a", true))
            onGameLost();
    }

    private void onGameWon() {
        gameOver = true;
        stopTimer();
        refreshLock();
        SoodexApp.getSoundMgr().playWonSound();

        int stars = game.getEarnedStars();
        // Whole seconds, truncated: 61999 ms gives 61.
        int seconds = (int) (game.getTime() / 1000);
        // The difficulty's score, and its bonus for a game without mistakes.
        int score = LevelMgr.getScoreForDifficulty(game.getDifficulty());
        // With no mistakes, stars is 3 and the bonus is added; with one mistake only the base
        // score counts. The stored best score never goes down.
        if (stars == 3)
            score += LevelMgr.getBonusForDifficulty(game.getDifficulty());
        game.setBestScore(Math.max(game.getBestScore(), score));
        // Saved before the reporting below, so the win is stored even if one of those calls
        // throws.
        saveGame();

        try {
            // Map levels pass 3 minus the stars to UserMgr.setLevelDigit, so 2 stars give 1. Other
            // modes add only the stars gained since opening: 1 at start and 3 now add 2.
            if (gameMode == 1)
                UserMgr.setLevelDigit(game.getId(), 3 - stars, true);
            else if (game.getStars() > bestStarsAtStart)
                UserMgr.addCountByType(gameMode, game.getStars() - bestStarsAtStart);
            if (score > 0)
                UserMgr.submitLeaderboardScore(this, game.getDifficulty(), game.getId(), score);
            UserStatsMgr.getInstance().recordGame(gameMode, game.getCells().getSize(), game.getMistakes(), (int) (game.getBestTime() / 1000), seconds);
            if (gameMode == 3) {
                // The saved state is the current month's: "day|time|hints".
                DailyChallengeMgr challengeMgr = SoodexApp.getDailyChallengeMgr();
                // The id is yyyyMMdd, so id / 100 is its year and month and id % 100 its day. Only
                // a challenge of the current month updates the saved daily state.
                if (challengeMgr != null && game.getId() / 100 == Integer.parseInt(challengeMgr.getMonthKey()))
                    challengeMgr.saveState(game.getId() % 100, seconds, game.getHints());
            }
            new AchievementMgr(this).evaluateAll();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        refreshStatusBar();
        showGameOver(true, stars, score);
        confettiMgr.burst(3, 6, 0.1f, 0.9f, 0.1f, 0.5f);
    }

    /**
     * The lost game starts again from its beginning: progress, time and mistakes are cleared.
     */
    private void onGameLost() {
        gameOver = true;
        stopTimer();
        refreshLock();
        SoodexApp.getSoundMgr().playLostSound();
        UserStatsMgr.endWinStreak(gameMode, UserStatsMgr.getCurrentWinStreak(gameMode));
        // The result is shown before the reset, so it reports the lost game's time.
        showGameOver(false, 0, 0);

        // reset clears time, mistakes and values. lastMistakes and gameStarted are cleared too, so
        // the replay counts as a new start and its first mistake plays the wrong sound again.
        game.reset();
        lastMistakes = 0;
        gameStarted = false;
        // The reset game is saved, so leaving instead of retrying also starts over next time.
        saveGame();
    }

    private void showGameOver(boolean won, int stars, int score) {
        ((TextView_Soodex) findViewById(R.id.game_gameOver_tvTitle)).setText(won ? R.string.lbl_wellDone : R.string.GA_gameOver);
        int[] starIds = {R.id.game_gameOver_ivStar1, R.id.game_gameOver_ivStar2, R.id.game_gameOver_ivStar3};
        // Star i is lit when i is below the stars earned, so 2 stars light the first two.
        for (int i = 0; i < starIds.length; i++)
            ((ImageView) findViewById(starIds[i])).setImageResource(i < stars ? R.drawable.ic_star : R.drawable.ic_star_small_off);
        ((TextView_Soodex) findViewById(R.id.game_gameOver_tvResult)).setText(String.format(getString(R.string.GA_result), score, timeFormat.formatTime(game.getTime())));
        findViewById(R.id.game_gameOver_btnRetry).setVisibility(won ? View.GONE : View.VISIBLE);
        findViewById(R.id.game_layGameOver).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the selected cell, or else the first cell that is empty or wrong, from the solution,
     * for HINT_PRICE coins.
     */
    @Override
    public void onHintRequested() {
        Cell cell = board.getSelectedCell();
        // A selected cell that is a given or already right is passed over in favour of the scan.
        if (cell == null || !needsHint(cell)) {
            cell = null;
            // Scans row by row, with index i at row i / size and column i % size (size 5: i = 7 is
            // row 1, column 2). It stops at the first cell that needs a hint.
            for (int i = 0; i < game.getCells().getSize() * game.getCells().getSize() && cell == null; i++) {
                Cell candidate = game.getCells().getCell(i / game.getCells().getSize(), i % game.getCells().getSize());
                if (needsHint(candidate))
                    cell = candidate;
            }
        }
        if (cell == null)
            return;
        // Nothing is charged when no cell needs a hint, since that case returns above.
        if (!UserMgr.spendCoins(HINT_PRICE)) {
            SoodexApp.showToast(this, getString(R.string.errmsg_notEnoughCoins));
            return;
        }
        SoodexApp.getSoundMgr().playHintSound();
        // needsHint has already read the solution and required an editable cell, so useHint fills
        // this cell.
        game.useHint(cell);
        refreshStatusBar();
    }

    private boolean needsHint(Cell cell) {
        // Editable and not holding the solution's value, so both empty and wrong cells qualify.
        return cell.isEditable() && cell.getValue() != game.getSolutionCells().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue();
    }

    @Override
    public void showTutorial(TutorialMgr.Tutorial tutorial) {
        TutorialDialog dialog = new TutorialDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("tutorialKey", tutorial.ordinal());
        dialog.setArguments(bundle);
        // Shown under the tag "css.g_TD", with the back stack and the slide animation.
        showDialog(dialog, "css.g_TD", true, true);
    }

    @Override
    public void onTutorialDismissed(TutorialMgr.Tutorial tTutorial) {
        // Marks the tutorial as seen.
        TutorialMgr.resetTutorial(tTutorial);
    }

    /**
     * Stars still to win (one lost per mistake) and coins.
     */
    private void refreshStatusBar() {
        int[] starIds = {R.id.game_sb_ivStar1, R.id.game_sb_ivStar2, R.id.game_sb_ivStar3};
        // Star i stays lit while mistakes < 3 - i: one mistake leaves the first two lit, and three
        // leave none.
        for (int i = 0; i < starIds.length; i++)
            ((ImageView) findViewById(starIds[i])).setImageResource(game.getMistakes() < 3 - i ? R.drawable.ic_star_small : R.drawable.ic_star_small_off);
        String strCoins = String.format(getString(R.string.coinFormat), UserMgr.getCoins(), UserMgr.getCoinCap());
        ((TextView_Soodex) findViewById(R.id.game_sb_tvCoins)).setText(strCoins);
    }

    private void refreshLock() {
        // Either a pause or an ended game makes the board read-only and locks input; only a pause
        // shows the pause layer.
        boolean locked = paused || gameOver;
        board.setReadOnly(locked);
        imControlPanel.getInputMethod().setLocked(locked);
        findViewById(R.id.game_layPause).setVisibility(paused ? View.VISIBLE : View.GONE);
    }

    private void showTime() {
        TextView_Soodex tvTimer = findViewById(R.id.game_sb_tvTimer);
        // The timer text is hidden when "sp19" is false, but time still counts.
        tvTimer.setVisibility(SoodexApp.getSpMgr().getBoolean("sp19", true) ? View.VISIBLE : View.GONE);
        tvTimer.setText(timeFormat.formatTime(game.getTime()));
    }

    private void startTimer() {
        // The running flag keeps a second start from posting a second chain of ticks.
        if (game != null && !timerRunning && !paused && !gameOver) {
            timerRunning = true;
            timerStart = SystemClock.uptimeMillis();
            handler.postDelayed(timerTask, 1000);
        }
    }

    private void stopTimer() {
        // The remainder since the last tick is added before the tick is removed. A start at 5000
        // ms, a tick at 6000 and a stop at 6400 add 1000, then 400.
        if (timerRunning) {
            addElapsedTime();
            timerRunning = false;
            handler.removeCallbacks(timerTask);
        }
    }

    /**
     * Adds the time since the last tick to the game, so that a win records it.
     */
    private void addElapsedTime() {
        long now = SystemClock.uptimeMillis();
        game.setTime(game.getTime() + now - timerStart);
        // Moving timerStart to now keeps each interval from being added twice.
        timerStart = now;
    }

    private void saveGame() {
        sudokuDatabase.saveGame(game);
        // The maps reload their levels on their next resume.
        SoodexApp.getSpMgr().putBoolean("sp26", true);
    }

    /**
     * Hides the system bars in sticky immersive mode.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Show a dialog (on top), as TutorialActivity does.
     */
    public void showDialog(DialogFragment newDialog, String strDialogName, boolean addToBackstack, boolean showAnim) {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // An earlier dialog with the same tag is removed in the same transaction, so only one is
        // shown.
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(strDialogName);
        if (prev != null)
            trans.remove(prev);

        if (showAnim)
            trans.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);

        if (addToBackstack)
            trans.addToBackStack(null);
        try {
            // Errors from show are logged instead of crashing the game screen.
            newDialog.show(trans, strDialogName);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }
}
