/*
 * Shows the coin reward for each of four consecutive days and highlights the day stored under the
 * preference "sp6", which defaults to 1. A message repeats that day's coin count. Coin amounts
 * come from a single static lookup used by both the labels and the message. The fragment instance
 * is retained across configuration changes, and no state is written to the saved bundle.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.futoshiki.R;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;

public class DailyPrizeDialog extends SDX_DialogFragment{

	private final String tag = "DailyPrize";


	//region | dialog setup | ====================================================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeping the instance means the fragment object survives configuration changes instead of
		// being rebuilt from a Bundle.
		setRetainInstance(true);
		return inflater.inflate(R.layout.dialog_daily_prize,container, false); }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindDays();
		bindCloseButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// nothing is saved; the instance is retained
	@Override
	public void onSaveInstanceState(Bundle outState) {}
	//endregion


	//region | controls refresh | ================================================================================================

	private void bindDays() {
		( (TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay1Coins) ).setText(String.valueOf(coinsForDay(1)));
		( (TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay2Coins) ).setText(String.valueOf(coinsForDay(2)));
		( (TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay3Coins) ).setText(String.valueOf(coinsForDay(3)));
		( (TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay4Coins) ).setText(String.valueOf(coinsForDay(4)));
		// highlight the current day
		int currentDay = SoodexApp.getSpMgr().getInt("sp6", 1); // this is your current day...
		// Any stored value other than 2, 3 or 4 highlights day 1, including the default of 1 when
		// nothing is stored.
		switch (currentDay) {
			case 2:
				setBackgroundKeepPadding(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay2));
				break;
			case 3:
				setBackgroundKeepPadding(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay3));
				break;
			case 4:
				setBackgroundKeepPadding(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay4));
				break;
			default:
				setBackgroundKeepPadding(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay1));
				break;
		}

		// message
		TextView_Soodex tvMessage = getView().findViewById(R.id.dailyPrize_tvMessage);
		// The message's "%d" is replaced as plain text rather than through String.format. A stored
		// day outside 1 to 4 puts 0 coins in the message, even though day 1 is highlighted.
		tvMessage.setText(getString(R.string.DP_message).replace("%d", String.valueOf(coinsForDay(currentDay))));

	}
	/**
	 * Days 1 and 2 give 1 coin, day 3 gives 2 and day 4 gives 3; any other day gives 0.
	 */
	private static int coinsForDay(int day){
		int coins;
		switch (day){
			case 1:
			case 2: coins =  1;		  break;
			case 3: coins =  2;		  break;
			case 4: coins =  3;		  break;
			default: coins =  0;
		}
		return coins;
	}
	private void bindCloseButton() {
		getView().findViewById(R.id.dailyPrize_btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playButtonClickSound();
				dismiss(); }});
	}
	/**
	 * Setting a background resource can replace the view's padding with the drawable's own
	 * padding, so the four paddings are read first and restored afterwards.
	 */
	private void setBackgroundKeepPadding(final int resId, View view) {
		int pL = view.getPaddingLeft();
		int pT = view.getPaddingTop();
		int pR = view.getPaddingRight();
		int pB = view.getPaddingBottom();
		view.setBackgroundResource(resId);
		view.setPadding(pL, pT, pR, pB);
	}
	//endregion

}
