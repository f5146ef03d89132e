/*
 * Runs the main menu screen. It loads the scaled background layers, wires the menu buttons and
 * starts a classic game at the chosen difficulty. onViewCreated refreshes the UI, sets up the
 * buttons and the daily prize, then shows startup dialogs: the language dialog if one is pending,
 * otherwise the ads notice, then the beta dialog, then the weekly stats, each shown from the
 * previous one's result or dismissal. A classic game goes through startPlay, an optional tutorial
 * returning with request code 9500, and startGameForDifficulty, which reads the stored quick-game
 * row to choose between a restart dialog and a fresh quick game. Leaderboard and achievement taps
 * made before sign-in are kept in flags and replayed by refreshUi, and a game start asked for
 * while detached is replayed in onAttach.
 */
package com.valtetor.sudoku.gui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.BuildConfig;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.bitmaptools.OpenGLHelper;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.DailyPrizeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.QuickGameMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;

public class MainFragment extends Fragment {

    /**
     * Set on the first tap of the daily prize icon so later taps cannot advance the prize day
     * again. It is reset only when the click handler throws.
     */
    private boolean prizeCollecting = false;
    /**
     * Kept as a field so the animation listener callbacks can reach the layout after the click
     * handler has returned.
     */
    private LinearLayout collectedCoinsLayout;
    /**
     * Stored in onAttach and used for the tutorial intent and the Play Games clients. While it is
     * null, leaderboard and achievement taps take the sign-in branch.
     */
    private Context context;

    /**
     * Set when the leaderboards or achievements button is tapped with no sign-in account or no
     * context. runPendingClicks replays the tap and clears the flag.
     */
    private boolean leaderboardsPending = false;
    private boolean achievementsPending = false;
    /**
     * Set when startGameActivity runs while the fragment is not added. onAttach checks it and
     * retries the start.
     */
    private boolean startGamePending = false;
    /**
     * Holds the quick-game dialog callback until a result arrives. The callback clears it after
     * handling the result.
     */
    private YesNoDialog.YesNoDialog_Callbacks pendingDialogCallback;

    /**
     * Guards refreshUi against re-entry. A call made while a refresh is running is ignored rather
     * than run nested.
     */
    private boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the class name for crash reports before any other setup runs.
        SoodexApp.logCrashMessage(MainFragment.this.getClass().getSimpleName());

        // Refresh Locale
        LanguageMgr.applyLocale(getActivity());

        // Requests fullscreen before the view exists. onCreateView sets the same flag again once
        // the layout is inflated.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // The backgrounds are decoded at inflation time, so the first frame already has them, or
        // lacks them if every decode attempt fails.
        loadBackgrounds(v);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 9500 is the request code startPlay uses for the tutorial. The result code is ignored, so
        // the game starts whether the tutorial finished or was backed out of.
        if (requestCode == 9500) {

            int dif = GameModeMgr.getGameDifficulty();
            // Only 1 to 4 are classic difficulties. Any other stored value is logged as an
            // out-of-range exception and nothing starts.
            if (dif >= 1 && dif <= 4) {
                startGameForDifficulty(dif);
            }
            else {
                SoodexApp.logException(new IndexOutOfBoundsException("gameDifficulty:" + String.valueOf(dif)));
            }
        }
    }

    /**
     * Chooses the play path from the stored difficulty. 0 opens the level map in game mode 1, and
     * 1 to 4 set game mode 2 and start a classic game, first through the tutorial activity when
     * isTutorialEnabled reports false for the gameplay tutorial.
     */
    private void startPlay() {

        int dif = GameModeMgr.getGameDifficulty();

        if (dif == 0) {
            GameModeMgr.setGameMode(1);
            ((MainActivity) getActivity()).showFragment(
                    new MapLevelsFragment(), "css.g_MLF", true);

        } else if (dif >= 1 && dif <= 4) {
            GameModeMgr.setGameMode(2);
            if (!TutorialMgr.isTutorialEnabled(TutorialMgr.Tutorial.GAMEPLAY)) {
                Intent intent = new Intent(context, TutorialActivity.class);
                // NO_HISTORY keeps the tutorial out of the back stack once it is left. Its result
                // still comes back through onActivityResult.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 9500);
            }
            else {
                startGameForDifficulty(dif);
            }
        }
        else {
            SoodexApp.logException(new IndexOutOfBoundsException("gameDifficulty:" + String.valueOf(dif)));
        }
    }

    private void loadBackgrounds(View rootView) {

        // Without an activity there are no display metrics or resources, so both backgrounds are
        // left unset.
        if (getActivity() != null) {

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Slot 0 holds the base layer for the root view and slot 1 the lake layer. Both are
            // always decoded at the same width and height.
            Drawable[] result = new Drawable[2];


            boolean isLoaded = false;
            int loadAttemps = 0;
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            OpenGLHelper openGLHelper = new OpenGLHelper();
            // A non-positive value is treated as unknown, and the screen size is then kept as is.
            int max_size = openGLHelper.getMaxTextureSize();

            // If either screen side exceeds the GPU texture limit, the target becomes a 1:1.667
            // portrait box at that limit. For example, a limit of 4096 gives 2457x4096 (4096 /
            // 1.667 truncated to 2457).
            if (max_size > 0 && (width > max_size || height > max_size)) {
                width = (int) (max_size / 1.667);
                height = max_size;
            }

            // At most 5 passes, and every OutOfMemoryError halves both sides. For example,
            // 1080x1920 becomes 540x960 and then 270x480. The base layer gets one extra halved
            // retry inside its catch, and if that also fails the app restarts and this method
            // returns.
            while (!isLoaded && loadAttemps < 5) {
                loadAttemps++;
                try {

                    // Each pass decodes both layers again at the current size. A lake failure on
                    // an earlier pass therefore also re-decodes the base layer smaller, and the
                    // two layers keep matching sizes.
                    result[0] = SoodexTools.getScaledBitmapDrawable(getResources(),R.drawable.bgnd_main_base, width, height, false);

                } catch (OutOfMemoryError ex) {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, "LOW MEMORY! (HD Disabled)");
                    SoodexApp.reportException(ex,"Fallo con (" + String.valueOf(width) + "x" + String.valueOf(height) + ") " +
                            "Intentando con la 1/4 del size!");
                    height = height / 2;
                    width = width / 2;

                    try {
                        result[0] = SoodexTools.getScaledBitmapDrawable(getResources(),R.drawable.bgnd_main_base, width, height, false);
                    } catch (OutOfMemoryError ex2) {
                        SoodexApp.reportException(ex2,"Fallo con (" + String.valueOf(width) + "x" + String.valueOf(height) + ") " +
                                "Sale restart");
                        ((MainActivity) MainFragment.this.getActivity()).restartActivity();

                        return;
                    }

                }

                try {

                    result[1] = SoodexTools.getScaledBitmapDrawable(getResources(),R.drawable.bgnd_main_sudoku, width, height, false);

                    // The load counts as done only once the lake layer also decodes. The base
                    // layer alone does not end the loop.
                    isLoaded = true;

                } catch (OutOfMemoryError ex) {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, "LOW MEMORY! (HD Disabled)");
                    SoodexApp.reportException(ex,"Fallo con (" + String.valueOf(width) + "x" + String.valueOf(height) + ") " +
                            "Intentando con la 1/4 del size!");
                    height = height / 2;
                    width = width / 2;
                }
            }

            // If all five passes fail, the slots may still be null. setBackground(null) then
            // leaves the view with no background.
            rootView.findViewById(R.id.main_rootView).setBackground(result[0]);
            rootView.findViewById(R.id.main_ivSudokuLake).setBackground(result[1]);


        }
    }

    private void setupDailyPrize(View rootView) {

        try {

            // Allows a call with a null view once the fragment's own view exists, falling back to
            // getView.
            if (rootView == null) {
                rootView = getView();
            }

            ImageView ivIcon = (ImageView) rootView.findViewById(R.id.main_ivDailyPrize);
            // The first value of the prize status picks the icon by name, icb_prize_<n>, resolved
            // at runtime. getIdentifier returns 0 when no such drawable exists, and the layout
            // image is then kept.
            int prizeNumber = DailyPrizeMgr.getPrizeStatus()[0];
            int iconResID = context.getResources().getIdentifier(
                    "icb_prize_" + prizeNumber, "drawable", SoodexApp.getAppPackageName());
            if (iconResID > 0) {
                ivIcon.setImageResource(iconResID);
            }

            // The tag carries the coin amount the tap awards. Prize numbers below 6 give 1 coin
            // and 6 or more give 6, so prize 3 gives 1 and prize 6 gives 6.
            if (prizeNumber < 6) {
                ivIcon.setTag(1);
            } else {
                ivIcon.setTag(6);
            }

            ivIcon.setVisibility(View.VISIBLE);

            ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (!prizeCollecting) {
                            prizeCollecting = true;
                            // The prize day advances before the coin cap is checked, so it moves
                            // on even when the coins cannot be paid out.
                            DailyPrizeMgr.advancePrizeDay();
                            if (UserMgr.getCoins() < UserMgr.getCoinCap()) {

                                // Only setupDailyPrize sets a tag on this icon, and it only ever
                                // sets 1 or 6.
                                int tag = (int) v.getTag();

                                if (tag == 1 || tag == 6) { //Coins
                                    UserMgr.earnCoins(tag);
                                }
                                // Looked up on each tap. If the layout is missing, the coins are
                                // still earned but no +N animation plays.
                                collectedCoinsLayout = (LinearLayout) getView().findViewById(R.id.main_layCollectedCoins);
                                if (collectedCoinsLayout != null) {
                                    TextView_Soodex txt = collectedCoinsLayout.findViewById(R.id.main_tvCollectedCoins);

                                    txt.setText("+" + String.valueOf(tag));

                                    // The animation shows the +N label: onAnimationStart plays the
                                    // sound and reveals the layout, and onAnimationEnd hides it
                                    // again.
                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_up_and_fade);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            try {
                                                collectedCoinsLayout.setVisibility(View.GONE);
                                                // Clearing the animation detaches the finished
                                                // animation from the layout.
                                                collectedCoinsLayout.setAnimation(null);

                                            }
                                            catch (Exception e) {
                                                SoodexApp.logException(e);
                                            }
                                        }

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            SoodexApp.getSoundMgr().playRightSound();
                                            collectedCoinsLayout.setVisibility(View.VISIBLE);

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    collectedCoinsLayout.startAnimation(animation);
                                }

                            } else {
                                // At or above the coin cap, no coins are added and a warning toast
                                // is shown. The prize day has already advanced.
                                SoodexApp.getSoundMgr().playWrongSound();
                                ((MainActivity) getActivity()).showToast(
                                        MainActivity.MsgType.WARNING, getString(R.string.errmsg_maxCoinsReached));
                            }
                        }

                        // The icon is hidden after every tap, including taps ignored because a
                        // collection already started.
                        v.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception ex) {
                        // On failure, the guard is reset and the icon shown again so the prize can
                        // be tapped again.
                        prizeCollecting = false;
                        v.setVisibility(View.VISIBLE);
                        SoodexApp.logException(ex);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while building the icon or its listener is only recorded as a boolean
            // preference under key sp7. It is not logged.
            SoodexApp.getSpMgr().putBoolean("sp7", true);
        }


    }

    private void animateLake() {
        try {
            // Hiding the lake first makes the fade-in start from nothing rather than flashing the
            // finished image.
            getView().findViewById(R.id.main_ivSudokuLake).setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.ani_fade_in);

            // Overrides the duration from the animation resource with 2000 ms.
            animation.setDuration(2000);
            getView().findViewById(R.id.main_ivSudokuLake).startAnimation(animation);
        } catch (Exception e) {
            // no action
        }
        // Runs outside the try, so the lake ends visible even when loading or starting the
        // animation fails.
        getView().findViewById(R.id.main_ivSudokuLake).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the lake fades in again each time the screen returns to the
        // foreground.
        animateLake();
    }

    private void startGameActivity() {

        // When detached, no activity is available to launch from. The flag makes onAttach retry
        // the start.
        if (isAdded()) {
            startGamePending = false;

            Intent completeSudokuIntent = new Intent(getActivity(), GameActivity.class);
            completeSudokuIntent.putExtra("sudoku_id", 0);
            completeSudokuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Once the ad cooldown has elapsed, the game intent is handed to the activity's
            // interstitial method, which handles the launch. The game status is set here only on
            // the direct path.
            if (AdsMgr.isCooldownElapsed()) {
                ((MainActivity) getActivity()).showInterstitialAd(completeSudokuIntent);

            } else {

                startActivity(completeSudokuIntent);
                SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.started);
            }

        } else {
            startGamePending = true;
        }
    }

    private void updateDailyChallengeButton() {
        View dcHistoryButton = getView().findViewById(R.id.main_btnDailyChallenge_ivBackground);

        // The trophy icons are rebuilt first, whatever the manager state below.
        updateDailyChallengeIcons();

        // Without a daily challenge manager, both the challenge button and its history button are
        // disabled.
        if (SoodexApp.getDailyChallengeMgr() == null) {
            dcHistoryButton.setEnabled(false);
            getView().findViewById(R.id.main_btnDailyChallengeHistory).setEnabled(false);

        } else {
            dcHistoryButton.setEnabled(true);
            getView().findViewById(R.id.main_btnDailyChallengeHistory).setEnabled(true);

            // A challenge that is not done yet gets the attention background.
            if (SoodexApp.getDailyChallengeMgr().isDone()) {
                dcHistoryButton.setBackgroundResource(R.drawable.btn_menu);
            } else {
                dcHistoryButton.setBackgroundResource(R.drawable.btn_menu_attention);
            }
        }
    }

    /**
     * Replays taps stored before sign-in by invoking the buttons' own listeners. Each replay
     * checks the network and the account again.
     */
    private void runPendingClicks() {

        if (leaderboardsPending) {
            this.getView().findViewById(R.id.main_btnLeaderboards).callOnClick();
            // Cleared after the replay, so each stored tap is replayed at most once, even if the
            // replay reaches the sign-in branch again.
            leaderboardsPending = false;
        }

        if (achievementsPending) {
            this.getView().findViewById(R.id.main_btnAchievements).callOnClick();
            achievementsPending = false;
        }
    }

    private void updateMailBetaButton() {
        // Only ever makes the button visible. Otherwise it keeps the visibility the layout gave
        // it.
        if (UserMgr.isPromoShown()) {
            getView().findViewById(R.id.main_ivBtnMailBeta).setVisibility(View.VISIBLE);
        }
    }

    private void updateShopButton() {
        // The shop button shows only for non-pro users while both the remote flag and the build
        // flag enable the shop.
        if (!UserMgr.isPro() && FirebaseMgr.isShopEnabled() && BuildConfig.SHOP_ENABLED) {
            getView().findViewById(R.id.main_btnShop).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.main_btnShop).setVisibility(View.GONE);
        }
    }

    private void updateOptionsIcon() {
        // User profile icon ============================================
        if (UserMgr.getProfile() != null) {
            ((ImageView) getView().findViewById(R.id.main_btnOptions)).setImageResource(R.drawable.icb_setup);
        } else {
            ((ImageView) getView().findViewById(R.id.main_btnOptions)).setImageResource(R.drawable.icb_setup_attention);
        }
    }

    private void updateShopIcon() {
        // Shop and purchases icon ============================================
        int discount = FirebaseMgr.getShopDiscount();
        // Only discounts of exactly 25 or 50 show the discount icon. Any other value, including 0,
        // shows the plain icon.
        if (discount == 25 || discount == 50) {
            ((ImageView) getView().findViewById(R.id.main_btnShopIcon)).setImageResource(R.drawable.icb_shop_discount);
        } else {
            ((ImageView) getView().findViewById(R.id.main_btnShopIcon)).setImageResource(R.drawable.icb_shop);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Replays a game start that was asked for while the fragment was detached.
        if (startGamePending) {
            startGameActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts music track 1 each time the menu resumes.
        SoodexApp.getSoundMgr().playMusic(1);

        // Rebuilds the daily challenge icons and button state on every resume, not only when the
        // view is created.
        updateDailyChallengeButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view exists by now, so refreshUi can look up its children. setupButtons then
        // attaches the click listeners.
        this.refreshUi();

        setupButtons();

        // The prize icon is only set up on a new prize day and in classic difficulties 1 to 4. In
        // map mode it keeps its layout state.
        if (DailyPrizeMgr.isNewPrizeDay()) {

            int dif = GameModeMgr.getGameDifficulty();
            if (dif >= 1 && dif <= 4) {
                setupDailyPrize(view);
            }
        }

        // A pending language choice takes precedence. In that case this method does not start the
        // ads, beta and stats dialog chain.
        if (SoodexApp.getSpMgr() != null && LanguageMgr.isLanguagePending()) {
            SetupLanguageDialog langDialog = new SetupLanguageDialog();
            ((MainActivity) getActivity()).showDialog(langDialog, "css.g_SLD", false, true);
        } else {
            showAdsDialog();
        }
    }

    public void showAdsDialog() {

        // The notice needs all four conditions: enabled remotely, not dismissed before through the
        // sp_ads010 preference, a non-pro user and a network connection.
        if (FirebaseMgr.isAdsNoticeEnabled()
                && !SoodexApp.getSpMgr().getBoolean("sp_ads010", false) //If not previously set
                && !UserMgr.isPro()
                && SoodexApp.isNetworkConnected()) {

            YesNoDialog dialog = new YesNoDialog();

            Bundle bundle = new Bundle();
            // Dialog type 5 with a single button, the same set-up the event history button uses
            // for its notice.
            bundle.putInt("dialogType", 5);
            bundle.putString("dialogTitle", getString(R.string.NAD_title));
            bundle.putString("dialogText", getString(R.string.NAD_description));
            bundle.putInt("dialogBtns", 1);

            dialog.setArguments(bundle);

            dialog.setCallbacks(new YesNoDialog.YesNoDialog_Callbacks() {
                @Override
                public void onResult(int dialogResult) {

                    // Result 3 stores the preference that keeps the first condition above from
                    // showing the notice again.
                    if (dialogResult == 3) {
                        //Store in preferences
                        SoodexApp.getSpMgr().putBoolean("sp_ads010", true);
                    }


                    // The beta dialog follows whatever the result was, so the chain always
                    // continues.
                    showBetaDialog();

                }
            });

            ((MainActivity) getActivity()).showDialog(dialog, "css.g_YND", false, true);
        } else {
            showBetaDialog();
        }
    }

    private void showBetaDialog() {

        // The view check keeps the dialog from being shown once the fragment's view is gone. The
        // chain then moves straight to the stats dialog.
        if (BetaDialog.shouldShow() && getView() != null) {
            SDX_DialogFragment betaDialog = new BetaDialog();
            betaDialog.setOnDismissListener(new SDX_DialogFragment.onDismiss_Listener() {
                @Override
                public void onDismissed() {
                    // Chains to the weekly stats only after the beta dialog is dismissed, so the
                    // two never overlap.
                    showStatsWeekDialog();
                }
            });

            ((MainActivity) getActivity()).showDialog(betaDialog, "css.g_BD", false, true);
        } else {
            showStatsWeekDialog();
        }
    }

    private void showStatsWeekDialog() {

        // Last step of the chain. Nothing is shown when no stats are recorded.
        if (UserStatsMgr.isRecorded()) {
            StatsWeekDialog dialog = new StatsWeekDialog();
            Bundle bundle = new Bundle();
            // Passes the ordinal of LAST_WEEK as the history index the dialog reads.
            bundle.putInt("css.g_SWD_k001", UserStatsMgr.StatsHistoryDataIndex.LAST_WEEK.ordinal());
            dialog.setArguments(bundle);

            if (getActivity() != null) {
                ((MainActivity) getActivity()).showDialog(dialog, "css.g_SWD", true, true);
            }
        }
    }

    /**
     * Asks whether to start a new quick game when a stored game matches the difficulty. Result 2
     * creates a new game at the current difficulty, and any other result opens the game activity
     * over the game already stored.
     */
    private void showQuickGameDialog() {

        YesNoDialog dialog = new YesNoDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("dialogType", 4);

        dialog.setArguments(bundle);

        //SetCallbacks
        pendingDialogCallback = new YesNoDialog.YesNoDialog_Callbacks() {

            @Override
            public void onResult(int dialogResult) {

                if (dialogResult == 2) {
                    // If the new game cannot be created, an error toast is shown and the game
                    // activity is not opened.
                    if (QuickGameMgr.startQuickGame(getActivity(), GameModeMgr.getGameDifficulty())) {
                        startGameActivity();
                    } else {
                        ((MainActivity) getActivity()).showToast(
                                MainActivity.MsgType.ERROR,
                                getString(R.string.errmsg_Database));
                    }
                } else {
                    startGameActivity();
                }

                // Cleared after each result, so the field only holds a callback while the dialog
                // is open.
                pendingDialogCallback = null;
            }
        };

        dialog.setCallbacks(pendingDialogCallback);

        ((MainActivity) getActivity()).showDialog(dialog, "css.g_YND", false, true);
    }

    private void setupButtons() {

        this.getView().findViewById(R.id.main_btnPlay).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        // Plays the click sound first, then goes through startPlay, which chooses
                        // between the level map and a classic game.
                        startPlay();
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnGameMode).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        ((MainActivity) getActivity()).showDialog(new GameModeDialog(), "css.g_GMD", false, true);
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnDailyChallenge_ivBackground).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        // Mode 3 is set before the daily challenge map opens, so the map fragment
                        // finds it already stored.
                        GameModeMgr.setGameMode(3);
                        ((MainActivity) MainFragment.this.getActivity()).showFragment(
                                new DailyChallengeMapLevelsFragment(),
                                "css.g_DCMLF",
                                true);
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnOptions).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        ((MainActivity) MainFragment.this.getActivity()).showDialog(
                                new SetupGameDialog(),
                                "css.g_SGD", false, true);
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnLeaderboards).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Three outcomes follow: without a network only a toast is shown, without
                        // an account or context the tap is stored and sign-in is requested, and
                        // otherwise the leaderboards intent is fetched.
                        SoodexApp.getSoundMgr().playButtonClickSound();

                        // Check Internet availability
                        if (!SoodexApp.isNetworkConnected()) {

                            ((MainActivity) MainFragment.this.getActivity()).showToast(
                                    MainActivity.MsgType.ERROR,
                                    MainFragment.this.getString(R.string.errmsg_NoInternet));

                        } else if (SoodexApp.getSignInAccount() == null || context == null) {

                            // The stored tap is replayed by runPendingClicks during a later
                            // refreshUi.
                            leaderboardsPending = true;
                            ((MainActivity) MainFragment.this.getActivity()).setSignInEnabled(true);

                        } else {

                            // Exceptions while building the request are logged. Failures of the
                            // asynchronous task only reach the debug log.
                            try {
                                Games.getLeaderboardsClient(context, SoodexApp.getSignInAccount())
                                        .getAllLeaderboardsIntent()
                                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                            @Override
                                            public void onSuccess(Intent intent) {
                                                try {
                                                    ((MainActivity) MainFragment.this.getActivity()).startLeaderboardsIntent(
                                                            intent);
                                                } catch (Exception e) {
                                                    SoodexApp.logException(e);
                                                }
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // The failure message only goes to the debug log,
                                                // and the user sees no toast.
                                                SoodexApp.logDebug("Leaderboards",e.getMessage());
                                            }
                                        });

                            } catch (Exception e) {
                                SoodexApp.logException(e);
                            }
                        }


                    }
                }
        );

        this.getView().findViewById(R.id.main_btnAchievements).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoodexApp.getSoundMgr().playButtonClickSound();

                        // Check Internet availability
                        if (!SoodexApp.isNetworkConnected()) {

                            ((MainActivity) MainFragment.this.getActivity()).showToast(
                                    MainActivity.MsgType.ERROR,
                                    MainFragment.this.getString(R.string.errmsg_NoInternet));

                        } else if (SoodexApp.getSignInAccount() == null || context == null) {

                            // Same deferral as the leaderboards button. runPendingClicks replays
                            // the tap after sign-in.
                            achievementsPending = true;
                            ((MainActivity) MainFragment.this.getActivity()).setSignInEnabled(true);

                        }
                        else {
                            Games.getAchievementsClient(context, SoodexApp.getSignInAccount())
                                    .getAchievementsIntent()
                                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                        @Override
                                        public void onSuccess(Intent intent) {
                                            try {
                                                ((MainActivity) MainFragment.this.getActivity()).startAchievementsIntent(intent);
                                            } catch (Exception e) {
                                                SoodexApp.logException(e);
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            SoodexApp.logDebug("Achievements",e.getMessage());
                                        }
                                    });
                        }
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnShop).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoodexApp.getSoundMgr().playButtonClickSound();
                        try {
                            // Only when the pro status is 0 are purchases queried before the shop
                            // opens. A failure is logged and the dialog still opens.
                            if (UserMgr.getProStatus() == 0) {
                                ((SoodexApp) getActivity().getApplication()).getBillingManager().queryPurchases();
                            }
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }

                        ((MainActivity) MainFragment.this.getActivity()).showDialog(
                                new PurchaseDialog(),
                                "css.g_PD",
                                false, true);
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnDailyChallengeHistory).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoodexApp.getSoundMgr().playButtonClickSound();

                        ((MainActivity) MainFragment.this.getActivity())
                                .showDialog(new DailyChallengeTrophyDialog(), "css.g_DCTD", false, true);

                        // Removes the dc003 preference key once the trophy dialog has been
                        // requested.
                        SoodexApp.getSpMgr().removeKey("dc003");

                    }
                }
        );

        this.getView().findViewById(R.id.main_btnEventHistory).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoodexApp.getSoundMgr().playButtonClickSound();

                        // Builds a single-button notice with the coming-soon title and text
                        // instead of opening an event history.
                        YesNoDialog dialog = new YesNoDialog();

                        Bundle bundle = new Bundle();
                        bundle.putInt("dialogType", 5);
                        bundle.putString("dialogTitle", getString(R.string.EV_comingSoonTitle));
                        bundle.putString("dialogText", getString(R.string.EV_comingSoonDescription));
                        bundle.putInt("dialogBtns", 1);

                        dialog.setArguments(bundle);
                        try {
                            ((MainActivity) MainFragment.this.getActivity()).showDialog(
                                    dialog,
                                    "css.g_YND", false, true);

                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }
                    }
                }
        );

        this.getView().findViewById(R.id.main_btnStats).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoodexApp.getSoundMgr().playButtonClickSound();

                        ((MainActivity) MainFragment.this.getActivity())
                                .showDialog(new StatsDialog(), "css.g_SD", true, true);
                    }
                }
        );

        this.getView().findViewById(R.id.main_ivBtnMailBeta).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SoodexApp.getSoundMgr().playButtonClickSound();

                        // Pads the version code to at least two digits, so 7 becomes "07" and 123
                        // stays "123".
                        String vcode = String.valueOf(SoodexApp.getVersionCode());
                        String lang = "n/a";
                        // Stays "n/a" when the saved language cannot be read.
                        try {
                            lang = LanguageMgr.getSavedLanguage(MainFragment.this.getActivity());
                        } catch (Exception ignored) {
                        }
                        if (vcode.length() < 2) {
                            vcode = "0" + vcode;
                        }

                        String subject = String.format(getString(R.string.IN_subjectBeta), vcode, SoodexApp.getVersionName());

                        // The body format takes the padded code, the version name, the language,
                        // the user id (left empty unless it is positive), a manufacturer, model
                        // and SDK line, and an empty trailing value.
                        String body = String.format(getString(R.string.IN_body), vcode,
                                SoodexApp.getVersionName(),
                                lang,
                                UserMgr.getUserId() > 0 ? UserMgr.getUserId() : "",
                                android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ") OS:" + android.os.Build.VERSION.SDK_INT,
                                "");

                        String mailto = getString(R.string.IN_mailToBeta);

                        // The mailto selector limits the chooser to email apps, while the
                        // ACTION_SEND intent carries the address, subject and body extras.
                        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                        selectorIntent.setData(Uri.parse("mailto:"));

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                        emailIntent.setSelector(selectorIntent);

                        startActivity(Intent.createChooser(emailIntent, getString(R.string.IN_contactUs)));

                    }
                }
        );
    }

    public void refreshUi() {
        // A nested call during a refresh, such as one started by a replayed click, returns at once
        // without refreshing.
        if (!refreshing) {
            refreshing = true;

            updateGameModeViews();

            //
            // Refresh optional btns and alerts
            //
            updateShopButton();

            // Replays stored taps after the shop button state is updated and before the remaining
            // icons are refreshed.
            runPendingClicks();

            updateMailBetaButton();

            updateShopIcon();

            updateDailyChallengeButton();

            updateOptionsIcon();

            refreshing = false;
        }
    }

    public void updateGameModeViews() {
        int dif = GameModeMgr.getGameDifficulty();

        // 0 shows the map icon with an empty label, and 1 to 4 show the classic icon with their
        // difficulty label. Any other value only sets the classic icon and leaves the label as it
        // was.
        switch (dif) {
            case 0:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_map);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText("");
                break;

            case 1:
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_easy);
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                break;

            case 2:
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_normal);
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                break;

            case 3:
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_hard);
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                break;

            case 4:
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_master);
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                break;

            default:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                break;

        }
    }

    /**
     * Stacks three copies of the trophy: a full icon, a grayscale copy clipped from the bottom to
     * the unlocked share of the month, and a colour copy clipped to the completed share.
     */
    private void updateDailyChallengeIcons() {
        DailyChallengeMgr dailyChallengeMgr;

        try {
            // If the manager cannot be built, the button is disabled and the icons keep their
            // previous images.
            dailyChallengeMgr =
                    new DailyChallengeMgr(getActivity());
        } catch (Exception e) {
            getView().findViewById(R.id.main_btnDailyChallenge_ivBackground).setEnabled(false);
            return;
        }

        int trophyResId = dailyChallengeMgr.getTrophyResId();

        //ButtonIcon
        ((ImageView) getView().findViewById(R.id.main_btnDailyChallenge_ivIcon)).setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), trophyResId, null).mutate());

        //Level unlocked (clipped drawable)
        ClipDrawable clipUnlockedImg = new ClipDrawable(
                ResourcesCompat.getDrawable(getResources(), trophyResId, null).mutate(),
                Gravity.BOTTOM, ClipDrawable.VERTICAL);


        float unlockedPercent = 0;
        try {
            // Unlocked share of the month as a percentage. Day 15 of a 30-day month gives 50.
            unlockedPercent = (((float) dailyChallengeMgr.getDay() / (float) dailyChallengeMgr.getDaysInMonth()) * 100f);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        ((ImageView) getView().findViewById(R.id.main_btnDailyChallenge_ivIconUnlocked)).setImageDrawable(clipUnlockedImg);

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0); //0 means grayscale
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

        ((ImageView) getView().findViewById(R.id.main_btnDailyChallenge_ivIconUnlocked)).setColorFilter(cf);
        // ClipDrawable levels run from 0 to 10000, so the percentage is scaled by 100. 50 percent
        // gives 5000, which reveals the bottom half.
        clipUnlockedImg.setLevel(Math.round(unlockedPercent * 100f));


        //Completed (clipped drawable)
        ClipDrawable clipCompletedImg = new ClipDrawable(
                ResourcesCompat.getDrawable(getResources(), trophyResId, null).mutate(),
                Gravity.BOTTOM, ClipDrawable.VERTICAL);

        // The completed fill is the day before the unlocked day key (its last two digits, through
        // SoodexTools.mod with 100), over the days in the month. A failure leaves the fill at 0.
        float completedPercent = 0;
        try {
            completedPercent =
                    (((float) SoodexTools.mod(dailyChallengeMgr.getUnlockedDay() - 1, 100) /
                            (float) dailyChallengeMgr.getDaysInMonth()) * 100f);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        ((ImageView) getView().findViewById(R.id.main_btnDailyChallenge_ivIconCompleted)).setImageDrawable(clipCompletedImg);
        // For example, an unlocked day key of 116 gives (116 - 1) mod 100 = 15. 15 of 30 days is
        // 50 percent, which becomes level 5000.
        clipCompletedImg.setLevel(Math.round(completedPercent * 100f));
    }

    private void startGameForDifficulty(int gameDifficulty) {

        SoodexApp.logDebug("Direct Game", "Starting");

        // The quick-game record is row _ID 0 of tbl1, and its difficulty and state decide whether
        // a restart is offered.
        DBManager dbm = DBManager.getInstance();
        Cursor c = null;

        // Defaults used when no usable row is read: difficulty 0 and state 2. Stored state 2, or
        // any value that cannot be read, never offers the restart dialog.
        int qgDif = 0;
        int hashState = 2;
        try { //If the query fails, the DB is recreated

            c = dbm.runQuery("SELECT fld2,fld1,fld5 FROM tbl1 WHERE _ID = 0");

        } catch (SQLiteException sqlE) {
            SoodexApp.logException(sqlE);
            //Recreate the DB
            SoodexApp.getSpMgr().putBoolean("sp13", true);
            DBManager.closeDatabases();
            ((MainActivity) getActivity()).restartActivity();

        } catch (Exception e) {
            SoodexApp.logException(e);
            // Any other failure while querying leaves the method without starting a game.
            return;
        }

        if (c != null && !c.isClosed()) {
            if (c.getCount() > 0) {

                try {
                    // Moves onto the single matching row before the columns are read.
                    c.moveToNext();
                    c.getInt(c.getColumnIndexOrThrow("fld2"));
                    qgDif = c.getInt(c.getColumnIndexOrThrow("fld1"));

                    // The state is decrypted from fld5 using the app hash string and parsed as an
                    // integer. A decryption or parse failure, or a null column, falls back to
                    // state 2.
                    hashState = Integer.valueOf(SoodexCrypt.decrypt(
                            getString(R.string.MY_APP_HASH),
                            c.getString(c.getColumnIndexOrThrow("fld5"))));

                } catch (Exception e) {
                    //Treated as invalid
                    hashState = 2;
                }
            } else {
                //Set defaults
                ContentValues arr = new ContentValues();
                // When the row is missing, a default row is written with difficulty 0 and an
                // encrypted state of 2. fld5 is stored as null if the encryption throws.
                arr.put("_ID", 0);
                arr.put("fld1", 0);
                arr.put("fld2", 0);
                try {
                    arr.put("fld5",
                            SoodexCrypt.encrypt(getString(R.string.MY_APP_HASH), 2));

                } catch (Exception ex) {
                    arr.putNull("fld5");
                    SoodexApp.logException(ex);
                }

                try {
                    dbm.insertRows("tbl1",arr);
                } catch (SQLException sqlE) {
                    SoodexApp.logException(sqlE);
                }
            }
            // The cursor is closed on both the found and the empty path.
            c.close();
        }

        // A restart is offered only for a stored game whose state is not 2 and whose difficulty
        // matches. Stored difficulty 3 with state 1 gives the dialog for a request of 3, while a
        // request of 2 starts a new game directly.
        boolean allowRestart = (hashState != 2 && gameDifficulty == qgDif);

        if (allowRestart) {
            this.showQuickGameDialog();
        } else if (QuickGameMgr.startQuickGame(getActivity(), gameDifficulty)) {
            startGameActivity();

        } else {
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
        }

        SoodexApp.logDebug("Direct Game", "End");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Recycling is best effort: any exception, including a view that cannot be found, is
        // swallowed, and a garbage collection is requested in the finally block either way.
        try {
            SoodexTools.recycleView(getView().findViewById(R.id.splash_rootView));
        } catch (Exception ex) {
        } finally {
            System.gc();
        }
    }
}
