/*
 * Builds the level map screen: one page of 35 level buttons laid over a background image, with
 * arrows to move between pages, a status bar, and popups for daily prizes, gifts, finished
 * difficulties and the finished game. reloadPage is the entry point. It waits for the scroll view
 * to be laid out, then loads the background: the bundled map on page 1, or a downloaded map on
 * other pages with the bundled one as fallback. loadLevels then reads the page's rows from the
 * database, repairs them and syncs them with the progress string, and places the buttons.
 * startLevelHighlight runs once both the background and the levels are ready; it reveals the map,
 * scrolls to the current level and starts the pulse and arrow animations. The flags
 * backgroundLoaded, levelsLoaded, levelHighlightStarted and pageReady carry this state between the
 * steps and the lifecycle callbacks.
 */
package com.valtetor.sudoku.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.bitmaptools.OpenGLHelper;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.DailyPrizeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.GlideApp;

import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * This fragment shows the levels map
 * It also allows navigation throughout the maps
 * Maps are paged 1 by 1, each page shows 35 levels
 */
public class MapLevelsFragment extends Fragment {
    // Global Vars
    private Context         context;
    /**
     * Pixels per map unit. reloadPage sets it to scroll view width / 400, so a 1080-pixel-wide
     * view gives 2.7 and a map coordinate of 100 lands at 270 pixels.
     */
    private float           scaleFactor;
    private KonfettiMgr     confettiMgr;
    /**
     * Animator that scrolls the map to the current level. It is set to null whenever it is
     * cancelled, which lets startMapAnimationPost create a new one.
     */
    private ValueAnimator   scrollAnimator;
    /**
     * Endless scale pulse on the current level button; created in startLevelHighlight and started
     * or ended by toggleNavAnimations.
     */
    private AnimatorSet     pulseAnimatorSet;

    /**
     * Found lazily in waitForLayout; reloadPage treats a null value or a zero width as not laid
     * out yet.
     */
    private ScrollView      scrollView;

    /**
     * Button of the current level on this page, found by its "lvlID:" tag. It is null when that
     * level is not on the page, and then neither the pulse nor the scroll animation starts.
     */
    private TextView_Soodex currentLevelView;

    // Constants
    private final int       imageWidth = 600;
    // State
    private boolean         backgroundLoaded = false;
    /**
     * Set on the first tap of the daily prize so later taps in the same view pay nothing; cleared
     * again if the claim throws.
     */
    private boolean         dailyPrizeClaimed;
    /**
     * True when the page's background download failed. It is set before loadLevels runs in each
     * load path, so PageMgr.getCoords is asked with the matching flag.
     */
    private boolean         mapDownloadFailed;
    /**
     * Set at the end of a successful loadLevels; together with backgroundLoaded it gates
     * startLevelHighlight.
     */
    private boolean         levelsLoaded = false;
    /**
     * Result of the last reloadPage, which is false while waiting for layout or without a context;
     * onResume restarts the nav animations only when it is true.
     */
    private boolean         pageReady;
    /**
     * Stops waitForLayout from registering a second pre-draw listener while one is still pending.
     */
    private boolean         scrollListenerAdded;
    /**
     * Makes startLevelHighlight run once per reloadPage; reloadPage clears it.
     */
    private boolean         levelHighlightStarted;
    /**
     * Inflated layout kept from onCreateView; several methods return early when it is null.
     */
    private View            rootView;
    /**
     * Lowest level the player can start next. It comes from UserMgr.getHighestLevel and is raised
     * in loadLevels when that level already has stars; it decides which buttons are locked and
     * which level is launched.
     */
    private int             currentLevelId = 1;
    /**
     * Game state read from the database for currentLevelId; a tap on that level launches the game
     * directly only when this is 1.
     */
    private int             currentLevelState = 1;
    /**
     * One-based page number, clamped by restorePage to 1..PageMgr.getPageCount(); it is 0 until
     * the first restore.
     */
    private int             currentPage;
    /**
     * Last level id on the page, currentPage * 35; for example 105 on page 3.
     */
    private int             pageEndLevel = 1;


    // Listener that handles the click of the level buttons
    private final View.OnClickListener levelClickListener = new View.OnClickListener() {
        // The button tag has the form "lvlID:<id>" and is set in loadLevels; the button text holds
        // the same number as the level shown.
        @Override
        public void onClick(View view) {
            // While the level-data dialog shows, level taps do nothing.
            if (!SoodexApp.levelDataDialogShown) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // If the level dialog fragment is already attached, this tap only removes it and
                // opens nothing new.
                if (((MainActivity)getActivity()).hasFragment("css.g_LDD")) {
                    ((MainActivity)getActivity()).popFragmentIfPresent("css.g_LDD");
                } else {
                    // Splits a tag such as "lvlID:73" into "lvlID" and "73", so items[1] is the
                    // id.
                    String[] items = SoodexTools.splitToStrings(view.getTag().toString(),':');
                    int levelID = Integer.parseInt(items[1]);
                    int lNumber = Integer.parseInt(((TextView_Soodex) view).getText().toString());
                    // Only the current level in state 1 launches directly. Every other enabled
                    // level, including ones already played, opens the level dialog in the else
                    // branch.
                    if (currentLevelId == levelID && currentLevelState == 1) {
                        // If starting ID and tutorial not active show it
                        // Else, update the level difficulty if needed
                        if (currentLevelId>1) TutorialMgr.resetTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                        // For levels above 1 the gameplay tutorial is reset first. The tutorial
                        // activity opens whenever isTutorialEnabled then reports false, and
                        // request code 9500 sends its result to onActivityResult.
                        if (!TutorialMgr.isTutorialEnabled(TutorialMgr.Tutorial.GAMEPLAY)) {
                            Intent intent = new Intent(context, TutorialActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 9500);
                        } else {
                            // A level index of -1 skips this check, and levels 211 and up are
                            // never rewritten. Otherwise a level whose size difficulty differs
                            // from the chosen one gets its stored puzzle text switched before
                            // launch.
                            int difficulty = UserMgr.getLevelIndex();
                            if (difficulty != -1 && currentLevelId < 211 && LevelMgr.getDifficultyForSize(currentLevelId) != difficulty) {
                                // If the level difficulty differs from the current one, we have to update it on the user's behalf
                                if (!DBManager.getInstance().updateLevelText(getActivity(), currentLevelId, difficulty)) {
                                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                                    // When the update fails, the page is rebuilt from the database
                                    // and the game is not started for this tap.
                                    reloadPage(false);
                                    FirebaseCrashlytics.getInstance().log("mLU:" + currentLevelId + " lNumber:" + lNumber);
                                    return;
                                }
                            }
                            // Same launch as startGameActivity. With ads enabled the intent goes
                            // to showInterstitialAd, and the started status is not set here.
                            Intent intent = new Intent(context, GameActivity.class);
                            intent.putExtra("sudoku_id", currentLevelId);
                            intent.putExtra("doNotPause", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (AdsMgr.isEnabled()) {
                                ((MainActivity) getActivity()).showInterstitialAd(intent);
                            } else {
                                startActivity(intent);
                                SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.started);
                            }
                        }
                    } else {
                        // If not first available then show level data dialog and let's user start
                        LevelDataDialog dialog = LevelDataDialog.newInstance(levelID, lNumber, false);
                        ((MainActivity) getActivity()).showDialog(dialog, "css.g_LDD", true, true);
                    }
                }
            }
        }
    };

    // Listener that handles previous page navigation
    private final View.OnClickListener previousPageListener = new View.OnClickListener() {
        // Page 1 stays on page 1 but is still reloaded; first = true scrolls the new page to the
        // top. A false reload shows a database error and leaves through the back stack.
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playButtonClickSound();
            if (currentPage > 1) {
                currentPage--;
                PageMgr.setPage(currentPage);
            }

            pageReady = reloadPage(true);
            if (!pageReady) {
                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                ((MainActivity) getActivity()).handleBackStack();
            }
        }
    };

    // Listener that handles next page navigation
    private final View.OnClickListener nextPageListener = new View.OnClickListener() {
        // On the last page the page does not change. A "coming soon" message slides down by its
        // own height and fades in over 200 ms, waits 2000 ms, then slides back, fades out and is
        // set GONE. On any other page the page advances and the reload scrolls to the bottom.
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playButtonClickSound();
            if (currentPage == PageMgr.getPageCount()) {
                final TextView_Soodex messageView;
                try {
                    // getView() can be null once the view is gone; the exception is logged and the
                    // tap ignored.
                    messageView = getView().findViewById(R.id.MapLevels_tvMessage);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return;
                }
                if (messageView == null) return;
                messageView.setText(getString(R.string.msg_comingSoon));
                messageView.setVisibility(View.VISIBLE);
                // Starts fully transparent so the alpha animation fades it in from 0.
                messageView.setAlpha(0.f);
                messageView.animate()
                    .translationY(messageView.getHeight())
                    .alpha(1.0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                         // A cancelled show animation hides the message at once and skips the hide
                         // step.
                         @Override
                         public void onAnimationCancel(Animator animation) {
                             super.onAnimationCancel(animation);
                             try {
                                 messageView.setVisibility(View.GONE);
                             } catch (Exception e) {
                                 SoodexApp.logException(e);
                             }
                         }

                         @Override
                         public void onAnimationEnd(Animator animation) {
                             super.onAnimationEnd(animation);
                             try {
                                 // Chained from the end of the show animation, so the message
                                 // stays on screen for the 2000 ms start delay before it reverses.
                                 messageView.animate()
                                     .translationY(0)
                                     .alpha(0.f)
                                     .setStartDelay(2000)
                                     .setDuration(200)
                                     .setListener(new AnimatorListenerAdapter() {
                                         @Override
                                         public void onAnimationCancel(Animator animation) {
                                             super.onAnimationCancel(animation);
                                             try {
                                                 messageView.setVisibility(View.GONE);
                                             } catch (Exception e) {
                                                 SoodexApp.logException(e);
                                             }
                                         }
                                         @Override
                                         public void onAnimationEnd(Animator animation) {
                                             // Setting GONE after the fade-out removes the message
                                             // from the layout, so the next tap starts again from
                                             // a hidden view.
                                             super.onAnimationEnd(animation);
                                            try {
                                                messageView.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                SoodexApp.logException(e);
                                            }
                                         }
                                     });
                             } catch (Exception e) {
                                 SoodexApp.logException(e);
                             }
                         }
                });
                
                return;
            } else if (currentPage < PageMgr.getPageCount()) {
                currentPage++;
                PageMgr.setPage(currentPage);
            }

            // Also runs when the page is already past the count; the same page is then rebuilt
            // without a page change.
            pageReady = reloadPage(false);
            if (!pageReady) {
                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                ((MainActivity) getActivity()).handleBackStack();
            }
        }
    };

    /**
     * Toggles difficultyCheck Menu
     */
    private void toggleDifficultyCheck() {
        // The panel's visibility picks the direction. GONE slides the panel in and shows the dim
        // backdrop; any other state slides it out.
        if (getView().findViewById(R.id.MapLevels_layDifficultyCheck).getVisibility() == View.GONE) {
            getView().findViewById(R.id.MapLevels_layDifficultyCheck).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ani_left_in));
            getView().findViewById(R.id.MapLevels_layDifficultyCheck).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.VISIBLE);
        } else {
            // Closing calls clearMilestoneReached; onResume reopens this panel only while
            // isMilestoneReached holds.
            UserMgr.clearMilestoneReached();
            // Both views are hidden only when the slide-out ends, so the panel stays visible
            // during the animation.
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        getView().findViewById(R.id.MapLevels_layDifficultyCheck).setVisibility(View.GONE);
                        getView().findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.GONE);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
                @Override
                public void onAnimationStart(Animation animation) {

                }
            };
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_left_out);
            animation.setAnimationListener(listener);
            getView().findViewById(R.id.MapLevels_layDifficultyCheck).startAnimation(animation);
        }
    }

    /**
     * When true, starts the bobbing loop on each visible arrow that leads somewhere (not next on
     * the last page, not previous on page 1) and resumes the level pulse. When false, stops all of
     * these plus the map scroll.
     */
    private void toggleNavAnimations(boolean animate) {
        if (animate) {
            // The same Animation object is started on both arrows.
            Animation animationLoop = AnimationUtils.loadAnimation(context, R.anim.ani_updown_loop);
            View view;
            view = rootView.findViewById(R.id.MapLevels_ivBtnNext);
            if (view != null && view.getVisibility() == View.VISIBLE && currentPage != PageMgr.getPageCount())
                view.startAnimation(animationLoop);
            view = rootView.findViewById(R.id.MapLevels_ivBtnPrevious);
            if (view != null && view.getVisibility() == View.VISIBLE && currentPage != 1)
                view.startAnimation(animationLoop);
            if (pulseAnimatorSet != null && !pulseAnimatorSet.isRunning())
                pulseAnimatorSet.start();
        } else {
            // Listeners are removed before cancel so the end callback, which clears the
            // background's touch listener, does not run.
            if (scrollAnimator != null) {
                try {
                    scrollAnimator.removeAllListeners();
                    scrollAnimator.cancel();
                } catch (Exception e) { }
                scrollAnimator = null;
            }
            try {
                // getAnimation() is null when the arrow is not animating; the exception that
                // follows is swallowed, so the call then does nothing.
                rootView.findViewById(R.id.MapLevels_ivBtnNext).getAnimation().cancel();
                rootView.findViewById(R.id.MapLevels_ivBtnNext).setAnimation(null);
            } catch (Exception e) { }
            try {
                rootView.findViewById(R.id.MapLevels_ivBtnPrevious).getAnimation().cancel();
                rootView.findViewById(R.id.MapLevels_ivBtnPrevious).setAnimation(null);
            } catch (Exception e) { }
            try {
                // Only a running set is ended; the animate path restarts it with start().
                if (pulseAnimatorSet!=null && pulseAnimatorSet.isRunning())
                    pulseAnimatorSet.end();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Carries details of a level row that could not be read or decoded. In this class it is only
     * built to be passed to the log and report calls, never thrown.
     */
    public class MapLevelDamagedException extends Exception {
        public MapLevelDamagedException(String message) { super(message); }
        public MapLevelDamagedException(String message, Throwable e) { super(message, e); }
    }

    /**
     * Exception for loading levels
     */
    public class LoadgingLevelsException extends Exception {
        /**
         * Wraps the cause of a failed page-build step; in this class it is likewise only logged or
         * reported.
         */
        public LoadgingLevelsException(String message, Throwable e) { super(message, e); }
    }

    /**
     * Loads levels using current page criteria
     * Please note we reload ALL levels in the current page
     *
     * @return  true if loaded properly, false if there was an error
     */
    private boolean loadLevels(int attempt) {
        // Without an inflated view there is nothing to fill. attempt is 0 from loadLevelsDefault
        // and 1 only on the single retry below, so the method recurses at most once.
        if (rootView==null) return false;

        // Variables initialize
        String appHash = SoodexApp.getAppHash();
        final Context context = this.context;
        // Flat array of x,y pairs in map units. Pairs 0 to 34 place the level buttons, and the
        // last two pairs place the previous and next arrows.
        float[] coords = PageMgr.getCoords(currentPage, mapDownloadFailed);
        // One theme id per level slot. Slot 0 picks the previous arrow art, and slot 34 picks the
        // next arrow and status bar art.
        int[] levelInfo = PageMgr.getLevelInfo(currentPage);
        int bgndSize;
        try {
            // Button size comes from the level background art and is cached under sp26a. If
            // reading it throws, the cached value is used instead, or 200 when nothing is cached,
            // so buttons can still be centered.
            Drawable mapBackground = SoodexTools.getDrawableCompat(context, R.drawable.ic_level_bgnd);
            bgndSize = mapBackground.getIntrinsicWidth();
            if (bgndSize>0)
                SoodexApp.getSpMgr().putInt("sp26a", bgndSize);
        } catch (Exception e) {
            bgndSize = SoodexApp.getSpMgr().getInt("sp26a",200);
            SoodexApp.reportException(e, "mContext: " + (context == null ? "NULL" : "OK"));
        }
        // Progress string indexed by level id; the digit at each id is compared with the database
        // star count below.
        String userData = UserMgr.getGameProgress();

        // Typeface name is read from the title-numbers style; the TypedArray must be recycled once
        // read.
        TypedArray a = context.obtainStyledAttributes(R.style.SDX_typeface_title_numbers, new int[]{R.attr.sdx_typeface});
        final String typeface = a.getString(0);
        a.recycle();

        int levelID, gameState, minlevelID, bestStars=0;
        boolean makeValid = false;
        DBManager dbManager = DBManager.getInstance();
        // Level range of the page: page 3 gives minlevelID 71 and pageEndLevel 105.
        minlevelID = ((currentPage - 1) * 35) + 1;
        // Reset from stored progress on every build; the loop below may raise it.
        currentLevelId   = UserMgr.getHighestLevel();
        pageEndLevel     = currentPage * 35;
        levelID = 1;
        gameState = 1;
        makeValid = false;

        // Refresh Header counters
        refreshStatusBar();

        // Pregenerate the default layout params so all the buttons are made with these
        FrameLayout flContainer;
        try {
            // Old buttons are removed so a reload never stacks two pages of buttons; a missing
            // container ends the build.
            flContainer = ((FrameLayout) rootView.findViewById(R.id.MapLevels_flLevelContainer));
            flContainer.removeAllViews();
        } catch (Exception e) {
            SoodexApp.logException(new LoadgingLevelsException("Stars counter adjustment", e));
            return false;
        }

        // One shared params object for all buttons; each button wraps its background size.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Execute database query
        int idIx = -1, stateIx = -1, starIx=-1;
        String query = null;
        Cursor cur;
        try {
            // The ids are ints, so the query is built by concatenation. Rows come back in
            // ascending id order, which the loop relies on to match rows to slots.
            query = "SELECT _id,fld2,fld14,fld5";
            query += " FROM tbl1 WHERE _id >= " + String.valueOf(minlevelID);
            query += " AND _id <= " + String.valueOf(pageEndLevel);
            query += " ORDER BY _id ASC";
            cur   = dbManager.runQuery(query);
        } catch (Exception e) {
            SoodexApp.reportException(new LoadgingLevelsException("Querying levels", e), query);
            return false;
        }

        // Animations tied to the old buttons and to the map scroll are stopped before the page is
        // rebuilt.
        toggleNavAnimations(false);
        // For pages whose last level is at most 350 (pages 1 to 10), a null, closed or empty
        // cursor on the first attempt closes the databases and retries once. On the retry, or on
        // later pages, the loop repairs each level that has no readable row.
        if (attempt==0 && pageEndLevel<=350 && (cur==null || cur.isClosed() || cur.isAfterLast())) {
            // Cursor did not open, so let's reinitalize and reopen
            DBManager.closeDatabases();
            String message = "Cursor invalid";
            message += "\nminlevelID: " + String.valueOf(minlevelID);
            message += " maxlevelID:" + String.valueOf(pageEndLevel);
            SoodexApp.logException(new MapLevelDamagedException(message));
            if (cur != null) cur.close();
            return loadLevels(1);
        }

        // Building each level button
        int levelIndex = 0;
        SudokuDatabase sudokuDatabase = null;
        // Exactly 35 buttons are built, one per slot, whether or not the cursor has a row for that
        // slot.
        while (levelIndex < 35) {
            levelID = minlevelID + levelIndex;
            // The cursor and the slots advance together; a row whose id is not the expected one
            // marks the slot for repair.
            if (cur!=null && !cur.isClosed() && !cur.isAfterLast()) {
                // Moving past the last row leaves the cursor after last. The read below then
                // throws, and the catch marks the slot for repair.
                cur.moveToNext();
                // Column indexes are looked up on the first row and reused for later rows. A
                // missing column keeps its index negative, which sends every slot to repair.
                if (starIx<0)    starIx = cur.getColumnIndex("fld14");
                if (idIx<0)      idIx   = cur.getColumnIndex("_id");
                if (stateIx<0)   stateIx= cur.getColumnIndex("fld5");
                if (starIx>=0 && idIx>=0 && stateIx>=0) {
                    try {
                        levelID   = cur.getInt(idIx);
                        // Example: expecting 73 but reading 74 steps the cursor back so row 74 is
                        // read again for the next slot, while slot 73 is repaired. A smaller id is
                        // passed over without stepping back.
                        if (levelID != (minlevelID + levelIndex)) {
                            if (levelID > (minlevelID + levelIndex)) cur.moveToPrevious();
                            makeValid = true;
                        } else {
                            // A failed decrypt is logged and gives the same values as an empty
                            // field.
                            if (cur.isNull(starIx)) bestStars = 0;
                            else {
                                // Stars and state are stored encrypted with the app hash. A NULL
                                // field counts as 0 stars or state 1, and so does a failed
                                // decrypt.
                                try {
                                    bestStars = Integer.valueOf(SoodexCrypt.decrypt(appHash, cur.getString(cur.getColumnIndexOrThrow("fld14"))));
                                } catch (Exception e) {
                                    String message = "Level_ID: " + String.valueOf(minlevelID + levelIndex) + " in LevelStars";
                                    SoodexApp.logException(new MapLevelDamagedException(message, e));
                                    bestStars = 0;
                                }
                            }
                            if (cur.isNull(stateIx))
                                gameState = 1;
                            else {
                                try {
                                    gameState = Integer.valueOf(SoodexCrypt.decrypt(appHash, cur.getString(cur.getColumnIndexOrThrow("fld5"))));
                                } catch (Exception e) {
                                    String message = "Level_ID: " + String.valueOf(minlevelID + levelIndex) + " in levelState";
                                    SoodexApp.logException(new MapLevelDamagedException(message, e));
                                    gameState = 1;
                                }
                            }
                        }
                    } catch (Exception e) {
                        String message = "Level_ID: " + String.valueOf(minlevelID + levelIndex);
                        SoodexApp.logException(new MapLevelDamagedException(message, e));
                        makeValid = true;
                    }
                } else {
                    SoodexApp.reportException(new IndexOutOfBoundsException(), "BestStars_ix: " + String.valueOf(starIx) + " ID_ix" + String.valueOf(idIx) + " State_ix:" + String.valueOf(stateIx));
                    makeValid = true;
                }
            } else
                makeValid = true;

            // If we got here it means the level could not be fetched so let's force this level to be properly recreated!
            if (makeValid) {
                // Repairs the expected level id, not the row that was read, and shows that level
                // as fresh: state 1 and no stars.
                DBManager.getInstance().validateAndRepairLevel(minlevelID + levelIndex);
                levelID = minlevelID + levelIndex;
                gameState  = 1;
                bestStars  = 0;
                makeValid  = false;
            }

            // Synchronize level stars and level info
            if (bestStars < 0 || bestStars > 3
                    || (bestStars == 0 && (userData.charAt(levelID) == '1' || userData.charAt(levelID) == '2' || userData.charAt(levelID) == '3'))
                    || (bestStars == 1 && (userData.charAt(levelID) == '2' || userData.charAt(levelID) == '3'))
                    || (bestStars == 2 && (userData.charAt(levelID) == '3'))) {
                // The condition fires when stars fall outside 0..3 or are below the progress
                // digit. For example, 1 star with digit '3' makes the digit win: bestStars becomes
                // 3 and is saved into the game, so both stores agree.
                bestStars = Character.getNumericValue(userData.charAt(levelID));
                // Opened at most once per build, only when the first mismatch needs it, and closed
                // after the loop.
                if (sudokuDatabase==null) sudokuDatabase = new SudokuDatabase(context);
                SudokuGame game;
                try {
                    // A game that fails to load is repaired and loaded once more. If that also
                    // fails, the stars are shown but not saved.
                    game = sudokuDatabase.loadGame(levelID);
                } catch (SudokuDatabase.SudokuGameException sgex) {
                    SoodexApp.reportException(sgex, "Trying to solve");
                    DBManager.getInstance().validateAndRepairLevel(levelID);
                    try {
                        game = sudokuDatabase.loadGame(levelID);
                    } catch (SudokuDatabase.SudokuGameException e) {
                        SoodexApp.reportException(e, "2nd try!");
                        game = null;
                    }
                }
                if (game != null) {
                    game.setStarCount(bestStars);
                    sudokuDatabase.saveGame(game);
                }
            }

            // If stars on level are higher than those in userData, update it!
            if (Character.getNumericValue(userData.charAt(levelID)) < bestStars) {
                // The reverse case: the database holds more stars than the digit, e.g. 2 stars
                // against '1', so setLevelDigit gets 3 - 2 = 1. The highest level and progress are
                // then reread so later slots see the change.
                UserMgr.setLevelDigit(levelID, (3 - bestStars), false);
                currentLevelId = UserMgr.getHighestLevel();
                userData = UserMgr.getGameProgress();
            }

            // Calculate values needed to place the level button
            float button_x = (coords[levelIndex * 2] * scaleFactor) - (bgndSize / 2.f);
            // Coordinates give the button center in map units; scaling and subtracting half the
            // button size gives the top-left corner. Example: x 100 at scale 2.7 with size 200
            // gives 270 - 100 = 170.
            float button_y = (coords[(levelIndex * 2) + 1] * scaleFactor) - (bgndSize / 2.f);

            // Load Levels into the page
            TextView_Soodex button;
            button = new TextView_Soodex(context, typeface);
            button.setLayoutParams(params);

            // Preconfigure button properties
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            button.setText(String.valueOf(levelID));
            // Four-digit numbers use 19 sp instead of 23 sp to fit the same background.
            if (levelID < 1000)
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            else
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            button.setFixSizeToBackground(true);
            // The tag is how clicks read the id and how startLevelHighlight finds the current
            // level's button.
            button.setTag("lvlID:" + String.valueOf(levelID));

            // If the stars just gained unlock the available level enable it now
            if (levelID==currentLevelId && bestStars>0)
                currentLevelId++;

            // Set default values for footer
            if (levelID == currentLevelId) currentLevelState = gameState;

            // Set button function depending on stars count
            button.setBackgroundResource(getLevelBackground(bestStars, levelInfo[levelIndex]));

            // Locked means no stars and an id above currentLevelId: the button is greyed, disabled
            // and gets no listener. currentLevelId was already moved past a starred current level
            // just above, so the next level opens in the same pass. Starred levels stay tappable.
            if (bestStars <= 0 && levelID > currentLevelId) {
                button.setTextColor(getResources().getColor(R.color.sdx_text_locked_level));
                button.setEnabled(false);
            } else {
                button.setOnClickListener(levelClickListener);
            }

            // Update button position on page
            flContainer.addView(button);
            // Position is set after the view is added; setX and setY place it relative to the
            // FrameLayout.
            button.setX(button_x);
            button.setY(button_y);

            // Advance current level being processed index
            levelIndex++;
        }

        // Close the database when no longer needed
        if (sudokuDatabase!=null) sudokuDatabase.close();
        // The cursor is closed only after the loop, since rows are read slot by slot.
        if (cur != null) cur.close();

        // Determine whether nav arrows will show or not:
        ImageView nav;

        // Check previous button
        nav = getView().findViewById(R.id.MapLevels_ivBtnPrevious);
        // Previous arrow art follows the first slot's theme.
        nav.setImageResource(getArrowDrawable(2, levelInfo[0]));
        float arrow_x, arrow_y;
        // Read from the previous arrow and used to center both arrows; it is 0 if the arrow has
        // not been measured yet.
        float arrowCenter = nav.getWidth(); // Get's both width and height since they have the same
        // Page 1 has no previous page, so its arrow is hidden.
        if (currentPage == 1) {
            nav.setVisibility(View.GONE);
        } else {
            // The fourth- and third-last entries hold the previous arrow's center.
            arrow_x = (coords[coords.length-4] * scaleFactor) - (arrowCenter / 2.f);
            arrow_y = (coords[coords.length-3] * scaleFactor) - (arrowCenter / 2.f);
            nav.setX(arrow_x);
            nav.setY(arrow_y);
            nav.setVisibility(View.VISIBLE);
        }

        // Check next button
        nav = getView().findViewById(R.id.MapLevels_ivBtnNext);
        nav.setImageResource(getArrowDrawable(1, levelInfo[34]));
        // The next arrow is hidden on page 10 until currentLevelId passes 350, the last level of
        // that page.
        if (currentPage == 10 && (currentLevelId <= 350)) {
            nav.setVisibility(View.GONE);
        } else {
            // On the last page the arrow stays visible and tappable but shows disabled art;
            // tapping it shows the coming-soon message.
            if (currentPage == PageMgr.getPageCount())
                nav.setImageResource(R.drawable.icb_arrow_up_disabled);
            // The last two entries hold the next arrow's center.
            arrow_x = (coords[coords.length-2] * scaleFactor) - (arrowCenter / 2.f);
            arrow_y = (coords[coords.length-1] * scaleFactor) - (arrowCenter / 2.f);
            nav.setX(arrow_x);
            nav.setY(arrow_y);
            nav.setVisibility(View.VISIBLE);
        }
        levelsLoaded = true;
        // If the background finished first, the highlight starts from here; otherwise the
        // background path starts it.
        if (backgroundLoaded) startLevelHighlight();
        // Removing sp26 stops onResume from rebuilding the page again.
        SoodexApp.initSpMgr(context).removeKey("sp26");
        return true;
    }

    /**
     * Direction 1 gives the up arrow (next page) and any other value the down arrow. Theme ids 2
     * to 5 have their own art; every other id uses the valley art.
     */
    private int getArrowDrawable(int direction, int themeID) {
        switch (themeID) {
            case 2: return direction==1 ? R.drawable.icb_arrow_up_desert : R.drawable.icb_arrow_down_desert;
            case 3: return direction==1 ? R.drawable.icb_arrow_up_glacier : R.drawable.icb_arrow_down_glacier;
            case 4: return direction==1 ? R.drawable.icb_arrow_up_sea : R.drawable.icb_arrow_down_sea;
            case 5: return direction==1 ? R.drawable.icb_arrow_up_volcano : R.drawable.icb_arrow_down_volcano;
        }
        return direction == 1 ? R.drawable.icb_arrow_up_valley : R.drawable.icb_arrow_down_valley;
    }

    /**
     * Star counts 1 to 3 pick the matching art; 0, negative or higher counts use the 0-star art.
     * Themes 1, 3, 4 and 5 have their own sets. Theme 2 and any unknown id fall to default, which
     * is the desert set, even though default is written before case 1.
     */
    public static int getLevelBackground(int nstars, int themeID) {
        int drawableResId;
        switch (themeID) {
            case 3:
                switch (nstars) {
                    case 3:  drawableResId = R.drawable.btn_level_glacier_3star; break;
                    case 2:  drawableResId = R.drawable.btn_level_glacier_2star; break;
                    case 1:  drawableResId = R.drawable.btn_level_glacier_1star; break;
                    default: drawableResId = R.drawable.btn_level_glacier_0star; break;
                } break;
            case 4:
                switch (nstars) {
                    case 3:  drawableResId = R.drawable.btn_level_sea_3star; break;
                    case 2:  drawableResId = R.drawable.btn_level_sea_2star; break;
                    case 1:  drawableResId = R.drawable.btn_level_sea_1star; break;
                    default: drawableResId = R.drawable.btn_level_sea_0star; break;
                } break;
            case 5:
                switch (nstars) {
                    case 3:  drawableResId = R.drawable.btn_level_volcano_3star; break;
                    case 2:  drawableResId = R.drawable.btn_level_volcano_2star; break;
                    case 1:  drawableResId = R.drawable.btn_level_volcano_1star; break;
                    default: drawableResId = R.drawable.btn_level_volcano_0star; break;
                } break;
            default:
                switch (nstars) {
                    case 3:  drawableResId = R.drawable.btn_level_desert_3star; break;
                    case 2:  drawableResId = R.drawable.btn_level_desert_2star; break;
                    case 1:  drawableResId = R.drawable.btn_level_desert_1star; break;
                    default: drawableResId = R.drawable.btn_level_desert_0star; break;
                } break;
            case 1:
                switch (nstars) {
                    case 3:  drawableResId = R.drawable.btn_level_valley_3star; break;
                    case 2:  drawableResId = R.drawable.btn_level_valley_2star; break;
                    case 1:  drawableResId = R.drawable.btn_level_valley_1star; break;
                    default: drawableResId = R.drawable.btn_level_valley_0star; break;
                } break;
        }
        return drawableResId;
    }



    /**
     * This function retrieves the background from resources and sets it to the image background
     *
     * @param download      for when we have a problem with the map download and we use standard drawable
     * @return              returns true when completed
     */
    private boolean loadBackgroundDrawable(boolean download) {
        Drawable drawable;
        int desiredWidth, desiredHeight;
        // Target size is the view width by three times that width, e.g. 1080 x 3240.
        desiredWidth = scrollView.getWidth();
        desiredHeight = scrollView.getWidth() * 3; // always height will be 3 times the width
        OpenGLHelper glHelper = new OpenGLHelper();
        int maxSizeTexture = glHelper.getMaxTextureSize();
        // If either side exceeds the device's GL texture limit, the height is set to the limit and
        // the width to a third of it; a 4096 limit gives 1365 x 4096. A limit of 0 or less skips
        // the check.
        if (maxSizeTexture>0 && (desiredWidth>maxSizeTexture || desiredHeight>maxSizeTexture)) {
            desiredWidth  = maxSizeTexture / 3; // default size
            desiredHeight = maxSizeTexture;
        }
        try {
            // The bundled map is used on every call. A first OutOfMemoryError retries at a quarter
            // size (1080 x 3240 becomes 270 x 810), and a second one restarts the activity.
            drawable = SoodexTools.getScaledBitmapDrawable(getResources(), R.drawable.map01, desiredWidth, desiredHeight, false);
        } catch(OutOfMemoryError e) {
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, "LOW MEMORY! (HD Disabled)");
            String msg = "Fallo con (" + String.valueOf(desiredWidth) + "x" + String.valueOf(desiredHeight) + ") Intentando con 1/4 del size!";
            try {
                drawable = SoodexTools.getScaledBitmapDrawable(getResources(), R.drawable.map01, desiredWidth / 4, desiredHeight / 4, false);
            } catch (OutOfMemoryError e2){
                SoodexApp.reportException(e2, msg + "\nFallo con (\" + String.valueOf((int) desiredWidth / 4) + \"x\" + String.valueOf((int) desiredHeight / 4) + \") Sale restart\"");
                ((MainActivity)getActivity()).restartActivity();
                return false;
            }
        } catch(Exception e) {
            SoodexApp.logException(e);
            return false;
        }

        // backgroundLoaded is set only after the image is in place, so a false return keeps the
        // highlight waiting.
        ImageView mapBackground = rootView.findViewById(R.id.MapLevels_ivBackgroundImage);
        mapBackground.setImageDrawable(drawable);
        backgroundLoaded = true;
        // True means this is the fallback for a failed download, so the user is told with an error
        // toast.
        if (download)
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_mapDownloadFailed));

        return true;
    }

    /**
     * Clamps the saved page into 1..pageCount and writes back any corrected value: a saved 0
     * becomes 1, and a saved 12 with 10 pages becomes 10.
     */
    private void restorePage() {
        currentPage = PageMgr.getSavedPage();
        if (currentPage < 1) {
            currentPage = 1;
            PageMgr.setPage(currentPage);
        }
        if (currentPage > PageMgr.getPageCount()) {
            currentPage = PageMgr.getPageCount();
            PageMgr.setPage(currentPage);
        }
    }

    /**
     * The scroll view is first looked up here, so the first reloadPage always ends up waiting for
     * layout.
     */
    private void waitForLayout() {
        if (scrollView == null)
            scrollView = rootView.findViewById(R.id.MapLevels_svScroll);

        // Only one pending listener at a time; the flag is cleared when the listener fires.
        if (scrollListenerAdded) return;
        // Reload the page once the scroll view is about to be drawn
        scrollView.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Without a context the listener stays registered and checks again on the next
                    // draw.
                    if (context==null) return true;
                    // Removed before reloading. reloadPage may call waitForLayout again, and the
                    // cleared flag lets it register a fresh listener if the width is still zero.
                    scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                    scrollListenerAdded=false;
                    pageReady = reloadPage(true);
                    if (context==null) {
                        // Context got lost while reloading the page
                        try { ((MainActivity) getActivity()).handleBackStack(); } catch (Exception e) { }
                    }
                    return true;
                }
            });
        scrollListenerAdded = true;
    }

    //region Animations Access methods
    private void startMapAnimation() {
        // Needs the layout, the scroll view and the current level's button; a scroll that is
        // already running is left alone.
        if (rootView==null || scrollView==null || currentLevelView==null) return;
        // Do not restart a running map animation
        if (scrollAnimator!=null) {
            if (scrollAnimator.isRunning()) return;
        }

        // Do map button scroll animation
        int scrollVerticalPosition, targetScrollPosition;
        try {
            scrollVerticalPosition = scrollView.getScrollY();
            // The target is the button's Y inside the map, which moves the button toward the top
            // edge; if the positions are already equal nothing runs.
            targetScrollPosition   = (int)currentLevelView.getY();
            if (scrollVerticalPosition == targetScrollPosition) return;

            scrollAnimator = new ValueAnimator();
            // Integer values, so getAnimatedValue returns the Integer that setScrollY needs; the
            // scroll takes 1800 ms.
            scrollAnimator.setObjectValues(scrollVerticalPosition, targetScrollPosition);
            scrollAnimator.setDuration(1800);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollView.setScrollY((Integer) animation.getAnimatedValue());
                }
            });
            // When the scroll ends, the background's touch listener is removed, since its only job
            // is to cancel this scroll.
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (getView()!=null)
                            getView().findViewById(R.id.MapLevels_ivBackgroundImage).setOnTouchListener(null);
                    } catch(Exception e) { SoodexApp.logException(e); }
                }
            });
            scrollAnimator.start();
        } catch (Exception e) { SoodexApp.logException(e); }
    }

    /**
     * Posted to the view's queue, so it runs after startLevelHighlight has set currentLevelView;
     * skipped if an animator already exists.
     */
    private void startMapAnimationPost() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView!=null && scrollAnimator==null) {
                    SoodexApp.logDebug("Map", "Starting Animator");
                    startMapAnimation();
                }
            }
        });
    }

    /**
     * Flies a new coin image from (x, y) to the status bar coin icon over 600 ms after delay ms.
     * Only a call with listener true gets coinAnimationListener, so sound, stored values and the
     * count update happen once per batch. If anything throws, the coin count is still animated to
     * its new value.
     */
    public void animateCoin(float x, float y, boolean listener, int delay) {
        try {
            ImageView coin = new ImageView(getActivity());
            ((RelativeLayout)getView().findViewById(R.id.MapLevels_layCoinAnimation)).addView(coin);
            coin.setImageResource(R.drawable.ic_coin_small);
            coin.setX(x - (coin.getWidth() / 2));
            coin.setY(y - (coin.getHeight() / 2));

            ImageView userCoin = getView().findViewById(R.id.MapLevels_ivUserCoins);
            Rect result = new Rect();
            ((ViewGroup) getView().findViewById(R.id.MapLevels_rootView)).offsetDescendantRectToMyCoords(userCoin, result);
            int x_axis = result.left;
            int y_axis = result.top;

            result = new Rect();
            ((ViewGroup) getView().findViewById(R.id.MapLevels_rootView)).offsetDescendantRectToMyCoords(coin, result);
            getView().findViewById(R.id.MapLevels_layCoinAnimation).setVisibility(View.VISIBLE);
            coin.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationX(x_axis)
                .translationY(y_axis)
                .setDuration(600)
                .setStartDelay(delay)
                .setListener(listener ? coinAnimationListener : null);

        } catch (Exception e) {
            updateStatusBar(true);
        }
    }

    /**
     * After a 1000 ms delay the overlay is hidden and its coins removed. The Handler is created on
     * the UI thread, so the delayed work runs there too; errors such as a missing view are
     * ignored.
     */
    private void hideCoinAnimation() {
        final MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RelativeLayout layAnimation = getView().findViewById(R.id.MapLevels_layCoinAnimation);
                                if (layAnimation != null) {
                                    layAnimation.setVisibility(View.GONE);
                                    layAnimation.removeAllViews();
                                }
                            } catch (Exception e) { }
                        }
                    }, 1000);
                }
            });
        }
    }
    //endregion

    //region Helper functions
    private void setupDifficultyCheck() {
        // A level index of -1 falls back to the current difficulty for the button checks below.
        int difficulty = UserMgr.getLevelIndex();
        if (difficulty==-1) {
            difficulty = UserMgr.getCurrentDifficulty();
        }
        // Difficulty 1 or lower has nothing lower, so that option is hidden. Each option plays a
        // click, changes the level through UserMgr, refreshes the status bar and closes the panel.
        if (difficulty <= 1)
            getView().findViewById(R.id.MapLevels_DC_groupBtnLowerDifficulty).setVisibility(View.GONE);
        else {
            getView().findViewById(R.id.MapLevels_DC_groupBtnLowerDifficulty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.MapLevels_DC_btnLowerDifficulty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    UserMgr.undoLevelAdvance();
                    refreshStatusBar();
                    toggleDifficultyCheck();
                }
            });
        }

        getView().findViewById(R.id.MapLevels_DC_btnKeepDifficulty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                toggleDifficultyCheck();
            }
        });

        // No raise option at difficulty 4, or at 3 unless the difficulty tier is above 3.
        if (difficulty == 4 || (difficulty == 3 && UserMgr.getDifficultyTier() <= 3)) {
            getView().findViewById(R.id.MapLevels_DC_groupBtnRiseDifficulty).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.MapLevels_DC_groupBtnRiseDifficulty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.MapLevels_DC_btnRiseDifficulty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    UserMgr.advanceLevel();
                    refreshStatusBar();
                    toggleDifficultyCheck();
                }
            });
        }

        // Listeners are set before the toggle, which opens the panel when it was GONE.
        toggleDifficultyCheck();
    }

    /**
     * Each set flag fills the same title, text and trophy views and is then removed. When several
     * are set, the highest-numbered one is what shows, and because all are cleared the dialog
     * appears once.
     */
    private void showDifficultyFinished() {
        // Show any Special Trophies as pending for display!
        boolean gdf000available = SoodexApp.getSpMgr().getBoolean("sp_gdf000", false);
        boolean gdf001available = SoodexApp.getSpMgr().getBoolean("sp_gdf001", false);
        boolean gdf002available = SoodexApp.getSpMgr().getBoolean("sp_gdf002", false);
        boolean gdf003available = SoodexApp.getSpMgr().getBoolean("sp_gdf003", false);
        if (gdf000available || gdf001available || gdf002available || gdf003available) {
            if (gdf000available) {
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvTitle)).setText(R.string.GDF_title);
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvDescription)).setText(R.string.GDF_descriptionVeryEasy);
                ((ImageView)rootView.findViewById(R.id.MapLevels_DF_ivTrophy)).setImageResource(R.drawable.ic_trophy_easy);
                SoodexApp.getSpMgr().removeKey("sp_gdf000");
            }
            if (gdf001available) {
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvTitle)).setText(R.string.GDF_title);
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvDescription)).setText(R.string.GDF_descriptionEasy);
                ((ImageView)rootView.findViewById(R.id.MapLevels_DF_ivTrophy)).setImageResource(R.drawable.ic_trophy_easy);
                SoodexApp.getSpMgr().removeKey("sp_gdf001");
            }
            if (gdf002available) {
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvTitle)).setText(R.string.GDF_title);
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvDescription)).setText(R.string.GDF_descriptionNormal);
                ((ImageView)rootView.findViewById(R.id.MapLevels_DF_ivTrophy)).setImageResource(R.drawable.ic_trophy_normal);
                SoodexApp.getSpMgr().removeKey("sp_gdf002");
            }
            if (gdf003available) {
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvTitle)).setText(R.string.GDF_title);
                ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_DF_tvDescription)).setText(R.string.GDF_descriptionHard);
                ((ImageView)rootView.findViewById(R.id.MapLevels_DF_ivTrophy)).setImageResource(R.drawable.ic_trophy_hard);
                SoodexApp.getSpMgr().removeKey("sp_gdf003");
            }
            // Show the difficulty finished dialog
            rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.MapLevels_DF_tvHintDisabled).setVisibility(View.GONE);
            rootView.findViewById(R.id.MapLevels_layDifficultyFinished).startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_left_in));
            rootView.findViewById(R.id.MapLevels_layDifficultyFinished).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.MapLevels_DF_btnOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guards against the view being gone by the time the tap arrives.
                    if (rootView!=null) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        rootView.findViewById(R.id.MapLevels_layDifficultyFinished).startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_left_out));
                        rootView.findViewById(R.id.MapLevels_layDifficultyFinished).setVisibility(View.GONE);
                        rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.GONE);
                    }
                }
            });

            // Play confetti animation
            SoodexApp.getSoundMgr().playWonSound();
            confettiMgr.burst(2000, 200);
            confettiMgr.burst(6, 6,  .1f, .9f, .1f, .5f);
        }
    }

    /**
     * Shown from onResume while sp_gf001 is set; the OK button removes that key, so the dialog
     * appears once. The title, image and text scale in at 0, 250 and 500 ms.
     */
    private void showGameFinished() {
        // Prepare Level Finished view
        getView().findViewById(R.id.MapLevels_GF_btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                getView().findViewById(R.id.MapLevels_layGameFinished).setVisibility(View.GONE);
                getView().findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.GONE);
                SoodexApp.getSpMgr().removeKey("sp_gf001");
            }
        });

        Animation sectionPopup = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        getView().findViewById(R.id.MapLevels_GF_tvTitle).startAnimation(sectionPopup);
        sectionPopup = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        sectionPopup.setStartOffset(250);
        getView().findViewById(R.id.MapLevels_GF_ivTree).startAnimation(sectionPopup);
        sectionPopup = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        sectionPopup.setStartOffset(500);
        getView().findViewById(R.id.MapLevels_GF_tvDescription).startAnimation(sectionPopup);

        // Play confetti animation
        confettiMgr.burst(6, 6,  .1f, .9f, .1f, .5f);
        confettiMgr.burst(2000, 200);
        SoodexApp.getSoundMgr().playWonSound();
        getView().findViewById(R.id.MapLevels_layGameFinished).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the map, starts the scroll, arrow and pulse animations, then checks for the referral
     * gift. The flag makes it run once per reloadPage; if a step throws, the flag is cleared so a
     * later call can retry.
     */
    private void startLevelHighlight() {
        if (!levelHighlightStarted) {
            levelHighlightStarted = true;
            try {
                getView().findViewById(R.id.MapLevels_svScroll).setVisibility(View.VISIBLE);

                startMapAnimationPost();

                toggleNavAnimations(true);

                // Looked up by the tag set in loadLevels; it is null when the current level is on
                // another page.
                currentLevelView = (TextView_Soodex)rootView.findViewWithTag("lvlID:" + String.valueOf(currentLevelId));
                if (currentLevelView != null)
                    currentLevelView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (currentLevelView != null) {
                                currentLevelView.getViewTreeObserver().removeOnPreDrawListener(this);
                                currentLevelView.setPivotX(currentLevelView.getWidth() / 2);
                                currentLevelView.setPivotY(currentLevelView.getHeight() / 2);
                                // Scales between full size and 0.8 around the center, 1000 ms each
                                // way, forever.
                                ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(currentLevelView, "scaleX", .8f);
                                scaleAnimatorX.setDuration(1000);
                                scaleAnimatorX.setRepeatMode(ObjectAnimator.REVERSE);
                                scaleAnimatorX.setRepeatCount(ObjectAnimator.INFINITE);
                                ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(currentLevelView, "scaleY", .8f);
                                scaleAnimatorY.setDuration(1000);
                                scaleAnimatorY.setRepeatMode(ObjectAnimator.REVERSE);
                                scaleAnimatorY.setRepeatCount(ObjectAnimator.INFINITE);
                                pulseAnimatorSet = new AnimatorSet();
                                pulseAnimatorSet.playTogether(scaleAnimatorX, scaleAnimatorY);
                                pulseAnimatorSet.start();
                            }
                            return true;
                        }
                    });

                checkSpecialGift();
            } catch (Exception e) {
                SoodexApp.logException(e);
                levelHighlightStarted = false;
            }
        }
    }


    /**
     * Shown when sp_ref001 is true and achievement 14 reports status 0. Claiming the gift flies
     * three coins from the given point at 100, 200 and 300 ms, and only the first carries the
     * listener.
     */
    private void checkSpecialGift() {
        try {
            SoodexApp.logDebug("css.g_MLF", "checkSpecialGift");
            boolean referred = SoodexApp.getSpMgr().getBoolean("sp_ref001",false);
            if (referred) {
                AchievementMgr aMgr = new AchievementMgr(getContext());
                if (aMgr.getStatus(14) == 0) {
                    SoodexApp.logDebug("css.g_MLF", "Referred: True");
                    // If achievement is locked then show Referral Special Gift
                    SpecialGiftDialog dialog = new SpecialGiftDialog();
                    dialog.setCallbacks(new SpecialGiftDialog.SpecialGiftDialog_Callbacks() {
                        @Override
                        public void onGiftClaimed(int[] coords) {
                            animateCoin(coords[0], coords[1], true, 100);
                            animateCoin(coords[0], coords[1], false, 200);
                            animateCoin(coords[0], coords[1], false, 300);
                            SoodexApp.logDebug("css.g_MLF", "welcomePrizeClaimed!");
                            SoodexApp.logDebug("css.g_MLF", "welcomePrizeClaimed!");
                        }
                    });
                    ((MainActivity) getActivity()).showDialog(dialog, "Dl_SpeGif", true, true);
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }
    //endregion

    //region Listener Setup Function
    private void setupListeners() {
        // Every view comes from rootView, so this must run after onCreateView; the confetti
        // manager created here is used by the finished dialogs.
        confettiMgr = new KonfettiMgr((KonfettiView)rootView.findViewById(R.id.MapLevels_konfettiView));

        // Listeners for PREV and NEXT PageLevel Event
        rootView.findViewById(R.id.MapLevels_ivBtnPrevious).setOnClickListener(previousPageListener);
        rootView.findViewById(R.id.MapLevels_ivBtnNext).setOnClickListener(nextPageListener);

        rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                ((MainActivity)getActivity()).handleBackStack();
            }
        });

        // Touch event for stopping animation
        rootView.findViewById(R.id.MapLevels_ivBackgroundImage).setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the map cancels the auto-scroll and removes this listener. It returns
            // false, so the touch is not consumed.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (scrollAnimator != null) {
                    SoodexApp.logDebug("Map", "Cancelling Animator");
                    SoodexApp.logDebug("Map", scrollAnimator.isRunning() ? "Running true" : "Running false");
                    try {
                        scrollAnimator.cancel();
                        view.setOnTouchListener(null);
                    } catch (Exception e) {
                        SoodexApp.logDebug("Map", e.getMessage());
                    }
                    scrollAnimator = null;
                }
                return false;
            }
        });

        // Hide the dialog background when tapped and no dialog is showing
        rootView.findViewById(R.id.MapLevels_layBaseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the backdrop hides it only when none of the four panels is showing;
                // while a panel shows, the backdrop stays.
                if (rootView==null || (rootView.findViewById(R.id.MapLevels_layGameFinished).getVisibility()!=View.VISIBLE
                        && rootView.findViewById(R.id.MapLevels_layDailyChallengeFinished).getVisibility()!=View.VISIBLE
                        && rootView.findViewById(R.id.MapLevels_layDifficultyFinished).getVisibility()!=View.VISIBLE
                        && rootView.findViewById(R.id.MapLevels_layDifficultyCheck).getVisibility()!=View.VISIBLE)) {
                    v.setVisibility(View.GONE);
                }
            }
        });
    }
    //endregion

    //region Fragment Functions
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, switches the window to fullscreen with a transparent background,
        // clamps the saved page and paints the status bar; the map itself is built from
        // onViewCreated.
        SoodexApp.logCrashMessage(this.getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.fragment_map_levels, container, false);

        // Hide Status Bar at start up
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Restore the saved page
        restorePage();
        refreshStatusBar();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SoodexApp.logDebug("MapLevelF", "Code: " + requestCode + " Rsult:" + resultCode);
        // 9500 is the request code used to launch the tutorial. With RESULT_OK, a result of 0, 1
        // or 2 is stored as the digit for level 1 and the page is rebuilt; any other result code
        // starts the game directly.
        if (requestCode==9500) {
            if (resultCode==Activity.RESULT_OK) {
                // After the Tutorial is finished, store its result for the first level
                int result = data.getIntExtra("css.g_TA_res", 0);
                if (result>=0 && result < 3) {
                    UserMgr.setLevelDigit(1, result, true);
                    // Refresh page
                    reloadPage(false);
                }
            } else {
                startGameActivity();
            }
        }
    }

    /**
     * Starts the game activity for the current level
     */
    public void startGameActivity() {
        // Launches the current level. With ads enabled the intent goes to showInterstitialAd, and
        // the started status is not set here.
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("sudoku_id", currentLevelId);
        intent.putExtra("doNotPause", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (AdsMgr.isEnabled())
            ((MainActivity)getActivity()).showInterstitialAd(intent);
        else {
            startActivity(intent);
            SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.started);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the loaders, listeners and status bar code, which read this field.
        this.context = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the view tree; any error is ignored, and a garbage collection is requested
        // either way.
        try {
            SoodexTools.recycleView(getView().findViewById(R.id.MapLevels_rootView));
        } catch (Exception e) {

        } finally {
            System.gc();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters here: a pending sp26 flag rebuilds the page first, then progress or coins
        // are synced, then the finished and difficulty dialogs may open, and last the nav
        // animations restart if the page is ready.
        SoodexApp.getSoundMgr().playMusic(1);
        // loadLevels removes sp26 at the end of each build, so this reload happens once each time
        // the flag is set.
        if (SoodexApp.initSpMgr(context).getBoolean("sp26", false)) pageReady = reloadPage(true); // A condition to reload Map page when data changes

        //region SYNCHRONIZATION CHECK
        if (SoodexApp.getSpMgr()==null) SoodexApp.initSpMgr(context);

        if (UserMgr.getProfile()!=null) {
            // A positive first value of the level range syncs the full progress; otherwise coins
            // are synced only when the earned count is nonzero.
            if (UserMgr.getLevelRange()[0] > 0)
                ((MainActivity) getActivity()).syncGameProgress();
            else if (UserMgr.getCoinsEarned() != 0)
                ((MainActivity) getActivity()).syncCoins();
        }
        //endregion

        //region GAME FINISHED CHECK
        if (SoodexApp.initSpMgr(context).getBoolean("sp_gf001", false)) showGameFinished();
        //endregion

        //region DIFFICULTY CHECK PROMPT
        showDifficultyFinished();
        // showDifficultyFinished changes nothing when no flag is set.
        if (UserMgr.isMilestoneReached())
            setupDifficultyCheck();
        //endregion

        if (pageReady)
            toggleNavAnimations(true);
    }

    @Override
    public void onPause() {
        // Animations are stopped before pausing; onResume restarts them.
        toggleNavAnimations(false);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This first reload usually only registers the layout wait, since scrollView is found
        // inside waitForLayout.
        pageReady = reloadPage(true);
        setupListeners();
        if (DailyPrizeMgr.isNewPrizeDay())
            setupDailyPrize(view);
    }
    //endregion

    //region Daily Streak handling code
    public void setupDailyPrize(View rootView) {
        // A null argument falls back to getView().
        if (rootView==null) rootView = getView();
        try {
            final ImageView prize = rootView.findViewById(R.id.MapLevels_ivDailyPrize);
            int[] sessions = DailyPrizeMgr.getPrizeStatus();
            // The icon is looked up by name from the first status value; a missing resource leaves
            // the current image.
            int resID = context.getResources().getIdentifier("icb_prize_" + String.valueOf(sessions[0]), "drawable", SoodexApp.getAppPackageName());
            if (resID > 0) prize.setImageResource(resID);
            // The tag holds the coin reward: 6 when the first value is 6 or more, else 1.
            if (sessions[0] < 6)
                prize.setTag(1);
            else
                prize.setTag(6);
            prize.setVisibility(View.VISIBLE);
            prize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int coins;
                    try {
                        // dailyPrizeClaimed makes the prize pay once per view. The prize day
                        // advances even when the coin cap blocks the payout.
                        if (!dailyPrizeClaimed) {
                            dailyPrizeClaimed = true;
                            DailyPrizeMgr.advancePrizeDay();
                            if (UserMgr.getCoins() < UserMgr.getCoinCap()) {
                                coins = (int) v.getTag();
                                if (coins == 1 || coins == 6)
                                    UserMgr.earnCoins(coins);
                                float targetX = prize.getX() + (prize.getWidth() / 2.0f);
                                float targetY = prize.getY() + (prize.getHeight() / 2.0f);
                                // One coin flight per coin, 300 ms apart; 6 coins start at 0
                                // through 1500 ms, and only the first gets the listener.
                                for (int i = 0; i < coins; i++)
                                    animateCoin(targetX, targetY, i == 0, i * 300);
                            } else {
                                SoodexApp.getSoundMgr().playWrongSound();
                                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.WARNING, getString(R.string.errmsg_maxCoinsReached));
                            }
                        }
                        // The icon is hidden after each handled tap. An exception clears the flag
                        // and shows the icon again so the tap can be retried.
                        v.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        dailyPrizeClaimed = false;
                        v.setVisibility(View.VISIBLE);
                        SoodexApp.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            // Any setup error stores sp7 as true; coinAnimationListener removes that key when a
            // coin flight ends.
            SoodexApp.getSpMgr().putBoolean("sp7", true);
        }
    }
    //endregion

    //region Animation Listener
    /**
     * AnimatorListener used to track coin animation end
     */
    private Animator.AnimatorListener coinAnimationListener = new Animator.AnimatorListener() {
        // Attached to only one coin per batch, so its sound and updates run once.
        @Override
        public void onAnimationStart(Animator animation) {
            SoodexApp.getSoundMgr().playRightSound();
            getView().findViewById(R.id.MapLevels_layCoinAnimation).setVisibility(View.VISIBLE);
        }
        @Override
        public void onAnimationEnd(Animator animation) {
            // On end, the session data is stored under sp5, the coin count animates to the new
            // total, sp7 is removed and the overlay is cleared after a second.
            SoodexApp.getSpMgr().putLong("sp5", SoodexApp.getSessionData());
            updateStatusBar(true);
            SoodexApp.getSpMgr().removeKey("sp7");
            hideCoinAnimation();
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled flight still clears the overlay but skips the stored values and the
            // count update.
            hideCoinAnimation();
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    //endregion

    //region reloadPage methods
    public boolean reloadPage(boolean first) {
        // Resets every load flag so the highlight waits for this build, hides the map until it is
        // ready, and restores the page if none is set yet.
        pageReady = false;
        backgroundLoaded = false;
        levelsLoaded = false;
        mapDownloadFailed = false;
        levelHighlightStarted = false;

        if (getView()!=null)
            getView().findViewById(R.id.MapLevels_svScroll).setVisibility(View.INVISIBLE);
        if (currentPage==0)
            restorePage();

        // Scaling needs a measured width. Until the view has one, a pre-draw listener reruns this
        // method and false is returned.
        if (scrollView==null || scrollView.getWidth()==0) {
            waitForLayout();
            return false;
        }
        // Map coordinates live in a 400-unit-wide space.
        scaleFactor  = scrollView.getWidth() / 400.f;
        // Page 1 uses the bundled map and builds the levels in this same call.
        if (currentPage == 1) {
            // We are using local resources
            loadBackgroundDrawable(false);
            mapDownloadFailed = false;
            loadLevelsDefault();
            if (levelsLoaded && backgroundLoaded) startLevelHighlight();
        } else {
            // Using glide to load the remote resources, falling back to the local map on failure
            try {
                // The URL template from resources is resolved, then its format slot is filled with
                // the page's map name.
                String url = FirebaseMgr.resolveUrl(getString(R.string.URL_RESOURCES_MAPS));
                url = String.format(url, PageMgr.getMapName(currentPage));
                // Glide loads the image at 600 x 1800, and the levels are built from its
                // callbacks.
                GlideApp.with(this).load(url)
                    .apply(new RequestOptions().override(imageWidth, 1800))
                    .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the image into the target view.
                        backgroundLoaded = true;
                        mapDownloadFailed = false;
                        SoodexApp.getSpMgr().putBoolean("sp24b", false);
                        loadLevelsDefault();
                        if (levelsLoaded && backgroundLoaded)
                            startLevelHighlight();
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        SoodexApp.logDebug("MapDownloader Failed", e.getMessage());
                        // Returning true tells Glide the failure is handled. The bundled map is
                        // shown instead, and sp24b records the failure.
                        mapDownloadFailed = true;
                        SoodexApp.getSpMgr().putBoolean("sp24b", true);
                        loadBackgroundDrawable(true);
                        loadLevelsDefault();
                        if (levelsLoaded && backgroundLoaded)
                            startLevelHighlight();
                        return true;
                    }
                    }).into((ImageView) rootView.findViewById(R.id.MapLevels_ivBackgroundImage));
            } catch (Exception e) {
                // Any error while setting up the request takes the same fallback as a failed
                // download.
                SoodexApp.reportException(e, "Failed glide");
                mapDownloadFailed = true;
                SoodexApp.getSpMgr().putBoolean("sp24b", true);
                loadBackgroundDrawable(true);
                loadLevelsDefault();
                if (levelsLoaded && backgroundLoaded)
                    startLevelHighlight();
          }
        }
        // first = true scrolls to the top; false scrolls to the bottom, as used by the next-page
        // button.
        if (first) scrollView.setScrollY(0);
        else       scrollView.setScrollY(scrollView.getHeight());

        // Reports only whether a context exists; a build that fails later in a callback does not
        // change this value.
        return context != null;
    }

    private boolean loadLevelsDefault() {
        // Entry for a first attempt; only loadLevels itself passes 1.
        return loadLevels(0);
    }
    //endregion

    //region STATUS_BAR Refresh Functions
    private void refreshStatusBar() {
        // Plain refresh without the coin count animation.
        updateStatusBar(false);
    }

    public void updateStatusBar(boolean animate) {
        // Sets the theme art, difficulty label, star total and coin count of the top bar.
        if (rootView==null) return;

        // Total stars earned
        int stars = UserMgr.getCountByType(1);

        // Status bar background depends on the page theme
        int themeCode = PageMgr.getLevelInfo(currentPage)[34];
        // The theme of the page's last slot picks the bar art; ids outside 1 to 5 leave the
        // current backgrounds.
        switch (themeCode) {
            case 2: rootView.findViewById(R.id.MapLevels_statusbar_layData).setBackgroundResource(R.drawable.bgnd_sb_w02);
                rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setBackgroundResource(R.drawable.bgnd_sbb_w02);
                break;
            case 3: rootView.findViewById(R.id.MapLevels_statusbar_layData).setBackgroundResource(R.drawable.bgnd_sb_w03);
                rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setBackgroundResource(R.drawable.bgnd_sbb_w03);
                break;
            case 4: rootView.findViewById(R.id.MapLevels_statusbar_layData).setBackgroundResource(R.drawable.bgnd_sb_w04);
                rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setBackgroundResource(R.drawable.bgnd_sbb_w04);
                break;
            case 5: rootView.findViewById(R.id.MapLevels_statusbar_layData).setBackgroundResource(R.drawable.bgnd_sb_w05);
                rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setBackgroundResource(R.drawable.bgnd_sbb_w05);
                break;
            case 1: rootView.findViewById(R.id.MapLevels_statusbar_layData).setBackgroundResource(R.drawable.bgnd_sb_w01);
                rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setBackgroundResource(R.drawable.bgnd_sbb_w01);
                break;
        }

        // The difficulty label follows currentLevelId, so it changes as loadLevels moves that id.
        String difficulty = UserMgr.getDifficultyNameFor(context, currentLevelId);
        ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvDifficulty)).setText(difficulty);
        ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvStars)).setText(String.valueOf(stars));

        // Animated mode counts from the number shown to the stored coins, clamped at 0, over 600
        // ms; the tag is kept in step with the plain value.
        if (animate) {
            // Get Values
            int initVal = SoodexApp.parseNumberBeforeSlash(((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvCoins)).getText().toString());
            int endVal  = UserMgr.getCoins();
            if (endVal < 0) endVal = 0;

            ValueAnimator coinAnimator = new ValueAnimator();
            coinAnimator.setObjectValues(initVal, endVal);
            coinAnimator.setDuration(600);
            coinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvCoins)).setTag(animation.getAnimatedValue().toString());
                        ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvCoins)).setText(String.format(getString(R.string.coinFormat), Integer.valueOf(animation.getAnimatedValue().toString()), UserMgr.getCoinCap()));
                    } catch (Exception e) {
                        // If the view is gone mid-animation, the update listeners are dropped and
                        // the animator is ended.
                        if (animation!=null) {
                            animation.removeAllUpdateListeners();
                            animation.end();
                        }
                    }
                }
            });
            coinAnimator.start();
        } else {
            ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvCoins)).setTag(String.valueOf(UserMgr.getCoins()));
            ((TextView_Soodex)rootView.findViewById(R.id.MapLevels_tvCoins)).setText(String.format(getString(R.string.coinFormat), UserMgr.getCoins(), UserMgr.getCoinCap()));
        }
    }
    //endregion
}
