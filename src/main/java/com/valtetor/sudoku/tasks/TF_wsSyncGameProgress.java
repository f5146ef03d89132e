package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

/**
 * Retained headless fragment that runs one game-progress sync per creation and reports the outcome
 * to the host activity through TF_ws.TaskCallbacks.
 */
public class TF_wsSyncGameProgress extends TF_ws {

    private TF_ws.TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask syncTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TF_ws.TaskCallbacks or this cast throws
        // ClassCastException. Because the fragment is retained, this runs again for each new
        // activity, so results reach the current one.
        callbacks = (TF_ws.TaskCallbacks) activity;
    }

    // This method is called only once when the Fragment is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain the Fragment so that it can survive hostActivity destruction and re-creation
        setRetainInstance(true);
        // Started here because onCreate runs only once for a retained fragment, so a configuration
        // change does not start a second sync.
        syncTask = new DummyTask();
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing is reported to a destroyed activity. Any result that arrives while
        // detached is dropped.
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns 0, meaning nothing was attempted, when offline or when no session has been
            // counted yet.
            if (!SoodexApp.isNetworkConnected() | (UserMgr.getUserId() < 1)) {
                return 0;
            }
            WSMgr wsMgr = new WSMgr();
            // Delivered on the UI thread before the request starts.
            publishProgress();
            WSClass.SyncGameProgress response;
            try {
                response = wsMgr.syncGameProgress();
            } catch (Exception e) {
                SoodexApp.logException(e);
                return -4; //generic exception
            }
            // Cancellation is only checked after the call has returned, so a cancelled sync may
            // still have reached the server.
            if (isCancelled()) {
                return -1;
            }
            // no response or the result could not be parsed
            if (response == null) {
                return -2;
            }
            // Codes 0 and 10 both count as success. Any other server code is kept in errorCode and
            // reported with result -3.
            int responseError = response.errorCode;
            if ((responseError != 0) && (responseError != 10)) {
                // if there was an error in the server, report it
                errorCode = responseError;
                return -3;
            }
            if (SoodexApp.getSchemaVersion() == 0) {
                SoodexApp.loadAppInfo();
            }
            SoodexApp.saveSessionData(response.getServerMillis());
            // 200 marks a completed sync and is distinct from the 0 returned when the sync is
            // skipped.
            return 200;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // if there is a callback interface link, report the result
            if (callbacks != null) {
                // The tag lets a host that runs several tasks tell which one reported.
                callbacks.onTaskResult(result, errorCode, "TFwsSGP");
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // if there is a callback interface link, report the progress
            if (callbacks != null) {
                callbacks.onTaskProgress();
            }
        }

        @Override
        protected void onCancelled() {
            // if there is a callback interface link, report the cancellation
            if (callbacks != null) {
                callbacks.onTaskCancelled();
            }
        }
    }
}
