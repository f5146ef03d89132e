/*
 * Shows a full-screen dialog telling the player how a locked theme is unlocked: by reaching a
 * level or by watching a rewarded ad. The theme id and ad status come from the fragment arguments
 * on first start, or from the saved state after recreation. onViewCreated copies them into fields
 * before wiring the buttons and filling the views. setAdStatus pushes later status changes, and on
 * dismissal the host activity learns whether the watch-ad button closed the dialog.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;

public class LockedThemeDialog extends SDX_DialogFragment{

    private LockedThemeDialogCallbacks callbacks;

    public interface LockedThemeDialogCallbacks {
        void onDismissed(boolean adWatched);
    }

    private View dialogView;

    /**
     * Set only by the watch-ad button, so closing the dialog any other way reports false.
     */
    private boolean adWatched = false;

    private int themeId = -1;

    private int adStatus = 0;

    private void setupButtons() {
        dialogView.findViewById(R.id.lockedTheme_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });

        dialogView.findViewById(R.id.lockedTheme_btnWatchAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // Must be set before dismiss(), since onDismiss reports this value.
                adWatched = true;
                dismiss();
            }
        });
    }

    private void updateViews() {
        // Ids 2, 3 and 4 fill the level text with 25, 50 and 75; for example, theme 3 formats
        // LT_unlock_level with 50. Id 6 hides the level row, leaving only the ad route. Any other
        // id leaves the layout as inflated.
        switch (themeId) {
            case 2:
                ((TextView_Soodex)dialogView.findViewById(R.id.lockedTheme_tvLevelNumber)).setText(String.format(getString(R.string.LT_unlock_level), 25));
                break;

            case 3:
                ((TextView_Soodex)dialogView.findViewById(R.id.lockedTheme_tvLevelNumber)).setText(String.format(getString(R.string.LT_unlock_level), 50));
                break;

            case 4:
                ((TextView_Soodex)dialogView.findViewById(R.id.lockedTheme_tvLevelNumber)).setText(String.format(getString(R.string.LT_unlock_level), 75));
                break;

            case 6:
                dialogView.findViewById(R.id.lockedTheme_layUnlockLevel).setVisibility(View.GONE);
                break;

        }

        View btnWatchAd = dialogView.findViewById(R.id.lockedTheme_btnWatchAd);

        TextView_Soodex tvAdStatus = dialogView.findViewById(R.id.lockedTheme_tvAdStatus);

        // 0 and 1: still loading, 2: ready, anything else: no ad available
        switch (adStatus) {
            case 0:
            case 1:
                btnWatchAd.setEnabled(false);
                tvAdStatus.setText(R.string.GO_loadingVideo);
                break;
            case 2:
                btnWatchAd.setEnabled(true);
                tvAdStatus.setText(R.string.AR_yes);
                break;
            // Covers error codes and any unexpected value, so the button is enabled only when the
            // status is exactly 2.
            default:
                btnWatchAd.setEnabled(false);
                tvAdStatus.setText(R.string.errmsg_rewarded_noAds);
                break;
        }
    }

    /**
     * May be called before the view exists. The status is then also stored in the arguments,
     * which onViewCreated reads and applies.
     */
    public void setAdStatus(int status) {
        adStatus = status;
        if (dialogView != null) updateViews();
        else if (getArguments() != null) getArguments().putInt("adStatus", status);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        try{
            // The host context must implement LockedThemeDialogCallbacks; any other host is
            // rejected with a ClassCastException naming the context.
            callbacks = (LockedThemeDialogCallbacks)ctx;
        }
        catch(ClassCastException e){
            throw new ClassCastException(ctx.toString() + " must implement LockedThemeDialogCallbacks");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        SoodexApp.logCrashMessage(getClass().getSimpleName());

        dialogView = inflater.inflate(R.layout.dialog_locked_theme, container, false);

        return dialogView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The base class onDismiss has already run at this point, so a listener set through
        // setOnDismissListener fires before this callback.
        if (callbacks != null) {
            callbacks.onDismissed(adWatched);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onViewCreated, so a restored dialog keeps its level
        // text and watch-ad button state.
        outState.putInt("themeID", themeId);
        outState.putInt("adStatus", adStatus);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a first start the arguments must exist. A missing key reads as 0, which for themeID
        // matches no case in updateViews and for adStatus shows the loading state.
        if (savedInstanceState == null) {
            // Just started
            themeId = getArguments().getInt("themeID");
            adStatus = getArguments().getInt("adStatus");
        }
        else {
            // Restored
            themeId = savedInstanceState.getInt("themeID");
            adStatus = savedInstanceState.getInt("adStatus");
        }

        setupButtons();
        updateViews();
    }
}
