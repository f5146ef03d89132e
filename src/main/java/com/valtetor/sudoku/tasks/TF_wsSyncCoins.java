/*
 * Retained headless fragment that syncs the user's coins with the web service in the background
 * and reports to the host through TaskCallbacks under tag TFwsSC. It returns 0 when offline or
 * with no user id above 0, -4 on an exception, -1 if cancelled, -2 on a null reply and -3 on a
 * non-zero server code. It returns 300 once session data has been saved.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsSyncCoins extends TF_ws {
    private DummyTask task;
    private TaskCallbacks callbacks;
    private int errorCode = 0;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // Throws ClassCastException when the activity does not implement TaskCallbacks.
        callbacks = (TaskCallbacks) a;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        task = new DummyTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Validate connection and session
            if(!SoodexApp.isNetworkConnected() | UserMgr.getUserId() <= 0)
                return 0;

            WSMgr WSM = new WSMgr();
            WSClass.SyncCoins webServiceResult;

            // Publish progress
            publishProgress();

            // Web service call
            try {
                // Any exception from the call is logged and turned into -4 rather than rethrown.
                webServiceResult = WSM.syncCoins();
            } catch (Exception e) {
                SoodexApp.logException(e);
                return -4;
            }

            // Check if the task was canceled
            if(isCancelled())
                return -1;

            if(webServiceResult == null)
                return -2;

            // The server's code reaches the host as the msgCode argument of onTaskResult.
            if(webServiceResult.errorCode != 0) {
                errorCode = webServiceResult.errorCode;
                return -3;
            }

            // App info is loaded while the schema version is still 0, before session data is saved
            // with the server time.
            if(SoodexApp.getSchemaVersion() == 0)
                SoodexApp.loadAppInfo();

            SoodexApp.saveSessionData(webServiceResult.getServerMillis());

            return 300;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "TFwsSC");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Fires once, after the checks pass and before the web service call.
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
