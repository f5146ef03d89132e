/*
 * Shows one long custom toast with the message text colored by its type, using the activity's
 * shared toast view. The caller fills the activity, type and message fields before posting the
 * runnable. Nothing is shown when the message is null or empty, or when the activity is paused or
 * finishing.
 */
package com.valtetor.sudoku.gui;

import android.widget.Toast;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;

    class ToastRunnable implements Runnable {
        GameSetupActivity activity;
        MainActivity.MsgType msgType;
        String message;

        @Override
        public void run() {
            try {
                if (message == null || message.length() == 0 || activity.paused || activity.isFinishing()) return;

                // The view is inflated once and kept on the activity, so later toasts reuse it.
                if (activity.toastView == null)
                    activity.toastView = activity.getLayoutInflater().inflate(R.layout.toast, null);

                if (activity.toastView == null) return;

                TextView_Soodex tvMsg = (TextView_Soodex) activity.toastView.findViewById(R.id.toast_tvDescription);
                tvMsg.setText(message);

                // ERROR and WARNING get their own colors; NORMAL and any other value use the
                // highlighted text color.
                switch (msgType) {
                    case ERROR:
                        tvMsg.setTextColor(activity.getResources().getColor(R.color.sdx_text_error));
                        break;

                    case WARNING:
                        tvMsg.setTextColor(activity.getResources().getColor(R.color.sdx_text_finalLevel));
                        break;

                    case NORMAL:
                    default:
                        tvMsg.setTextColor(activity.getResources().getColor(R.color.sdx_text_common_highlighted));
                        break;
                }

                Toast toast = new Toast(activity);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(activity.toastView);
                toast.show();
            } catch(Exception e) {
                // Any failure while building or showing the toast is logged and no toast appears.
                SoodexApp.logException(e);
            }
        }
    }
