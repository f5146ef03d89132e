package com.valtetor.sudoku.tasks;

import androidx.fragment.app.Fragment;

public class TF_ws extends Fragment {
    /**
     * Host activities implement this; fragmentTag tells which task fragment reported.
     */
    public interface TaskCallbacks {
        void    onTaskResult(int resultCode, int msgCode, String fragmentTag);
        void    onTaskProgress();
        void    onTaskCancelled();
    }
}
