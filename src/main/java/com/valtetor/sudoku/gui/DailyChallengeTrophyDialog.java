/*
 * Shows one trophy cell per daily-challenge month, starting at the month the daily challenge
 * manager reports and going back to December 2021. Cells are packed three to a table row, with a
 * year header row before each year's months. rootView is set in onCreateView and context in
 * onViewCreated, so populating has to wait until both exist. Each cell is tagged with its yyyyMM
 * key, and a single shared click listener reads that tag back to open the month's level map. The
 * close button is bound only when populating succeeds, which needs the manager to be non-null.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.UserMgr;

import java.security.InvalidParameterException;
import java.util.Locale;

public class DailyChallengeTrophyDialog extends SDX_DialogFragment {

    // variables
    private Context context;
    private View rootView;


    //region | dialog setup | ====================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.dialog_dc_trophy, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // When the daily challenge manager is missing, nothing is added and the close button is
        // left without a listener.
        if (populateTrophies()) {
            bindCloseButton();
        }
    }
    //endregion


    //region | populate trophies | ===============================================================================================

    private boolean populateTrophies() {
        if (SoodexApp.getDailyChallengeMgr() != null) {
            // year and month are walked backwards by the loop below, so they end up holding the
            // month after the last one shown, not the current month.
            int year = SoodexApp.getDailyChallengeMgr().getYear();
            int month = SoodexApp.getDailyChallengeMgr().getMonth();

            // hide the tutorial once a trophy has been opened
            if (!SoodexApp.getSpMgr().getBoolean("sp_dctd_001", true)) {
                rootView.findViewById(R.id.dcTrophy_txtTutorial).setVisibility(View.GONE);
                SoodexApp.getSpMgr().putBoolean("sp_dctd_001", false);
            }

            // Slot index inside the current three-cell row: 1 to 3 while filling, 0 right after a
            // row has been added to the table.
            int monthCounter = 0;
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            TableRow yearRow = (TableRow) mInflater.inflate(R.layout.row_dc_year, null, false);
            TableRow triplePack = (TableRow) mInflater.inflate(R.layout.row_dc_trophies, null, false);
            TableLayout triplePackTable = rootView.findViewById(R.id.dcTrophy_Table);

            // year header for the current year, unless the loop adds it for December
            if (month != 12) {
                TextView_Soodex tv = yearRow.findViewById(R.id.row_dc_tvYear);
                tv.setText(String.valueOf(year));
                triplePackTable.addView(yearRow);
            }
            // The yyyyMM key compares numerically in calendar order. Starting at 2022/03, the loop
            // visits 202203, 202202, 202201 and 202112, then stops at 202111.
            while ((Integer.valueOf(monthKey(year, month))) >= 202112) {
                if (month == 12) {
                    // For December a fresh header row is inflated each time, because yearRow may
                    // already be in the table for the starting year.
                    TableRow newYearRow = (TableRow) mInflater.inflate(R.layout.row_dc_year, null, false);
                    TextView_Soodex tv = newYearRow.findViewById(R.id.row_dc_tvYear);
                    tv.setText(String.valueOf(year));
                    triplePackTable.addView(newYearRow);

                }

                monthCounter = monthCounter + 1;

                // Element 1 is shown as the star count, and element 0 decides below whether the
                // cell is drawn in colour or greyed out.
                int[] dcTrophyData = UserMgr.getDailyChallengeRange(year, month);

                // Only slots that receive a month are made visible here; a row closed early at a
                // year boundary leaves its later slots untouched.
                triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_lay" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName())).setVisibility(View.VISIBLE);

                // month trophy image
                ImageView ivTrophy = triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_ivTrophy" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName()));
                // December 2021 uses its own trophy drawable. Every other month resolves
                // "ic_trophy" plus the month number, so a drawable must exist for each of 1 to 12.
                if (year == 2021 && month == 12) {
                    ivTrophy.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_trophyb));
                } else {
                    ivTrophy.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("ic_trophy" + String.valueOf(month), "drawable", SoodexApp.getAppPackageName())).mutate());
                }

                // trophy button event
                RelativeLayout btnTrophy = triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_lay" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName()));
                // The tag uses the same yyyyMM form as monthKey (2022/3 gives "202203"), which the
                // click listener splits at characters 4 and 6.
                btnTrophy.setTag(String.valueOf(year) + String.format(Locale.US, "%02d", month));
                btnTrophy.setOnClickListener(trophyClickListener);

                // month Name
                TextView_Soodex tvMonth = triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_tvMonth" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName()));
                // The month name is looked up by building the resource name "C_month" plus the
                // month number.
                tvMonth.setText(getString(context.getResources().getIdentifier("C_month" + String.valueOf(month), "string", SoodexApp.getAppPackageName())));

                // stars count
                TextView_Soodex tvStarCount = triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_tvStarCount" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName()));
                tvStarCount.setText(String.valueOf(dcTrophyData[1]));

                // colorize
                if (dcTrophyData[0] > 0) {
                    tvStarCount = triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_tvStarCount" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName()));
                    tvStarCount.setText(String.valueOf(dcTrophyData[1]));
                } else {
                    // With element 0 not above zero, a saturation of 0 renders the trophy in
                    // greyscale, and the star icon is switched to its off image.
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    ivTrophy.setColorFilter(filter);
                    ImageView ivStarCount = triplePack.findViewById(context.getResources().getIdentifier("row_dc_trophies_ivStar" + String.valueOf(monthCounter), "id", SoodexApp.getAppPackageName()));
                    ivStarCount.setImageResource(R.drawable.ic_star_small_off);
                }

                // move to previous month
                if (month == 1) {
                    month = 12;
                    year = year - 1;
                    monthCounter = 3;
                } else {
                    month = month - 1;
                }

                // A full row, or one closed at a year boundary, is added, and a new empty row is
                // inflated for the next months.
                if (monthCounter >= 3) {
                    triplePackTable.addView(triplePack);
                    triplePack = (TableRow) mInflater.inflate(R.layout.row_dc_trophies, null, false);
                    monthCounter = 0;
                }
            }
            // add the unfinished pack
            if (monthCounter > 0) {
                triplePackTable.addView(triplePack);
            }

            return true;
        } else {
            return false;
        }
    }
    /**
     * Tapping a cell opens the level map only for keys from 202112 up to the manager's current
     * month key. Otherwise the tag is logged as an exception and nothing opens. Either way the
     * tutorial flag is cleared, so later openings hide the tutorial text.
     */
    View.OnClickListener trophyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playButtonClickSound();
            int monthKey = Integer.valueOf(view.getTag().toString());
            int year = Integer.valueOf(view.getTag().toString().substring(0, 4));
            int month = Integer.valueOf(view.getTag().toString().substring(4, 6));
            if (monthKey >= 202112 && monthKey <= Integer.valueOf(SoodexApp.getDailyChallengeMgr().getMonthKey())) {
                // The game mode is set before the map fragment is created and shown; this dialog
                // is dismissed first.
                GameModeMgr.setGameMode(3);
                dismiss();
                DailyChallengeMapLevelsFragment dcmlf = new DailyChallengeMapLevelsFragment();
                dcmlf.setCustomDate(year, month, monthKey);
                ((MainActivity) getActivity()).showFragment(dcmlf, "css.g_DCMLF", true);
            } else {
                SoodexApp.logException(new InvalidParameterException("DC custom YM invalid: " + view.getTag().toString()));
            }
            SoodexApp.getSpMgr().putBoolean("sp_dctd_001", false);
        }
    };
    //endregion

    private String monthKey(int year, int month) {
        // Locale.US keeps the digits ASCII, and %02d pads the month, so the keys stay six digits
        // and numerically ordered; 2021 and 12 give "202112".
        return String.valueOf(year) + String.format(Locale.US, "%02d", month);
    }

    //region | controls binding | =================================================================================================

    private void bindCloseButton() {
        // getView() is only available after onCreateView has returned, which is why this is called
        // from onViewCreated.
        getView().findViewById(R.id.dcTrophy_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });
    }
    //endregion

}
