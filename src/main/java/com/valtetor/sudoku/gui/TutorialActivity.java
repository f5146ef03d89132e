/*
 * Runs an in-app tutorial as one state machine keyed by currentStep. Step 0 is a start page, steps
 * 1 to 4 explain the board with a Next button, steps 5 to 16 are quizzes answered with four number
 * buttons, and step 17 is a star-rating completion screen. Every navigation handler changes
 * currentStep and then calls showStep, which rebuilds visibility, stars, board, texts and button
 * bindings from that single value. Wrong quiz answers raise errorCount, which costs stars in the
 * top bar and on the completion screen and is handed back to the caller as the activity result.
 * Step texts may hold paired '|' markers that buildStyledText turns into bold, coloured spans.
 */
package com.valtetor.sudoku.gui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.tools.SudokuBoardTutorial;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;

import java.util.Locale;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class TutorialActivity extends FragmentActivity {
    /**
     * Created in onCreate only after the layout has loaded. showGameOver uses it for the burst
     * when the first star fills.
     */
    private KonfettiMgr confettiMgr;

    /**
     * Indexed directly by currentStep. Slot 0 holds the fallback text used when a lookup fails,
     * slots 1 to 16 belong to the steps, and slot 17 is 0 because the completion step reads no
     * text. The three text arrays must keep the same length and order.
     */
    private final int[] stepTitleIds = {
            R.string.errmsg_text_not_found, R.string.TU_01Title, R.string.TU_02Title, R.string.TU_03Title,
            R.string.TU_04Title, R.string.TU_05Title, R.string.TU_06Title, R.string.TU_07Title, R.string.TU_08Title,
            R.string.TU_09Title, R.string.TU_10Title, R.string.TU_11Title, R.string.TU_12Title, R.string.TU_13Title,
            R.string.TU_14Title, R.string.TU_15Title, R.string.TU_16Title, 0};
    /**
     * Uses the same indexing as stepTitleIds. These entries pass through buildStyledText, so they
     * may contain '|' highlight markers.
     */
    private final int[] stepDescriptionIds = {
            R.string.errmsg_text_not_found, R.string.TU_01Description, R.string.TU_02Description,
            R.string.TU_03Description, R.string.TU_04Description, R.string.TU_05Description, R.string.TU_06Description,
            R.string.TU_07Description, R.string.TU_08Description, R.string.TU_09Description, R.string.TU_10Description,
            R.string.TU_11Description, R.string.TU_12Description, R.string.TU_13Description, R.string.TU_14Description,
            R.string.TU_15Description, R.string.TU_16Description, 0};
    /**
     * Steps 1 to 4 have no hint and hold 0. showStep treats 0 as "clear the hint" instead of
     * passing it to getString.
     */
    private final int[] stepHintIds = {
            R.string.errmsg_text_not_found,
            0, 0, 0, 0,
            R.string.TU_05DescriptionHint,
            R.string.TU_06DescriptionHint,
            R.string.TU_07DescriptionHint,
            R.string.TU_08DescriptionHint,
            R.string.TU_09DescriptionHint,
            R.string.TU_10DescriptionHint,
            R.string.TU_11DescriptionHint,
            R.string.TU_12DescriptionHint,
            R.string.TU_13DescriptionHint,
            R.string.TU_14DescriptionHint,
            R.string.TU_15DescriptionHint,
            R.string.TU_16DescriptionHint,
            0};
    /**
     * Cached in setupViews; the pre-draw listener and the scroll animation both act on this
     * container.
     */
    private ScrollView scrollView;
    private Handler handler;
    /**
     * Kept so that a new scroll request can cancel one that is still running before it posts its
     * own.
     */
    private ObjectAnimator scrollAnimator;
    /**
     * Decides in finishTutorial whether the caller gets RESULT_CANCELED (true) or RESULT_OK with
     * the error count.
     */
    private boolean skipped = false;
    /**
     * 0 is the start page, 1 to 16 are the steps and 17 is the completion screen; reaching 18
     * through nextClickListener ends the activity. The value is saved and restored with the
     * instance state.
     */
    private int currentStep = 0;

    /**
     * Records what each top-bar star currently shows, so updateStarImages animates only when a
     * star changes. Index 2 is the first star to go out. It is not saved with the instance state.
     */
    private final int[] starStates = {1, 1, 1}; // 1 = active, 0 = not active

    /**
     * Counts wrong answers in the quiz steps. The wrong-answer listener stops raising it at 2, so
     * that path always leaves at least the first completion star.
     */
    private int errorCount = 0;

    /**
     * Shared by the Next button, the finish image and, in each quiz step, the one correct number
     * button. Quiz steps 5 to 16 reward the click with the "right" sound; other steps play the
     * plain click sound.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentStep >= 5 && currentStep < 17)
                SoodexApp.getSoundMgr().playRightSound();
            else
                SoodexApp.getSoundMgr().playButtonClickSound();

            currentStep++;
            // A value of 18 means the click came from step 17, the completion screen. The gameplay
            // tutorial flag is reset and the activity ends with a result.
            if (currentStep > 17) {
                TutorialMgr.resetTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                finishTutorial();
            } else
                showStep();
        }
    };
    /**
     * Bound to the wrong number buttons of a quiz step. It reveals the hint that showStep hid,
     * hides the number help, costs a star, and scrolls at once instead of after the usual
     * two-second delay.
     */
    private final View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playWrongSound();
            findViewById(R.id.tutorial_tvStepDescriptionHint).setVisibility(View.VISIBLE);
            findViewById(R.id.tutorial_tvNumberHelp).setVisibility(View.GONE);
            // The cap at 2 keeps the count within what the star logic rewards with at least one
            // star.
            if (errorCount < 2)
                errorCount++;
            updateStarImages();
            scrollDelay = 0;
            // The listener is attached instead of scrolling now, so the scroll starts on the next
            // frame, after the newly shown hint has been laid out and the content is taller.
            scrollView.getViewTreeObserver().addOnPreDrawListener(scrollPreDrawListener);
        }
    };
    /**
     * One-shot hook: it removes itself on its first call, so each registration produces exactly
     * one scroll request.
     */
    private final ViewTreeObserver.OnPreDrawListener scrollPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
            scrollToBottom();
            // Returning false skips drawing this frame; the scroll itself is posted to the handler
            // and runs later.
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        // While the gameplay tutorial flag is still enabled, Back falls through to the default
        // behaviour and closes the activity without going through finishTutorial, so no result or
        // analytics event is set here.
        if (!TutorialMgr.isTutorialEnabled(TutorialMgr.Tutorial.GAMEPLAY)) {
            // This will trigger the skip confirmation question.
            findViewById(R.id.tutorial_ivBtnSkip).performClick();
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        LanguageMgr.applyLocale(this);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();

        setTitle(R.string.app_name);
        setTheme(R.style.Theme_Tutorial);
        LanguageMgr.applyLocale(this);
        try {
            // Inflation failures end the activity early with a toast, including OutOfMemoryError,
            // which is not an Exception. The return skips setupViews and showStep because their
            // views do not exist.
            setContentView(R.layout.activity_tutorial);
        } catch (OutOfMemoryError e) {
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            finish();
            SoodexApp.freeMemory();
            SoodexApp.logException(e);
            return;
        } catch (Exception e) {
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            finish();
            SoodexApp.freeMemory();
            SoodexApp.logException(e);
            return;
        }
        // Order matters. setupViews caches scrollView and binds the listeners that showStep relies
        // on, and the confetti view must exist before the manager wraps it.
        setupViews();
        confettiMgr = new KonfettiMgr((KonfettiView) findViewById(R.id.tutorial_konfettiView));
        // This first render uses step 0. After a recreation the saved step is restored only later,
        // and onResume renders again.
        showStep();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music stops while the screen is hidden and restarts in onResume.
        SoodexApp.getSoundMgr().stopMusic();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate and before onResume, so the restored step is the one
        // that onResume's showStep renders.
        currentStep = savedInstanceState.getInt("currentStep", 0);
        errorCount = savedInstanceState.getInt("errorCount", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoodexApp.getSoundMgr().playMusic(1);
        // Renders the current step each time the screen returns, which is also how a restored step
        // and error count reach the screen. Because starStates starts all on, a restored
        // errorCount replays the fade-out of the stars it cost.
        showStep();
        // Immersive mode can be lost while the activity is in the background, so it is applied
        // again here.
        hideSystemUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentStep", currentStep);
        // starStates is not saved, so star images are rebuilt from errorCount when the screen
        // returns.
        outState.putInt("errorCount", errorCount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Plays the three completion stars staggered by 0, 100 and 200 ms, then scales the title in at
     * 600 ms. Each star is filled when its own animation ends, depending on errorCount: the first
     * below 3, the second below 2, the third only at 0. For example, errorCount 1 fills the first
     * two stars and leaves the third empty.
     */
    private void showGameOver() {
        SoodexApp.getSoundMgr().playWonSound();
        final Animation star1Animation = AnimationUtils.loadAnimation(this, R.anim.ani_star1);
        star1Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (errorCount < 3) {
                    ImageView imageStar = findViewById(R.id.tutorial_gameOver_ivStar1);
                    imageStar.setImageResource(R.drawable.ic_star);
                    // Confetti bursts only when the first star gets filled.
                    confettiMgr.burst(3, 6, 0.1f, 0.9f, 0.1f, 0.5f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        final Animation star2Animation = AnimationUtils.loadAnimation(this, R.anim.ani_star2);
        star2Animation.setStartOffset(100);
        star2Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (errorCount < 2) {
                    ImageView imageStar2 = findViewById(R.id.tutorial_gameOver_ivStar2);
                    imageStar2.setImageResource(R.drawable.ic_star);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        final Animation star3Animation = AnimationUtils.loadAnimation(this, R.anim.ani_star3);
        star3Animation.setStartOffset(200);
        star3Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (errorCount < 1) {
                    ImageView imageStar3 = findViewById(R.id.tutorial_gameOver_ivStar3);
                    imageStar3.setImageResource(R.drawable.ic_star);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        ((ImageView) findViewById(R.id.tutorial_gameOver_ivStar1)).startAnimation(star1Animation);
        ((ImageView) findViewById(R.id.tutorial_gameOver_ivStar2)).startAnimation(star2Animation);
        ((ImageView) findViewById(R.id.tutorial_gameOver_ivStar3)).startAnimation(star3Animation);

        final Animation titleAnimation = AnimationUtils.loadAnimation(this, R.anim.ani_scale_up);
        titleAnimation.setStartOffset(600);
        findViewById(R.id.tutorial_gameOver_tvTitle).startAnimation(titleAnimation);
    }

    /**
     * Delay in milliseconds for the next scrollToBottom. showStep sets 2000 so a new step stays at
     * its top for a moment, and a wrong answer sets 0.
     */
    private int scrollDelay = 0;

    /**
     * Scroll down the page after scrollDelay milliseconds.
     */
    private void scrollToBottom() {
        try {
            // Cancelling first means a new request restarts the scroll, so two animators never
            // drive scrollY at the same time.
            if (scrollAnimator != null && scrollAnimator.isRunning())
                scrollAnimator.cancel();

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Animates the scrollY property toward the view's own height over two
                        // seconds. The height is read when the runnable runs, after the delay.
                        // Errors here happen later on the handler, outside the outer try, so they
                        // need their own catch.
                        scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getHeight()).setDuration(2000);
                        scrollAnimator.start();
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            }, scrollDelay);
        } catch(Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Build our spannable string.
     */
    private SpannableString buildStyledText(String strText) {
        SpannableString textSpan;
        try {
            // Text without '|' is wrapped unchanged. Markers come in pairs, and each pair becomes
            // one bold, coloured span. Example: "Put |5| here" has 2 markers, so 1 pair;
            // splitHighlightMarkers returns ["Put 5 here", "4", "5"], and the span from 4 to 5
            // covers the digit.
            if (strText != null && strText.indexOf('|') != -1) {
                int styleColor = getResources().getColor(R.color.sdx_tutorial_selectedCell);

                // Position markers and highlight:
                // - Number of | = 2 * Nr of replacements
                int replacementsCount = 0;
                for (int chCount = 0; chCount < strText.length(); chCount++) {
                    if ('|' == strText.charAt(chCount))
                        replacementsCount++;
                }
                // String to split -> array with start and end position:
                // - array positions (for replacement):
                //  - 0: string without replacement markers ( | )
                //  - 1: styleStartPos
                //  - 2: styleEndPos
                //  - ...
                String[] strTextSplit = splitHighlightMarkers(strText, replacementsCount / 2);

                // Create the spannable string.
                textSpan = new SpannableString(strTextSplit[0]);
                // Walks the position pairs: chCount 1 reads the start at [1] and the end at [2],
                // chCount 3 reads [3] and [4], and so on. With an odd marker count the loop
                // reaches a slot the array lacks; the exception lands in the catch, and the raw
                // text is shown with its markers.
                for (int chCount = 1; chCount <= replacementsCount; chCount = chCount + 2) {
                    // Both spans share one exclusive range, so text inserted at either edge does
                    // not take on the style.
                    textSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), Integer.parseInt(strTextSplit[chCount]), Integer.parseInt(strTextSplit[chCount + 1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textSpan.setSpan(new ForegroundColorSpan(styleColor), Integer.parseInt(strTextSplit[chCount]), Integer.parseInt(strTextSplit[chCount + 1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                textSpan = new SpannableString(strText);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
            // Any failure falls back to the unstyled source text, so the step still shows
            // something.
            textSpan = new SpannableString(strText);
        }
        return textSpan;
    }

    /**
     * Created lazily on first use. The no-argument Handler binds to the calling thread's looper,
     * here the UI thread, so posted scrolls run there.
     */
    private Handler getHandler() {
        if (handler == null)
            handler = new Handler();
        return handler;
    }

    /**
     * Removes the marker pairs one at a time, left to right, and records positions in the string
     * as it stands after each removal, so every offset refers to the final text in slot 0.
     * markerFirst is taken before the pair is cut and marks where the highlight starts. markerLast
     * is taken after the first marker is gone, so it is already the exclusive end.
     */
    private String[] splitHighlightMarkers(String strText, int replacementsCount) {
        int markerFirst, markerLast;
        // One slot for the cleaned text, plus a start and an end for each pair.
        String[] strTextSplit = new String[1 + replacementsCount * 2]; // loop: +2
        int strPos = 1; // only counts the additions to strTextSplit for the marker positions.

        try {
            for (int chCount = 0; chCount < replacementsCount; chCount++) {
                // Remove the first and the next marker from the string.
                markerFirst = strText.indexOf("|");
                String strTemp = strText.substring(0, markerFirst) + strText.substring(markerFirst + 1, strText.length());
                markerLast = strTemp.indexOf("|");
                // Example with two pairs, "|a|b|c|": the first pass yields "ab|c|" with 0 and 1,
                // covering "a". The second pass finds markers at 2 and then 3, yielding "abc" with
                // 2 and 3, covering "c".
                strText = strTemp.substring(0, markerLast) + strTemp.substring(markerLast + 1, strTemp.length());

                // Save the result in the array.
                strTextSplit[0] = strText;
                strTextSplit[strPos] = String.valueOf(markerFirst);
                strPos++;
                strTextSplit[strPos] = String.valueOf(markerLast);
                strPos++;
            }
        } catch (Exception e) {
            SoodexApp.logError("SpanError", e.getMessage());
            SoodexApp.logException(e);
        }
        return strTextSplit;
    }

    /**
     * Hides the system bars in sticky immersive mode.
     */
    private void hideSystemUi() {
        // SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION: prevent view moving when chrome around navigation bar hides.
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe bring the bars back briefly, after which they hide again
        // on their own.
        final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Binds every fixed control once. Quiz answer buttons are rebound on each step in
     * setupStepButtons.
     */
    private void setupViews() {
        // Setup coins.
        String strCoins = String.format(getString(R.string.coinFormat), UserMgr.getCoins(), UserMgr.getCoinCap());
        ((TextView_Soodex) findViewById(R.id.tutorial_sb_tvCoins)).setText(strCoins);

        // Cached because the scroll listeners and showStep use it on every step.
        scrollView = findViewById(R.id.tutorial_svStep);

        findViewById(R.id.tutorial_tvBtnTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Start the basics.
                currentStep++;
                showStep();
                FirebaseMgr.logCustomEvent("", null);
            }
        });
        findViewById(R.id.tutorial_tvBtnTechniques).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Start the techniques.
                currentStep = 5;
                showStep();
                if (UserMgr.getHighestLevel() == 1) {
                    UserMgr.setLevelType(1);
                    FirebaseMgr.logCustomEvent("", null);
                }
            }
        });
        // Leaves at once. A player at highest level 1 gets level type 2 and counts as skipped, so
        // the caller sees RESULT_CANCELED. Any other player finishes with RESULT_OK and the
        // current error count.
        findViewById(R.id.tutorial_tvBtnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                TutorialMgr.resetTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                if (UserMgr.getHighestLevel() == 1) {
                    UserMgr.setLevelType(2);
                    skipped = true;
                    FirebaseMgr.logCustomEvent("", null);
                }
                finishTutorial();
            }
        });

        findViewById(R.id.tutorial_ivBtnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Skip the tutorial.
                YesNoDialog skipDialog = new YesNoDialog();
                Bundle skipArgs = new Bundle();
                // Dialog type 5 and the confirmation title and text travel to YesNoDialog as its
                // arguments.
                skipArgs.putInt("dialogType", 5);
                skipArgs.putString("dialogTitle", getString(R.string.TU_skipConfirmationTitle));
                skipArgs.putString("dialogText", getString(R.string.TU_skipConfirmationDescription));
                skipDialog.setArguments(skipArgs);
                skipDialog.setCallbacks(new YesNoDialog.YesNoDialog_Callbacks() {
                    @Override
                    public void onResult(int result) {
                        // Only result 1 ends the tutorial; any other result leaves it at the
                        // current step.
                        if (result == 1) {
                            // Quit tutorial.
                            skipped = true;
                            TutorialMgr.resetTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                            finishTutorial();
                        }
                    }
                });
                // Shown with the slide animation and without a back-stack entry. Because of the
                // empty tag, an earlier fragment under that same tag is removed first.
                showDialog(skipDialog, "", false, true);
            }
        });

        findViewById(R.id.tutorial_layBtnPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Show previous step.
                if (currentStep >= 1) {
                    currentStep--;
                    showStep();
                }
            }
        });
        findViewById(R.id.tutorial_layBtnNext).setOnClickListener(nextClickListener);
        // The finish image reuses the Next logic. From step 17 it moves to 18, which ends the
        // tutorial.
        findViewById(R.id.tutorial_ivFinish).setOnClickListener(nextClickListener);
        // The empty listener makes the overlay consume taps, so controls underneath cannot be
        // pressed while it is shown.
        findViewById(R.id.tutorial_layGameOver).setOnClickListener((View view) -> {}); // Intercept the click
    }

    /**
     * Builds a two-layer crossfade: layer 0 shows first, and startTransition fades to layer 1.
     * When emptyStar is true, the fade goes from lit to unlit.
     */
    private TransitionDrawable createStarTransition(boolean emptyStar) {
        Drawable[] drawables = new Drawable[2];
        if (emptyStar) {
            // From active to inactive star.
            drawables[0] = SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small);
            drawables[1] = SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small_off);
        } else {
            // From inactive to active star.
            drawables[0] = SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small_off);
            drawables[1] = SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small);
        }
        return new TransitionDrawable(drawables);
    }

    /* Setup the tutorial texts and buttons based on the current state of the tutorial. */
    private void showStep() {
        // Visibility is reset before anything else, so the hint hidden there stays hidden until a
        // wrong answer shows it again.
        updateStepVisibility();
        updateStarImages();

        // Steps 1 to 16 show the board and texts. Step 0 needs only the visibility change above.
        if (0 < currentStep && currentStep < 17) {
            // Set sudoku board to view-mode and to the correct tutorial step.
            ((SudokuBoardTutorial) findViewById(R.id.tutorial_sudokuBoard)).setReadOnly(true);
            ((SudokuBoardTutorial) findViewById(R.id.tutorial_sudokuBoard)).setTutorialStep(currentStep);

            // Rebinds the answer buttons for quiz steps. For steps 1 to 4 the bindings stay
            // unchanged, and the number group is invisible there.
            setupStepButtons();
            // A missing or unusable title resource falls back to the slot 0 text, and the failure
            // is reported along with the saved language.
            try {
                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepTitle)).setText(stepTitleIds[currentStep]);
            } catch (Exception e) {
                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepTitle)).setText(stepTitleIds[0]);
                String strMsg = "Language: " + LanguageMgr.getSavedLanguage(this) + " Resource: TU_" + String.format(Locale.ROOT, "", currentStep) + "Title not found";
                SoodexApp.reportException(e, strMsg);
            }
            try {
                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(buildStyledText(getString(stepDescriptionIds[currentStep])));
            } catch (Exception e) {
                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(stepDescriptionIds[0]);
                String strMsg = "Language: " + LanguageMgr.getSavedLanguage(this) + " Resource: TU_" + String.format(Locale.ROOT, "", currentStep) + "Description not found";
                SoodexApp.reportException(e, strMsg);
            }
            try {
                // 0 marks "no hint". getString(0) would throw, so the text is cleared instead.
                if (stepHintIds[currentStep] != 0)
                    ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescriptionHint)).setText(buildStyledText(getString(stepHintIds[currentStep])));
                else
                    ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescriptionHint)).setText("");
            } catch (Exception e) {
                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescriptionHint)).setText(stepHintIds[0]);
                String strMsg = "Language: " + LanguageMgr.getSavedLanguage(this) + " Resource: TU_" + String.format(Locale.ROOT, "", currentStep) + "DescriptionHint not found";
                SoodexApp.reportException(e, strMsg);
            }
            // Scroll down when not at the end.
            scrollDelay = 2000;
            scrollView.getViewTreeObserver().addOnPreDrawListener(scrollPreDrawListener);
        } else if (currentStep >= 17) {
            // Tutorial completed.
            findViewById(R.id.tutorial_layGameOver).setVisibility(View.VISIBLE);
            // Step 17 and beyond show the overlay and the star animation; a tap on the finish
            // image then leaves.
            showGameOver();
        }
    }

    /**
     * Each quiz step has exactly one correct button, bound to nextClickListener, and three that
     * cost a star. For example, at step 6 only button 3 advances. To change an answer, move
     * nextClickListener to another button within that step's case.
     */
    private void setupStepButtons() {
        switch (currentStep) {
            case 5: // TU_05
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 6: // TU_06
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 7: // TU_07
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(nextClickListener);
                break;
            case 8: // TU_08
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 9: // TU_09
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 10: // TU_10
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 11: // TU_11
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 12: // TU_12
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(nextClickListener);
                break;
            case 13: // TU_13
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 14: // TU_14
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 15: // TU_15
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
            case 16: // TU_16
                findViewById(R.id.tutorial_tvBtn1).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn2).setOnClickListener(answerClickListener);
                findViewById(R.id.tutorial_tvBtn3).setOnClickListener(nextClickListener);
                findViewById(R.id.tutorial_tvBtn4).setOnClickListener(answerClickListener);
                break;
        }
    }

    /**
     * Maps errorCount onto the three top-bar stars. The third goes out above 0 errors, the second
     * above 1, the first above 2. When the stored state differs from the target, a 500 ms
     * crossfade plays and starStates is updated; otherwise the final image is set directly.
     * Example: errorCount going from 0 to 1 fades the third star out and leaves the other two lit.
     */
    private void updateStarImages() {
        try {
            if (this.errorCount != -1) {
                ///////////////////////
                // Set star 3 to on?
                ///////////////////////
                ImageView imStar3 = findViewById(R.id.tutorial_sb_ivStar3);
                // If the tutorial_sb_ivStar3 view is not found, none of the three stars are
                // updated.
                if (imStar3 != null) {
                    if (this.errorCount > 0) {
                        if (starStates[2] == 1) {
                            TransitionDrawable tdTransStar3 = createStarTransition(true);
                            imStar3.setImageDrawable(tdTransStar3);
                            tdTransStar3.startTransition(500);
                            starStates[2] = 0;
                        } else
                            imStar3.setImageDrawable(SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small_off));
                    } else if (this.errorCount == 0) {
                        if (starStates[2] == 0) {
                            TransitionDrawable tdTransStar3 = createStarTransition(false);
                            imStar3.setImageDrawable(tdTransStar3);
                            tdTransStar3.startTransition(500);
                            starStates[2] = 1;
                        } else
                            imStar3.setImageDrawable(SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small));
                    }

                    ///////////////////////
                    // Set star 2 to on?
                    ///////////////////////
                    ImageView imStar2 = findViewById(R.id.tutorial_sb_ivStar2);
                    if (this.errorCount > 1) {
                        if (starStates[1] == 1) {
                            TransitionDrawable tdTransStar2 = createStarTransition(true);
                            imStar2.setImageDrawable(tdTransStar2);
                            tdTransStar2.startTransition(500);
                            starStates[1] = 0;
                        } else
                            imStar2.setImageDrawable(SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small_off));
                    } else if (this.errorCount < 2) {
                        if (starStates[1] == 0) {
                            TransitionDrawable tdTransStar2 = createStarTransition(false);
                            imStar2.setImageDrawable(tdTransStar2);
                            tdTransStar2.startTransition(500);
                            starStates[1] = 1;
                        } else
                            imStar2.setImageDrawable(SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small));
                    }

                    ///////////////////////
                    // Set star 1 to on?
                    ///////////////////////
                    ImageView imStar1 = findViewById(R.id.tutorial_sb_ivStar1);
                    if (this.errorCount > 2) {
                        if (starStates[0] == 1) {
                            TransitionDrawable tdTransStar1 = createStarTransition(true);
                            imStar1.setImageDrawable(tdTransStar1);
                            tdTransStar1.startTransition(500);
                            starStates[0] = 0;
                        } else
                            imStar1.setImageDrawable(SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small_off));
                    } else if (this.errorCount < 3) {
                        if (starStates[0] == 0) {
                            TransitionDrawable tdTransStar1 = createStarTransition(false);
                            imStar1.setImageDrawable(tdTransStar1);
                            tdTransStar1.startTransition(500);
                            starStates[0] = 1;
                        } else
                            imStar1.setImageDrawable(SoodexTools.getDrawableCompat(this, R.drawable.ic_star_small));
                    }
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Derives each group's visibility from currentStep. Example: step 5 shows the game group, the
     * numbers and the number help, and hides the start page and Next. Step 3 shows the game group
     * and Next, with the numbers invisible.
     */
    private void updateStepVisibility() {
        int numpadVisibility;
        int gameVisibility;
        int aboutYouVisibility;
        int btnNextVisibility;
        int tvStepNumberHelpVisisbility;

        aboutYouVisibility = currentStep < 1 ? View.VISIBLE : View.GONE;
        gameVisibility = currentStep >= 1 ? View.VISIBLE : View.GONE;
        btnNextVisibility = currentStep >= 1 && currentStep <= 4 ? View.VISIBLE : View.GONE;
        // INVISIBLE instead of GONE keeps the numbers' place in the layout.
        numpadVisibility = currentStep >= 5 ? View.VISIBLE : View.INVISIBLE;
        tvStepNumberHelpVisisbility = currentStep == 5 ? View.VISIBLE : View.GONE;

        findViewById(R.id.tutorial_layAboutYou).setVisibility(aboutYouVisibility);
        findViewById(R.id.tutorial_groupGameTutorial).setVisibility(gameVisibility);
        findViewById(R.id.tutorial_layBtnNext).setVisibility(btnNextVisibility);
        findViewById(R.id.tutorial_groupBtnNumbers).setVisibility(numpadVisibility);
        findViewById(R.id.tutorial_tvNumberHelp).setVisibility(tvStepNumberHelpVisisbility);
        // The hint is hidden on every step change; only a wrong answer shows it again.
        findViewById(R.id.tutorial_tvStepDescriptionHint).setVisibility(View.GONE);
    }

    /**
     * Sets the activity result, logs analytics, then finishes. A skipped run returns
     * RESULT_CANCELED with no data; a completed run returns RESULT_OK with errorCount under the
     * extra key. finish sits outside the try, so the screen closes even if logging fails.
     */
    private void finishTutorial() {
        try {
            if (skipped) {
                FirebaseMgr.logCustomEvent("sdx_tutorialSkipped", null);
                setResult(RESULT_CANCELED);
            } else {
                FirebaseMgr.logCustomEvent("sdx_tutorialCompleted", null);
                // Report the error count to the caller.
                Intent resultsIntent = new Intent();
                resultsIntent.putExtra("css.g_TA_res", errorCount);
                setResult(RESULT_OK, resultsIntent);
            }

            FirebaseMgr.logEvent("tutorial_complete", null);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        finish();
    }

    /**
     * Show a dialog (on top).
     *
     * @param newDialog:     The newDialog to show.
     * @param strDialogName: For display in backstack.
     * @param addToBackstack: Keep the dialog in the backstack?
     * @param showAnim:      Show an animation?
     */
    public void showDialog(DialogFragment newDialog, String strDialogName, boolean addToBackstack, boolean showAnim) {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // A tag already in use is replaced: the old fragment is removed in the same transaction
        // that shows the new dialog.
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(strDialogName);
        if (prev != null)
            trans.remove(prev);

        if (showAnim)
            trans.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);

        if (addToBackstack)
            trans.addToBackStack(null);
        try {
            // show adds the dialog to this transaction and commits it. A failure is logged, and
            // the dialog does not appear.
            newDialog.show(trans, strDialogName);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }
}
