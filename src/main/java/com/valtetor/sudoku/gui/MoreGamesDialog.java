/*
 * Lists other games in a table and lets the player pick one to open its download dialog.
 * populateGames builds one tappable row per available game id, with the game's name and a launcher
 * icon fetched by URL, and tags each row with its id. Tapping a row reads that tag, dismisses this
 * dialog and asks the host MainActivity to show a DownloadGameDialog for the id.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.utils.GlideApp;
import com.valtetor.sudoku.utils.MoreGames;

public class MoreGamesDialog extends SDX_DialogFragment{
    // region members

    private View dialogView;

    // endregion members

    View.OnClickListener gameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Rows without a tag are ignored. Any failure, including a host that is not a
                // MainActivity, is logged rather than thrown.
                if (v.getTag() != null) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    DownloadGameDialog nextFrag = new DownloadGameDialog();

                    Bundle bundle = new Bundle();
                    // The tag is the Integer set in populateGames, so its string form parses back
                    // to the same id.
                    bundle.putInt("gameID", Integer.valueOf(v.getTag().toString()));
                    bundle.putString("campaignMedium", "list");
                    nextFrag.setArguments(bundle);

                    // This dialog is dismissed before the next one is shown, so the list and the
                    // download dialog are not open together.
                    dismiss();
                    ((MainActivity) getActivity()).showDialog(nextFrag, "css.g_DGD", false, true);
                }
            }
            catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    };

    // region methods

    private void populateGames() {
        MoreGames mg = new MoreGames(getActivity(), 0);
        LayoutInflater inflater =  LayoutInflater.from(getActivity());
        TableLayout layout = dialogView.findViewById(R.id.dialogMoreGames_tblMoreGames);
        // Clearing first means a second call replaces the rows instead of adding duplicates.
        layout.removeAllViewsInLayout();

        for (int i = 0; i < com.valtetor.sudoku.utils.MoreGames.getGameIds().length; i++) {
            int gameId = com.valtetor.sudoku.utils.MoreGames.getGameIds()[i];
            // Pads ids below 10 to two digits for the image URL; for example, 7 becomes "07" while
            // 12 stays "12".
            String idFormatted = ((gameId < 10) ? "0" : "") + String.valueOf(gameId);

            // Ids that the MoreGames helper reports as unavailable get no row at all.
            if (mg.isAvailable(gameId)) {
                TableRow row = (TableRow)inflater.inflate(R.layout.row_game, null, false);
                row.setTag(gameId);
                row.setOnClickListener(gameClickListener);

                TextView_Soodex tvName = row.findViewById(R.id.rowGame_tvGameName);
                tvName.setText(mg.getGameName(gameId));

                layout.addView(row);

                String url = String.format(getString(R.string.URL_RESOURCES_IMAGES), idFormatted, "ic_launcher.png");

                // The icon is requested after the row is already in the table, so a row can appear
                // before its image arrives.
                GlideApp.with(this)
                        .load(url)
                        .into((ImageView) row.findViewById(R.id.rowGame_ivGameIcon));
            }
        }
    }

    private void setupCloseButton() {
        Button_Soodex btnClose = dialogView.findViewById(R.id.dialogMoreGames_btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });
    }

    // endregion methods

    // region cycler

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        dialogView = inflater.inflate(R.layout.dialog_more_games, container, false);

        return dialogView;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateGames();
        setupCloseButton();
    }

    // endregion cycler

}
