/*
 * Asks whether ads may be personalised and stores the answer. Each button passes its code to
 * storeChoice and then closes the dialog. The time and the choice are written before the Facebook
 * SDK is told, so the stored choice stands even when the SDK call throws.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;

/**
 * The app's own consent dialog. MainActivity.requestConsent shows it when the UMP form is not
 * required, Remote Config enables it and no consent time is stored. Either button stores the time
 * of the choice in "sp_cg014" and the choice in "sp_cg015": 3 personalised ads, 2 non-personalised.
 * MainActivity and InfoDialog read these keys, and initAds passes the choice to the ad networks
 * (2 sends an opt-out). Closing without a choice stores nothing, so the dialog comes again.
 */
public class ConsentDialog extends SDX_DialogFragment {

    private View dialogView;

    /**
     * Stores the choice and applies it to Facebook as MainActivity does for a stored choice.
     */
    private void storeChoice(int adConfiguration) {
        SoodexApp.getSpMgr().putLong("sp_cg014", System.currentTimeMillis());
        SoodexApp.getSpMgr().putInt("sp_cg015", adConfiguration);

        SoodexApp.setReady(true);
        try {
            // Both Facebook switches are on only for 3 (personalised), and 2 turns them off. A
            // failure here is logged, and the stored choice is kept.
            FacebookSdk.setAutoLogAppEventsEnabled(adConfiguration == 3);
            FacebookSdk.setAdvertiserIDCollectionEnabled(adConfiguration == 3);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    private void setupButtons() {
        // The two buttons differ only in the code they store: 3 here, 2 below.
        dialogView.findViewById(R.id.dialogConsent_btnPersonalized).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                storeChoice(3);
                // Errors from dismiss are ignored, since the choice has already been stored.
                try {
                    dismiss();
                } catch (Exception ignore) {
                }
            }
        });

        dialogView.findViewById(R.id.dialogConsent_btnNonPersonalized).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                storeChoice(2);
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

        dialogView = inflater.inflate(R.layout.dialog_consent, container, false);

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buttons are wired here, once the inflated view is held in dialogView.
        setupButtons();
    }
}
