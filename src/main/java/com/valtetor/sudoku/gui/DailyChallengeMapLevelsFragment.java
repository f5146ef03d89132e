/*
 * Shows one month of daily challenges as day buttons laid over a map image that the user scrolls
 * vertically. loadMap sizes the map from the scroll view width and sets the background, either the
 * bundled image or a remote image through Glide with the bundled image as fallback. It then calls
 * buildLevelButtons, which reads the month's rows from tbl3, rewrites missing or damaged rows and
 * reconciles stars with the user profile, or with a stored total for a past custom month, before
 * placing the buttons. Once both the map and the buttons are ready, startCurrentLevelPulse scrolls
 * to the current level and pulses it. A Handler-driven runnable counts down to the next challenge
 * on a label under the next day's button, and the flags mapLoading, mapLoaded, viewReady and
 * scrollPending coordinate these asynchronous steps across the lifecycle callbacks.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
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
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.GlideApp;

import java.security.InvalidParameterException;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class DailyChallengeMapLevelsFragment extends Fragment {
    private final int countdownSeconds=600;
    /**
     * Tag of the countdown label, so that onResume can find the label again with findViewWithTag
     * after onPause has cleared countdownView.
     */
    private final String countdownTag="idCDT";
    private Context context;
    private DailyChallengeMgr challengeMgr;
    /**
     * Set once the background drawable is in place. The pulse starts only when this flag and
     * viewReady are both true, so whichever of map loading and button building finishes last is
     * the one that triggers it.
     */
    private boolean mapLoaded=false;
    private boolean viewReady=false;
    /**
     * Passed to PageMgr.getMapCoordinates so that button positions match the fallback image
     * whenever the remote map could not be loaded.
     */
    private boolean mapFailed=false;
    /**
     * The scroll view width divided by 400, which scales the map coordinates to the screen. For
     * example, a width of 1080 px gives 2.7.
     */
    private float mapScale;
    private View rootView;
    /**
     * Re-entry guard for loadMap. While it is set, loadMap returns true at once and does nothing.
     */
    private boolean mapLoading=false;
    private View difficultyView;
    private KonfettiMgr konfettiMgr;
    private ScrollView scrollView;
    private AnimatorSet pulseAnimator;
    private ValueAnimator scrollAnimator;
    /**
     * Button that gets pulsed and scrolled to. buildLevelButtons sets it to the last clickable
     * button with zero stars, and startCurrentLevelPulse may replace it with the button tagged
     * currentLevelId.
     */
    private TextView_Soodex currentLevelButton;
    /**
     * A day key of the same kind as challengeMgr.getDayKeyFor and the row _id, not a day number.
     * It is compared directly with button tags and row ids, and it is passed as sudoku_id when a
     * game starts.
     */
    private int currentLevelId=0;
    /**
     * State decrypted from the current level's row. New or recovered rows get 1, and only with
     * state 1 does a click on the current level open the wheel dialog instead of the level data
     * dialog.
     */
    private int currentLevelState=1;
    /**
     * Holds the result of the last loadMap call. When it is true, onResume restarts the pulse.
     */
    private boolean scrollPending=false;
    /**
     * Keeps setupScrollListener from stacking a second pre-draw listener while one is still
     * waiting.
     */
    private boolean preDrawRegistered=false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. The countdown runnable is posted on it.
     */
    Handler handler;
    /**
     * Decremented by 1000 on every tick. startCountdown reloads it from
     * DailyChallengeMgr.timeUntilNextChallenge.
     */
    private long countdownMillis;			//Keeps the time in MS for the countdown
    private TextView_Soodex countdownView;	//TextView that holds the countdown
    countdownTimerRunnable countdownRunnable;
    private boolean tutorialShown=false;
    /**
     * Set by setCustomDate, or restored in onCreate, to show a past month instead of the current
     * one. initChallengeMgr clears all four custom fields when the month is not accepted.
     */
    boolean customDate=false;
    int customYearMonth=0;
    int customYear=0;
    int customMonth=0;
    /**
     * Star counts indexed by day minus one. They are filled only by readLevelStars, so the array
     * stays null for the current month.
     */
    int[] levelStars;

    public DailyChallengeMapLevelsFragment(){
        // The countdown runnable is created once per fragment instance and starts idle, so
        // startCountdown is the only thing that sets it running.
        handler = new Handler();
        countdownRunnable= new countdownTimerRunnable();
    }

    public static void markDifficultyTipShown() {
        // Sets the flag that makes the next buildLevelButtons call open the tutorial tip. The OK
        // button of the tip removes the key again.
        SoodexApp.getSpMgr().putBoolean("css.g_DCMLF_001", true);
    }

    public DailyChallengeMgr getChallengeMgr() {
        return challengeMgr;
    }

    //Shows the map, scrolls to the current level and pulses it.
    private void startCurrentLevelPulse(){
        // The view can already be gone when this runs from a Glide callback or a posted runnable,
        // and in that case nothing is done.
        if(DailyChallengeMapLevelsFragment.this.getView()!=null) {
            try{
                // loadMap hides the scroll view while it rebuilds, so the map becomes visible
                // again only at this point.
                getView().findViewById(R.id.MapLevels_svScroll).setVisibility(View.VISIBLE);
                scheduleScrollAnimation();

                //Pulse the current level
                setPulseRunning(true);
                // The button is taken by its tag only when the current level is not in the future
                // and its state is 1. Otherwise the button chosen during the build is kept. Tags
                // are boxed Integers, so findViewWithTag matches them through equals.
                if (currentLevelId <= challengeMgr.getDayKey() && currentLevelState == 1)
                    currentLevelButton = (TextView_Soodex) DailyChallengeMapLevelsFragment.this.rootView.findViewWithTag(currentLevelId);

                if (currentLevelButton != null) {
                    // The pivot needs the measured size, so the pulse is built in the first
                    // pre-draw callback. The listener removes itself there, which builds the pulse
                    // only once per call.
                    ViewTreeObserver vto = currentLevelButton.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            //Workflow to pulse the Current Level
                            if (currentLevelButton != null) {
                                currentLevelButton.getViewTreeObserver().removeOnPreDrawListener(this);
                                // Centring the pivot makes the button shrink toward its middle
                                // instead of toward its top-left corner.
                                currentLevelButton.setPivotX(currentLevelButton.getWidth() / 2);
                                currentLevelButton.setPivotY(currentLevelButton.getHeight() / 2);
                                // A pulse built by an earlier call is ended before it is replaced.
                                if (DailyChallengeMapLevelsFragment.this.pulseAnimator != null)
                                    DailyChallengeMapLevelsFragment.this.pulseAnimator.cancel();
                                // With one target value and REVERSE infinite repeats, each axis
                                // runs from its current scale to 0.8 and back, with one second for
                                // each direction.
                                ObjectAnimator animatorX = ObjectAnimator.ofFloat(currentLevelButton, "scaleX", 0.8f);
                                animatorX.setDuration(1000);
                                animatorX.setRepeatMode(ValueAnimator.REVERSE);
                                animatorX.setRepeatCount(ValueAnimator.INFINITE);
                                ObjectAnimator animatorY = ObjectAnimator.ofFloat(currentLevelButton, "scaleY", 0.8f);
                                animatorY.setDuration(1000);
                                animatorY.setRepeatMode(ValueAnimator.REVERSE);
                                animatorY.setRepeatCount(ValueAnimator.INFINITE);
                                DailyChallengeMapLevelsFragment.this.pulseAnimator = new AnimatorSet();
                                DailyChallengeMapLevelsFragment.this.pulseAnimator.playTogether(animatorX, animatorY);
                                DailyChallengeMapLevelsFragment.this.pulseAnimator.start();
                            }
                            // Returning true lets the current frame draw as normal.
                            return true;
                        }
                    });
                }
            } catch (Exception e){
                SoodexApp.logException(e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The three custom fields are saved only for a custom month. onCreate treats any non-zero
        // sum of them as a custom month.
        outState.putBoolean("tutorialShown", tutorialShown);
        if(customDate){
            outState.putInt("customYearMonth",customYearMonth);
            outState.putInt("customYear",customYear);
            outState.putInt("customMonth",customMonth);
        }
        super.onSaveInstanceState(outState);
    }

    //Starts the scroll animation once the root view has been laid out.
    private void scheduleScrollAnimation(){
        // Posting defers the scroll until the current layout pass is done, so that the scroll
        // position and the button's Y are final.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if(rootView==null) return;
                // setPulseRunning(false) nulls the animator at the start of every build, so each
                // rebuild gets one new scroll at most.
                if (scrollAnimator==null) {
                    SoodexApp.logDebug("Map","Starting Animator");
                    startScrollAnimation();
                }
            }
        });
    }

    //Starts or stops the pulse. Stopping also cancels the scroll animation.
    private void setPulseRunning(boolean isRunning){
        if(isRunning) {
            // Only restarts an existing pulse that has stopped. The first pulse is created inside
            // startCurrentLevelPulse's pre-draw callback.
            if (pulseAnimator != null && !pulseAnimator.isRunning()){
                pulseAnimator.start();
            }
        } else {
            if (scrollAnimator != null){
                try {
                    // cancel fires onAnimationEnd, and that listener would remove the background's
                    // touch listener. Dropping the listeners first keeps the touch listener in
                    // place for the next scroll.
                    scrollAnimator.removeAllListeners();
                    scrollAnimator.cancel();
                } catch (Exception e){}

                scrollAnimator=null;
            }
            try{
                if(pulseAnimator!=null && pulseAnimator.isRunning()) {
                    pulseAnimator.end();
                }
            } catch (Exception e){
            }
        }
    }

    //Scrolls the map to the current level
    private void startScrollAnimation(){
        // Each of these values is needed below. Without one of them, the method returns and no
        // scroll is started.
        if(rootView==null || scrollView==null || currentLevelButton==null) return;
        if(scrollAnimator!=null && scrollAnimator.isRunning()) return;
        int startPosition;
        try {
            startPosition = scrollView.getScrollY();
        } catch (Exception e){
            SoodexApp.logException(e);
            return;
        }
        int buttonY;
        try {
            buttonY = (int) currentLevelButton.getY();
        } catch (Exception e){
            return;
        }

        // If the map already shows the button at the top, no animator is created, so
        // scrollAnimator stays null.
        if(startPosition == buttonY )
            return;
        try {
            scrollAnimator = new ValueAnimator();
            // The endpoints are Integers, so ValueAnimator picks an integer evaluator and the cast
            // in the update listener holds. For example, going from 0 to 2400 px runs over 1.8
            // seconds.
            scrollAnimator.setObjectValues(startPosition, buttonY);
            scrollAnimator.setDuration(1800);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    scrollView.setScrollY((int) animation.getAnimatedValue());
                }
            });
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once the scroll has finished or was cancelled by a touch, there is nothing
                    // left for the background touch listener to stop, so it is removed.
                    try {
                        if (DailyChallengeMapLevelsFragment.this.getView() != null)
                            DailyChallengeMapLevelsFragment.this.getView()
                                .findViewById(R.id.MapLevels_ivBackgroundImage)
                                .setOnTouchListener(null);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            });
            scrollAnimator.start();
        } catch (Exception e){
            SoodexApp.logException(e);
        }
    }

    //Contains all Listeners needed in the page
    private void setupListeners() {
        // konfettiMgr is assigned only here. showChallengeFinished relies on it.
        konfettiMgr = new KonfettiMgr((KonfettiView) rootView.findViewById(R.id.MapLevels_konfettiView));

        //Back button from header
        rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                ((MainActivity) getActivity()).handleBackStack();
            }
        });

        //Remove the AutoScroll Animation in case the user touches the Background Image
        rootView.findViewById(R.id.MapLevels_ivBackgroundImage).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch on the map stops the auto-scroll. cancel also runs
                // onAnimationEnd, which removes this listener as well.
                if (scrollAnimator != null) {
                    SoodexApp.logDebug("Map","Cancelling Animator");
                    if (scrollAnimator.isRunning())
                        SoodexApp.logDebug("Map","Running true");
                    else
                        SoodexApp.logDebug("Map","Running false");
                    try {
                        scrollAnimator.cancel();
                        v.setOnTouchListener(null);
                    } catch (Exception e) {
                        SoodexApp.logDebug("Map", e.getMessage());
                    }
                    scrollAnimator = null;
                }
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // under the finger.
                return false;
            }
        });

        //Help icon at the header
        rootView.findViewById(R.id.MapLevels_statusbar_tvBtnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                showDifficultyFinished();  //Shows the Tip as part of the Tutorial
            }
        });

        //OnClick on the Dialog to allow dismissing it
        rootView.findViewById(R.id.MapLevels_layBaseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the dim background closes it only when none of the three dialog layers
                // is visible, so that those dialogs are closed by their own OK buttons.
                if(rootView==null || ( // Keeps the background while a finished or tutorial dialog is shown
                        rootView.findViewById(R.id.MapLevels_layGameFinished).getVisibility()!=View.VISIBLE &&
                        rootView.findViewById(R.id.MapLevels_layDailyChallengeFinished).getVisibility()!=View.VISIBLE &&
                        rootView.findViewById(R.id.MapLevels_layDifficultyFinished).getVisibility()!=View.VISIBLE
                )) v.setVisibility(View.GONE);
            }
        });
    }

    private void initChallengeMgr(){
        // A custom month is used only when customYearMonth is at least 202112 and lower than the
        // current month key. Any other value, including 0 or the current month, falls back to the
        // shared manager and clears the custom fields.
        if(customYearMonth>=202112 && customYearMonth<Integer.valueOf(SoodexApp.getDailyChallengeMgr().getMonthKey())){ //Custom Challenges Started 202112
            try{
                challengeMgr=new DailyChallengeMgr(context,customYear,customMonth);
            }catch(Exception e){
                SoodexApp.logException(e);
                // If building the custom manager throws, the first custom month is shown instead.
                challengeMgr=new DailyChallengeMgr(context,2021,12); //Failsafe
            }
        } else {
            customDate=false;
            customYearMonth=0;
            customYear=0;
            customMonth=0;
            challengeMgr=SoodexApp.getDailyChallengeMgr();
        }
    }

    //Reads the stars of a custom month and fills missing stars up to the stored total
    private void readLevelStars(Cursor mCursor){
        try {
            // Holds one slot per day of the month. Any day missing from the cursor keeps 0.
            levelStars = new int[challengeMgr.getDaysInMonth()];
            // Entry 1 is used as the stored star total for the month, and entry 0 equal to zero
            // selects the full recovery below.
            int[] dcProgressRange = UserMgr.getDailyChallengeRange(challengeMgr.getYear(), challengeMgr.getMonth());
            String myHash = SoodexApp.getAppHash();
            int starIdx = 0, totalStars = 0, storedStars = 0, correction;
            int day, dayIndex = mCursor.getColumnIndexOrThrow("fld2");
            int starsIndex = mCursor.getColumnIndexOrThrow("fld14");
            // The cursor starts before the first row, so each pass moves first and then reads. The
            // finally block rewinds it, so that buildLevelButtons can iterate from the start.
            while (!mCursor.isClosed() && !mCursor.isAfterLast()) {
                mCursor.moveToNext();
                if (!mCursor.isAfterLast()) {
                    day = mCursor.getInt(dayIndex);
                    if (mCursor.isNull(starsIndex))
                        storedStars = 0;
                    else
                        try {
                            storedStars = Integer.valueOf(SoodexCrypt.decrypt(myHash, mCursor.getString(
                                    mCursor.getColumnIndexOrThrow("fld14"))));
                        } catch (Exception e) { storedStars = 0; }
                    // The day from fld2 is used as the index. A day outside 1 to daysInMonth
                    // throws, and the outer catch only logs it.
                    levelStars[day - 1] = storedStars;
                    totalStars += storedStars;
                }
            }
            // When the rows hold fewer stars than the stored total, the difference is handed out
            // across the levels. Otherwise the rows are kept as they are and currentLevelId starts
            // at day 1.
            if (totalStars < dcProgressRange[1]) {
                correction = dcProgressRange[1] - totalStars;
                if (dcProgressRange[0] == 0) { //FULL RECOVERY - INSERT ALL
                    // Fills days in order with up to 3 stars each, stopping before the last slot.
                    // For example, with all zeros and a correction of 7: day 1 gets 3, day 2 gets
                    // 3, day 3 gets 1, and starIdx ends at 2.
                    while (correction > 0 && starIdx < levelStars.length-1) {
                        if (levelStars[starIdx] < 3) {
                            levelStars[starIdx]++;
                            correction--;
                        }
                        if (levelStars[starIdx] == 3) {
                            starIdx++;
                        }
                    }
                    // Concatenates customYearMonth with the day number of starIdx plus one. In the
                    // example above, the digits "3" are appended to customYearMonth.
                    currentLevelId = Integer.valueOf(String.valueOf(customYearMonth) + String.valueOf(starIdx+1));
                } else {
                    //Raises the levels one star at a time, lowest stars first
                    int starLevel = 0;
                    // Each pass raises every level whose stars equal starLevel by one, wrapping to
                    // the first day and raising starLevel. For example, [3,0,1] with a correction
                    // of 2: day 2 goes to 1, the pass wraps, and day 2 goes to 2, giving [3,2,1].
                    while (correction>0 && starLevel<3) {
                        if (levelStars[starIdx] == starLevel) {
                            levelStars[starIdx]++;
                            correction--;
                        } else {
                            starIdx++;
                            if (starIdx == levelStars.length) {
                                starIdx = 0;
                                starLevel++;
                            }
                        }
                    }
                    currentLevelId = challengeMgr.getDayKey();
                }
            } else
                currentLevelId = challengeMgr.getDayKeyFor(1);
        } catch(Exception e){ //LEVEL DATA LOST,
            SoodexApp.logException(e);
        } finally {
            // Rewinding to position -1 lets the following moveToNext land on the first row.
            if(mCursor!=null && !mCursor.isClosed()) mCursor.moveToPosition(-1);
        }
    }

    //Builds the level buttons over the map, scaled to the screen width.
    private boolean buildLevelButtons(int reqPage){
        if (rootView ==null) return false;
        int level_id=1,level_day=1,state=1,expectedLevelId,totalStars=0,stars=0,rowStars;
        // One digit is appended per day, so the digit for day d sits at index d. This matches
        // currentProfile.charAt(level_day), and index 0 holds the leading placeholder.
        String starDigits="x";
        boolean doRecovery=false;
        DBManager mDB = DBManager.getInstance();	//DB connection
        StringBuilder sb;
        String SQL=null;
        String myHash = SoodexApp.getAppHash();
        float[] mapCoordinates = PageMgr.getMapCoordinates(challengeMgr.getMonth(), mapFailed);

        int[] mapDecorators=PageMgr.getMapDecorators(challengeMgr.getMonth());
        String currentProfile=UserMgr.getProfileData();
        int mHeight,mWidth;
        try {
            // The intrinsic width of the zero-star button drawable is used as the size of every
            // button. It is cached in sp26a, and that cached value, or 200, is used when the
            // drawable cannot be read.
            mHeight = SoodexTools.getDrawableCompat(context, R.drawable.btn_level_valley_0star).getIntrinsicWidth();
            if(mHeight>0) SoodexApp.getSpMgr().putInt("sp26a",mHeight);
        } catch (Exception e0) {
            mHeight=SoodexApp.getSpMgr().getInt("sp26a",200);
            SoodexApp.reportException(e0,"mContext: "+(context==null? "NULL":"OK"));
        }

        mWidth=mHeight;

        TypedArray a = context.obtainStyledAttributes(R.style.SDX_typeface_title_numbers, new int[] {R.attr.sdx_typeface});
        String levelFont = a.getString(0);
        a.recycle();

        FrameLayout fLayout;
        try{
            refreshHeader();
            fLayout = (FrameLayout) rootView.findViewById(R.id.MapLevels_flLevelContainer);
            // Removing the old children stops a rebuild from stacking a second set of buttons.
            fLayout.removeAllViews(); // Clears View before adding Buttons again
        } catch(Exception e2){
            SoodexApp.logException(new LoadgingLevelsException("Stars counter adjustment",e2));
            return false;
        }
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int daysInMonth = challengeMgr.getDaysInMonth();
        Cursor mCursor;
        int idIndex, dayIndex, col14Index, col05Index;

        try {
            //Setup query variable for DB
            SQL = "SELECT _id,fld2,fld14,fld5 FROM tbl3 WHERE _id >= " + challengeMgr.getDayKeyFor(1) +
                    " AND _id <= " + challengeMgr.getDayKeyFor(31) + " ORDER BY _id ASC";
            mCursor = mDB.runQuery(SQL);
            idIndex = mCursor.getColumnIndexOrThrow("_id");
            dayIndex = mCursor.getColumnIndexOrThrow("fld2");
            col14Index = mCursor.getColumnIndexOrThrow("fld14");
            col05Index = mCursor.getColumnIndexOrThrow("fld5");
        } catch (Exception e) {
            SoodexApp.reportException(new LoadgingLevelsException("Querying levels",e),SQL);
            return false;
        }

        int level_count = 1;
        // Stops the pulse and nulls the scroll animator before the buttons are replaced, so the
        // next startCurrentLevelPulse can schedule a new scroll.
        setPulseRunning(false);

        if(!customDate) {
            // With no rows, or with an unlocked day before this month, progress is reset and the
            // unlock starts over.
            if (mCursor.isClosed() ||
                    mCursor.isAfterLast() ||
                    challengeMgr.getUnlockedDay() < challengeMgr.getDayKeyFor(1)) {
                challengeMgr.resetUnlockedDay();
                challengeMgr.clearProgress();
            }
            currentLevelId = challengeMgr.getUnlockedDay();
            // An unlocked day later than today is treated the same way.
            if (currentLevelId > challengeMgr.getDayKey()) {
                challengeMgr.resetUnlockedDay();
                challengeMgr.clearProgress();
                currentLevelId = challengeMgr.getUnlockedDay();
            }
        }
        if(customDate)
            readLevelStars(mCursor);

        SudokuDatabase mSudokuDB=null;
        SudokuGame actualGame=null;

        //Processes each level and shows it on its button
        while(level_count <= daysInMonth){

            //  Cursor rows are matched against the expected day. If the row ID is bigger, moves back 1.
            if(mCursor.isClosed() || mCursor.isAfterLast()) {
                doRecovery = true;
            } else {
                // This is the point where the cursor advances by one row for each day that has a
                // row.
                mCursor.moveToNext();
                if(mCursor.isAfterLast()) {  //Move Next went beyond the limit
                    doRecovery = true;
                } else {
                    expectedLevelId = challengeMgr.getDayKeyFor(level_count);   //Levels are processed in order. DB might have levels missing
                    try {
                        level_id = mCursor.getInt(idIndex);
                        if (level_id != expectedLevelId) {
                            // A larger id means this day has no row. Backing off lets the next
                            // iteration read the same row for its own day. For example, with rows
                            // for days 1, 2 and 4: day 3 is recovered, and day 4 then reads row 4.
                            if(level_id > expectedLevelId) mCursor.moveToPrevious(); //Backs off since this level is one of the 'Holes'
                            doRecovery=true;
                        }
                        else {
                            level_day=mCursor.getInt(dayIndex);
                            // A day number outside the month gets the row rewritten. level_day is
                            // clamped to the loop day so that the coordinate and profile lookups
                            // stay in range.
                            if(level_day<=0 || level_day>challengeMgr.getDaysInMonth()){
                                doRecovery=true;				//Will recover level & populate level model again
                                level_day=level_count;		//Prevents from corrupt Docs to crash
                            }
                            if (mCursor.isNull(col14Index))
                                stars = 0;
                            else
                                try {
                                    // The stars are decrypted with the app hash. A value that
                                    // cannot be decrypted or parsed counts as 0 and is logged with
                                    // the day.
                                    stars = Integer.valueOf(SoodexCrypt.decrypt(myHash, mCursor.getString(col14Index)));
                                } catch (Exception e) {
                                    SoodexApp.logException(new MapLevelDamagedException("Level_ID: " + String.valueOf(level_count) + " in LevelStars", e));
                                    stars = 0;
                                }
                            if (mCursor.isNull(col05Index))
                                state = 1;
                            else
                                try {
                                    // The state is decrypted the same way, and a value that cannot
                                    // be decrypted or parsed counts as 1.
                                    state = Integer.valueOf(SoodexCrypt.decrypt(myHash, mCursor.getString(col05Index)));
                                } catch (Exception e) {
                                    SoodexApp.logException(new MapLevelDamagedException("Level_ID: " + String.valueOf(level_count) + " in levelState", e));
                                    state = 1;
                                }
                        }
                    } catch (Exception e) { //Corrupt field
                        SoodexApp.logException(new MapLevelDamagedException("Level_ID: "+String.valueOf(level_count),e));
                        doRecovery=true;	//Will recover level & populate level model again
                    }
                }
            }

            // Recovery writes a fresh row for the expected day key. For a custom month it uses the
            // stars from levelStars. The short-circuit on customDate keeps the null levelStars of
            // the current month from being read.
            if(doRecovery) {
                level_id=challengeMgr.getDayKeyFor(level_count);
                //Re-write level and perform JUST an insert, no other changes
                if(customDate && levelStars.length>=level_count) stars=levelStars[level_count-1]; else stars=0;
                if(stars==0) {
                    DBManager.getInstance().insertChallengeLevel(challengeMgr.getYear(), challengeMgr.getMonth(), level_count);
                } else {
                    challengeMgr.insertEntry(UserMgr.getCurrentDifficulty(), level_count, challengeMgr.getMonth(), challengeMgr.getYear(), String.valueOf(stars));
                }
                level_day=level_count;
                // State 1 is also assigned here, which makes a recovered level clickable as the
                // current level.
                state=1;	//We change it to ready to play whether is new or was a existing one
                doRecovery=false;
            }

            if(!customDate) {
                //Forces an update from the daily challenge profile when it has more stars
                if (stars < 0 || stars > 3
                    || (stars == 0 && (currentProfile.charAt(level_day) == '1'
                    || currentProfile.charAt(level_day) == '2'
                    || currentProfile.charAt(level_day) == '3'))
                    || (stars == 1 && (currentProfile.charAt(level_day) == '2'
                    || currentProfile.charAt(level_day) == '3'))
                    || (stars == 2 && currentProfile.charAt(level_day) == '3')
                ) {
                    stars = Character.getNumericValue(currentProfile.charAt(level_day));
                    challengeMgr.insertEntry(UserMgr.getCurrentDifficulty(), level_day, challengeMgr.getMonth(), challengeMgr.getYear(), String.valueOf(stars));
                }
            } else {
                // For a custom month the higher of the row and the levelStars value is used. A
                // higher levelStars value is saved into the game row through SudokuDatabase.
                rowStars=stars;
                //Recover stars
                stars=levelStars[level_count-1];
                if(rowStars<stars){
                    try {
                        // The database is opened lazily once per build and closed after the loop.
                        if (mSudokuDB == null)
                            mSudokuDB = new SudokuDatabase(context);
                        try {
                            mSudokuDB.setTable("tbl3");
                            actualGame=mSudokuDB.loadGame(level_id);
                        } catch (SudokuDatabase.SudokuGameException se){
                            FirebaseCrashlytics.getInstance().log("Trying to solve level: "+ String.valueOf(level_id));
                            DBManager.getInstance().validateAndRepairLevel(level_id);
                            try{
                                actualGame=mSudokuDB.loadGame(level_id);
                            } catch (SudokuDatabase.SudokuGameException se2){
                                SoodexApp.reportException(se2,"2nd try!");
                            }
                        }
                        if (actualGame!=null){
                            actualGame.setStarCount(stars);
                            mSudokuDB.saveGame(actualGame);
                        }
                        actualGame=null;
                    } catch(Exception e){
                        SoodexApp.logException(e);
                    }
                } else
                    stars=rowStars;
            }

            // Using Current Screen Ratios to avoid screen aligment issues
            float x=mapCoordinates[(level_day-1)*2]*mapScale-mHeight/2f;
            float y=mapCoordinates[(level_day-1)*2+1]*mapScale-mHeight/2f;

            //Initialize button resource
            if(context==null) context=getActivity();
            TextView_Soodex tv = new TextView_Soodex(context, levelFont);
            tv.setLayoutParams(mParams);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setText(String.valueOf(level_day));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            tv.setFixSizeToBackground(true);
            // The tag is the row key. LevelClickListener parses it, and findViewWithTag uses it to
            // find the current level.
            tv.setTag(level_id);

            //Shows all collected stars
            starDigits+=String.valueOf(stars);
            totalStars+=stars;

            // A starred level at or beyond the current one moves the current level to the next key
            // and unlocks that key. After the loop, currentLevelId therefore sits one key past the
            // highest starred level.
            if(level_id>=currentLevelId && stars>0){
                //Checks for highest level completed and saves it.
                currentLevelId=level_id+1;
                challengeMgr.unlockDay(currentLevelId);
            }

            if(level_id==currentLevelId) currentLevelState=state;    //Saves state of current level

            // A button is clickable when it is not in the future and is either starred or not
            // beyond the current level. Day 1 is always clickable.
            if(
                (level_id<=challengeMgr.getDayKey() && (stars>0 || level_id<=currentLevelId))
                || level_day==1
            ){
                tv.setOnClickListener(levelClickListener);
                tv.setBackgroundResource(MapLevelsFragment.getLevelBackground(stars,mapDecorators[level_count-1]));
                // Each clickable button with zero stars overwrites this, so the last one in day
                // order is kept.
                if(stars==0) currentLevelButton=tv;
                try{
                    // Only day 1's exception can let a future level, or a level beyond the current
                    // one, into this branch, and such an unlock is logged.
                    if(level_id>challengeMgr.getDayKey() || (stars<=0 && level_id>currentLevelId)) {
                        sb = new StringBuilder();
                        sb.append("Level unlocked failed: LevelID:").append(String.valueOf(level_id))
                            .append(" DBid:").append(String.valueOf(challengeMgr.getDayKey())).append(" stars:").append(String.valueOf(stars))
                            .append(" MaxUnl:").append(String.valueOf(currentLevelId));
                        SoodexApp.logException(
                            new InvalidParameterException(sb.toString())
                        );
                        sb=null;
                    }
                }catch(Exception e){
                    SoodexApp.logException(e);
                }
            } else {	//Level wasn't completed
                // Future days are disabled and greyed out. Past days that are still locked stay
                // enabled, so a tap shows the toast asking to finish the earlier levels.
                if(level_day>challengeMgr.getDay()) {
                    tv.setEnabled(false);
                    tv.setTextColor(getResources().getColor(R.color.sdx_text_locked_level));
                } else {
                    tv.setOnClickListener(lockedClickListener);
                }

                // The decorator for the day chooses the terrain of the locked button. Any value
                // not listed falls back to valley.
                switch (mapDecorators[level_count-1]){
                    case 2: tv.setBackgroundResource(R.drawable.btn_level_desert_0star_dc);break;
                    case 3: tv.setBackgroundResource(R.drawable.btn_level_glacier_0star_dc);break;
                    case 4: tv.setBackgroundResource(R.drawable.btn_level_sea_0star_dc);break;
                    case 5: tv.setBackgroundResource(R.drawable.btn_level_volcano_0star_dc);break;
                    default: tv.setBackgroundResource(R.drawable.btn_level_valley_0star_dc);break;
                }
            }

            fLayout.addView(tv);

            tv.setX(x);
            tv.setY(y);

            // The button for the key after today gets a label 0.9 of a button size below it. It
            // shows the time left when that time is positive, and the synchronising text
            // otherwise.
            if(level_id==challengeMgr.getDayKey()+1){ //Adds a text with Countdown
                TypedArray b = context.obtainStyledAttributes(R.style.SDX_text_common, new int[] {R.attr.sdx_typeface});
                String countdownFont = b.getString(0);
                b.recycle();
                tv=new TextView_Soodex(context, countdownFont);
                tv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                long waitForChallenge = DailyChallengeMgr.timeUntilNextChallenge();
                String cdString = getString(R.string.errmsg_synchronize);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);  //Smaller size for "SYNCHRONIZING"
                if(waitForChallenge>0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    // waitForChallenge is in milliseconds, so it is divided by 1000 before
                    // formatting.
                    cdString = SoodexTools.formatDuration(waitForChallenge/1000,null);
                }
                tv.setText(cdString);
                tv.setShadowLayer(1,1,1,getResources().getColor(R.color.sdx_btnMenu_shadow));
                tv.setWidth(mWidth);					//Required for centering text
                tv.setTag(countdownTag);
                fLayout.addView(tv);
                tv.setX(x);
                tv.setY(y+(int)(mWidth*0.9));
                if(waitForChallenge>0){
                    countdownView=tv;
                    // The ticking loop starts only when there is time left. Otherwise the label
                    // keeps the static synchronising text.
                    startCountdown();
                }
            }
            level_count++;
        }
        // Both are closed only after the loop. An exception above that is not caught would leave
        // them open.
        if(mSudokuDB!=null) mSudokuDB.close();
        mCursor.close();

        TextView_Soodex temp = (TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars);
        temp.setText(String.valueOf(totalStars));
        // For the current month the star digits are merged into the profile. For a custom month,
        // 100 is added when every day is finished before the total is recorded; for example, 80
        // stars with all days done records 180.
        if(!customDate)
            UserMgr.mergeDailyChallengeProgress(challengeMgr.getMonthKey(), starDigits);
        else {
            if(currentLevelId>challengeMgr.getDayKeyFor(challengeMgr.getDaysInMonth())) totalStars+=100;
            UserMgr.updateDailyChallengeRecord(challengeMgr.getYear(), challengeMgr.getMonth(), totalStars);
        }
        // Stars recorded here after the resume checks reach the server now.
        ((MainActivity)getActivity()).syncDailyChallengeProgress();
        // The flag set by markDifficultyTipShown opens the tutorial tip after every build until
        // its OK button removes the flag.
        if(SoodexApp.getSpMgr().getBoolean("css.g_DCMLF_001",false)) showDifficultyFinished();

        // currentLevelId has moved past the last day's key only when every day up to the last has
        // stars.
        if(currentLevelId>challengeMgr.getDayKeyFor(challengeMgr.getDaysInMonth())) { // The Whole level has been finished
            showChallengeFinished();
        }

        // When more time has passed since the daily data than the time left until the next
        // challenge, the local day is stale. A handshake is started to resync.
        if(!customDate && SoodexApp.getElapsedSinceDaily()>DailyChallengeMgr.timeUntilNextChallenge()) {
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_dailyChallengeOutOfSync));
            ((MainActivity)getActivity()).startHandshake();
        }
        viewReady=true;
        // If the map is still loading, the Glide callback starts the pulse once the map arrives,
        // because viewReady is already true by then.
        if(mapLoaded) startCurrentLevelPulse();
        return true;
    }

    //Called when the user plays at the First Item next to Start
    public void startGame(){
        // Mode 3 is set before the intent, so the game screen opens in daily-challenge mode for
        // currentLevelId.
        GameModeMgr.setGameMode(3);
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("sudoku_id", currentLevelId);
        intent.putExtra("isDC", true);
        intent.putExtra("doNotPause",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With ads enabled, the intent is handed to the activity, which shows an interstitial
        // before starting it.
        if (AdsMgr.isEnabled())
            ((MainActivity)getActivity()).showInterstitialAd(intent);
        else
            startActivity(intent);
    }

    //Opens the wheel for the current level or the level data dialog for any other level
    private class LevelClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // The whole click is ignored while a level data dialog is flagged as shown.
            if(!SoodexApp.levelDataDialogShown) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                int levelId = Integer.parseInt(view.getTag().toString());
                // The button text is the day number set in buildLevelButtons, so it parses back to
                // the day.
                int myDay = Integer.parseInt( ((TextView_Soodex) view).getText().toString());
                // If the dialog fragment is already on the stack, the click closes it instead of
                // opening another one.
                if(!((MainActivity)getActivity()).hasFragment("css.g_LDD")) {
                    // Only the current level with state 1 opens the wheel. Every other clickable
                    // level shows its data dialog.
                    if(currentLevelId != levelId || currentLevelState != 1) {
                        LevelDataDialog mdialog = LevelDataDialog.newInstance(levelId, myDay, true);
                        ((MainActivity) getActivity()).showDialog(mdialog, "css.g_LDD", true, true);
                    } else {
                        DailyChallengeWheelDialog mdialog = new DailyChallengeWheelDialog();
                        Bundle b=new Bundle(2);
                        b.putInt("day",myDay);
                        if(customDate){
                            b.putInt("customYearMonth",customYearMonth);
                            b.putInt("customYear",customYear);
                            b.putInt("customMonth",customMonth);
                        }
                        mdialog.setArguments(b);
                        ((MainActivity) getActivity()).showDialog(mdialog, "css.g_DCWD", true, true);
                    }
                } else ((MainActivity)getActivity()).popFragmentIfPresent("css.g_LDD");
            }
        }
    }

    //Called when the user clicks on a locked level
    private class LockedClickListener implements View.OnClickListener {
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playButtonClickSound();
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.NORMAL, getString(R.string.GML_completePrevious));
        }
    }
    /**
     * A single instance of each listener is shared by every button. The view passed to onClick
     * tells the buttons apart.
     */
    private View.OnClickListener levelClickListener = new LevelClickListener();
    private View.OnClickListener lockedClickListener = new LockedClickListener();

    //Used to load Local Image in case Map can't be downloaded.
    private boolean loadBackgroundImage(boolean showWarning){
        // Uses Full size fitting Screen and 3x height.
        int mWidth=scrollView.getWidth();
        // The width fits the screen and the height is three screens. For example, 1440 px wide
        // gives 4320 px tall.
        int mHeight=scrollView.getWidth()*3;
        int maxTextureSize = new OpenGLHelper().getMaxTextureSize();
        // When the GL texture limit is exceeded, the size is clamped to a 1:3 ratio inside it. For
        // example, a limit of 4096 gives 1365 by 4096.
        if(maxTextureSize>0 && (mWidth>maxTextureSize || mHeight>maxTextureSize)){
            mWidth=maxTextureSize/3;
            mHeight=maxTextureSize;
        }

        Drawable scaledMapImage;
        try {
            scaledMapImage = SoodexTools.getScaledBitmapDrawable(getResources(),R.drawable.dcmap01,mWidth,mHeight,false);
        } catch(OutOfMemoryError e){ //Retries with 1/4 of the size
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR,"LOW MEMORY! (HD Disabled)");
            try {
                // After an out-of-memory error, the image is retried at a quarter of each side. A
                // second failure restarts the activity and returns false without setting
                // mapLoaded.
                scaledMapImage = SoodexTools.getScaledBitmapDrawable(getResources(), R.drawable.dcmap01, mWidth / 4, mHeight / 4, false);
            } catch (OutOfMemoryError e2) {
                SoodexApp.logException(e2);
                ((MainActivity) getActivity()).restartActivity();
                return false;
            }
        } catch (Exception e0){
            SoodexApp.logException(e0);
            return false;
        }
        ImageView imageView = ((ImageView) rootView.findViewById(R.id.MapLevels_ivBackgroundImage));
        imageView.setImageDrawable(scaledMapImage);
        // Set here as well, so the fallback path counts as a loaded map for the pulse check.
        mapLoaded=true;
        if(showWarning)
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR,getString(R.string.errmsg_mapDownloadFailed));
        return true;
    }

    //Waits for the format to be loaded with its dimensions to then start loading the page
    private void setupScrollListener(){
        if (scrollView==null) scrollView = (ScrollView)rootView.findViewById(R.id.MapLevels_svScroll);
        // If a pre-draw listener is already waiting, it will call loadMap itself.
        if (preDrawRegistered) return;
        scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // While detached, the listener stays registered and waits for a later frame.
                if(context==null) return true;
                scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                preDrawRegistered=false;
                // The scroll view has its size by now, so this loadMap call can compute mapScale
                // instead of deferring again.
                scrollPending=loadMap(true);
                // If the fragment lost its context during the load, the user is sent back through
                // the back stack.
                if(context==null) {
                    try {
                        ((MainActivity) getActivity()).handleBackStack();
                    } catch (Exception e0) { }
                }
                return true;
            }
        });
        preDrawRegistered=true;
    }

    //Refreshes all levels data between steps.
    private boolean refreshLevels(){return buildLevelButtons(0);}

    /**
     * Redraws the header without animating the coin counter.
     */
    private void refreshHeader(){updateHeader(false);}

    //Loads the map background and builds the levels
    public boolean loadMap(boolean scrollToTop){
        // Returning true during a load makes callers set scrollPending as if the load had
        // succeeded.
        if(mapLoading) return true;
        mapLoading=true;
        scrollPending=false;
        mapLoaded=false;
        viewReady=false;
        mapFailed=false;
        // The map is hidden until startCurrentLevelPulse shows it again at the current level.
        if(getView()!=null) getView().findViewById(R.id.MapLevels_svScroll).setVisibility(View.INVISIBLE);
        //No DB = No Game!!
        if(!challengeMgr.isLoaded()) {
            mapLoading=false;
            return false;
        }

        // Before the first layout the width is 0. Loading is handed to a pre-draw listener, which
        // calls loadMap again once the size is known.
        if (scrollView==null || scrollView.getWidth()==0){
            setupScrollListener();
            mapLoading=false;
            return false;
        }
        mapScale=scrollView.getWidth()/400f;

        // Month 1 always uses the bundled image and builds synchronously.
        if(challengeMgr.getMonth()==1){
            loadBackgroundImage(false);
            mapLoaded=true;
            mapFailed=false;
            SoodexApp.getSpMgr().putBoolean("sp24b",mapFailed);
            refreshLevels();
            if(viewReady && mapLoaded) startCurrentLevelPulse();
        } else {
            try {
                // The maps URL template is resolved and then filled with the month's map name
                // through String.format.
                String rootUrl = FirebaseMgr.resolveUrl(getString(R.string.URL_RESOURCES_MAPS));
                rootUrl = String.format(rootUrl, PageMgr.getMapName(challengeMgr.getMonth()));

                //Load Online Background image with Glide
                GlideApp.with(this).load(rootUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mapLoaded = true;
                        mapFailed = false;
                        SoodexApp.getSpMgr().putBoolean("sp24b", mapFailed);
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLevels();
                                if (viewReady && mapLoaded) startCurrentLevelPulse();
                            }
                        });
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        SoodexApp.logDebug("MapDownloader Failed", e.getMessage());
                        mapFailed = true;
                        SoodexApp.getSpMgr().putBoolean("sp24b", mapFailed);
                        loadBackgroundImage(true);
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLevels();
                                if (viewReady && mapLoaded) startCurrentLevelPulse();
                            }
                        });
                        return true;
                    }
                }).into(((ImageView) rootView.findViewById(R.id.MapLevels_ivBackgroundImage)));
            } catch (Exception e){
                // If the Glide request cannot even be set up, the same fallback as a failed
                // download is used, but synchronously.
                SoodexApp.reportException(e,"Failed glide");
                mapFailed=true;
                SoodexApp.getSpMgr().putBoolean("sp24b",mapFailed);
                loadBackgroundImage(true);
                refreshLevels();
                if(viewReady && mapLoaded) startCurrentLevelPulse();
            }
        }


        // Resets the scroll before any posted scroll animation runs. scrollToTop false jumps one
        // view height down instead.
        if(scrollToTop) {
            scrollView.setScrollY(0); //Initial scroll
        } else {
            scrollView.setScrollY(scrollView.getHeight());
        }

        //Page crashes before adding buttons
        if(context==null) return false;
        mapLoading=false;
        return true;
    }

    //Game Stats
    public void updateHeader(boolean animateCounter) {
        int starTotal=0;
        try {
            if(!customDate) {
                // For the current month, the code of the first character of the third profile part
                // is used as the star total.
                starTotal = (int) UserMgr.getProfileParts()[2].charAt(0);
            } else {
                // For a custom month the stored total from the range is shown instead.
                starTotal=UserMgr.getDailyChallengeRange(challengeMgr.getYear(),challengeMgr.getMonth())[1];
            }
        } catch (Exception e){
            SoodexApp.logException(e);
        }
        rootView.findViewById(R.id.MapLevels_statusbar_layBtnHelp).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.MapLevels_tvDifficulty).setVisibility(View.INVISIBLE);
        TextView_Soodex tv = (TextView_Soodex) ( rootView.findViewById(R.id.MapLevels_tvStars));
        tv.setText(String.valueOf(starTotal));

        if(animateCounter) {
            // Animates from the number currently shown before the slash to the current coins,
            // clamped at 0, over 600 ms.
            int oldCoins=SoodexApp.parseNumberBeforeSlash(((TextView_Soodex)( rootView.findViewById(R.id.MapLevels_tvCoins))).getText().toString());
            int CurrentCoins=UserMgr.getCoins();
            if(CurrentCoins<0) CurrentCoins=0;
            ValueAnimator mAnimator = new ValueAnimator();
            mAnimator.setObjectValues(oldCoins, CurrentCoins);
            mAnimator.setDuration(600);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    try {
                        String newValue = animation.getAnimatedValue().toString() + "/" + String.valueOf(UserMgr.getCoinCap());
                        TextView_Soodex temp = (TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins);
                        temp.setText(newValue);
                    } catch(Exception e){
                        // If the view is gone mid-animation, the animation stops itself instead of
                        // failing on every frame.
                        if(animation!=null) {
                            animation.removeAllUpdateListeners();
                            animation.end();
                        }
                    }
                }
            });
            mAnimator.start();
        } else {
            String newValue = String.valueOf(UserMgr.getCoins()) + "/" + String.valueOf(UserMgr.getCoinCap());
            TextView_Soodex temp = (TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins);
            temp.setText(newValue);
        }

        try {
            String txtDif=null;

            // updateHeader can run from onCreateView, so the manager is created here if it is
            // still missing.
            if(challengeMgr==null) initChallengeMgr();
            // The month name is looked up by resource name, C_month followed by the month number.
            txtDif=getString(context.getResources().getIdentifier("C_month"+challengeMgr.getMonth(),"string",SoodexApp.getAppPackageName()));
            if(customDate) {
                // For a custom month, names longer than three letters are cut to three plus a
                // period, and the year is added. For example, September becomes "Sep." followed by
                // the year.
                if(txtDif.length()>3) txtDif=txtDif.substring(0,3)+".";
                txtDif+=" "+challengeMgr.getYear();
            }
            TextView_Soodex temptv = (TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvDifficulty);
            if(txtDif!=null && txtDif.length()>0){
                if(temptv!=null){
                    temptv.setVisibility(View.VISIBLE);
                    temptv.setText(txtDif);
                    // Two lines are reserved for the label, so a month name and year fit in the
                    // header.
                    temptv.setLines(2);
                }
            }
        } catch (Exception e){
            SoodexApp.logException(e);
        }

    }

    /**
     * Has to be called before onCreate for the custom month to take effect, because
     * initChallengeMgr runs there and checks these values.
     */
    public void setCustomDate(int year, int month, int yearMonth){
        customDate=true;
        customYear=year;
        customMonth=month;
        customYearMonth=yearMonth;
    }

    //Starts the countdown for next Daily Challenge.
    public void startCountdown(){
        // Reloads the remaining time each call. The runnable is posted only when idle, so a second
        // call does not start a second loop.
        countdownMillis=DailyChallengeMgr.timeUntilNextChallenge();
        if(countdownRunnable.idle){
            countdownRunnable.resume();
            handler.post(countdownRunnable);
        }
    }

    @Override
    public void onActivityResult(int req, int resCode, Intent data) {
        // Request 9500: a result of 0, 1 or 2 is stored as digit 1 of the level data. A cancelled
        // result starts the game directly.
        if(req == 9500){
            if(resCode == Activity.RESULT_OK){
                int result = data.getIntExtra("css.g_TA_res",0);
                if(result>=0 && result<3){
                    UserMgr.setLevelDigit(1,result,true);
                }
            } else {
                startGame();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SoodexApp.getSoundMgr().playMusic(1);
        // The sp26 flag asks for a full map rebuild on return to the page. It is removed first, so
        // the rebuild happens once.
        if(SoodexApp.initSpMgr(context).getBoolean("sp26",false)){
            SoodexApp.initSpMgr(context).removeKey("sp26");
            scrollPending = loadMap(true);
        }
        if (SoodexApp.getSpMgr()==null) SoodexApp.initSpMgr(context);

        if(UserMgr.getProfile()!=null) {
            // A positive first level range means there is game progress to sync. Otherwise only
            // coins earned are synced, if any.
            int[] levelRange = UserMgr.getLevelRange();
            if (levelRange[0] > 0)
                ((MainActivity) getActivity()).syncGameProgress();
            else if (UserMgr.getCoinsEarned() != 0)
                ((MainActivity) getActivity()).syncCoins();
        }
        // Restarts the pulse that onPause stopped, only if the last loadMap call reported success.
        if(scrollPending) setPulseRunning(true);

        if(UserMgr.isDailyChallengeDirty())
            ((MainActivity)getActivity()).syncDailyChallengeProgress();

        // onPause cleared countdownView, so the label is found again by its tag before the
        // countdown restarts.
        countdownView=(TextView_Soodex)rootView.findViewWithTag(countdownTag);
        if(countdownView!=null) startCountdown();
    }

    @Override
    public void onPause() {
        // Stops the pulse and the scroll before the fragment pauses.
        setPulseRunning(false);
        super.onPause();
        // The loop is marked idle and its pending tick removed, so startCountdown in onResume can
        // post it again.
        if(countdownRunnable!=null && !countdownRunnable.idle){
            countdownRunnable.pause();
            handler.removeCallbacks(countdownRunnable);
            countdownView=null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadMap runs before setupListeners. If it builds the buttons synchronously, it does so
        // before the header and dialog listeners exist.
        scrollPending=loadMap(true);
        setupListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Releases the view tree's resources. Any failure here is ignored, and a garbage
            // collection is requested either way.
            SoodexTools.recycleView(getView().findViewById(R.id.MapLevels_rootView));
        } catch (Exception e) {
        } finally {
            System.gc();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later use. Several callbacks check it for null to detect a detached fragment.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.logCrashMessage(this.getClass().getSimpleName());
        if(savedInstanceState!=null) {
            tutorialShown=savedInstanceState.getBoolean("tutorialShown");
            customYearMonth=savedInstanceState.getInt("customYearMonth",0);
            customYear=savedInstanceState.getInt("customYear",0);
            customMonth=savedInstanceState.getInt("customMonth",0);
            // Any non-zero custom field marks the restored fragment as showing a custom month.
            if(customYearMonth+customYear+customMonth>0)
                customDate=true;

        }
        // Creating the manager here lets onCreateView theme the layout by month.
        initChallengeMgr();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            if(challengeMgr==null) initChallengeMgr();
            // The layout is inflated with a theme chosen by the month. If anything fails, it falls
            // back to the plain inflater.
            ContextThemeWrapper myTheme= new ContextThemeWrapper(getActivity(), PageMgr.getThemeResId(challengeMgr.getMonth()));

            rootView =
                    getActivity().getLayoutInflater()
                            .cloneInContext(myTheme)
                            .inflate(R.layout.fragment_map_levels, container, false);
        } catch (Exception e) {
            rootView = inflater.inflate(R.layout.fragment_map_levels, container, false);
        }

        // Makes the window fullscreen with a transparent background so the map fills the screen.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Requires rootView, so it has to run after the inflation above.
        refreshHeader();
        return rootView;
    }
    //Shows Dialog with loading Animations when the whole challenge is finished
    private void showChallengeFinished(){
        // The dim background is shown first. The OK button hides both it and the finished layer.
        rootView.findViewById(R.id.MapLevels_layBaseDialog) .setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_DCF_btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                getView().findViewById(R.id.MapLevels_layDailyChallengeFinished).setVisibility(View.GONE);
                rootView.findViewById(R.id.MapLevels_layBaseDialog) .setVisibility(View.GONE);
            }
        });
        ((ImageView) getView().findViewById(R.id.MapLevels_DCF_ivTrophy)).setImageResource(challengeMgr.getTrophyResId());

        // Title, trophy and description scale up in turn, 250 ms apart.
        Animation gameFinishAni = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        getView().findViewById(R.id.MapLevels_DCF_tvTitle).startAnimation(gameFinishAni);

        gameFinishAni = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        gameFinishAni.setStartOffset(250);
        getView().findViewById(R.id.MapLevels_DCF_ivTrophy).startAnimation(gameFinishAni);

        gameFinishAni = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        gameFinishAni.setStartOffset(500);
        getView().findViewById(R.id.MapLevels_DCF_tvDescription).startAnimation(gameFinishAni);

        // Parade from left, center and right
        konfettiMgr.startParade(2000,50, KonfettiMgr.ParadeCannons.LEFT_CENTER_RIGHT, 0.2f);
        konfettiMgr.burst(2000,200);

        SoodexApp.getSoundMgr().playWonSound();

        getView().findViewById(R.id.MapLevels_DCF_tvTitle).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_DCF_ivTrophy).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_DCF_tvDescription).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_layDailyChallengeFinished).setVisibility(View.VISIBLE);
    }

    //Shows the Daily Challenge tutorial tip
    private void showDifficultyFinished(){
        // The same tip layer is reused for the daily challenge. Its usual title is swapped for the
        // daily challenge title.
        difficultyView=rootView.findViewById(R.id.MapLevels_layDifficultyFinished);
        difficultyView.findViewById(R.id.MapLevels_DF_tvTitle).setVisibility(View.GONE);
        difficultyView.findViewById(R.id.MapLevels_DF_tvTitleDC).setVisibility(View.VISIBLE);
        ((TextView_Soodex)difficultyView.findViewById(R.id.MapLevels_DF_tvDescription)).setText(getString(R.string.GML_tutorialSubtitle));
        ((TextView_Soodex)difficultyView.findViewById(R.id.MapLevels_DF_tvHintDisabled)).setText(getString(R.string.GML_tutorialDescription));
        ((ImageView) difficultyView.findViewById(R.id.MapLevels_DF_ivTrophy)).setImageResource(challengeMgr.getTrophyResId());

        difficultyView.findViewById(R.id.MapLevels_DF_btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // A previous OK tap nulled the reference, so it is looked up again from rootView.
                if (difficultyView == null && rootView!=null) //Holds reference to layer.
                    difficultyView = rootView.findViewById(R.id.MapLevels_layDifficultyFinished);
                if (difficultyView != null) {
                    Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.ani_left_out);
                    difficultyView.startAnimation(slideOut);
                    difficultyView.setVisibility(View.GONE);
                    difficultyView=null;
                }
                rootView.findViewById(R.id.MapLevels_layBaseDialog) .setVisibility(View.GONE);

                // Removing the flag stops the next buildLevelButtons call from reopening the tip.
                SoodexApp.getSpMgr().removeKey("css.g_DCMLF_001");
                tutorialShown=true;
            }
        });
        rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.VISIBLE);
        difficultyView.findViewById(R.id.MapLevels_DF_tvHintDisabled).setVisibility(View.VISIBLE);
        Animation gameFinishAni = AnimationUtils.loadAnimation(context, R.anim.ani_left_in);
        difficultyView.startAnimation(gameFinishAni);
        difficultyView.setVisibility(View.VISIBLE);
    }

    //Updates the countdown until the next Daily Challenge every second
    private class countdownTimerRunnable implements Runnable{
        /**
         * True while no tick is scheduled. startCountdown and the final tick check it to avoid
         * running two loops.
         */
        private boolean idle=true;
        @Override
        public void run(){
            try {
                // Each tick shows whole seconds and schedules the next tick one second later. For
                // example, 2500 ms shows 2 s, then 1500 ms shows 1 s, then 500 ms shows 0 s, and
                // the next tick reaches the branch below.
                if (!idle && countdownView != null) {
                    if (countdownMillis > 0L) {
                        countdownView.setText(SoodexTools.formatDuration(countdownMillis / 1000L, null));
                        countdownMillis = countdownMillis - 1000L;
                        handler.postDelayed(this, 1000L);
                    } else {
                        // At zero, the day is moved forward and the buttons are rebuilt. The
                        // rebuild can place a new label and call startCountdown again.
                        countdownView.setText(getString(R.string.errmsg_synchronize));
                        // Marks the loop idle first, so the startCountdown() of the refresh can
                        // schedule it again.
                        idle = true;
                        try {
                            SoodexApp.getDailyChallengeMgr().syncToToday();
                            refreshLevels();
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }
                    }
                } else {
                    // A run while idle, or without a label, only clears idle and schedules nothing
                    // more.
                    idle = false;
                }
            } catch (Exception cde) {
                SoodexApp.logException(cde);
                // Any failure stops the loop, and idle lets a later startCountdown post it again.
                idle=true;
            }
        }
        public void resume(){
            idle=false;
        }
        public void pause(){
            idle=true;
        }
    }

    /**
     * Wraps a failure while loading the month with a message naming the step, so the logged report
     * keeps the cause.
     */
    public class LoadgingLevelsException extends Exception {
        public LoadgingLevelsException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Wraps a failure while reading one level's row with a message naming the day.
     */
    public class MapLevelDamagedException extends Exception {
        public MapLevelDamagedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
