/*
 * Saves and restores the panel's input method through a StateBundle whose preference keys carry
 * that input method's type name, so each type keeps its own values. Both calls do nothing while
 * the panel has not been initialized and has no input method.
 */
package com.valtetor.sudoku.gui.inputmethod;

import com.valtetor.sudoku.SoodexApp;

/**
 * Keeps the state of the panel's input method (e.g. its selected number) in the preferences, so
 * that it survives leaving the game screen.
 */
public class IMControlPanelStatePersister {

    public void saveState(IMControlPanel controlPanel) {
        InputMethod inputMethod = controlPanel.getInputMethod();
        if (inputMethod != null) {
            inputMethod.saveState(new StateBundle(inputMethod.getTypeName()));
        }
    }

    public void restoreState(IMControlPanel controlPanel) {
        InputMethod inputMethod = controlPanel.getInputMethod();
        if (inputMethod != null) {
            inputMethod.restoreState(new StateBundle(inputMethod.getTypeName()));
        }
    }

    /**
     * The saved values of one input method, under preference keys "sp_im_<type>_<key>".
     */
    public static class StateBundle {
        private final String prefix;

        public StateBundle(String inputMethodName) {
            this.prefix = "sp_im_" + inputMethodName + "_";
        }

        public int getInt(String key, int defaultValue) {
            // Reads and writes go straight to the preferences manager, so a bundle holds nothing
            // but its prefix, and any two bundles for the same type see the same values.
            return SoodexApp.getSpMgr().getInt(prefix + key, defaultValue);
        }

        public void putInt(String key, int value) {
            SoodexApp.getSpMgr().putInt(prefix + key, value);
        }
    }
}
