package com.valtetor.sudoku.tasks;

import androidx.fragment.app.Fragment;

public class TF_ws extends Fragment {
    /**
     * Host activities implement this; priClass tags which task fragment reported.
     */
    public interface TaskCallbacks {
        void    onTaskResult(int resultCode, int msgCode, String priClass);
        void    onTaskProgress();
        void    onTaskCancelled();
    }
}
