/*
 * Shows a one-time beta invitation with a single OK button. The promo flag is written in
 * onViewCreated, as soon as the view exists, rather than on OK. The invitation therefore counts as
 * seen even if the user leaves without tapping. shouldShow reads the same flag.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;

/**
 * Invites the user to the beta programme, once. Showing it marks the promo as shown
 * (UserMgr.setPromoShown), which turns on the beta mail button of the main menu and sends the
 * Info dialog's contact mail to the beta address. MainFragment continues its startup dialogs from
 * the dismiss listener.
 */
public class BetaDialog extends SDX_DialogFragment {

    private View dialogView;

    /**
     * True until the invitation has been shown once.
     */
    public static boolean shouldShow() {
        return !UserMgr.isPromoShown();
    }

    private void setupButtons() {
        dialogView.findViewById(R.id.dialogBeta_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Any exception from dismiss is swallowed, so a late tap on OK cannot crash the
                // app.
                try {
                    dismiss();
                } catch (Exception ignore) {
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.logCrashMessage(getClass().getSimpleName());

        // The view is kept in dialogView so that setupButtons, run later from onViewCreated, can
        // find the OK button.
        dialogView = inflater.inflate(R.layout.dialog_beta, container, false);

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored as soon as the invitation is on screen, so it is not shown again.
        UserMgr.setPromoShown(true);

        setupButtons();
    }
}
