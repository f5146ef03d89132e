/*
 * Shows a full-screen statistics dialog. After the layout is inflated, onViewCreated wires the
 * close and weekly-stats buttons and then fills each text view from UserMgr, UserStatsMgr and
 * AchievementMgr. Numbers are formatted with grouping separators in the app's chosen locale. The
 * weekly-stats button closes this dialog and opens StatsWeekDialog through MainActivity. The
 * context captured in onAttach is used for the difficulty label and the achievement manager.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;

import java.util.Locale;

public class StatsDialog extends SDX_DialogFragment {
	/**
	 * Inflated root that the setup methods search for views; they must run only after onCreateView
	 * has set it.
	 */
	private View dialogView;
	private Context context;

	//---------------------------------------------------------------------------------------------
	//region 	Private Methods
	//---------------------------------------------------------------------------------------------
	private void setupButtons() {
		View closeButton = dialogView.findViewById(R.id.stats_ivBtnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playButtonClickSound();
				StatsDialog.this.dismiss();
			}
		});

		View weeklyStats = dialogView.findViewById(R.id.stats_ivBtnWeekStats);
		weeklyStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playButtonClickSound();
				// This dialog is dismissed first, then MainActivity is asked to show the weekly
				// dialog under its tag.
				StatsDialog.this.dismiss();
				((MainActivity)getActivity()).showDialog(new StatsWeekDialog(), "css.g_SWD", true, true);
			}
		});
	}

	private void populateStats() {
		// The locale comes from LanguageMgr, so %,d groups digits for the app language; in
		// English, 12345 shows as 12,345.
		Locale loc = LanguageMgr.getLocale(getActivity());
		TextView tView;
		// Map
		tView = (TextView)dialogView.findViewById(R.id.stats_tvMapTrophies);
			tView.setText(UserMgr.getDifficultyLabel(context));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvMapWon);
			tView.setText(String.format(loc,"%,d",UserMgr.getHighestLevel()));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvMapStars);
			tView.setText(String.format(loc,"%,d",UserMgr.getCountByType(1)));

		// Classic
		tView = (TextView)dialogView.findViewById(R.id.stats_tvClassicTrophies);
			tView.setText(String.format(loc,"%,d",UserStatsMgr.getBestPlayStreak(2)));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvClassicWon);
			// %,d%% appends a literal percent sign, so a win rate of 75 shows as 75%.
			tView.setText(String.format(loc,"%,d%%",UserStatsMgr.getWinRate(2)));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvClassicStars);
			tView.setText(String.format(loc,"%,d",UserMgr.getCountByType(2)));

		// Daily Challenge
		tView = (TextView)dialogView.findViewById(R.id.stats_tvDCTrophies);
			tView.setText(String.format(loc,"%,d",UserMgr.getDailyChallengeTrophyCount()));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvDCStars);
			tView.setText(String.format(loc,"%,d",UserMgr.getCountByType(3)));

		// Events
		tView = (TextView)dialogView.findViewById(R.id.stats_tvEventTrophies);
			tView.setText(String.format(loc,"%,d",UserMgr.getDefaultCount()));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvEventStars);
			tView.setText(String.format(loc,"%,d",UserMgr.getCountByType(4)));

		// Achievements
		AchievementMgr aMgr = new AchievementMgr(context);
		tView = (TextView)dialogView.findViewById(R.id.stats_tvAchievementScore);
			// The string resource is the format pattern here, with two arguments: the unlocked
			// achievement count and 19.
			tView.setText(String.format(loc,getString(R.string.ST_achievementScore), aMgr.countUnlocked(),19));

		// Leaderboard
		tView = (TextView)dialogView.findViewById(R.id.stats_tvLeaderboardScoreEasy);
			tView.setText(String.format(loc,"%,d",UserMgr.getDifficultyRecord(1)));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvLeaderboardScoreNormal);
			tView.setText(String.format(loc,"%,d",UserMgr.getDifficultyRecord(2)));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvLeaderboardScoreHard);
			tView.setText(String.format(loc,"%,d",UserMgr.getDifficultyRecord(3)));
		tView = (TextView)dialogView.findViewById(R.id.stats_tvLeaderboardScoreMaster);
			tView.setText(String.format(loc,"%,d",UserMgr.getDifficultyRecord(4)));

		// Weekly Stats
		int score = 0;
		// Tries LAST_WEEK, then PREVIOUS_WEEK, then FIRST_WEEK and uses the first one that has
		// data; the score stays 0 if none has.
		if (UserStatsMgr.getInstance().hasData(UserStatsMgr.StatsHistoryDataIndex.LAST_WEEK)) score=UserStatsMgr.getInstance().getOverallScore(UserStatsMgr.StatsHistoryDataIndex.LAST_WEEK);
		else if (UserStatsMgr.getInstance().hasData(UserStatsMgr.StatsHistoryDataIndex.PREVIOUS_WEEK)) score=UserStatsMgr.getInstance().getOverallScore(UserStatsMgr.StatsHistoryDataIndex.PREVIOUS_WEEK);
		else if (UserStatsMgr.getInstance().hasData(UserStatsMgr.StatsHistoryDataIndex.FIRST_WEEK)) score=UserStatsMgr.getInstance().getOverallScore(UserStatsMgr.StatsHistoryDataIndex.FIRST_WEEK);
		tView = (TextView)dialogView.findViewById(R.id.stats_tvWeekStatsScore);
		tView.setText(String.format(loc,"%,d",score));
	}

	//endregion

	//---------------------------------------------------------------------------------------------
	//region 	Lifecycle
	//---------------------------------------------------------------------------------------------
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context=context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SoodexApp.logCrashMessage(this.getClass().getSimpleName());
		dialogView = inflater.inflate(R.layout.dialog_stats, container, false);
		// Sets fullscreen and a transparent background on the hosting activity's window, not on
		// the dialog's own window.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		return dialogView;
	}

	//endregion

	//---------------------------------------------------------------------------------------------
	//region 	Fragment Setup
	//---------------------------------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Buttons are wired before the stats are filled; both steps look up views in the
		// dialogView inflated by onCreateView.
		setupButtons();
		populateStats();
	}
	//endregion
}
