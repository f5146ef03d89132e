/*
 * Shows a level's stars, best score and best time, and offers to resume, review or restart it in
 * GameActivity. newInstance packs the level id, its displayed number and the daily-challenge flag
 * into the fragment arguments. onCreateView unpacks them, and onViewCreated wires the buttons and
 * calls loadLevelData only for a positive level id. loadLevelData reads the saved game through
 * SudokuDatabase, fills the views and stores the resume state as the Resume button's tag; the
 * Resume click reads that tag to choose between review and play.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.UserMgr;

public class LevelDataDialog extends SDX_DialogFragment {

    // UI
    private View rootView;

    // Input parameters
    private int levelId;
    /**
     * Used only in the title; the database lookup and GameActivity use levelId.
     */
    private int levelNumber;
    /**
     * Chooses the daily-challenge table and title, and is passed on to GameActivity as "isDC".
     */
    private boolean isDailyChallenge;

    // =============================================================================================

    private void setupListeners() {
        rootView.findViewById(R.id.levelData_ivBtnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();

                Intent intent = new Intent(getActivity(), GameActivity.class);
                intent.putExtra("sudoku_id", levelId);
                intent.putExtra("isDC", isDailyChallenge);
                intent.putExtra("doNotPause", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int mode = 1;
                // The tag is the resume state set by loadLevelData; a missing or non-numeric tag
                // is logged and treated as state 1.
                try {mode = Integer.parseInt(v.getTag().toString());} catch (Exception e) {SoodexApp.logException(e);}

                // State 2 (review) always starts directly. Other states go through MainActivity's
                // interstitial ad, which is handed the intent, whenever ads are enabled.
                if (mode == 2 || !AdsMgr.isEnabled())
                    startActivity(intent);
                else
                    ((MainActivity)getActivity()).showInterstitialAd(intent);

                dismiss();
            }
        });

        rootView.findViewById(R.id.levelData_ivBtnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();

                Intent intent = new Intent(getActivity(), GameActivity.class);
                intent.putExtra("sudoku_id", levelId);
                intent.putExtra("isDC", isDailyChallenge);
                intent.putExtra("restartSudoku", true);
                intent.putExtra("doNotPause", true);

                // Unlike Resume, a restart always goes through the interstitial when ads are
                // enabled.
                if (AdsMgr.isEnabled())
                    ((MainActivity)getActivity()).showInterstitialAd(intent);
                else
                    startActivity(intent);

                dismiss();
            }
        });

        rootView.findViewById(R.id.levelData_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });

        rootView.findViewById(R.id.sdxDialog_rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lock the background
            }
        });
    }

    /**
     * Arguments are kept when the fragment is recreated, unlike constructor parameters, so
     * onCreateView reads the values back from them.
     */
    public static final LevelDataDialog newInstance(int levelId, int levelNumber, boolean isDChallenge) {
        LevelDataDialog dialog = new LevelDataDialog();
        Bundle args = new Bundle();
        args.putInt("lID", levelId);
        args.putInt("lNumber", levelNumber);
        args.putBoolean("isDC", isDChallenge);
        dialog.setArguments(args);
        return dialog;
    }

    public void loadLevelData() {
        SudokuGame sudokuData = null;
        // Stays 1 (play) when no saved game could be loaded.
        int resumeState = 1;

        try {
            SudokuDatabase db = new SudokuDatabase(getActivity());
            int bestScore = 0;
            long bestTime = 0;
            int stars = 0;

            if (isDailyChallenge) {
                // For a daily challenge, the game is read from "tbl3".
                db.setTable("tbl3");
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvTitle)).setText(String.format(getString(R.string.LG_levelNameDC), levelNumber));
            } else {
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvTitle)).setText(String.format(getString(R.string.LD_title), levelNumber));
            }

            // If the saved game can't be read (loadGame throws), the Resume group
            // is hidden. Stars, score and time then stay zero, so their views stay empty or
            // hidden.
            try {
                sudokuData = db.loadGame(levelId);
                stars = sudokuData.getStars();
                bestScore = sudokuData.getBestScore();
                bestTime = sudokuData.getBestTime();
                resumeState = sudokuData.getResumeState();
            } catch (Exception e) {
                getView().findViewById(R.id.levelData_groupBtnResume).setVisibility(View.GONE);
            }

            // Cases fall through so that every star up to the count gets filled
            switch (stars) {
                case 3:
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar3)).setImageResource(R.drawable.ic_star);
                case 2:
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar2)).setImageResource(R.drawable.ic_star);
                case 1:
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar1)).setImageResource(R.drawable.ic_star);
            }

            // Formats with the app's locale and digit grouping, e.g. 12345 becomes "12,345" in an
            // English locale.
            if (bestScore > 0) {
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvBestScore)).setText(String.format(LanguageMgr.getLocale(getActivity()), "%,d", bestScore));
            } else {
                getView().findViewById(R.id.levelData_tvBestScore).setVisibility(View.GONE);
            }

            // Every opening of the dialog with a positive best score submits that score to the
            // leaderboard again, under the difficulty LevelMgr derives from the level id.
            if (bestScore > 0) UserMgr.submitLeaderboardScore(getActivity(), LevelMgr.getDifficultyForSize(levelId), levelId, bestScore);

            // The best time is shown only when preference "sp19" is on (default true) and a
            // positive time is stored.
            if (SoodexApp.getSpMgr().getBoolean("sp19", true) && bestTime > 0) {
                GameTimeFormat format = new GameTimeFormat();
                ((TextView_Soodex)getView().findViewById(R.id.levelData_tvBestTime)).setText(format.formatTime(bestTime));
            } else {
                getView().findViewById(R.id.levelData_tvBestTime).setVisibility(View.GONE);
            }

            ImageView ivResume = rootView.findViewById(R.id.levelData_ivBtnResume);
            // The Resume click handler parses this tag to decide between review and play.
            ivResume.setTag(resumeState);
            // State 2 turns Resume into Review, with a new label, icon and blue background, and
            // hides the in-progress note.
            if (resumeState == 2) {
                ((TextView_Soodex) rootView.findViewById(R.id.levelData_tvResume)).setText(getString(R.string.LD_btnReview));
                ivResume.setImageResource(R.drawable.icb_review);
                ivResume.setBackgroundResource(R.drawable.icb_common_bg_blue);

                rootView.findViewById(R.id.levelData_tvGameInProgress).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while filling the dialog is logged and closes the dialog, so it is never
            // shown half filled.
            SoodexApp.logException(e);
            dismiss();
        }
    }

    // =============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.logCrashMessage(this.getClass().getSimpleName());

        // These are the values set by newInstance; a dialog created without arguments gets null
        // here and fails.
        levelId = getArguments().getInt("lID");
        levelNumber = getArguments().getInt("lNumber");
        isDailyChallenge = getArguments().getBoolean("isDC");
        rootView = inflater.inflate(R.layout.dialog_level_data, container, false);

        // Stays true while this view exists; onDestroyView resets it.
        SoodexApp.levelDataDialogShown = true;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SoodexApp.levelDataDialogShown = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A level id of 0 or below closes the dialog without loading. Listeners are set before
        // loading, so they exist even if loadLevelData dismisses the dialog.
        if (levelId > 0) {
            setupListeners();
            loadLevelData();
        } else {
            dismiss();
        }
    }
}
