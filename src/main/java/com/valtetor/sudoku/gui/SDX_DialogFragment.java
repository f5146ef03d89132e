/*
 * Base class for the app's dialogs that turns each one into a full-screen, untitled, transparent
 * window with an entry animation. setupDialog marks the window not focusable before it appears.
 * Both show overloads then run the pending transaction, copy the activity's system UI visibility
 * onto the dialog and make it focusable again. Subclasses can register one dismiss listener, and
 * their views under sdxDialog_rootView are recycled when the view is destroyed.
 */
package com.valtetor.sudoku.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.managers.LanguageMgr;

public abstract class SDX_DialogFragment extends DialogFragment {

    // region vars

    onDismiss_Listener dismissListener;

    // endregion vars

    // region callback interfaces

    public interface onDismiss_Listener {
        void onDismissed();
    }

    // endregion callback interfaces

    // region overrides

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Failures are ignored, such as a subclass layout without sdxDialog_rootView.
        try {
            SoodexTools.recycleView(getView().findViewById(R.id.sdxDialog_rootView));
        }
        catch (Exception e) {}

        System.gc();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only one listener is kept; a later setOnDismissListener call replaces the earlier one.
        if (dismissListener != null) dismissListener.onDismissed();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Runs on every start, so the window fills the screen in both directions again
            // whenever the fragment returns to the foreground.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        LanguageMgr.applyLocale(getActivity());

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Title removal has to be requested before the dialog's content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setWindowAnimations(R.style.anim_dialogIn);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        adjustWindowAfterShow(manager);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // This overload receives no manager, so the fragment's own manager runs the pending
        // transaction.
        adjustWindowAfterShow(getFragmentManager());
        return result;
    }

    // endregion overrides

    // region methods

    // Copies the activity's system UI visibility to the dialog and makes it focusable again
    private void adjustWindowAfterShow(FragmentManager manager) {
        // Runs the show transaction immediately, so getDialog() and its window exist for the lines
        // below.
        manager.executePendingTransactions();
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // endregion methods

    // region public methods

    public void setOnDismissListener(onDismiss_Listener listener) {
        dismissListener = listener;
    }

    // endregion public methods
}
