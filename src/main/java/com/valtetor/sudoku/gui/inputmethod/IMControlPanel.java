/*
 * Sits between the game board and a single input method. initialize builds the input method, binds
 * it to the game and board, routes the board's tap and selection callbacks to it, and places its
 * view inside this layout. Both routes read the lock flag and the input method's enabled state at
 * the moment of each event, so setLocked and enabling or disabling take effect without registering
 * again. getInputMethod returns nothing until initialize has run.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.TutorialMgr;

/**
 * Hosts the input method of the game screen: it attaches an {@link IMSingleNumber} to the game
 * and its board, shows its view and passes the board's cell taps and selections to it.
 */
public class IMControlPanel extends LinearLayout {

    /**
     * Requests from the input method to the screen that hosts the panel.
     */
    public interface IMControlPanel_Callbacks {
        void showTutorial(TutorialMgr.Tutorial tutorial);

        void onHintRequested();
    }

    /**
     * Null until initialize runs; each call to initialize replaces it with a fresh instance.
     */
    private IMSingleNumber inputMethod;
    /**
     * While locked, board taps and selections do not reach the input method.
     */
    private boolean locked = false;

    public IMControlPanel(Context context) {
        super(context);
    }

    public IMControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Attaches the input method to the game and board and shows its view. The board must already
     * have the game (SudokuBoard.setGame), since the view is built for the board's size; start the
     * input method (getInputMethod().start()) afterwards.
     */
    public void initialize(SudokuBoard board, SudokuGame game, IMControlPanel_Callbacks callbacks) {
        inputMethod = new IMSingleNumber();
        inputMethod.attach(getContext(), this, game, board);
        inputMethod.setCallbacks(callbacks);

        board.setOnCellTappedListener(new SudokuBoard.OnCellTappedListener() {
            @Override
            public void onCellTapped(Cell cell) {
                // A tap goes to onCellChanged and a selection to onCellSelected; both are dropped
                // while locked or disabled.
                if (!locked && inputMethod.isEnabled()) {
                    inputMethod.onCellChanged(cell);
                }
            }
        });
        board.setOnCellSelectedListener(new SudokuBoard.OnCellSelectedListener() {
            @Override
            public void onCellSelected(Cell cell) {
                if (!locked && inputMethod.isEnabled()) {
                    inputMethod.onCellSelected(cell);
                }
            }
        });

        // Clears any view left by an earlier initialize so views do not pile up; nothing is added
        // when the input method has no view.
        removeAllViews();
        View view = inputMethod.getView();
        if (view != null) {
            addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public IMSingleNumber getInputMethod() {
        return inputMethod;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Called when the input method is disabled: it is stopped, and board taps no longer reach
     * it until it is enabled and started again.
     */
    public void onInputMethodDisabled() {
        // The null check covers a call before initialize, and the started check keeps stop from
        // running on an input method that was never started or is already stopped.
        if (inputMethod != null && inputMethod.started) {
            inputMethod.stop();
        }
    }
}
