/*
 * Retained headless fragment that posts a stored in-app purchase to the web service and clears it
 * from shared preferences once the server accepts it. savePurchase writes the four purchase fields
 * under fixed keys, and the constructor reads them back, so the data saved before the fragment is
 * created is what gets sent. The host receives 801 on success or 804 on any failure through
 * TaskCallbacks under tag TFwsNP. errorCode is set only by a server error.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsNewPurchase extends TF_ws {
    private DummyTask task;
    private TaskCallbacks callbacks;
    private String purchaseCode, purchaseToken, purchaseSign, purchasePayload;
    private int errorCode = 0;

    /**
     * Loading in the constructor means the fields are filled before onCreate starts the task.
     */
    public TF_wsNewPurchase() {
        // Load saved purchase data if any
        loadSavedPurchase();
    }

    /**
     * Removes the stored keys only; the fields of this instance keep their values.
     */
    private void clearSavedPurchase() {
        SoodexApp.getSpMgr().removeKey("TFwsNP001");
        SoodexApp.getSpMgr().removeKey("TFwsNP002");
        SoodexApp.getSpMgr().removeKey("TFwsNP003");
        SoodexApp.getSpMgr().removeKey("TFwsNP004");
    }

    private void loadSavedPurchase() {
        purchaseCode = SoodexApp.getSpMgr().getString("TFwsNP001", null);
        purchaseToken = SoodexApp.getSpMgr().getString("TFwsNP002", null);
        // Sign and payload default to empty strings, while code and token default to null, so only
        // code and token decide hasPurchaseData.
        purchaseSign = SoodexApp.getSpMgr().getString("TFwsNP003", "");
        purchasePayload = SoodexApp.getSpMgr().getString("TFwsNP004", "");
    }

    /**
     * Static, so a caller can store a purchase without an instance; the next fragment's
     * constructor picks it up.
     */
    public static void savePurchase(String code, String token, String sign, String payload) {
        SoodexApp.getSpMgr().putString("TFwsNP001", code);
        SoodexApp.getSpMgr().putString("TFwsNP002", token);
        SoodexApp.getSpMgr().putString("TFwsNP003", sign);
        SoodexApp.getSpMgr().putString("TFwsNP004", payload);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // Throws ClassCastException when the host does not implement TaskCallbacks.
        callbacks = (TaskCallbacks) c;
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
    }

    /**
     * True only when both code and token were found in preferences.
     */
    public boolean hasPurchaseData() {
        return !(purchaseCode == null | purchaseToken == null);
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Validate connection and purchase data
            if(!SoodexApp.isNetworkConnected() | !hasPurchaseData())
                return 804;

            WSMgr WSM = new WSMgr();
            WSClass.NewPurchase webServiceResult;

            // Publish progress
            publishProgress();

            // Web service call
            try {
                webServiceResult = WSM.newPurchase(purchaseCode, purchaseToken, purchaseSign, purchasePayload);
            } catch (Exception e) {
                SoodexApp.logException(e);
                return 804;
            }

            // Check if the task was canceled
            if(isCancelled())
                return 804;

            if(webServiceResult == null)
                return 804;

            // Every failure path leaves the stored purchase in place, so a later fragment sends it
            // again.
            if(webServiceResult.errorCode != 0) {
                errorCode = webServiceResult.errorCode;
                return 804;
            }

            // Reached only after a zero server code; session data is saved before the stored
            // purchase is removed.
            SoodexApp.saveSessionData(webServiceResult.getServerMillis());

            // Clear cached data, since it was posted successfully
            clearSavedPurchase();

            return 801;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(callbacks != null)
                callbacks.onTaskResult(result, errorCode, "TFwsNP");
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
