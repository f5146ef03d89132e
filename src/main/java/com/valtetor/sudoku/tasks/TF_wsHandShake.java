/*
 * Retained headless fragment that syncs the user with the web service in the background and
 * reports a result code to the host through TaskCallbacks under tag TFwsHS. It returns 0 when
 * offline or pro, -4 on an exception, -1 if cancelled, -2 on a null reply and -3 on a server
 * error. When the server reports a newer release it returns 3 or 2, and otherwise 500.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsHandShake extends TF_ws {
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
            // Validate connection
            if(!SoodexApp.isNetworkConnected() || SoodexApp.isPro())
                return 0;

            WSMgr WSM = new WSMgr();
            WSClass.SyncUser webServiceResult;

            // Signals the host, on the main thread, after the offline and pro checks pass.
            publishProgress();

            // Web service call
            try {
                webServiceResult = WSM.syncUser(true);
            } catch (Exception e) {
                SoodexApp.logException(e);
                return -4;
            }

            // Check if the task was canceled
            if(isCancelled())
                return -1;

            if(webServiceResult == null)
                return -2;

            // Server codes 0 and 30 both count as success; any other code is kept in errorCode for
            // the host.
            if(webServiceResult.errorCode != 0 & webServiceResult.errorCode != 30) {
                errorCode = webServiceResult.errorCode;
                return -3;
            }

            if(SoodexApp.getSchemaVersion() == 0)
                SoodexApp.loadAppInfo();

            // Check for a newer release and a new package name
            int ret = 500;
            // A newer release counts only once the local schema version is above 1. For example,
            // release 12 against schema 10 qualifies, while a schema of 0 or 1 never does.
            if(webServiceResult.headerData.versionCodeRelease > SoodexApp.getSchemaVersion() && SoodexApp.getSchemaVersion() > 1) {
                if(webServiceResult.headerData.newPackageName != null && webServiceResult.headerData.newPackageName.length() > 1) {
                    // A new package name of two or more characters is stored under sp_np001 and
                    // returns 3 at once, so session data is not saved on this path.
                    SoodexApp.getSpMgr().putString("sp_np001", webServiceResult.headerData.newPackageName);
                    return 3;
                } else {
                    // Without a usable name, any stored name is removed and the task goes on to
                    // save session data, then returns 2.
                    SoodexApp.getSpMgr().removeKey("sp_np001");
                    ret = 2;
                }
            }

            SoodexApp.saveSessionData(webServiceResult.getServerMillis());

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread; ignored when no activity is attached.
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "TFwsHS");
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
