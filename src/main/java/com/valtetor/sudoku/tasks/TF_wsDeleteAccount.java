/*
 * Retained headless fragment that calls the delete-account web service in the background and
 * reports the outcome to the host activity through TaskCallbacks under tag css.t_WSDA. Result 600
 * means the server accepted the request and session data was saved; every failure reports 666.
 * errorCode holds the server's code only when the server returned a non-zero one, and otherwise
 * stays 0.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsDeleteAccount extends TF_ws {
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

        // Records the task's class name in the crash log before the work starts.
        SoodexApp.logCrashMessage(getClass().getSimpleName());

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
                return 666;

            WSMgr WSM = new WSMgr();
            WSClass.DeleteAccount webServiceResult;

            // Tells the host, on the main thread, that the call is starting; this happens only
            // after the network and session checks pass.
            publishProgress();

            // Web service call
            try {
                webServiceResult = WSM.deleteAccount();
            } catch (Exception e) {
                SoodexApp.logException(e);
                return 666;
            }

            // Check if the task was canceled
            if(isCancelled())
                return 666;

            if(webServiceResult == null)
                return 666;

            // A non-zero server code is kept in errorCode so the host can tell a server refusal
            // from the other 666 failures.
            if(webServiceResult.errorCode != 0) {
                errorCode = webServiceResult.errorCode;
                return 666;
            }

            // App info is loaded while the schema version is still 0, before session data is saved
            // with the server time.
            if(SoodexApp.getSchemaVersion() == 0)
                SoodexApp.loadAppInfo();

            SoodexApp.saveSessionData(webServiceResult.getServerMillis());

            return 600;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "css.t_WSDA");
        }

        @Override
        protected void onProgressUpdate(Void... values){
            if(callbacks != null)
                callbacks.onTaskProgress();
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task was cancelled.
            if(callbacks != null)
                callbacks.onTaskCancelled();
        }
    }
}
