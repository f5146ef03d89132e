/*
 * Retained headless fragment that prefetches one ad image per game into Glide's cache for the
 * saved language. It runs in the background and reports code 4 to the host through TaskCallbacks.
 * A shared-preferences flag keyed by language records that every image loaded. Download listeners
 * count successes in loadedCount and set that flag when the count reaches the game count. Once the
 * flag is set, later instances refetch only about one run in ten.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtetor.futoshiki.R;
import com.valtetor.library.GamesSoodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.utils.GlideApp;

import java.io.File;
import java.util.Locale;
import java.util.Random;

public class TF_ownAdsCache extends TF_ws {
    private DummyTask task;
    private TaskCallbacks callbacks;
    private Context context;
    private int errorCode = 0;

    /**
     * Counts successful downloads for this fragment's single run. Failures never increment it, so
     * one failed image keeps the flag unset until a later run loads every image.
     */
    private int loadedCount = 0;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        callbacks = (TaskCallbacks) c;
        context = c;
    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);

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
            if(!SoodexApp.isNetworkConnected() | context == null)
                return 4;

            try {
                // The flag key is this prefix plus the saved language, so each language is tracked
                // on its own. With the flag set, nextInt(10) < 9 skips for values 0 to 8, so
                // roughly one run in ten goes on to refetch.
                final String TFOAC_ADS_001 = "TFoac_001";

                // Once all ads were cached for this language, reload them only now and then
                if (SoodexApp.getSpMgr().getBoolean(TFOAC_ADS_001 + LanguageMgr.getSavedLanguage(context), false) && (new Random()).nextInt(10) < 9)
                    return 4;

                String urlFormat = getString(R.string.URL_RESOURCES_IMAGES);
                StringBuilder stringBuilder = new StringBuilder();

                for(int i = 0; i < GamesSoodex.getGameCount(); i++) {
                    // The builder is reused, so it is emptied before each file name is built as
                    // the saved language followed by _ads.png.
                    stringBuilder.delete(0, stringBuilder.length());
                    stringBuilder.append(LanguageMgr.getSavedLanguage(context));
                    stringBuilder.append("_ads.png");

                    // The format takes the game id padded to two digits, so id 7 becomes 07,
                    // followed by the file name. Locale.US keeps those digits ASCII whatever the
                    // device locale.
                    String url = String.format(urlFormat, String.format(Locale.US, "%02d", GamesSoodex.getGameIdAt(i)), stringBuilder.toString());

                    RequestManager requestManager = GlideApp.with(context);
                    // Each game gets its own request and listener; submit does not wait, so the
                    // loop only queues the downloads and returns.
                    requestManager.downloadOnly().addListener(new RequestListener<File>() {
                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            SoodexApp.logDebug("OwnAdsCache", "Success: " + model.toString());

                            // The flag is written only when successes equal getGameCount, which is
                            // read again at callback time.
                            loadedCount++;
                            if(loadedCount == GamesSoodex.getGameCount())
                                SoodexApp.getSpMgr().putBoolean(TFOAC_ADS_001 + LanguageMgr.getSavedLanguage(context), true);

                            // Returning false lets Glide carry on with its usual handling of the
                            // result.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            SoodexApp.logDebug("OwnAdsCache", "Failed: " + model.toString());

                            return false;
                        }
                    }).load(url).submit();
                }
            } catch (Exception e) {
                // An exception stops queuing the remaining games, but requests already submitted
                // carry on.
                SoodexApp.logException(e);
            }

            return 4;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, possibly before the queued downloads finish.
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "TFoac");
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
