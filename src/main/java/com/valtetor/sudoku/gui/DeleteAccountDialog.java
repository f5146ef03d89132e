/*
 * Asks for a small addition before allowing account deletion. Two random operands from 1 to 4 are
 * shown together with the answer currently picked on a seek bar. The delete button is disabled
 * while the bar is dragged and enabled on release only if the answer equals the sum. Confirming
 * dismisses the dialog and passes the deletion to MainActivity. A help note opens a localized web
 * page. newChallenge must run after rootView is inflated, since it redraws the operation text.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;

import java.util.Random;

public class DeleteAccountDialog extends SDX_DialogFragment {

    private View rootView;
    /**
     * The value picked on the seek bar; it stays 0 until the bar first reports a change.
     */
    private int answer;
    private int firstOperand, expectedSum, secondOperand;


    //region | dialog setup | ====================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.logCrashMessage(getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.dialog_delete_account, container, false);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newChallenge();
        bindListeners();
    }
    //endregion


    //region | operations | =======================================================================================================

    public void newChallenge(){
        try {
            // nextInt(4) returns 0 to 3, so each operand is 1 to 4 and the sum is 2 to 8. Operands
            // 3 and 4 expect 7.
            firstOperand = 1 + new Random().nextInt(4);
            secondOperand = 1 + new Random().nextInt(4);
            expectedSum = firstOperand + secondOperand;
            updateOperationText();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }
    /**
     * DA_operation is formatted with three integers in the order first operand, second operand,
     * current answer.
     */
    private void updateOperationText() {
        ((TextView_Soodex) rootView.findViewById(R.id.dial_delete_account_tvOperation)).setText(String.format(getString(R.string.DA_operation), firstOperand, secondOperand, answer));
    }
    //endregion


    //region | methods | =========================================================================================================

    private void bindListeners() {
        // close btn button
        getView().findViewById(R.id.dial_delete_account_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });
        // delete button
        getView().findViewById(R.id.dial_delete_account_tvBtnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();

                // The dialog is dismissed before MainActivity.deleteAccount() runs.
                DeleteAccountDialog.this.dismiss();
                ((MainActivity) getActivity()).deleteAccount();
            }
        });
        // delete help
        getView().findViewById(R.id.dial_delete_account_tvNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playButtonClickSound();

                // The URL is the help link resource with the saved language code appended directly
                // to its end.
                String url = getString(R.string.DA_linkPlayGamesHelp).concat(LanguageMgr.getSavedLanguage(getActivity()));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // slide text listener
        ((SeekBar)rootView.findViewById(R.id.dial_delete_account_sbResult)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change updates the answer and redraws the operation text, but
                // whether delete is enabled is decided only when a touch ends.
                answer = progress;
                updateOperationText();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { rootView.findViewById(R.id.dial_delete_account_tvBtnDelete).setEnabled(false); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With operands 2 and 3, releasing the bar at 5 enables delete, while any other
                // position leaves it disabled.
                if (answer == expectedSum) rootView.findViewById(R.id.dial_delete_account_tvBtnDelete).setEnabled(true);
                else rootView.findViewById(R.id.dial_delete_account_tvBtnDelete).setEnabled(false);
            }
        });
    }
    //endregion

}
