/*
 * Implements a number-first keypad: the user picks a number (or 0 through the clear button) and
 * each tapped cell passed to onCellChanged gets that number as its value or toggles it as a note,
 * depending on the inherited inputMode. createView inflates a layout sized to the board, fills
 * keyViews with one key per number and wires the click handlers. refreshViews repaints the
 * selection highlight, the completed keys, the counts and the notes toggle from selectedNumber,
 * inputMode and the cell counts. attach registers a cell-collection listener that repaints on
 * every change while started. refreshViews reads views that createView assigns, so the view must
 * exist before start, setSelectedNumber or a change callback.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.CellNote;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.managers.TutorialMgr;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IMSingleNumber extends InputMethod {
    // ////////////////
    // Settings:
    private boolean highlightCompleted = true;
    /**
     * When true, each key shows in parentheses how many cells hold its number.
     */
    private boolean showCounts = false;

    // ///////////////
    // State: Selected number
    private int selectedNumber = 1;
    /**
     * Zero means not loaded yet. onCellChanged fills it from GameSetupMgr.getHelpMode() on first use.
     * A value of 1 limits edits to empty or invalid cells.
     */
    private int helpMode = 0;

    private RelativeLayout clearButton;
    /**
     * Raw map from Integer number to its key view, holding entries 1 to maxNumber only; the clear
     * button is kept separately, so lookups cast their results.
     */
    private Map keyViews; // Map<int, LinearLayout>
    /**
     * 0 means not resolved yet; createView resolves it once from inputMode and the board theme at
     * that moment. refreshViews applies it to every key but then overrides it in both branches.
     */
    private int keyBackground = 0;
    /**
     * Board size from createView, also the completion threshold: a number counts as complete once
     * it appears numberCount times, e.g. 9 times on a 9x9 board.
     */
    private int numberCount;
    private RelativeLayout noteSwitch, inputModeSwitch, hintButton;
    private FrameLayout blackLayer;

    /**
     * Holds a lock request made before blackLayer exists; null means none is pending. createView
     * applies it at its end.
     */
    private Boolean pendingBlackLayerVisible;


    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Handle key click
            SoodexApp.getSoundMgr().playButtonClickSound();
            // The tag is the Integer stored by createView, and 0 on the clear button, so tapping
            // the clear button selects the eraser.
            selectedNumber = (int) v.getTag(R.id.TAG_KEY_NUMBER);
            refreshViews();
        }
    };

    private CellCollection.OnChangeListener changeListener = new CellCollection.OnChangeListener() {
        @Override
        public void onChange() {
            // Refresh the view when cell-values change
            if (started) {
                refreshViews();
            }
        }
    };

    private Handler handler = new Handler();

    /**
     * No range check is made; the value is highlighted as given and onCellChanged ignores numbers
     * outside 0 to 9.
     */
    public void setSelectedNumber(int selectedNumber) {
        this.selectedNumber = selectedNumber;
        refreshViews();
    }

    public void setHighlightCompleted(boolean highlightCompleted) {
        this.highlightCompleted = highlightCompleted;
    }

    /**
     * A nonzero value set here stops onCellChanged from loading the mode from GameSetupMgr.
     */
    public void setHelpMode(int helpMode) {
        this.helpMode = helpMode;
    }

    public void setShowCounts(boolean showCounts) {
        this.showCounts = showCounts;

        // Only the number and count texts are updated here; the count view's visibility and the
        // number gravity change on the next refreshViews.
        if (isViewCreated()) {
            Map<Integer, Integer> counts = game.getCells().getValueCounts();

            for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                // Each counted value is looked up as a key, so getValueCounts is expected to
                // return only numbers 1 to numberCount.
                LinearLayout keyBtn = (LinearLayout) keyViews.get(entry.getKey());

                TextView_Soodex tvNumber = (TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvNumber);
                tvNumber.setText(String.valueOf(entry.getKey()));

                if (showCounts) {
                    TextView_Soodex tvCount = (TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvTotal);
                    tvCount.setText("(" + entry.getValue() + ")");
                } else {
                    TextView_Soodex tvCount = (TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvTotal);
                    tvCount.setText("");
                }
            }
        }
    }

    // Protected methods
    @Override
    protected View createView(Context context, int maxNumber) {
        // Inflates with the context field set by attach rather than the parameter.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout;
        numberCount = maxNumber;

        // Sizes 5 and 4 have their own layouts; any other size, 6 to 9 included, uses the 9x9
        // layout and hides the surplus keys below.
        switch (maxNumber) {
            case 5:
                layout = inflater.inflate(R.layout.im_single_number_5x5, null);
                break;
            case 4:
                layout = inflater.inflate(R.layout.im_single_number_4x4, null);
                break;
            default:
                layout = inflater.inflate(R.layout.im_single_number_9x9, null);
                break;
        }

        // Resolved only on the first createView, so a later inputMode change does not alter this
        // value here.
        if (keyBackground == 0) {
            keyBackground = getNumpadBackground();
        }

        keyViews = new HashMap<Integer, LinearLayout>();
        keyViews.put(1, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn1));
        keyViews.put(2, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn2));
        keyViews.put(3, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn3));
        keyViews.put(4, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn4));

        if (maxNumber >= 5) {
            keyViews.put(5, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn5));
        }

        if (maxNumber >= 6) {
            keyViews.put(6, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn6));


        }

        // Trace for the 9x9 layout: size 6 keeps keys 1-6 and hides 7, 8 and 9; size 7 hides 8 and
        // 9; size 8 hides 9; size 9 hides none. The 4x4 and 5x5 layouts need no hiding.
        if (maxNumber >= 7) {
            keyViews.put(7, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn7));
        } else if (maxNumber == 6) {
            layout.findViewById(R.id.imSingleNumber_btn7).setVisibility(View.GONE);
        }

        if (maxNumber >= 8) {
            keyViews.put(8, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn8));
        } else if (maxNumber >= 6) {
            layout.findViewById(R.id.imSingleNumber_btn8).setVisibility(View.GONE);
        }


        if (maxNumber >= 9) {
            keyViews.put(9, (LinearLayout) layout.findViewById(R.id.imSingleNumber_btn9));
        } else if (maxNumber >= 6) {
            layout.findViewById(R.id.imSingleNumber_btn9).setVisibility(View.GONE);
        }

        // The number keys
        for (Integer key : (Set<Integer>) keyViews.keySet()) {
            LinearLayout keyBtn = (LinearLayout) keyViews.get(key);
            // The Integer tag is what the click listener reads and what refreshViews compares
            // against selectedNumber.
            keyBtn.setTag(R.id.TAG_KEY_NUMBER, key);
            keyBtn.setOnClickListener(keyClickListener);
            keyBtn.setBackgroundResource(keyBackground);

            TextView_Soodex tv = (TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvNumber);
            tv.setText(String.valueOf(key));
        }

        // The clear button
        clearButton = (RelativeLayout) layout.findViewById(R.id.imSingleNumber_btnClear);
        // Tag 0 makes onCellChanged clear the cell value in value mode or all notes in notes mode.
        clearButton.setTag(R.id.TAG_KEY_NUMBER, 0);
        clearButton.setOnClickListener(keyClickListener);

        // Note switch
        noteSwitch = (RelativeLayout) layout.findViewById(R.id.switch_num_note);
        noteSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Toggles between 0 and 1 and stores it under the same preference key start()
                // reads, so the mode persists across starts.
                inputMode = inputMode == 0 ? 1 : 0; // Switch input-mode
                SoodexApp.getSpMgr().putInt("sp_im001", inputMode);
                refreshViews();
                // The notes tutorial is requested only when switching into notes mode,
                // isTutorialEnabled returns false for NOTES and callbacks are set.
                if (inputMode == 1 && !TutorialMgr.isTutorialEnabled(TutorialMgr.Tutorial.NOTES) && callbacks != null) {
                    callbacks.showTutorial(TutorialMgr.Tutorial.NOTES);
                }
            }
        });

        // Used only for its description's visibility in refreshViews; no click handler is set
        // here.
        inputModeSwitch = (RelativeLayout) layout.findViewById(R.id.switch_input_mode);

        hintButton = (RelativeLayout) layout.findViewById(R.id.imSingleNumber_btnHint);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null) {
                    callbacks.onHintRequested();
                }
            }
        });

        blackLayer = (FrameLayout) layout.findViewById(R.id.imSingleNumber_layBlack);
        // Setting a click listener makes the overlay clickable, so while visible it consumes taps
        // that would otherwise reach the keys beneath.
        blackLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });

        // Applies a setLocked call made before the view existed; setLocked then clears the pending
        // value.
        if (pendingBlackLayerVisible != null) {
            setLocked(pendingBlackLayerVisible);
        }

        return layout;
    }

    @Override
    protected void attach(Context context, IMControlPanel controlPanel, SudokuGame game, SudokuBoard board) {
        super.attach(context, controlPanel, game, board);

        // Routes every cell-value change to changeListener, which repaints counts and completed
        // keys.
        game.getCells().addOnChangeListener(changeListener);
    }

    @Override
    protected void onStart() {
        // start() has already loaded inputMode before this call, so the notes icon reflects the
        // saved mode.
        refreshViews();
    }

    @Override
    protected void onCellChanged(Cell cell) {
        // Working on a copy lets the toggle-off below use 0 without changing the selected key.
        int num = selectedNumber;
        // The mode is loaded lazily on the first cell change while still 0.
        if (helpMode == 0) {
            helpMode = GameSetupMgr.getHelpMode();
        }

        // A null cell is ignored. When helpMode is 1, a cell holding a valid non-zero value is
        // left unchanged.
        if (cell != null && (helpMode != 1 || cell.getValue() == 0 || !cell.isValid())) {
            switch (inputMode) {
                case 0: // Set value
                    // Handle input
                    if (num < 0 || num > 9) {
                        return;

                        // Check if the key of the number is disabled
                    } else if (num > 0 && !((LinearLayout) keyViews.get(num)).isEnabled()) {
                        // Clear the cell, if it already holds the number
                        if (num == cell.getValue()) {
                            game.setCellValue(cell, 0);
                        }
                    } else {
                        // Tapping a cell that holds the selected number removes it: selected 5 on
                        // a cell holding 5 writes 0.
                        if (num == cell.getValue()) num = 0;
                        game.setCellValue(cell, num);

                        // Highlight wrong values, if set to do so
                        if (game.getGameMode() == 3) {
                            if (game.shouldHighlightWrongVals() && !board.getHighlightWrongVals()) {
                                board.setHighlightWrongVals(true);
                            } else if (!game.shouldHighlightWrongVals() && board.getHighlightWrongVals()) {
                                board.setHighlightWrongVals(false);
                            }
                        }
                    }
                    break;

                case 1:
                    // Set notes
                    if (num == 0) {
                        // In notes mode, the eraser (0) clears all notes of the cell; 1 to 9
                        // toggles that number through toggleNumber and stores the result.
                        game.setCellNote(cell, CellNote.EMPTY);
                    } else if (num > 0 && num <= 9) {
                        CellNote newNotes = cell.getNote().toggleNumber(num);
                        game.setCellNote(cell, newNotes);
                    }
                    break;
            }
        }
    }

    @Override
    protected void restoreState(IMControlPanelStatePersister.StateBundle savedState) {
        // Defaults to 1 when the state has no saved number.
        selectedNumber = savedState.getInt("selectedNumber", 1);

        // A number too large for the board resets to 1, e.g. saved 7 on a 4x4 board; before
        // createView numberCount is 0, so any saved number above 0 resets to 1, while 0 (eraser)
        // is kept.
        if (selectedNumber > numberCount) selectedNumber = 1;

        // refreshViews dereferences the key and switch views, so it runs only once they exist.
        if (isViewCreated()) {
            refreshViews();
        }
    }

    @Override
    protected void saveState(IMControlPanelStatePersister.StateBundle outState) {
        outState.putInt("selectedNumber", selectedNumber);
    }

    private void refreshViews() {
        if (started) {
            // The board highlights the selected number only while started.
            board.setSingleNumberSelected(selectedNumber);
        }

        // Descriptions under the switches and buttons are shown while preference sp17b is true,
        // its default.
        int visibleHintDescription = SoodexApp.getSpMgr().getBoolean("sp17b", true) ? View.VISIBLE : View.GONE;
        inputModeSwitch.findViewById(R.id.switch_input_mode_description).setVisibility(visibleHintDescription);
        noteSwitch.findViewById(R.id.switch_num_note_description).setVisibility(visibleHintDescription);
        clearButton.findViewById(R.id.imSingleNumber_btnClear_description).setVisibility(visibleHintDescription);
        hintButton.findViewById(R.id.imSingleNumber_btnHint_description).setVisibility(visibleHintDescription);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The notes toggle icon and text follow inputMode; values other than 0 or 1 leave them
        // unchanged.
        switch (inputMode) {
            case 0:
                // Notes toggle off
                theme.resolveAttribute(R.attr.im_notes_off, typedValue, true);
                ((ImageView) noteSwitch.findViewById(R.id.switch_num_note_icon)).setImageResource(typedValue.resourceId);

                ((TextView_Soodex) noteSwitch.findViewById(R.id.switch_num_note_description)).setText(R.string.IM_notesOff);
                break;
            case 1:
                // Notes toggle on
                theme.resolveAttribute(R.attr.im_notes_on, typedValue, true);
                ((ImageView) noteSwitch.findViewById(R.id.switch_num_note_icon)).setImageResource(typedValue.resourceId);

                ((TextView_Soodex) noteSwitch.findViewById(R.id.switch_num_note_description)).setText(R.string.IM_notesOn);
                break;
        }

        // Both drawables depend on inputMode and the current theme state, so they are re-resolved
        // on every refresh.
        int numberKeyBackground = getNumberBackground();
        int selectedBackground = getSelectedKeyBackground();

        // First loop to set backgrounds and highlight the current selected number
        for (LinearLayout keyBtn : (Collection<LinearLayout>) keyViews.values()) {
            keyBtn.setBackgroundResource(keyBackground);

            // Compares the Integer tag with the boxed selectedNumber by value.
            if (keyBtn.getTag(R.id.TAG_KEY_NUMBER).equals(selectedNumber)) {
                ((TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvNumber)).setTextColor(context.getResources().getColor(R.color.sdx_text_common_highlighted));
                ((TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvTotal)).setTextColor(context.getResources().getColor(R.color.sdx_text_common_highlighted));

                keyBtn.setBackgroundResource(selectedBackground);
            } else {
                theme.resolveAttribute(R.attr.im_number_textColor, typedValue, true);

                ((TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvNumber)).setTextColor(typedValue.data);
                ((TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvTotal)).setTextColor(typedValue.data);

                keyBtn.setBackgroundResource(numberKeyBackground);
            }
        }

        // The clear button is highlighted when the eraser (0) is selected; otherwise it gets
        // theme-resolved icon and caption colours.
        if (selectedNumber == 0) {
            this.clearButton.setBackgroundResource(selectedBackground);
            ((ImageView) clearButton.findViewById(R.id.imSingleNumber_btnClear_icon)).setImageResource(R.drawable.ic_eraser_highlight);
            ((TextView_Soodex) clearButton.findViewById(R.id.imSingleNumber_btnClear_description)).setTextColor(context.getResources().getColor(R.color.sdx_text_common_highlighted));
        } else {
            this.clearButton.setBackgroundResource(numberKeyBackground);
            theme.resolveAttribute(R.attr.im_erase, typedValue, true);
            ((ImageView) clearButton.findViewById(R.id.imSingleNumber_btnClear_icon)).setImageResource(typedValue.resourceId);
            theme.resolveAttribute(R.attr.im_caption_textColor, typedValue, true);
            ((TextView_Soodex) clearButton.findViewById(R.id.imSingleNumber_btnClear_description)).setTextColor(typedValue.data);
        }

        // Counts are fetched only when a later block needs them; the completed block runs only
        // with highlightCompleted, and the count block checks for null.
        Map<Integer, Integer> counts = (highlightCompleted || showCounts) ? game.getCells().getValueCounts() : null;
        if (highlightCompleted) {
            int completedTextColor = context.getResources().getColor(getCompletedTextColor());
            int completedBackground = getCompletedBackground();

            for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                // Trace: on a 9x9 board a number present in 9 cells is complete; with 8 it keeps
                // the first-pass styling.
                boolean complete = entry.getValue() >= numberCount;

                if (complete) {
                    LinearLayout keyBtn = (LinearLayout) keyViews.get(entry.getKey());

                    // A completed selected key keeps its highlighted text but gets the completed
                    // drawable and status tag 1; other completed keys get the completed colour,
                    // the completed background and status tag 0.
                    if (keyBtn.getTag(R.id.TAG_KEY_NUMBER).equals(selectedNumber)) {
                        keyBtn.setBackgroundResource(R.drawable.btn_single_number_completed);
                        keyBtn.setTag(R.id.TAG_KEY_STATUS, 1);
                    } else {
                        // Mark the number key as completed
                        ((TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvNumber)).setTextColor(completedTextColor);
                        ((TextView_Soodex) keyBtn.findViewById(R.id.keyButton_tvTotal)).setTextColor(completedTextColor);
                        keyBtn.setBackgroundResource(completedBackground);
                        keyBtn.setTag(R.id.TAG_KEY_STATUS, 0);
                    }
                }
            }
        }

        if (counts != null) {
            for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                TextView_Soodex tvCount = (TextView_Soodex) ((LinearLayout) keyViews.get(entry.getKey())).findViewById(R.id.keyButton_tvTotal);
                TextView_Soodex tvNumber = (TextView_Soodex) ((LinearLayout) keyViews.get(entry.getKey())).findViewById(R.id.keyButton_tvNumber);

                // With counts on, the number sits at bottom centre above a visible count such as
                // "(7)"; otherwise the number is centred and the count is hidden.
                if (this.showCounts) {
                    tvNumber.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                    tvCount.setVisibility(View.VISIBLE);
                    tvCount.setText("(" + entry.getValue() + ")");
                } else {
                    tvNumber.setGravity(Gravity.CENTER);
                    tvCount.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setLocked(boolean locked) {
        // Show or hide the blocking layer
        if (blackLayer != null) {
            pendingBlackLayerVisible = null;

            if (locked) {
                blackLayer.setVisibility(View.VISIBLE);
            } else {
                blackLayer.setVisibility(View.GONE);
            }
        } else {
            // No overlay yet, so the request is stored for createView to apply.
            pendingBlackLayerVisible = locked;
        }
    }

    /**
     * Notes mode gets one fixed drawable; value mode picks by the game's board theme, and values
     * outside 0 to 6 fall back to the theme-0 drawable through the default grouped with case 0.
     */
    private int getNumpadBackground() {
        if (inputMode == 1) {
            return R.drawable.btn_numpad_notes;
        } else {
            switch (game.getBoardTheme()) {
                default:
                case 0:
                    return R.drawable.btn_numpad_w00;
                case 1:
                    return R.drawable.btn_numpad_w01;
                case 2:
                    return R.drawable.btn_numpad_w02;
                case 3:
                    return R.drawable.btn_numpad_w03;
                case 4:
                    return R.drawable.btn_numpad_w04;
                case 5:
                    return R.drawable.btn_numpad_w05;
                case 6:
                    return R.drawable.btn_numpad_w06;
            }
        }
    }

    /**
     * Unlike getNumpadBackground, this reads ThemeMgr's theme state, not the game's board theme;
     * in notes mode theme 0 gets the alternate notes drawable.
     */
    private int getNumberBackground() {
        int[] themeState = ThemeMgr.getThemeState();

        if (inputMode == 1) {
            return themeState[1] != 0 ? R.drawable.btn_numpad_notes : R.drawable.btn_numpad_notes_alt;
        } else {
            switch (themeState[1]) {
                default:
                case 0:
                    return R.drawable.btn_single_number_w00;
                case 1:
                    return R.drawable.btn_single_number_w01;
                case 2:
                    return R.drawable.btn_single_number_w02;
                case 3:
                    return R.drawable.btn_single_number_w03;
                case 4:
                    return R.drawable.btn_single_number_w04;
                case 5:
                    return R.drawable.btn_single_number_w05;
                case 6:
                    return R.drawable.btn_single_number_w06;
            }
        }
    }

    /**
     * Background of the highlighted key and of the clear button when the eraser is selected; notes
     * mode uses one drawable for every theme, and unknown theme values fall back to theme 0.
     */
    private int getSelectedKeyBackground() {
        if (inputMode == 1) {
            return R.drawable.btn_single_number_notes;
        } else {
            switch (ThemeMgr.getThemeState()[1]) {
                default:
                case 0:
                    return R.drawable.btn_single_number_selected_w00;
                case 1:
                    return R.drawable.btn_single_number_selected_w01;
                case 2:
                    return R.drawable.btn_single_number_selected_w02;
                case 3:
                    return R.drawable.btn_single_number_selected_w03;
                case 4:
                    return R.drawable.btn_single_number_selected_w04;
                case 5:
                    return R.drawable.btn_single_number_selected_w05;
                case 6:
                    return R.drawable.btn_single_number_selected_w06;
            }
        }
    }
}
