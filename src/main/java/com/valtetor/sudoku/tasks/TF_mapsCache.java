/*
 * Retained headless fragment that, once created, starts a background task to prefetch the map
 * images for the saved page and the page after it into Glide's cache. Results go to the host
 * activity through TaskCallbacks, which onAttach takes from the context and onDetach clears, so a
 * result that arrives while no activity is attached is dropped. The task always reports result
 * code 4 with errorCode 0, whether or not anything was fetched.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bumptech.glide.RequestManager;
import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.utils.GlideApp;

public class TF_mapsCache extends TF_ws {
    private DummyTask task;
    private TaskCallbacks callbacks;
    private Context context;
    private int errorCode = 0;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // Throws ClassCastException if the host does not implement TaskCallbacks; the context is
        // kept as well because Glide needs it in the background.
        callbacks = (TaskCallbacks) c;
        context = c;
    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);

        // Retaining the instance keeps the fragment across configuration changes, so onCreate, and
        // with it the task, runs once per fragment while onAttach rebinds each new activity.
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
            // Without a network or an attached context nothing is fetched, but the host still gets
            // the same code 4.
            if(!SoodexApp.isNetworkConnected() | context == null)
                return 4;

            int curPage = PageMgr.getSavedPage();

            // Precache the current and next page maps
            if(curPage > 1) {
                try {
                    // The resources URL is a format string whose placeholder takes the map name.
                    // For a saved page of 3, this fetches the map of page 3 and then, if 4 is
                    // within getPageCount, page 4 as well; a saved page of 1 or below fetches
                    // nothing.
                    String urlMap = String.format(FirebaseMgr.resolveUrl(getString(R.string.URL_RESOURCES_MAPS)), PageMgr.getMapName(curPage));

                    RequestManager requestManager = GlideApp.with(context);
                    // submit starts the download without waiting on the returned future, so
                    // downloads may still be running when doInBackground returns.
                    requestManager.downloadOnly().load(urlMap).submit();

                    curPage++;
                    if(curPage <= PageMgr.getPageCount()) {
                        urlMap = String.format(FirebaseMgr.resolveUrl(getString(R.string.URL_RESOURCES_MAPS)), PageMgr.getMapName(curPage));
                        // Next page map
                        requestManager.downloadOnly().load(urlMap).submit();
                    }
                } catch (Exception e) {
                    // Any failure, including one while building the second URL, is only logged;
                    // the first download may already be under way.
                    SoodexApp.logException(e);
                }
            }

            return 4;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread; a null callbacks means the host is detached and the result
            // is lost.
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "TFmc");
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
