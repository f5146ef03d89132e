/*
 * Settings dialog. Once its layout is inflated it records the hosting activity, fills labels,
 * toggles and button states from the app's sound, user and preference managers, and only then
 * attaches the click handlers. Every handler in setupButtons plays a click sound and then either
 * changes app state through a static manager or MainActivity, or dismisses this dialog before
 * asking MainActivity to show a follow-up dialog under a fixed tag. refreshViews,
 * updateAccountState and updateResyncState are public and can be called again when sign-in or sync
 * state changes outside the dialog. updateAccountState also runs on every resume.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;

public class SetupGameDialog extends SDX_DialogFragment {

    /**
     * Set to the activity in onViewCreated and used as the launch context for the tutorial intent,
     * so it is null until the view exists.
     */
    private Context context;
    public boolean enabled = true;
    private boolean updating = false; // Guards against re-entrant refresh of the views

    /**
     * Must run after the layout is inflated, because every lookup goes through getView().
     * onViewCreated calls it after refreshViews, so handlers are attached to views that already
     * show the current state.
     */
    private void setupButtons() {
            getView().findViewById(R.id.setupGame_btnClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                // The close button works in two steps. If the options panel is hidden it is shown
                // again, and only a press while it is visible dismisses the dialog.
                if (getView().findViewById(R.id.setupGame_LayOptions).getVisibility() == View.VISIBLE) dismiss();
                else getView().findViewById(R.id.setupGame_LayOptions).setVisibility(View.VISIBLE);
                }
            });
            ((ToggleButton) getView().findViewById(R.id.setupGame_btnForceMute)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        // The toggle's own checked state is not read here. The mute state is
                        // flipped in the sound manager, and refreshViews later sets the toggle
                        // from isMuted().
                        SoodexApp.getSoundMgr().toggleMute();
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnResetTutorials).setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      SoodexApp.getSoundMgr().playButtonClickSound();
                      // Tutorials are disabled before TutorialActivity starts. NO_HISTORY keeps
                      // that activity out of the back stack once it is left, and CLEAR_TOP closes
                      // any activities above an existing instance instead of stacking a new one.
                      TutorialMgr.disableAllTutorials();
                      Intent i = new Intent(context, TutorialActivity.class);
                      i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivity(i);
                      dismiss();
                  }
                }
            );
            getView().findViewById(R.id.setupGame_btnLanguage).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        // This dialog is dismissed first, then MainActivity shows the language
                        // dialog under the tag "css.g_SLD", the same tag SetupLanguageDialog later
                        // passes to popFragment.
                        dismiss();
                        ((MainActivity) getActivity()).showDialog(new SetupLanguageDialog(), "css.g_SLD", false, true);
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnInfo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        dismiss();
                        ((MainActivity) getActivity()).showDialog(new InfoDialog(), "css.g_ID", false, true);
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnSignIn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-in and sign-out only forward the request to MainActivity. The
                        // buttons and labels here change when updateAccountState runs, for example
                        // on the next resume.
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        ((MainActivity) getActivity()).setSignInEnabled(true);
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnSignOut).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        ((MainActivity) getActivity()).setSignInEnabled(false);
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnManageSubscriptions).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        // The address comes from string resources and goes through openUrl, which
                        // logs rather than throws if nothing can open it.
                        openUrl(getString(R.string.URL_GOOGLE_SUBSCRIPTIONS));
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnDeleteAccount).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        dismiss();
                        ((MainActivity) getActivity()).showDialog(new DeleteAccountDialog(), "css.g_DAD", false, true);
                    }
                }
            );
            getView().findViewById(R.id.setupGame_btnResync).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();

                        // Ad counters are cleared on every press, even when the resync is then
                        // refused for lack of network or of a signed-in account.
                        AdsMgr.clearCounters();
                        if (SoodexApp.isNetworkConnected()) {
                            if (SoodexApp.getSignInAccount() != null) {
                                // Disabling the button blocks repeated presses while the sync
                                // runs. updateResyncState is what enables it again and reloads the
                                // timestamp label.
                                v.setEnabled(false);
                                UserMgr.markProfileDirty();
                                SoodexApp.setPro(false);
                                ((MainActivity) getActivity()).syncUser();
                                ((MainActivity) getActivity()).submitAllLeaderboardScores();
                            } else {
                                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_authentication_reopen));
                            }
                        } else ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
                    }
                }
            );
            // Sound
            getView().findViewById(R.id.setupGame_btnSound).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    SoodexApp.getSoundMgr().toggleSoundEffects();
                    // Both sound buttons are redrawn after either toggle, because each icon and
                    // background is read back from the sound manager rather than changed locally.
                    updateSoundButtons();
                }
            });
            getView().findViewById(R.id.setupGame_btnMusic).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    SoodexApp.getSoundMgr().toggleMusic(1);
                    updateSoundButtons();
                }
            });
    }

    /**
     * Each button's icon comes from the sound manager, and its background shows whether that
     * channel is on: btn_common when enabled, btn_common_inv when disabled.
     */
    private void updateSoundButtons() {
        ImageView ivSound = getView().findViewById(R.id.setupGame_btnSound),
                  ivMusic = getView().findViewById(R.id.setupGame_btnMusic);
        ivSound.setImageResource(SoodexApp.getSoundMgr().getSoundIcon());
        if (SoodexApp.getSoundMgr().isSoundEffectsEnabled()) ivSound.setBackgroundResource(R.drawable.btn_common);
            else ivSound.setBackgroundResource(R.drawable.btn_common_inv);
        ivMusic.setImageResource(SoodexApp.getSoundMgr().getMusicIcon());
        if (SoodexApp.getSoundMgr().isMusicEnabled()) ivMusic.setBackgroundResource(R.drawable.btn_common);
            else ivMusic.setBackgroundResource(R.drawable.btn_common_inv);
    }

    /**
     * Handler for preference toggles. The view's tag is the preference key and its checked state
     * is written as a boolean under that key, so a checked toggle tagged with a key stores true at
     * that key. Views without a tag are ignored and play no sound.
     */
    View.OnClickListener preferenceToggleListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          if (v.getTag() != null) {
              SoodexApp.getSoundMgr().playButtonClickSound();
              boolean newState = ((ToggleButton) v).isChecked();
              SoodexApp.getSpMgr().putBoolean(v.getTag().toString(), newState);
          }
      }
    };

    /**
     * NEW_TASK starts the viewer in its own task. Any failure, such as there being no app that can
     * open the address, is logged and the dialog stays as it is.
     */
    private void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        } catch (Exception ex) { SoodexApp.logException(ex); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false, so adding the view to the container is left to the fragment
        // framework.
        return inflater.inflate(R.layout.dialog_setup_game, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the sign-in part of the display each time the dialog returns to the foreground,
        // so it matches the current account.
        updateAccountState();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());

        context = getActivity();
        // refreshViews runs before setupButtons, so initial changes such as setChecked are made
        // before any click handler exists.
        refreshViews();
        setupButtons();
    }

    public void refreshViews() {
        try {
            // A call made while a refresh is in progress returns without doing anything. Any
            // exception inside is logged and does not reach the caller.
            if (!updating) {
                updating = true;

                ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvGameVersion)).setText(SoodexApp.getVersionName());

                ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvResyncTimestamp)).setText(SoodexApp.getSpMgr().getString("sp_us003", ""));
                // Also enables the resync button again if an earlier press left it disabled.
                updateResyncState();

                updateAccountState();

                // Managing subscriptions needs both a pro user and a stored purchase token. If
                // either is missing, the button stays disabled.
                getView().findViewById(R.id.setupGame_btnManageSubscriptions).setEnabled(UserMgr.isPro() && UserMgr.getProPurchaseToken() != null);

                ((ToggleButton) getView().findViewById(R.id.setupGame_btnForceMute)).setChecked(SoodexApp.getSoundMgr().isMuted());

                updateSoundButtons();

                updating = false;
            }
        } catch (Exception e) { SoodexApp.logException(e); }
    }

    public void updateAccountState() {
        // Whether an account is signed in decides everything here. Signed in shows the disconnect
        // label, the nickname message and the sign-out button, and enables account deletion.
        // Signed out shows the reverse and also reloads the resync timestamp text.
        if (SoodexApp.getSignInAccount() != null) {
            ((TextView_Soodex)(getView().findViewById(R.id.setupGame_tvSignGoogle))).setText(getString(R.string.GP_disconnect));
            getView().findViewById(R.id.setupGame_btnDeleteAccount).setEnabled(true);
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvSignedAccount)).setText(String.format(getString(R.string.GP_connected_msg), UserMgr.getNickname()));
            // INVISIBLE rather than GONE keeps the hidden button's space, so swapping sign-in and
            // sign-out does not shift the layout.
            getView().findViewById(R.id.setupGame_btnSignIn).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.setupGame_btnSignOut).setVisibility(View.VISIBLE);
        } else {
            ((TextView_Soodex)(getView().findViewById(R.id.setupGame_tvSignGoogle))).setText(getString(R.string.GP_connect));
            getView().findViewById(R.id.setupGame_btnDeleteAccount).setEnabled(false);
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvSignedAccount)).setText(getString(R.string.GP_disconnected_msg));
            getView().findViewById(R.id.setupGame_btnSignIn).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.setupGame_btnSignOut).setVisibility(View.INVISIBLE);
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvResyncTimestamp)).setText(SoodexApp.getSpMgr().getString("sp_us003", ""));
        }
    }

    public void updateResyncState() {
        try {
            // Enables the button only when it is disabled, then always reloads the timestamp text
            // from the "sp_us003" preference. Errors are logged, not thrown.
            if (!getView().findViewById(R.id.setupGame_btnResync).isEnabled()) getView().findViewById(R.id.setupGame_btnResync).setEnabled(true);
            ((TextView_Soodex) getView().findViewById(R.id.setupGame_tvResyncTimestamp)).setText(SoodexApp.getSpMgr().getString("sp_us003", ""));
        } catch (Exception e) { SoodexApp.logException(e); }
    }

}
