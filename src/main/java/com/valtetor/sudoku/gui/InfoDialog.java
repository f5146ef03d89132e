/*
 * Builds the app's info screen: share, social page, privacy and terms links, a pre-filled support
 * email, a jump to the more-games dialog and a way to ask for ad consent again. onViewCreated
 * first fills the consent-status section from stored preferences and then wires one click listener
 * per button. Both steps look views up through getView(), so neither can run before the layout
 * exists. Actions leave the dialog as intents. Failures in sharing, the social page, opening URLs
 * and the consent section are caught and passed to SoodexApp.logException.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.UserMgr;

import java.util.Date;

/**
 * Dialog for additional info about the application
 */
public class InfoDialog extends SDX_DialogFragment {

    /**
     * Time in milliseconds of the last accepted share click; the share button ignores clicks
     * within 3000 ms of it.
     */
    private long lastShareTime = 0;

    private void setupListeners() {
        getView().findViewById(R.id.info_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });

        getView().findViewById(R.id.info_btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With a share accepted at 10000 ms, a click at 12000 is ignored and one at
                    // 13001 goes through. The time is recorded before the share is built, so a
                    // share that fails afterwards still blocks the next 3 seconds.
                    if (System.currentTimeMillis() > lastShareTime + 3000) {
                        lastShareTime = System.currentTimeMillis();

                        String currentLocale;
                        // If the saved language can't be read, the tag "na" is used in the link
                        // parameters instead.
                        try {
                            currentLocale = LanguageMgr.getSavedLanguage(getActivity());
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                            currentLocale = "na";
                        }

                        // The locale appears in two of the link's parameters: "share_" plus the
                        // locale, and the source tag plus "_" plus the locale.
                        String appUrl = getString(R.string.MG_googlePlay_URI, SoodexApp.getAppPackageName(), "sdx_" + getString(R.string.MG_source), "share_" + currentLocale, getString(R.string.MG_source) + "_" + currentLocale);
                        SoodexApp.getSoundMgr().playButtonClickSound();

                        String shareSubject = String.format(getString(R.string.SH_subject), getString(R.string.app_name));
                        String shareMessage = String.format(getString(R.string.SH_text), getString(R.string.app_name), appUrl);

                        // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app
                        // that can share text.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.SH_title)));

                        // This reads the language again without the fallback. If it throws here,
                        // the outer catch logs it after the chooser has already started.
                        FirebaseMgr.logEvent(getString(R.string.MG_source) + "_share_" + LanguageMgr.getSavedLanguage(getActivity()), null);
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });

        getView().findViewById(R.id.info_btnFollowUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared outside the try so the fallback can reuse the same intent, keeping its
                // action and NEW_TASK flag, with only the data swapped for the web address.
                Intent openFacebookApp = null;
                try {
                    String facebookUrl = "fb://page/" + getString(R.string.FACEBOOK_PAGE_ID);
                    openFacebookApp = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    openFacebookApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(openFacebookApp);
                } catch (Exception e) {
                    try {
                        openFacebookApp.setData(Uri.parse(getString(R.string.FACEBOOK_URL))); // catches and opens a url to the desired page
                        getActivity().startActivity(openFacebookApp);
                    } catch (Exception e2) {
                        SoodexApp.logException(e2);
                    }
                }
            }
        });

        getView().findViewById(R.id.info_btnPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                openUrl(getString(R.string.URL_PRIVACY));
            }
        });

        getView().findViewById(R.id.info_btnTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                openUrl(getString(R.string.URL_TERMS));
            }
        });

        getView().findViewById(R.id.info_btnContactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();

                String languageCode = "n/a";
                String appId = SoodexApp.getAppId();

                // A failed language lookup is ignored, and the email body reports "n/a".
                try {
                    languageCode = LanguageMgr.getSavedLanguage(getContext());
                } catch (Exception e) {
                }

                // Pads a one-character id to two characters, e.g. "7" becomes "07"; longer ids are
                // unchanged.
                if (appId.length() < 2)
                    appId = "0" + appId;

                String emailSubject = String.format(getString(R.string.IN_subject), appId, SoodexApp.getAppName());
                String emailBody = String.format(getString(R.string.IN_body),
                        appId,
                        SoodexApp.getVersionName(),
                        languageCode,
                        UserMgr.getNickname() != null ? UserMgr.getNickname() : "",
                        Build.MANUFACTURER + " (" + Build.MODEL + ") OS:" + Build.VERSION.SDK_INT,
                        "");
                // Users who have seen the promo get the beta address, and everyone else gets the
                // regular one.
                String emailAddress = UserMgr.isPromoShown() ? getString(R.string.IN_mailToBeta) : getString(R.string.IN_mailTo);

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                // The mailto selector limits the chooser to email apps, while the ACTION_SEND
                // intent carries the address, subject and body.
                emailIntent.setSelector(intent);

                getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.IN_contactUs)));
            }
        });

        getView().findViewById(R.id.info_btnMoreGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the host activity is MainActivity. The new dialog is shown before this
                // one is dismissed.
                SoodexApp.getSoundMgr().playButtonClickSound();
                ((MainActivity) getActivity()).showDialog(new MoreGamesDialog(), "Dlg_MorGam", false, true);
                dismiss();
            }
        });

        getView().findViewById(R.id.info_btnGPDRConsent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // The app's ready flag is cleared before the consent request starts.
                SoodexApp.setReady(false);
                ((MainActivity)getActivity()).requestConsent(true);
                dismiss();
            }
        });
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it; a missing handler or a bad URL is
     * logged rather than thrown.
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Shows the consent section only when a positive consent time is stored under "sp_cg014"; zero
     * or no stored value hides it.
     */
    public void updateGdprStatus() {
        try {
            long gdprTimestamp = 0;
            try {
                gdprTimestamp = SoodexApp.getSpMgr().getLong("sp_cg014", 0);
            } catch (Exception e) {
                // A value that can't be read as a long is removed, which leaves the timestamp at 0
                // and hides the section.
                SoodexApp.getSpMgr().removeKey("sp_cg014");
            }

            if (gdprTimestamp > 0) {
                getView().findViewById(R.id.info_layGPDR).setVisibility(View.VISIBLE);

                // Stored choice 3, which is also the default when nothing is stored, is shown as
                // personalized ads; any other value is shown as non-personalized.
                if (SoodexApp.getSpMgr().getInt("sp_cg015", 3) == 3)
                    ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRStatus)).setText(getString(R.string.GDPR_personalizedAds));
                else
                    ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRStatus)).setText(getString(R.string.GDPR_nonPersonalizedAds));
                
                // The stored value is taken as milliseconds since the epoch and printed with
                // Date.toString in the device's default time zone.
                Date gdprTime = new Date();
                gdprTime.setTime(gdprTimestamp);
                ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRTimestamp)).setText(gdprTime.toString());
            } else {
                getView().findViewById(R.id.info_layGPDR).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    // =============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        SoodexApp.logCrashMessage(this.getClass().getSimpleName());
        return inflater.inflate(R.layout.dialog_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both calls use getView(), which returns the inflated layout only after onCreateView has
        // returned, so they run here.
        updateGdprStatus();
        setupListeners();
    }
}
