/*
 * Language picker. After the listeners are built, each language index below
 * LanguageMgr.languageCount is probed by loading its description string from resources forced to
 * that language's locale, and the language is listed as active or as installable depending on the
 * string returned. Tapping an active row saves that language and asks MainActivity to pop this
 * dialog. Tapping an installable row requests the language through Play Core split install and, on
 * success, saves it and restarts the activity. Whenever the view is destroyed, the
 * language-pending flag is cleared and MainActivity checks for a change.
 */
package com.valtetor.sudoku.gui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;

import java.util.Locale;

public class SetupLanguageDialog extends SDX_DialogFragment {

    /**
     * The inflated layout, kept from onCreateView so the table lookups and the install callbacks
     * can reach views.
     */
    private View rootView;
    /**
     * Built in setupListeners and attached to rows in populateLanguages, so setupListeners has to
     * run first or the rows get null listeners.
     */
    private View.OnClickListener activeLanguageListener, inactiveLanguageListener;
    /**
     * Kept in a field because the asynchronous success callback reads it when it runs, so a second
     * install tap before the first completes changes which language that callback saves.
     */
    private String selectedLanguage; // Language tag being installed

    private void populateLanguages() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        TableLayout tblActiveLanguages = (TableLayout) rootView.findViewById(R.id.setupLang_tblActiveLanguages),
                    tblInactiveLanguages = (TableLayout) rootView.findViewById(R.id.setupLang_tblInactiveLanguages);
        // This colour is applied only to inactive rows, so installable languages look different
        // from active ones.
        int textColor = getResources().getColor(R.color.sdx_text_title_shadow);

        // Determine current language
        String currentLanguage = LanguageMgr.getSavedLanguage(getActivity());

        // Both tables are emptied first, so calling this again rebuilds the lists instead of
        // appending duplicate rows.
        tblActiveLanguages.removeAllViewsInLayout();
        tblInactiveLanguages.removeAllViewsInLayout();

            boolean hasInactive = false;

            for (int i = 0; i < LanguageMgr.languageCount; i++) {
                // Each pass copies the current configuration and changes only its locale, leaving
                // the app's own configuration untouched.
                Configuration configuration = new Configuration(getResources().getConfiguration());
                String lc = LanguageMgr.getLanguageCode(i).toString();
                // Codes longer than two characters are split into language and region. For
                // "pt-BR", characters 0-1 give language "pt" and characters 3-4 give country "BR".
                // A two-letter code becomes a language-only locale.
                if (lc.length() > 2)
                    configuration.locale = new Locale(lc.substring(0, 2), lc.substring(3, 5));
                    else configuration.locale = new Locale(lc);

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // A separate Resources built from the app's assets with that locale resolves
                // SL_languageDescription as that language would, without changing what the rest of
                // the app displays.
                Resources localizedResources = new Resources(getActivity().getAssets(), metrics, configuration);
                String langDescription = localizedResources.getString(R.string.SL_languageDescription);

                TableRow tableRow;
                TextView_Soodex cellView;
                // Language 3 is the reference. Any other language whose description comes back
                // equal to languageNames[3] goes to the inactive table, while index 3 itself is
                // always listed as active.
                if ((i != 3) && langDescription.equals(LanguageMgr.languageNames[3])) { // Not installed: resources resolve to language 3's description
                    // Add inactive language (for install)
                    tableRow = (TableRow) inflater.inflate(R.layout.row_language, tblInactiveLanguages, false);

                    // The tag carries the language code that the install listener reads back.
                    tableRow.setTag(LanguageMgr.getLanguageCode(i));
                    tableRow.setOnClickListener(inactiveLanguageListener);
                    cellView = (TextView_Soodex) tableRow.findViewById(R.id.rowLanguage_tvDescription);
                    // Inactive rows show the name from LanguageMgr.languageNames, since their
                    // probe returned the reference language's description rather than their own.
                    cellView.setText(LanguageMgr.languageNames[i]);
                    cellView.setTextColor(textColor);

                    tblInactiveLanguages.addView(tableRow);
                    hasInactive = true;
                } else {
                    // Add active language
                    tableRow = (TableRow) inflater.inflate(R.layout.row_language, tblActiveLanguages, false);
                    tableRow.setTag(LanguageMgr.getLanguageCode(i));
                    tableRow.setOnClickListener(activeLanguageListener); // Register for click
                    // The highlight test uses equals, so the saved code must match the row's code
                    // in case. The click handler compares ignoring case.
                    if (currentLanguage.equals(LanguageMgr.getLanguageCode(i)))
                        tableRow.setBackgroundResource(R.drawable.btn_frame_lang_selected);
                    cellView = (TextView_Soodex) tableRow.findViewById(R.id.rowLanguage_tvDescription);
                    cellView.setText(langDescription);
                    tblActiveLanguages.addView(tableRow);
                }

                // Center row and cell content
                tableRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // MATCH_PARENT in both directions, together with centred gravity, centres the text
                // within the row.
                cellView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                cellView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            // Hide inactive if every language is active
            if (hasInactive == false) {
                // With no installable language, both section labels are removed from the layout,
                // including the active one, along with the inactive table.
                getView().findViewById(R.id.setupLang_tvActiveLabel).setVisibility(View.GONE);
                getView().findViewById(R.id.setupLang_tvInactiveLabel).setVisibility(View.GONE);
                getView().findViewById(R.id.setupLang_tvInactiveLabelDescription).setVisibility(View.GONE);
                getView().findViewById(R.id.setupLang_tblInactiveLanguages).setVisibility(View.GONE);
            }
    }

    private void setupListeners() {
        // Click Close button
        rootView.findViewById(R.id.setupLang_btnClose).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    dismiss();
                }
            }
        );

        // Rows without a tag are ignored. If the tapped code differs from the saved one, ignoring
        // case, it is saved and MainActivity pops the dialog tagged "css.g_SLD". Tapping the
        // current language only closes the dialog.
        activeLanguageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    if (!LanguageMgr.getSavedLanguage(getActivity()).equalsIgnoreCase(v.getTag().toString())) {
                        LanguageMgr.saveLanguageCode(v.getTag().toString());
                        ((MainActivity) getActivity()).popFragment("css.g_SLD", true);
                    }
                    // Exceptions from dismiss are ignored, so the click handler finishes even if
                    // the dialog can no longer be dismissed.
                    try { dismiss(); }
                    catch (Exception ignored) {}
                }
            }
        };

        inactiveLanguageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();

                // Installs are only requested on API 21 and above. On older devices the tap plays
                // the click sound and nothing more.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    selectedLanguage = view.getTag().toString();

                    SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(getActivity());
                    // Locale.forLanguageTag reads the row's code as a hyphen-separated BCP 47 tag,
                    // and that single language is the whole install request.
                    SplitInstallRequest request = SplitInstallRequest.newBuilder().addLanguage(Locale.forLanguageTag(selectedLanguage)).build();

                    // The installing overlay is shown before the request starts. Only the failure
                    // path hides it again.
                    rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.VISIBLE);

                    splitInstallManager.startInstall(request)
                            .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                @Override
                                public void onSuccess(Integer result) {
                                    // SUCCESS
                                    try {
                                        SoodexApp.logDebug("LANGUAGE", "Installation successful");

                                        // The language is saved and the activity restarted only if
                                        // it is not already the saved one. Any exception on the
                                        // way is logged.
                                        if (!LanguageMgr.getSavedLanguage(getActivity()).equalsIgnoreCase(selectedLanguage)) {
                                            LanguageMgr.saveLanguageCode(selectedLanguage);
                                            ((MainActivity) getActivity()).restartActivity();
                                        }
                                    } catch (Exception ex) {
                                        SoodexApp.logException(ex);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // FAILURE
                                    try {
                                        // On failure the overlay is hidden so the lists can be
                                        // used again, and an update error toast is shown.
                                        rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.GONE);
                                        SoodexApp.logDebug("LANGUAGE", "Installation failure");
                                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_update));
                                    } catch (Exception ex) {
                                        SoodexApp.logException(ex);
                                    }
                                }
                            });
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        // The assignment keeps the inflated view in rootView and returns it in the same step.
        return rootView = inflater.inflate(R.layout.dialog_setup_language, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs however the dialog was closed: the pending flag is cleared before MainActivity
        // checks whether the saved language changed.
        LanguageMgr.setLanguagePending(false);
        ((MainActivity) getActivity()).checkLanguageChange();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are created before the rows that reference them are built.
        setupListeners();
        populateLanguages();
    }

}
