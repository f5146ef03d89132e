package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

/**
 * Retained headless fragment that syncs user data. Its lifecycle matches the progress sync, and it
 * reports with the tag "TFwsSU".
 */
public class TF_wsSyncUser extends TF_ws {

    private TF_ws.TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask syncTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (TF_ws.TaskCallbacks) activity;
    }

    // This method is called only once when the Fragment is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain the Fragment so that it can survive hostActivity destruction and re-creation
        setRetainInstance(true);
        syncTask = new DummyTask();
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Sync user only if the device is connected and not yet Pro
            if (!SoodexApp.isNetworkConnected() || SoodexApp.isPro()) {
                // 0 means the sync was skipped, either because the device is offline or because it
                // is already Pro.
                return 0;
            }
            WSMgr wsMgr = new WSMgr();
            publishProgress();
            WSClass.SyncUser response;
            try {
                response = wsMgr.syncUser();
            } catch (Exception e) {
                SoodexApp.logException(e);
                return -4; //generic error
            }
            if (isCancelled()) {
                return -1;
            }
            // no response or the result could not be parsed
            if (response == null) {
                return -2;
            }
            // if there was an error in the server, report it
            int responseError = response.errorCode;
            // Codes 0 and 30 both count as success. Any other server code is stored in errorCode
            // and reported as -3.
            if ((responseError != 0) && (responseError != 30)) {
                errorCode = responseError;
                return -3;
            }
            // Default success code. It is replaced by 2 or 3 only when the server reports a
            // release newer than the schema version.
            int result = 100;
            if (SoodexApp.getSchemaVersion() == 0) {
                SoodexApp.loadAppInfo();
            }
            if (response.headerData.versionCodeRelease > SoodexApp.getSchemaVersion()) {
                // A schema version of 0 or 1, even after loading app info, never produces result 2
                // or 3.
                if (SoodexApp.getSchemaVersion() > 1) {
                    // a newer release exists: remember the new package name if the server sent one
                    if ((response.headerData.newPackageName != null) && (response.headerData.newPackageName.length() > 1)) {
                        // Returns before the session data and Pro status are saved, so result 3
                        // leaves both unchanged.
                        SoodexApp.getSpMgr().putString("sp_np001", response.headerData.newPackageName);
                        return 3;
                    } else {
                        // A null value or one of a single character counts as no new name, and any
                        // stored name is removed.
                        SoodexApp.getSpMgr().removeKey("sp_np001");
                        result = 2;
                    }
                }
            }
            SoodexApp.saveSessionData(response.getServerMillis());
            // Pro is only ever switched on here and never cleared. bodyData may be absent from the
            // response.
            if ((response.bodyData != null) && (response.bodyData.pro == 1)) {
                SoodexApp.setPro(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // if there is a callback interface link, report the result
            if (callbacks != null) {
                callbacks.onTaskResult(result, errorCode, "TFwsSU");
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
