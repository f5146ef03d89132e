/*
 * Shows one tutorial page in a dialog and tells the host activity which tutorial was closed.
 * onAttach takes the host context as the callback. onViewCreated turns the "tutorialKey" argument
 * into a Tutorial and fills the views from resources looked up by name. The title, texts and
 * optional image all come from a prefix built from the tutorial's ordinal. onDismiss reports the
 * tutorial once and then drops the callback.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.TutorialMgr;

import java.util.Locale;

public class TutorialDialog extends SDX_DialogFragment {
    /**
     * Implemented by the host activity; onAttach enforces this by casting the context, and
     * onDismiss passes back the tutorial that was shown.
     */
    public interface TutorialDialog_Callbacks {
        void onTutorialDismissed(TutorialMgr.Tutorial tTutorial);
    }

    // VARIABLES
    private TutorialDialog_Callbacks callbacks;
    /**
     * Set in onViewCreated from the "tutorialKey" argument, whose value must be a valid ordinal or
     * the values() lookup throws; populateViews builds every resource name from it.
     */
    private TutorialMgr.Tutorial tutorial;

    //region *** CYCLE ***
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        View view = inflater.inflate(R.layout.dialog_tutorial, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup views
        setupCloseButton(view);
        // get the tutorial
        tutorial = TutorialMgr.Tutorial.values()[getArguments().getInt("tutorialKey")];
        // Must run after tutorial is set, because every resource name used in populateViews
        // depends on its ordinal.
        populateViews(view);
    }

    @Override
    public void onDismiss(DialogInterface tDialog) {
        super.onDismiss(tDialog);
        // notify the callbacks
        if (callbacks != null) {
            callbacks.onTutorialDismissed(tutorial);
        }
        // Cleared after notifying, so a repeated dismiss does not report the tutorial twice and
        // the dialog stops holding the activity.
        callbacks = null;
    }

    //endregion

    //region *** PRIVATE METHODS ***
    private void setupCloseButton(View tView) {
        tView.findViewById(R.id.dial_tutorial_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });
    }

    private void populateViews(View tView) {
        // The %02d pads the ordinal to two digits, so ordinal 3 gives "TUD_03_" and the texts come
        // from the string resources TUD_03_Title, TUD_03_SubTitle and TUD_03_Description.
        String tStrl = "TUD_" + String.format(Locale.US, "%02d", tutorial.ordinal()) + "_";
        int tResid;

        ((TextView_Soodex) tView.findViewById(R.id.dial_tutorial_tvTitle)).setText(getResources().getIdentifier(tStrl + "Title", "string", SoodexApp.getAppPackageName()));
        ((TextView_Soodex) tView.findViewById(R.id.dial_tutorial_tvSubTitle)).setText(getResources().getIdentifier(tStrl + "SubTitle", "string", SoodexApp.getAppPackageName()));
        ((TextView_Soodex) tView.findViewById(R.id.dial_tutorial_tvDescription)).setText(getResources().getIdentifier(tStrl + "Description", "string", SoodexApp.getAppPackageName()));

        // image by direct drawable name
        String tDrawableStr = getString(getResources().getIdentifier(tStrl + "Drawable", "string", SoodexApp.getAppPackageName()));
        // Each tutorial needs a TUD_nn_Drawable string, which may be empty, because getString on
        // an unknown name (id 0) throws. A non-empty value names a drawable directly, and a 0
        // result falls through to the TUD_nn_Attr string, which must then exist too.
        tResid = 0;
        if (tDrawableStr.length() > 0) {
            tResid = getResources().getIdentifier(tDrawableStr, "drawable", SoodexApp.getAppPackageName());
        }
        // if not found by drawable but by attribute
        if (tResid == 0) {
            tDrawableStr = getString(getResources().getIdentifier(tStrl + "Attr", "string", SoodexApp.getAppPackageName()));
            if (tDrawableStr.length() > 0) {
                TypedValue tTypedValue = new TypedValue();
                // resolveAttribute looks the named attribute up in the current theme, so the image
                // can vary by theme; if it does not resolve, resourceId keeps its default 0 and
                // the image is hidden.
                getContext().getTheme().resolveAttribute(getResources().getIdentifier(tDrawableStr, "attr", SoodexApp.getAppPackageName()), tTypedValue, true);
                tResid = tTypedValue.resourceId;
            }
        }

        // set drawable
        if (tResid != 0) {
            ((ImageView) tView.findViewById(R.id.dial_tutorial_ivBtnExample)).setImageResource(tResid);
            // image background by direct drawable name
            tDrawableStr = getString(getResources().getIdentifier(tStrl + "DrawableBg", "string", SoodexApp.getAppPackageName()));
            // The background uses the same two-step lookup with the DrawableBg and AttrBg names.
            // It is only read when a foreground image was found, and if neither name yields a
            // resource the layout's own background is kept.
            tResid = 0;
            if (tDrawableStr.length() > 0) {
                tResid = getResources().getIdentifier(tDrawableStr, "drawable", SoodexApp.getAppPackageName());
            }
            // if not found by drawable but by attribute
            if (tResid == 0) {
                tDrawableStr = getString(getResources().getIdentifier(tStrl + "AttrBg", "string", SoodexApp.getAppPackageName()));
                if (tDrawableStr.length() > 0) {
                    TypedValue tTypedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(getResources().getIdentifier(tDrawableStr, "attr", SoodexApp.getAppPackageName()), tTypedValue, true);
                    tResid = tTypedValue.resourceId;
                }
            }
            // set drawable
            if (tResid != 0) {
                tView.findViewById(R.id.dial_tutorial_ivBtnExample).setBackgroundResource(tResid);
            }
        } else {
            // no drawable, hide image
            tView.findViewById(R.id.dial_tutorial_ivBtnExample).setVisibility(View.GONE);
        }
    }
    //endregion

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement TutorialDialog_Callbacks; a failed cast is rethrown
            // with a message naming the context.
            callbacks = (TutorialDialog_Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TutorialDialog_Callbacks");
        }
    }
}
