/*
 * Lets the player choose between the map mode (mode 0) and classic mode with a difficulty from 1
 * to 4; mode 4 (master) is offered only when UserMgr.isMaxTier() held when the view was created.
 * Each tab button and each seek-bar move goes through selectMode. selectMode checks
 * GameModeMgr.isModeAvailable, stores the pick in the "sp_dg001" preference, passes positive modes
 * to GameModeMgr and then redraws through updateUi. updateUi reads the mode back from GameModeMgr,
 * so the view always follows the manager rather than the click. The host activity must implement
 * GameModeDialogCallbacks, and it is told when the dialog is dismissed.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.UserMgr;

public class GameModeDialog extends SDX_DialogFragment {

    /**
     * The host activity must implement this; onAttach enforces it by casting, and onDismiss calls
     * onDialogDismissed.
     */
    public interface GameModeDialogCallbacks {
        void onDialogDismissed();
    }

    // UI
    private View rootView;

    private Context context;
    /**
     * Set only in onViewCreated from UserMgr.isMaxTier(), so it is not refreshed while the dialog
     * is open. It gates mode 4 and the locked label.
     */
    private boolean masterUnlocked = false;

    private GameModeDialogCallbacks callbacks;

    // =============================================================================================

    private void setupListeners() {
        rootView.findViewById(R.id.dialogGameMode_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });

        rootView.findViewById(R.id.dialogGameMode_ivBtnModeMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Mode 0 is the map mode; selectMode stores it in the preference but never passes
                // it to GameModeMgr.setMode.
                selectMode(0);
            }
        });

        rootView.findViewById(R.id.dialogGameMode_ivBtnModeClassic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                selectMode(GameModeMgr.getClassicMode());
            }
        });

        final SeekBar sbDifficultySelector = rootView.findViewById(R.id.dialogGameMode_sbDifficultySelector);
        sbDifficultySelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek positions 0 to 3 map to modes 1 to 4, so progress 3 asks for mode 4. Moves
                // are ignored while the map mode is current.
                if (GameModeMgr.getCurrentMode() > 0) {
                    // If the mode is not available, the bar steps back one position, which
                    // re-enters this listener and tries the next lower mode.
                    if (selectMode(progress + 1))
                        SoodexApp.getSoundMgr().playButtonClickSound();
                    else
                        seekBar.setProgress(progress - 1);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Called at the end of every selectMode, including rejected ones, so the tabs, bar and label
     * show the mode GameModeMgr holds, not the one attempted.
     */
    private void updateUi() {
        int currentMode = GameModeMgr.getCurrentMode();

        // Tab selection (mode 0 is the map mode)
        if (currentMode == 0) {
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeMap).setBackgroundResource(R.drawable.btn_common);
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeClassic).setBackgroundResource(R.drawable.btn_common_inv);
            rootView.findViewById(R.id.dialogGameMode_tvDifficultyMapDescription).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dialogGameMode_groupDifficultyClassic).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeMap).setBackgroundResource(R.drawable.btn_common_inv);
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeClassic).setBackgroundResource(R.drawable.btn_common);
            rootView.findViewById(R.id.dialogGameMode_tvDifficultyMapDescription).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.dialogGameMode_groupDifficultyClassic).setVisibility(View.VISIBLE);

            ((SeekBar)rootView.findViewById(R.id.dialogGameMode_sbDifficultySelector)).setProgress(currentMode - 1);
            // Only modes 1 to 4 have a label; any other positive value leaves the previous text in
            // place.
            switch (currentMode) {
                case 1:
                    ((TextView_Soodex)rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_easy);
                    break;
                case 2:
                    ((TextView_Soodex)rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_normal);
                    break;
                case 3:
                    ((TextView_Soodex)rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_hard);
                    break;
                case 4:
                    ((TextView_Soodex)rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_master);
                    break;
            }
        }

        // Master locked / unlocked display
        if (currentMode == 0) {
            // In map mode a locked master label is INVISIBLE, so it keeps its layout space while
            // hidden; in classic mode it becomes VISIBLE. Once master is unlocked the label is
            // GONE in both modes.
            if (masterUnlocked) {
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.INVISIBLE);
            }
        } else {
            if (masterUnlocked) {
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.VISIBLE);
            }
        }

        // Corrections
        if (currentMode == 4 && !masterUnlocked) {
            // A stored master mode without the unlock falls back to hard (mode 3); selectMode then
            // runs updateUi again with the corrected mode.
            selectMode(3);
        }
    }

    /**
     * Returns true only when GameModeMgr.isModeAvailable accepts the mode. When it is rejected
     * nothing is stored, but the view is still redrawn.
     */
    private boolean selectMode(int mode) {
        boolean result = false;

        if (GameModeMgr.isModeAvailable(mode)) {
            SoodexApp.getSpMgr().putInt("sp_dg001", mode);
            if (mode > 0)
                GameModeMgr.setMode(mode);

            result = true;
        }

        updateUi();

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            // A host that lacks the interface fails here, at attach time, with a message naming
            // it, rather than later at dismissal.
            callbacks = (GameModeDialogCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement GameModeDialogCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.logCrashMessage(this.getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.dialog_game_mode, container, false);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Callbacks are cleared after the first notification, so a repeated onDismiss cannot
        // notify the host twice.
        if (callbacks != null)
            callbacks.onDialogDismissed();
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        masterUnlocked = UserMgr.isMaxTier();

        // updateUi sets the seek-bar progress, so it runs before setupListeners; the first draw
        // then cannot trigger a selection through the listener.
        updateUi();
        setupListeners();
    }
}
