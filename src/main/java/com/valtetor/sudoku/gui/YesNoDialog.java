/*
 * Shows a yes/no style dialog whose texts and buttons are picked by the integer "dialogType"
 * argument. The six types are exit, new version, rate, previous game, a custom title and text, and
 * outdated version. onViewCreated dispatches to one setup method that fills the shared
 * dialog_yes_no layout and attaches click listeners; any exception there is logged and the dialog
 * closes itself. Button handlers store a code in result before dismissing, and onDismiss passes
 * that code to the callback registered through setCallbacks, then drops it.
 */
package com.valtetor.sudoku.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;

public class YesNoDialog extends SDX_DialogFragment {
    /**
     * Receives the result code once per dismissal. Every button of the exit, rate, new-version and
     * outdated-version dialogs leaves the result at 0, because those handlers never set it.
     */
    public interface YesNoDialog_Callbacks {
        void onResult(int result);
    }

    // VARIABLES
    // 0 = nothing, 1 = yes, 2 = no, 3 = ok
    private int result = 0;
    // 0 = yes/no buttons, otherwise a single OK button
    private int buttons = 0;
    /**
     * Used only by the custom type (5), read from "dialogTitle"; null hides the title view.
     */
    private String title;
    /**
     * Custom-type body text, read from "dialogText".
     */
    private String description;
    /**
     * Package-private and set only through setCallbacks; while it is null the result is simply
     * dropped.
     */
    YesNoDialog_Callbacks callbacks;

    //region *** CYCLE ***
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        View view = inflater.inflate(R.layout.dialog_yes_no, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dispatches on "dialogType". A missing key reads as 0 and, like any value other than 1 to
        // 6, dismisses the dialog at once.
        switch (getArguments().getInt("dialogType")) {
            case 1:
                setupExitDialog(view);
                break;
            case 2:
                setupNewVersionDialog(view);
                break;
            case 3:
                setupRateDialog(view);
                break;
            case 4:
                setupPreviousGameDialog(view);
                break;
            case 5:
                // Stored in fields before populateCustomDialog, which reads them instead of the
                // arguments.
                title = getArguments().getString("dialogTitle");
                description = getArguments().getString("dialogText");
                buttons = getArguments().getInt("dialogBtns");
                populateCustomDialog(view);
                break;
            case 6:
                setupOutdatedVersionDialog(view);
                break;
            default:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface tDialog) {
        super.onDismiss(tDialog);
        // Reports the stored result once, then clears the callback so a later dismiss cannot
        // report again.
        if (callbacks != null) {
            callbacks.onResult(result);
        }
        callbacks = null;
    }

    /**
     * A null title hides the title. With buttons 0 the yes/no row is shown, giving results 1 and
     * 2; any other value shows the single OK button, giving result 3. Both rows are set
     * explicitly, so the layout's default visibility does not matter.
     */
    private void populateCustomDialog(View view) {
        try {
            // title
            if (title != null) {
                ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setText(title);
            } else {
                view.findViewById(R.id.dial_yes_no_tvTitle).setVisibility(View.GONE);
            }
            // desc
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvDescription)).setText(description);
            // buttons
            if (buttons == 0) {
                // getView() already returns this same view, since onCreateView has returned before
                // onViewCreated runs.
                getView().findViewById(R.id.dial_yes_no_layBtnYesNo).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.dial_yes_no_layBtnOK).setVisibility(View.GONE);
                // close buttons
                view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        try {
                            result = 1;
                            dismiss();
                        } catch (Exception ignore) {
                        }
                    }
                });
                getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        try {
                            result = 2;
                            dismiss();
                        } catch (Exception ignore) {
                        }
                    }
                });
            } else {
                getView().findViewById(R.id.dial_yes_no_layBtnYesNo).setVisibility(View.GONE);
                getView().findViewById(R.id.dial_yes_no_layBtnOK).setVisibility(View.VISIBLE);
                // close buttons
                getView().findViewById(R.id.dial_yes_no_tvBtnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoodexApp.getSoundMgr().playButtonClickSound();
                        try {
                            result = 3;
                            dismiss();
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        } catch (Exception tExc) {
            // Any failure while filling the views closes the dialog instead of leaving it half set
            // up; dismiss is itself guarded so this handler does not throw.
            SoodexApp.logException(tExc);
            // something strange happened
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    //endregion

    //region *** PRIVATE METHODS ***
    private void setupExitDialog(View tView) {
        try {
            // title & desc
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.EXIT_title);
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvDescription)).setText(R.string.EXIT_description);
            // close buttons
            getView().findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    // The window animations are cleared first, so the dialog does not animate out
                    // while the activity finishes.
                    getDialog().getWindow().setWindowAnimations(0);
                    getActivity().finish();
                }
            });
            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    try {
                        // No leaves result at 0, so the callback only learns that the dialog
                        // closed.
                        dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception tExc) {
            SoodexApp.logException(tExc);
            // something strange happened
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    private void setupRateDialog(View tView) {
        try {
            // title & desc
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.NPN_title);
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setTextColor(Color.RED);
            String tStr;
            // The description depends on whether a sign-in account is present. In both cases each
            // "%s" is replaced with the app name by plain text replacement, not String.format.
            if (SoodexApp.getSignInAccount() != null) {
                tStr = getString(R.string.NPN_descriptionGoogleConnected).replace("%s", getString(R.string.app_name));
            } else {
                tStr = getString(R.string.NPN_descriptionGoogleDisconnected).replace("%s", getString(R.string.app_name));
            }
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvDescription)).setText(tStr);

            // close buttons
            tView.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    // When offline, a toast is shown and the dialog stays open, so the user can
                    // try again.
                    if (SoodexApp.isNetworkConnected()) {
                        Intent tIntent = null;
                        try {
                            // open the store app, falling back to the store web page
                            tIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getSpMgr().getString("sp_np001", SoodexApp.getAppPackageName())));
                            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(tIntent);
                        } catch (Exception tExc) {
                            try {
                                // If no app handles the market scheme, startActivity throws and
                                // the same intent is retried with the web store address.
                                tIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getSpMgr().getString("sp_np001", SoodexApp.getAppPackageName())));
                                getActivity().startActivity(tIntent);
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                try {
                                    dismiss();
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        // close the dialog
                        try {
                            // Dismissed whether or not a store page opened; result stays 0, so the
                            // callback cannot tell yes from no.
                            dismiss();
                        } catch (Exception ignore) {
                        }
                    } else {
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, YesNoDialog.this.getString(R.string.ws_no_internet));
                    }
                }
            });
            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    try {
                        dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception tExc) {
            SoodexApp.logException(tExc);
            // something strange happened
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    private void setupNewVersionDialog(View tView) {
        try {
            // title & desc
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.NV_title);
            String tStr = getString(R.string.NV_description).replace("%s", getString(R.string.app_name));
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvDescription)).setText(tStr);

            // close buttons
            tView.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    if (SoodexApp.isNetworkConnected()) {
                        Intent tIntent = null;
                        try {
                            // open the store app, falling back to the store web page
                            tIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackageName()));
                            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(tIntent);
                        } catch (Exception tExc) {
                            try {
                                tIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackageName()));
                                getActivity().startActivity(tIntent);
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                try {
                                    dismiss();
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        // close the dialog
                        try {
                            dismiss();
                        } catch (Exception ignore) {
                        }
                    } else {
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, YesNoDialog.this.getString(R.string.ws_no_internet));
                    }
                }
            });
            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    try {
                        dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception tExc) {
            SoodexApp.logException(tExc);
            // something strange happened
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    private void setupOutdatedVersionDialog(View tView) {
        try {
            // title & desc
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.OV_title);
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setTextColor(Color.RED);
            // Same text and store flow as the new-version dialog, using the OV strings and a red
            // title.
            String tStr = getString(R.string.OV_description).replace("%s", getString(R.string.app_name));
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvDescription)).setText(tStr);

            // close buttons
            tView.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    if (SoodexApp.isNetworkConnected()) {
                        Intent tIntent = null;
                        try {
                            // open the store app, falling back to the store web page
                            tIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackageName()));
                            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(tIntent);
                        } catch (Exception tExc) {
                            try {
                                tIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackageName()));
                                getActivity().startActivity(tIntent);
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                try {
                                    dismiss();
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        // close the dialog
                        try {
                            dismiss();
                        } catch (Exception ignore) {
                        }
                    } else {
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, YesNoDialog.this.getString(R.string.ws_no_internet));
                    }
                }
            });
            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    try {
                        dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception tExc) {
            SoodexApp.logException(tExc);
            // something strange happened
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Asks whether to continue the previously saved game.
     * Yes sets the result to 1, no sets it to 2.
     *
     * @param tView view
     */
    private void setupPreviousGameDialog(View tView) {
        try {
            // title & desc
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.GM_previousGameTitle);
            ((TextView_Soodex) tView.findViewById(R.id.dial_yes_no_tvDescription)).setText(R.string.GM_previousGameDescription);
            // close buttons
            tView.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Yes sets result 1 and no sets result 2, so the caller can tell continuing
                    // the saved game from discarding it.
                    try {
                        result = 1;
                        dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    try {
                        result = 2;
                        dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception tExc) {
            SoodexApp.logException(tExc);
            // something strange happened
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    //endregion

    //region *** GET-SET ***
    public void setCallbacks(YesNoDialog_Callbacks callbacks) {
        // Must be called by the code that shows the dialog, before it is dismissed, for onDismiss
        // to deliver a result. Nothing in this class saves the callback if the fragment is
        // recreated.
        this.callbacks = callbacks;
    }
    //endregion

}
