/*
 * Advertises another game. loadGame builds a GamesSoodex from the arguments, fills the views and
 * wires Install; if anything there throws, it logs the error and the dialog closes itself. Install
 * builds a store link from a string resource and tries the Play Store app first, then any app that
 * can view the link. It closes the dialog whether or not a store opened.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtetor.futoshiki.R;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.utils.GlideApp;

/**
 * Shows one game of GamesSoodex ("gameID" argument): icon, title, description and an Install
 * button that opens its store page, with "campaignMedium" as the campaign of the store link.
 */
public class DownloadGameDialog extends SDX_DialogFragment {

    private View dialogView;

    private GamesSoodex game;

    private String campaignMedium;

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playButtonClickSound();

            // Both start empty, so the fallback intent in the outer catch can still be built if an
            // error comes before marketURI is set.
            String userLanguage = "";
            String marketURI = "";

            try {
                try {
                    userLanguage = LanguageMgr.getSavedLanguage(getActivity());
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    // A failed language read still yields a link, tagged "na" in place of a
                    // language code.
                    userLanguage = "na";
                }

                // The format arguments are the game's package, the source prefixed with "sdx_",
                // the campaign medium, and the source joined to the language with "_".
                marketURI = getString(R.string.MG_googlePlay_URI,
                        game.getGamePackage(),
                        "sdx_" + getString(R.string.MG_source),
                        campaignMedium,
                        getString(R.string.MG_source) + "_" + userLanguage);

                // The Play Store app first; if it cannot be started, any app that opens the link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketURI));
                // Restricting the intent to the Play Store package makes startActivity throw when
                // that app cannot handle it, which leads to the catch below.
                intent.setPackage("com.android.vending");

                startActivity(intent);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURI)));
                } catch (Exception e1) {
                    SoodexApp.logException(e1);
                }
            }

            try {
                // Reached after either path, so Install always tries to close the dialog.
                dismiss();
            } catch (Exception ignore) {
            }
        }
    };

    private void loadGame() {
        try {
            // 0 avoids no game, so the game tapped in the list is the one shown.
            game = new GamesSoodex(getActivity(), getArguments().getInt("gameID"), 0);
            campaignMedium = getArguments().getString("campaignMedium");

            ((TextView_Soodex) dialogView.findViewById(R.id.dialogDownloadGame_tvTitle)).setText(game.getTitle());
            ((TextView_Soodex) dialogView.findViewById(R.id.dialogDownloadGame_tvDescription)).setText(game.getDescription());

            // The icon is fetched from the resources URL built from the game's formatted id and
            // "ic_launcher.png". If loading fails, Glide shows the game's bundled icon instead.
            String url = String.format(getString(R.string.URL_RESOURCES_IMAGES), game.getFormattedId(), "ic_launcher.png");
            GlideApp.with(this)
                    .load(url)
                    .error(game.getIconRes())
                    .into((ImageView) dialogView.findViewById(R.id.dialogDownloadGame_ivIcon));

            dialogView.findViewById(R.id.dialogDownloadGame_btnInstall).setOnClickListener(installClickListener);
        } catch (Exception e) {
            // A missing argument or view, or any other exception while loading, ends here: the
            // error is logged and the dialog closes.
            SoodexApp.logException(e);
            try {
                dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    private void setupCloseButton() {
        dialogView.findViewById(R.id.dialogDownloadGame_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.logCrashMessage(getClass().getSimpleName());

        dialogView = inflater.inflate(R.layout.dialog_download_game, container, false);

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button is wired first, so it works even if loadGame stops part way.
        setupCloseButton();
        loadGame();
    }
}
