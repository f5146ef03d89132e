package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.view.View;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.ThemeMgr;

/**
 * Abstract input method used by the {@link IMControlPanel}.
 * <br><br>
 * For example {@link IMSingleNumber}: a number is selected first and tapping a cell
 * fills it with the selected number.
 */
public abstract class InputMethod {

    /**
     * The context
     */
    protected Context context;
    /**
     * Indicates whether the current input-method is enabled.
     * {@code true}, this input method is enabled, otherwise {@code false}.
     */
    private boolean enabled = true;
    /**
     * The game-board
     */
    protected SudokuBoard board;
    /**
     * The game this item attached to.
     */
    protected SudokuGame game;
    /**
     * The {@link View} representing this input method.
     */
    protected View view;
    /**
     * The {@link IMControlPanel} which controls this input method.
     */
    protected IMControlPanel controlPanel;
    /**
     * {@code true} if the input-method is started, otherwise {@code false}.
     */
    protected boolean started = false;
    /**
     * The input-method Mode:
     * <ul>
     *     <li>0: set values. Default input mode.</li>
     *     <li>1: set notes.</li>
     * </ul>
     */
    protected int inputMode = 0;
    /**
     * The callbacks listener.
     */
    protected IMControlPanel.IMControlPanel_Callbacks callbacks;
    /**
     * The simple class name of the current {@link InputMethod} type.
     */
    private String simpleName;

    /**
     * Start the input method. Marks it as started, loads the saved input mode
     * and invokes {@link #onStart()}.
     */
    public void start() {
        // Set before onStart so subclass refreshes already see the method as started.
        started = true;

        // Preferences are read just below, so they are initialised here if nothing has done so
        // yet.
        if (SoodexApp.getSpMgr() == null) {
            SoodexApp.initSpMgr(context);
        }

        // Load inputMode in a safe way. If the stored value cannot be read as a number it is removed and inputMode reset to 0
        try {
            // If the stored value is not a number, the key is removed and the mode resets to 0.
            // Any other exception is only printed, and inputMode keeps its previous value.
            inputMode = SoodexApp.getSpMgr().getInt("sp_im001", 0);
        } catch (NumberFormatException e1) {
            // The stored value is not a valid number, so we'll reset inputMode
            SoodexApp.getSpMgr().removeKey("sp_im001");
            inputMode = 0;
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Invoke onStart to notify subclasses
        onStart();
    }

    /**
     * Stop the input method.
     */
    public void stop() {
        started = false;

        onStop();
    }

    /**
     * Return the text color of the completed input appropriate.
     * Based on the selected theme.
     *
     * @return int representing the color resource.
     */
    protected int getCompletedTextColor() {
        // Theme 6 uses the dark completed text color. All other themes share the default one.
        int theme = ThemeMgr.getThemeState()[1];

        if (theme != 6) {
            return R.color.im_number_button_completed_text;
        } else {
            return R.color.im_number_button_completed_text_dark;
        }
    }

    /**
     * Get the hosted {@link android.view.View} that represents the input method.
     * Once this view is created, {@link #onViewCreated(View)} is invoked.
     *
     * @return the created {@link View} representing this {@link InputMethod}.
     */
    public View getView() {
        // Created once, lazily. It stays null until a board with cells is attached, so callers can
        // get null.
        if (view == null && board != null && board.getCells() != null) {
            // The board's cell-collection size decides which key layout a subclass builds.
            view = this.createView(context, board.getCells().getSize());

            // Runs only on the call that created the view, never on later calls.
            this.onViewCreated(view);
        }
        return view;
    }

    /**
     * Create a view widget for the board's size.
     * @param context the context
     * @param maxNumber the size of the board's cell collection.
     * @return {@link View} representing this {@link InputMethod}.
     */
    protected abstract View createView(Context context, int maxNumber);

    /**
     * Return the background drawable of a completed number key, based on the selected theme.
     *
     * @return int representing the drawable resource.
     */
    protected int getCompletedBackground() {
        int theme = ThemeMgr.getThemeState()[1];

        // Themes 0 and 6 have their own completed drawable; every other theme shares one.
        switch (theme) {
            case 0:
                return R.drawable.btn_numpad_w00_completed;
            case 6:
                return R.drawable.btn_numpad_w06_completed;

            default:
                return R.drawable.btn_numpad_completed;
        }
    }

    /**
     * Invoked after the view of this input method has been created.
     *
     * @param newView newly created {@link View}.
     */
    protected void onViewCreated(View newView) {
        // Override this method to assign behaviour for your input method.
    }

    /**
     * Method that is invoked when {@link #start()} is called.
     * This method is called regardless of {@link #isViewCreated()} is {@code true} or not.
     */
    protected void onStart() {
        // Override this method to implement your own onStart behavior.
    }

    /**
     * Method that is called when {@link #stop()} is called.
     */
    protected void onStop() {
    }

    /**
     * Attach the input method and initialize the required properties
     * for this {@link InputMethod}.
     *
     * @param context - the context
     * @param controlPanel - the controlling {@link IMControlPanel}
     * @param currentGame - the current {@link SudokuGame}
     * @param gameBoard - the current {@link SudokuBoard}
     */
    protected void attach(Context context, IMControlPanel controlPanel, SudokuGame currentGame, SudokuBoard gameBoard) {
        this.context = context;
        this.controlPanel = controlPanel;
        this.game = currentGame;
        this.board = gameBoard;
        // Cached here, so getTypeName returns null until attach has run.
        this.simpleName = getClass().getSimpleName();
    }

    /**
     * Called with a selected cell.
     *
     * @param cell - the selected {@link Cell}.
     */
    protected void onCellSelected(Cell cell) {
        // Override this method to implement your own logic.
    }

    /**
     * Applies the input method's input to the given cell.
     *
     * @param cell - the cell.
     */
    protected void onCellChanged(Cell cell) {
        // Override this method to implement your own logic.
    }

    /**
     * Refresh this {@link InputMethod}. The default implementation invokes {@link #onReset()}.
     */
    public void refresh() {
        onReset();
    }

    /**
     * Invoked by {@link #refresh()}.
     */
    protected void onReset() {
    }

    /**
     * Save the current state.
     *
     * @param outState - the state to write to.
     */
    protected void saveState(IMControlPanelStatePersister.StateBundle outState)
    {
        // Override this method to save required state properties.
    }

    /**
     * Restore the previously saved state.
     *
     * @param savedState - the saved state to apply to the state properties.
     */
    protected void restoreState(IMControlPanelStatePersister.StateBundle savedState)
    {
        // Override this method to restore required state properties.
    }

    /**
     * Locks or unlocks the {@link #controlPanel}.
     *
     * @param locked - {@code true} to lock, otherwise {@code false}.
     */
    public void setLocked(boolean locked){
        // Requires attach to have set controlPanel.
        controlPanel.setLocked(locked);
    }

    /**
     * Enable or disable this input method. When disabled, the {@link #controlPanel} is notified.
     *
     * @param enabled - {@code true} to enable this input method, otherwise {@code false}.
     */
    public void setEnabled(boolean enabled) {
        // Only disabling notifies the control panel. Enabling just sets the flag.
        this.enabled = enabled;

        if (!enabled){
            controlPanel.onInputMethodDisabled();
        }
    }

    /**
     * Callbacks setter.
     * @param callbacks the implemented callbacks listener.
     */
    protected void setCallbacks(IMControlPanel.IMControlPanel_Callbacks callbacks){
        this.callbacks = callbacks;
    }

    /**
     * Return the simple class name of this input method.
     * @return {@link String} representing the class name of this {@link InputMethod} type.
     */
    protected String getTypeName(){
        return this.simpleName;
    }

    /**
     * Returns {@code true} if this {@link InputMethod} is enabled, otherwise {@code false}.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns {@code true} if this {@link InputMethod}'s view is created, otherwise {@code false}.
     */
    public boolean isViewCreated(){
        return view != null;
    }
}
