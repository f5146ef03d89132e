/*
 * Retained headless fragment that runs a one-row database lookup in the background for the last
 * level of the page after the player's current progress. It then reports code 4 and errorCode 0 to
 * the host activity through TaskCallbacks. No data is read from the row: the query runs and its
 * cursor is touched and then closed.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;

public class TF_masterLevelsCache extends TF_ws {
    private DummyTask task;
    private TaskCallbacks callbacks;
    private Context context;
    private int errorCode = 0;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // Throws ClassCastException when the host does not implement TaskCallbacks.
        callbacks = (TaskCallbacks) c;
        context = c;
    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);

        // Retaining the instance keeps the task from being restarted when the activity is
        // recreated.
        setRetainInstance(true);

        task = new DummyTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        context = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // getPagesForCount turns the highest level reached into a page count, and one is added
            // to get the next page. The id is that page number times 35: if the count is 2,
            // levelToCache is 3 and levelId is 105.
            int levelToCache = PageMgr.getPagesForCount(UserMgr.getHighestLevel()) + 1;
            int levelId = levelToCache * 35; // Each page contains 35 levels

            // Query the level only if it is within the total level count
            if(levelId <= PageMgr.getTotalLevels()) {
                DBManager DB = DBManager.getInstance();
                try {
                    // levelId is an int, so only digits are concatenated into the SQL.
                    String query = "SELECT _id FROM tbl1 WHERE _id = " + String.valueOf(levelId);
                    Cursor c = DB.runQuery(query);

                    if(c != null && !c.isClosed()) {
                        // The return value is discarded; the call only touches the cursor before
                        // it is closed.
                        c.isAfterLast();
                        c.close();
                    }

                } catch (Exception e) {
                    // Errors are logged and the task still reports 4.
                    SoodexApp.logException(e);
                }
            }

            return 4;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Called on the main thread; dropped when no host is attached.
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "TFmlc");
        }

        @Override
        protected void onProgressUpdate(Void... values){
            if(callbacks != null)
                callbacks.onTaskProgress();
        }

        @Override
        protected void onCancelled() {
            if(callbacks != null)
                callbacks.onTaskCancelled();
        }
    }
}
