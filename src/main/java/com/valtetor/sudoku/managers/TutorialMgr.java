/*
 * Keeps one on/off flag per Tutorial value in the key-value store returned by
 * SoodexApp.getSpMgr(). A flag with no stored key reads as enabled, so each tutorial counts as on
 * until it is switched off. disableAllTutorials writes false to all five flags, and resetTutorial
 * removes one flag so that it reads as enabled again. clearLegacyTutorials removes five other keys
 * that this class never reads.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

public class TutorialMgr {

    public enum Tutorial {
        GAMEPLAY,
        NUMPAD,
        SINGLE_NUMBER,
        NOTES,
        AUTO_COMPLETE
    };

    /**
     * Returns the stored flag, or true when the key is absent. The key suffixes do not follow enum
     * order (NUMPAD uses 003 and NOTES uses 002), so this switch, disableAllTutorials and
     * resetTutorial must keep the same mapping.
     */
    public static boolean isTutorialEnabled(Tutorial t) {
        switch (t) {
            case GAMEPLAY:
                return SoodexApp.getSpMgr().getBoolean("css.m_TM_001", true);
            case NUMPAD:
                return SoodexApp.getSpMgr().getBoolean("css.m_TM_003", true);
            case SINGLE_NUMBER:
                return SoodexApp.getSpMgr().getBoolean("css.m_TM_004", true);
            case NOTES:
                return SoodexApp.getSpMgr().getBoolean("css.m_TM_002", true);
            case AUTO_COMPLETE:
                return SoodexApp.getSpMgr().getBoolean("css.m_TM_005", true);
            default:
                return false;
        }
    }

    public static void clearLegacyTutorials() {
        SoodexApp.getSpMgr().removeKey("tut_001s");
        SoodexApp.getSpMgr().removeKey("tut_001");
        SoodexApp.getSpMgr().removeKey("tut_002");
        SoodexApp.getSpMgr().removeKey("tut_003");
        SoodexApp.getSpMgr().removeKey("tut_004");
    }

    public static void disableAllTutorials() {
        SoodexApp.getSpMgr().putBoolean("css.m_TM_001", false);
        SoodexApp.getSpMgr().putBoolean("css.m_TM_003", false);
        SoodexApp.getSpMgr().putBoolean("css.m_TM_004", false);
        SoodexApp.getSpMgr().putBoolean("css.m_TM_002", false);
        SoodexApp.getSpMgr().putBoolean("css.m_TM_005", false);
    }

    /**
     * The key is removed rather than set to true, so isTutorialEnabled falls back to its default
     * of true.
     */
    public static void resetTutorial(Tutorial t) {
        switch (t) {
            case GAMEPLAY:
                SoodexApp.getSpMgr().removeKey("css.m_TM_001");
                break;
            case NUMPAD:
                SoodexApp.getSpMgr().removeKey("css.m_TM_003");
                break;
            case SINGLE_NUMBER:
                SoodexApp.getSpMgr().removeKey("css.m_TM_004");
                break;
            case NOTES:
                SoodexApp.getSpMgr().removeKey("css.m_TM_002");
                break;
            case AUTO_COMPLETE:
                SoodexApp.getSpMgr().removeKey("css.m_TM_005");
                break;
            default:
                break;
        }
    }
}
