/*
 * Shows a daily-challenge lucky wheel that picks a puzzle difficulty, then starts the game for the
 * chosen day. setupWheel builds four slices (Easy to Master), draws a weighted random result in
 * advance, and restores any progress saved in challengeMgr. After a spin the user plays the landed
 * difficulty, or unlocks a free choice of difficulty by watching a rewarded ad (AdMob or AppLovin
 * MAX) or by spending 3 coins. Progress is the int triple from challengeMgr.loadSavedState() (day,
 * difficulty, wheel index), where an index of -2 marks the manual choice as unlocked. Ad loading
 * moves through adState with backoff retries, a TTL reload and a backup reward timer, all posted
 * on one shared Handler; per-difficulty pick counts in shared prefs bias the wheel weights.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.notification.NotiMgr;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rubikstudio.library.LuckyWheelView;
import rubikstudio.library.model.LuckyItem;

public class DailyChallengeWheelDialog extends SDX_DialogFragment {
	private View contentView;
	private LuckyWheelView luckyWheel;
	/**
	 * List order is the slice index: 0..3 hold Easy, Normal, Hard, Master with tags "1".."4".
	 * getWheelColor reads the list size, so the items must be added in this order.
	 */
	private List<LuckyItem> wheelItems = new ArrayList<>();
	/**
	 * Slice chosen by pickWheelResult before any spin. The spin button saves it and animates the
	 * wheel onto it, so the spin does not decide the result.
	 */
	private int targetIndex;
	/**
	 * Day of month for this challenge, from the arguments or saved state. startGame and the
	 * saved-state checks accept only 1..31 and only when the saved day equals this value.
	 */
	private int day;
    /**
     * Custom date fields are kept only when onCreate accepts customYearMonth; otherwise all are
     * reset to 0 and onSaveInstanceState does not write them.
     */
    boolean customDateValid = false;
    int customYearMonth = 0;
    int customYear = 0;
    int customMonth = 0;

    /**
     * Collects notes on where day was restored from. startGame attaches it to the exception it
     * logs when day is out of range.
     */
    private String debugLog = "";
    /**
     * Either the app-wide manager for the current month or a new instance for a past month; see
     * onCreate.
     */
    private DailyChallengeMgr challengeMgr;


    private boolean adsDisabled = false;
    /**
     * Set by the coin purchase, the reward callbacks and onResume, then used as the start of the
     * Firebase event name logged when a difficulty button is tapped.
     */
    private String rewardSourcePrefix;
    /**
     * Starts true and turns false only in onResume. Load-failure retries, automatic ad display
     * after a load and the TTL reload run only while this is false.
     */
    private boolean paused = true;

    /**
     * Shared-prefs flag meaning "reward earned but not yet applied". It is written when the reward
     * lands after state was saved, or by the backup timer. onResume applies it and
     * showDifficultySelection removes it.
     */
    private String pendingRewardPrefKey = "SP_DCW_PenRew";
    private int remoteLimit = 20;

    /**
     * Updates the daily notification at most once per calendar day, using the timestamp stored
     * under "css.g_DCWD_001". Each call in the same day after the first does nothing.
     */
    private void scheduleDailyNotification(){
        long lastNotification = SoodexApp.getSpMgr().getLong("css.g_DCWD_001", 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastNotification);
        Calendar today  =Calendar.getInstance();

        // The day of the year and the year are compared. 0 means nothing was stored yet.
        if (lastNotification == 0 ||  cal.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)
                || cal.get(Calendar.YEAR) != today.get(Calendar.YEAR)){
            NotiMgr.updateNotification(getActivity(), NotiMgr.type.DAILY,false);
            // Storing the current time marks today as handled, so later calls today skip the
            // update.
            SoodexApp.getSpMgr().putLong("css.g_DCWD_001", today.getTimeInMillis());
        }
    }

    /**
     * Records the challenge entry for day/month/year in challengeMgr, then opens GameActivity on
     * that day's puzzle key. On success the dialog dismisses itself; a failed insert shows a
     * database error toast and leaves the dialog open. Any exception is logged and the dialog is
     * dismissed.
     */
    private void startGame(int level){
        try{
            // A day outside 1..31 means the arguments or restored state were unusable. The
            // exception carries debugLog so the log shows where day came from.
            if (day >= 1 && day <= 31) {
                if (challengeMgr.insertEntry(level, day, challengeMgr.getMonth(), challengeMgr.getYear(), "NULL")) {
                    Intent intent = new Intent(getActivity(), GameActivity.class);
                    intent.putExtra("sudoku_id", challengeMgr.getDayKeyFor(day));
                    intent.putExtra("isDC", true);
                    intent.putExtra("doNotPause", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Once the AdsMgr cooldown has elapsed, MainActivity gets the intent and shows
                    // an interstitial first; otherwise the game starts at once.
                    if(AdsMgr.isCooldownElapsed()){
                        ((MainActivity)getActivity()).showInterstitialAd(intent);
                    }else{
                        startActivity(intent);
                    }

                    SoodexApp.getSpMgr().putBoolean("sp26", true);
                    dismiss();
                } else {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                }
            }else{
                SoodexApp.logException(new InvalidParameterException(debugLog));
                ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
            }
        }catch(Exception e){
            SoodexApp.logException(e);
            this.dismiss();
        }
    }

	/**
	 * Returns the highest unlocked tier, 1..4, using the user's per-difficulty records.
	 */
	private int getUnlockedDifficulty(){
	    // Master needs UserMgr.isMaxTier() as well as getDifficultyRecord(4) > 0. Checks run from the highest tier down, so
	    // the top unlocked one wins.
	    if(UserMgr.isMaxTier() && UserMgr.getDifficultyRecord(4) > 0) return 4;
	    if(UserMgr.getDifficultyRecord(3) > 0) return 3;
	    if(UserMgr.getDifficultyRecord(2) > 0) return 2;

	    // With no records the result is Easy, so it is never below 1.
	    return 1;
	}

    /**
     * Picks the wheel slice index (0–3) randomly according to tier weights.
     * Tier 1 always lands on Easy. Other tiers use getWheelWeights(tier).
     */
    private int pickWheelResult() {
        try {
            int tier = getUnlockedDifficulty();
            // Seeded from the clock, so two dialogs opened in the same millisecond draw the same
            // value.
            Random rng = new Random(System.currentTimeMillis());
            int[] w = getWheelWeights(tier);
            int r = rng.nextInt(99) + 1; // 1..99
            // Worked example with tier 3 base weights {33,66,100,100}: r=50 fails 50<=33, passes
            // 50<=66, and the result is index 1 (Normal). With tier 1 weights every r in 1..99
            // gives 0, and w[3] is never read.
            if (r <= w[0]) return 0; // Easy
            if (r <= w[1]) return 1; // Normal
            if (r <= w[2]) return 2; // Hard
            return 3;                // Master
        }catch (Exception e){
            SoodexApp.logException(e);
            return 0;
        }
    }

    /**
     * Returns the five stored ints: pick counts for Easy..Master, then the tier they were counted
     * under. If the read or parse throws before assignment, the all-zero array is returned.
     */
    private int[] loadSpinStats(){
        int[] currentStats = {0,0,0,0,0};
        try {
            String rawStats = SoodexApp.getSpMgr().getString("spdcg_001", "0|0|0|0|0");
            currentStats = SoodexTools.splitToInts(rawStats, '|');

            // Slot 4 holds UserMgr.getDifficultyTier() rather than a count. When it no longer matches, all four
            // counts restart from 0. The stored form is five pipe-separated ints, e.g.
            // "3|1|0|0|7".
            if (currentStats[4] != UserMgr.getDifficultyTier()) {
                currentStats = new int[]{0, 0, 0, 0, UserMgr.getDifficultyTier()};
                SoodexApp.getSpMgr().putString("spdcg_001", SoodexTools.joinIntsPipe(currentStats));
            }
        }catch (Exception e){
            SoodexApp.logException(e);
        }
        return currentStats;
    }

    /**
     * Tuned CDF weights (cumulative thresholds) per tier:
     * {easyCum, normalCum, hardCum, masterCum}; anything above hardCum => Master.
     * Increase easyCum to make Easy more likely, etc.
     */
    private int[] getWheelWeights( int tier) {
        // The scan leaves userStats[0] in 0..4, where 0 means nothing has been picked yet under
        // this tier.
        int[] userStats = {0,0}; //[0]- Most chosen index + 1 [1]- Its count
        try{
            int[] currentStats = loadSpinStats();
            for(int i = 0; i < 4; i ++){
                // The comparison is strict, so ties keep the lower index. When all counts are 0,
                // userStats[0] stays 0 and matches no case below, which keeps the tier's base
                // weights. Slot 4 holds the tier, not a count, so it is not scanned.
                if(currentStats[i] > userStats[1]){
                    userStats[0] = i + 1;
                    userStats[1] = currentStats[i];
                }
            }
        }catch(Exception e){
            SoodexApp.logException(e);
        }

        // Every branch of the switch below assigns w, including default, so the empty array is
        // never returned.
        int[] w = {}; //{easyCum, normalCum, hardCum, masterCum}
        // tier comes from getUnlockedDifficulty, so 4 lands in default.
        switch (tier) {
            case 1: // Only Easy unlocked
                w = new int[]{100, 100, 100, 100};
                break;
            case 2: // Up to Normal
                w = new int[]{50, 100, 100, 100};

                try{
                // For tier 2 the weights move away from the most picked level. Base {50,...} gives
                // Easy 50 of 99 draws. If Easy was picked most, w[0]=40 gives Easy 40 and Normal
                // 59; if Normal was picked most, w[0]=60 gives Easy 60 and Normal 39. Because w[1]
                // is 100, Hard and Master cannot come up.
                switch (userStats[0]){
                    case 1:
                        w[0] = 40;
                        break;
                    case 2:
                        w[0] = 60;
                        break;
                    case 3:
                    case 4:
                        break;
                }
                }catch(Exception e){
                    SoodexApp.logException(e);
                }
                break;

            case 3: // Up to Hard
                w = new int[]{33, 66,100,100};

                try {
                // Tier 3 shifts the same way. Easy most picked: {15,40} gives Easy 15, Normal 25,
                // Hard 59 of 99 draws. Normal most picked: {25,40} gives 25, 15, 59. Hard most
                // picked: {60,85} gives 60, 25, 14. A Master count leaves the base thirds.
                switch (userStats[0]){
                    case 1:
                        w[0] = 15;
                        w[1] = 40;
                        break;
                    case 2:
                        w[0] = 25;
                        w[1] = 40;
                        break;
                    case 3:
                        w[0] = 60;
                        w[1] = 85;
                        break;
                    case 4:
                        break;
                }
                }catch(Exception e){
                    SoodexApp.logException(e);
                }
                break;

            default: // All difficulties
                w = new int[]{25, 50, 75, 100};

                //Adjust based on the most chosen difficulty
                try {
                    // With all four levels, Easy most picked gives {10,25,45}, so Easy 10, Normal
                    // 15, Hard 20 and Master 54 of 99 draws. Master most picked gives {55,75,90},
                    // so 55, 20, 15 and 9.
                    switch (userStats[0]){
                        case 1:
                            w[0] = 10;
                            w[1] = 25;
                            w[2] = 45;
                            break;
                        case 2:
                            w[0] = 15;
                            w[1] = 25;
                            w[2] = 45;
                            break;
                        case 3:
                            w[0] = 55;
                            w[1] = 75;
                            w[2] = 85;
                            break;
                        case 4:
                            w[0] = 55;
                            w[1] = 75;
                            w[2] = 90;
                            break;
                    }
                }catch(Exception e){
                    SoodexApp.logException(e);
                }
                break;
        }

        return w;
    }



    /**
     * Shared by the four difficulty buttons once the free choice is unlocked. Each button's tag
     * holds its difficulty "1".."4".
     */
    View.OnClickListener difficultyClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			SoodexApp.getSoundMgr().playButtonClickSound();
			int difficulty = Integer.valueOf(view.getTag().toString());
            try {
                // loadSavedState is read before saveState below, so the middle part is the
                // previous difficulty (the wheel result). Example: prefix "dc_rwd_ads_", tier 3,
                // wheel gave 2, tap on Hard gives "dc_rwd_ads_3_2_3".
                FirebaseMgr.logEvent(rewardSourcePrefix + UserMgr.getDifficultyTier() + "_" + challengeMgr.loadSavedState()[1] + "_" + view.getTag().toString(), null);
            }catch(Exception e){
                SoodexApp.logException(e);
            }
			if (difficulty >= 1 && difficulty <= 4) {
                // Saving index -2 before the game starts keeps the manual choice unlocked if this
                // dialog is opened again for the same day.
                challengeMgr.saveState(day, difficulty, -2);
                startGame(difficulty);
                scheduleDailyNotification();
            }else{
                SoodexApp.logException(new InvalidParameterException("Difficulty: " + String.valueOf(difficulty) ));
            }
            recordDifficultySelection(difficulty);
		}	
	};

    /**
     * Created on first use. The same Handler carries the retry, TTL and backup-reward callbacks,
     * so onDestroy can clear them all at once.
     */
    private Handler getHandler() {
        if (handler == null) handler = new Handler();
        return handler;
    }

    /**
     * With no handler yet nothing can have been posted, so there is nothing to remove.
     */
    private void cancelCallbacks(Runnable runnable) {
        if (handler != null) handler.removeCallbacks(runnable);
    }

    /**
     * Unlocks the free choice of difficulty. It clears the pending-reward flag so onResume does
     * not apply it twice, stores index -2 while keeping the saved day and difficulty, and swaps
     * the wheel and buy options for the four difficulty buttons.
     */
    private void showDifficultySelection() {
        SoodexApp.getSpMgr().removeKey(pendingRewardPrefKey);
        int[] currentSetting = challengeMgr.loadSavedState();
        challengeMgr.saveState(currentSetting[0], currentSetting[1], -2);

        // Before onCreateView the state is still saved, and setupWheel later sees -2 and shows
        // this view.
        if (contentView != null) {
            try {
                contentView.findViewById(R.id.dcWheel_groupBtnSpin).setVisibility(View.GONE);
                contentView.findViewById(R.id.dcWheel_tvDifficultyLocked).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.dcWheel_luckyWheel).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.dcWheel_tvChooseTitle).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.dcWheel_groupBtnWatchAd).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.dcWheel_groupBtnBuy).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.dcWheel_groupBtnPlay).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.dcWheel_groupBtnsDifficulty).setVisibility(View.VISIBLE);
            }catch (Exception e){
                SoodexApp.logException(e);
            }
        }
    }

	/**
	 * Needs contentView and luckyWheel set first. It fills the slices, sets the predetermined
	 * target, installs the spin listeners and restores any saved state for this day.
	 */
	private void setupWheel(View rootView){
		int unlockedDifficulty = getUnlockedDifficulty();

        
		// The hint stays visible whenever Master is not yet unlocked.
		if(unlockedDifficulty < 4) rootView.findViewById(R.id.dcWheel_tvDifficultyLocked).setVisibility(View.VISIBLE);
		
		LuckyItem mItemEasy = new LuckyItem();
		mItemEasy.topText = getString(R.string.GM_easy);
		mItemEasy.icon = R.drawable.ic_lkw_easy;
		mItemEasy.showIcon = true;
		// getWheelColor reads wheelItems.size(), so each color call must come before its add. The
		// first slice gets a single color whatever the flag is.
		mItemEasy.color = getWheelColor(true);
		// tag holds the difficulty 1..4 as text. The listeners parse it back with Integer.valueOf,
		// so it must stay numeric.
		mItemEasy.tag = String.valueOf(1);
		wheelItems.add(mItemEasy);
		
		LuckyItem mItemNormal = new LuckyItem();
		mItemNormal.topText = getString(R.string.GM_normal);
		mItemNormal.icon = R.drawable.ic_lkw_normal;
		mItemNormal.showIcon = true;
		// Locked levels get the dimmer color for their slot position.
		mItemNormal.color = getWheelColor(unlockedDifficulty >= 2?true:false);
		mItemNormal.tag = String.valueOf(2);
		wheelItems.add(mItemNormal);
		
		LuckyItem mItemHard = new LuckyItem();
		mItemHard.topText = getString(R.string.GM_hard);
		mItemHard.icon = R.drawable.ic_lkw_hard;
		mItemHard.showIcon = true;
		mItemHard.color = getWheelColor(unlockedDifficulty >= 3?true:false);
		mItemHard.tag = String.valueOf(3);
		wheelItems.add(mItemHard);
		
		LuckyItem mItemMaster = new LuckyItem();
		mItemMaster.topText = getString(R.string.GM_master);
		mItemMaster.icon = R.drawable.ic_lkw_master;
		mItemMaster.showIcon = true;
		mItemMaster.color = getWheelColor(unlockedDifficulty >= 4?true:false);
		mItemMaster.tag = String.valueOf(4);
		wheelItems.add(mItemMaster);

		luckyWheel.setData(wheelItems);
		luckyWheel.setRound(3);

        // Drawn each time the view is created, so a recreated dialog that has not spun yet may get
        // a different target.
        targetIndex = pickWheelResult();
		luckyWheel.setPredeterminedNumber(targetIndex);

        luckyWheel.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRound_Listener() {
            @Override
            public void onItemSelected(int index) {
                try{
                    SoodexApp.logDebug("css.g_DCWD", "LuckyRoundItemSelected  (index:" + index + ")");
                    if (getView() != null) {
                        getView().findViewById(R.id.dcWheel_btnClose).setVisibility(View.VISIBLE);
                        challengeMgr.saveState(day, Integer.valueOf(wheelItems.get(index).tag), index);
                        showPlayControls();
                    }
                }catch(Exception e){
                    SoodexApp.reportException(e, "css.g_DCWD");
                }
            }
        @Override
            public void onSpinStarted(int index) {
            luckyWheel.setTouchEnabled(false);
            SoodexApp.getSoundMgr().playWheelSpinSound();
            getView().findViewById(R.id.dcWheel_btnClose).setVisibility(View.INVISIBLE);
        }
		});
		
		// Restores progress only when it belongs to this day. Example: saved {12,3,2} with day 12
		// sets the wheel on index 2 (Hard) and shows play controls. An index of -2 shows the
		// difficulty buttons, and other indexes leave the wheel ready to spin. A different day
		// clears the progress.
		int[] currentSetting = challengeMgr.loadSavedState();

		if (currentSetting[0] >= 1 && currentSetting[0] <= 31 && currentSetting[0] == day) {
            if(currentSetting[2] == -2){
                showDifficultySelection();
            }else if(currentSetting[2] >= 0 && currentSetting[2] <= 4){
                luckyWheel.setInitialIndex(currentSetting[2]);
                showPlayControls();
            }
		}else{
            challengeMgr.clearProgress();
        }
        // Removes any click listener on the dialog root. View.setOnClickListener also makes the
        // view clickable, so taps there are consumed and do nothing.
        rootView.findViewById(R.id.sdxDialog_rootView).setOnClickListener(null);
	}

	/**
	 * Picks a slice color by slot position, taken from the current list size, in a bright or dim
	 * form. Size 4 or more gives black.
	 */
	private int getWheelColor(boolean highlighted){
        return switch (wheelItems.size()) {
            case 0 -> -7835751;
            case 1 -> highlighted ? -8631649 : -9605779;
            case 2 -> highlighted ? -9558622 : -11579569;
            case 3 -> highlighted ? -11069053 : -12763843;
            default -> Color.BLACK;
        };
    }

    private void setupClickListeners(){
        // The button disables itself to block a second spin. The target is saved before the
        // animation, so a dialog closed mid-spin reopens with that slice selected and play
        // controls shown.
        contentView.findViewById(R.id.dcWheel_ivBtnSpin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                SoodexApp.getSoundMgr().playButtonClickSound();
                challengeMgr.saveState(day, Integer.valueOf(wheelItems.get(targetIndex).tag), targetIndex);
                luckyWheel.startLuckyWheelWithTargetIndex(targetIndex);
            }
        });

        // The watch-ad handler is attached only outside the trial, which matches showPlayControls
        // hiding that button during a trial.
        if(!UserMgr.isTrialActive()) {
            contentView.findViewById(R.id.dcWheel_ivBtnWatchAd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    AdsMgr.advanceOptIn(AdsMgr.RewardedLocation.DAILY_CHALLENGE);
                    // With no ad ready, rewardPending makes onRewardedAdLoaded show the ad as soon
                    // as a forced load completes, provided the fragment is resumed.
                    if (adState != ADS_LOADED) {
                        rewardPending = true;
                        FirebaseMgr.logEvent("rwd_4_optin_noad", null);
                        loadRewardedAd(true);
                    } else {
                        showRewardedAd();
                        FirebaseMgr.logEvent("rwd_4_optin", null);
                    }
                }
            });
        }

        // The price label shows the same 3 coins that spendCoins charges below.
        if (UserMgr.isTrialActive() || UserMgr.isPro()) {
            ((TextView_Soodex) contentView.findViewById(R.id.dcWheel_tvBtnBuyPrice)).setText(String.valueOf(3));
            contentView.findViewById(R.id.dcWheel_ivBtnBuy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playButtonClickSound();
                    // A false result means too few coins; the wheel view stays as it is.
                    if (UserMgr.spendCoins(3)) {
                        ((MainActivity) getActivity()).syncCoins();
                        showDifficultySelection();
                    } else {
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.WARNING, getString(R.string.errmsg_notEnoughCoins));
                    }
                    // Set whether or not the purchase succeeded. It only matters once a difficulty
                    // button is tapped.
                    rewardSourcePrefix = "sdx_dc_rwd_coin_";
                }
                });
            }

        // Starts the game from saved state rather than targetIndex. This works after a restore and
        // requires the saved day to match and the difficulty to be 1..4.
        contentView.findViewById(R.id.dcWheel_btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                int[] currentSetting = challengeMgr.loadSavedState();
                if(currentSetting[0] == day && currentSetting[1] >= 1 && currentSetting[1] <= 4){
                    startGame(currentSetting[1]);
                    scheduleDailyNotification();
                }else{
                    ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.unknown_error));
                    dismiss();
                    SoodexApp.logException(new InvalidParameterException("DC Wrong parameter Day: " + String.valueOf(currentSetting[0] + " Diff: " + String.valueOf(currentSetting[1]) )));
                }
            }
        });

        contentView.findViewById(R.id.dcWheel_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playButtonClickSound();
                dismiss();
            }
        });

        // The buttons are told apart by their view tags, read in difficultyClickListener.
        contentView.findViewById(R.id.dcWheel_ivBtnEasy).setOnClickListener(difficultyClickListener);
        contentView.findViewById(R.id.dcWheel_ivBtnNormal).setOnClickListener(difficultyClickListener);
        contentView.findViewById(R.id.dcWheel_ivBtnHard).setOnClickListener(difficultyClickListener);
        contentView.findViewById(R.id.dcWheel_ivBtnMaster).setOnClickListener(difficultyClickListener);
    }

    /**
     * Prefers a loaded AdMob ad, then a ready MAX ad, and never starts a second show while one is
     * showing. Sound is muted before display. Otherwise the request is marked pending and a
     * non-forced load runs; if one is already loading, adState stays LOADING, so no second request
     * starts and the in-flight load shows the ad.
     */
    private void showRewardedAd(){
        try{
            if((rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady())) && adState != ADS_SHOWING){
                adState = ADS_SHOWING;
                SoodexApp.getSoundMgr().setStreamMuted(getActivity(), true);

                if(rewardedAd != null) rewardedAd.show(getActivity(), rewardListener);
                else maxRewardedAd.showAd();
            }else{
                if (adState != ADS_LOADING) adState = ADS_NOT_READY;
                rewardPending = true;
                loadRewardedAd( false);
            }
        }catch(Exception e){
            SoodexApp.logException(e);
        }
    }

    /**
     * Ends the spin stage: the wheel is locked, and Play is shown beside the ad option (outside
     * trial) and the coin option (pro or trial).
     */
    private void showPlayControls(){
        try {
            luckyWheel.setTouchEnabled(false);
            contentView.findViewById(R.id.dcWheel_groupBtnSpin).setVisibility(View.GONE);
            contentView.findViewById(R.id.dcWheel_tvChooseTitle).setVisibility(View.VISIBLE);

            if (!UserMgr.isTrialActive()) {
                contentView.findViewById(R.id.dcWheel_groupBtnWatchAd).setVisibility(View.VISIBLE);
                FirebaseMgr.logEvent("rwd_4_visible", null);
            }

            if (UserMgr.isPro() || UserMgr.isTrialActive()) {
                contentView.findViewById(R.id.dcWheel_groupBtnBuy).setVisibility(View.VISIBLE);
            }

            contentView.findViewById(R.id.dcWheel_groupBtnPlay).setVisibility(View.VISIBLE);
        }catch(Exception e){
            SoodexApp.logException(e);
        }
    }

    /**
     * Adds one to the count for the chosen level (selection 1..4 uses slots 0..3) and writes the
     * array back. Example: "3|1|0|0|2" with selection 2 becomes "3|2|0|0|2". The tier slot is kept
     * because loadSpinStats already reset the array if the tier changed.
     */
    private void recordDifficultySelection(int selection){
        try {
            int[] currentStats = loadSpinStats();
            currentStats[selection - 1] = currentStats[selection - 1] + 1;
            SoodexApp.getSpMgr().putString("spdcg_001", SoodexTools.joinIntsPipe(currentStats));
        }catch (Exception e){
            SoodexApp.logException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the same fields as onCreate does from the Bundle, but not rewardPending.
            day = savedInstanceState.getInt("day");
            customYearMonth = savedInstanceState.getInt("customYearMonth", 0);
            customYear = savedInstanceState.getInt("customYear", 0);
            customMonth = savedInstanceState.getInt("customMonth", 0);
            debugLog += "\nonActivityCreated saveInstance not null: " + String.valueOf(day);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.logCrashMessage(this.getClass().getSimpleName());
        // Reads the limit from remote config on each creation.
        remoteLimit = FirebaseMgr.getMaxAdLoadAttempts();

        if (savedInstanceState == null) {
            // On first creation the caller must supply arguments containing "day"; the custom date
            // keys default to 0.
            day = getArguments().getInt("day");
            customYearMonth = getArguments().getInt("customYearMonth", 0);
            customYear = getArguments().getInt("customYear", 0);
            customMonth = getArguments().getInt("customMonth", 0);
            debugLog += "\nOnCreate saveInstance null: " + String.valueOf(day);
        }else{
            day = savedInstanceState.getInt("day");
            customYearMonth = savedInstanceState.getInt("customYearMonth", 0);
            customYear = savedInstanceState.getInt("customYear", 0);
            customMonth = savedInstanceState.getInt("customMonth", 0);
            rewardPending = savedInstanceState.getBoolean("rwdPend", false);
            debugLog += "\nOnCreate saveInstance not null: " + String.valueOf(day);
        }

        // customYearMonth is yyyymm, e.g. 202112 for December 2021. SoodexApp.getDailyChallengeMgr().getMonthKey() must parse
        // as an int of the same form, and its own month is excluded.
        if (customYearMonth >= 202112 && customYearMonth < Integer.valueOf(SoodexApp.getDailyChallengeMgr().getMonthKey())) { //From the first month with DC up to before the current one
            customDateValid = true;
            try {
                // A manager for the requested past month. An IllegalArgumentException from the
                // constructor falls back to the first challenge month, 2021/12.
                challengeMgr = new DailyChallengeMgr(getActivity(), customYear, customMonth);
            } catch (IllegalArgumentException e) { //Not a valid date so set defaults
                SoodexApp.logException(e);
                challengeMgr = new DailyChallengeMgr(getActivity(),  2021, 12);
            }catch(Exception e) {
                SoodexApp.logException(e);
            }
        }else{ //Not valid date so set defaults
            // Zeroing these fields keeps onSaveInstanceState from writing them, so a restore also
            // takes the default branch.
            customDateValid = false;
            customYearMonth = 0;
            customYear = 0;
            customMonth = 0;
            challengeMgr = SoodexApp.getDailyChallengeMgr();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			day = savedInstanceState.getInt("day");
            customYearMonth = savedInstanceState.getInt("customYearMonth", 0);
            customYear = savedInstanceState.getInt("customYear", 0);
            customMonth = savedInstanceState.getInt("customMonth", 0);
            rewardPending = savedInstanceState.getBoolean("rwdPend", false);
            debugLog += "\nOnCreate saveInstance not null: " + String.valueOf(day);
		}

		contentView = inflater.inflate(R.layout.dialog_dc_wheel, container, false);
        luckyWheel = (LuckyWheelView)contentView.findViewById(R.id.dcWheel_luckyWheel);

		setupClickListeners();
		setupWheel(contentView);

        // Preloads when AdsMgr reports a reward available here. loadRewardedAd itself returns
        // early during a trial or before the ad provider is initialized.
        if(AdsMgr.isRewardReady(AdsMgr.RewardedLocation.DAILY_CHALLENGE)){
            loadRewardedAd(true);
        }

		return contentView;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Stops automatic ad display and retry scheduling while the fragment is not visible.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Non-forced, so a new load starts only when adState is NOT_READY; otherwise it only
        // re-enables the button.
        if (rewardPending) {
            loadRewardedAd(false);
        }

        // Applies a reward that was earned while the state was saved, or granted by the backup
        // timer, then tags the selection event with its own prefix.
        if(SoodexApp.getSpMgr().getBoolean(pendingRewardPrefKey, false)) {
            showDifficultySelection();
            rewardSourcePrefix = "dc_rwd_ads_wa_";
            FirebaseMgr.logEvent("rwd_by_workaround_dcw", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("day", day);
        if(customDateValid) {
            outState.putInt("customYearMonth", customYearMonth);
            outState.putInt("customYear", customYear);
            outState.putInt("customMonth", customMonth);
        }

        outState.putBoolean("rwdPend",rewardPending);

        super.onSaveInstanceState(outState);

        // If an ad is showing when state is saved, the reward callbacks write the pref flag
        // instead of touching views, and onResume applies it later.
        if(adState == ADS_SHOWING) rewardDeferred = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ad retries and timers would otherwise keep the dismissed dialog alive.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    // ===== Rewarded ads for choosing the difficulty =====
    // Rewarded ad states
    private static final int ADS_NOT_READY = 0;
    private static final int ADS_LOADING = 1;
    private static final int ADS_LOADED = 2;
    private static final int ADS_SHOWING = 3;

    /**
     * Moves NOT_READY → LOADING (loadRewardedAd) → LOADED (onRewardedAdLoaded) → SHOWING
     * (showRewardedAd or onAdShowed), and back to NOT_READY on reward, dismissal, failure or a
     * load error.
     */
    private int adState = ADS_NOT_READY;
    /**
     * Only one provider is loaded per attempt: AdMob unless AdsMgr.isOwnAdEnabled() selects MAX.
     */
    private RewardedAd rewardedAd;
    private MaxRewardedAd maxRewardedAd;
    /**
     * Set when the user asked for an ad before one was ready; saved as "rwdPend" across
     * recreation.
     */
    private boolean rewardPending = false;
    /**
     * Load timestamp, used only to report how many seconds passed between loading and a failed
     * show.
     */
    private long adLoadedTime = 0;
    private Handler handler;
    /**
     * Failed loads since the last success; drives the backoff delay and the switch to the backfill
     * unit.
     */
    private int loadAttempts = 0;
    /**
     * True when onSaveInstanceState ran during a showing ad, so a reward must be stored as a pref
     * flag, not applied to views.
     */
    private boolean rewardDeferred = false;

    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            // The full-screen callback is attached before the shared loaded handler runs, since
            // that handler may show the ad right away.
            rewardedAd = ad;
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            onRewardedAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            onRewardedLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
        }
    };

    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback(){
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            SoodexApp.logDebug("ADS", "RewardedDC_onAdDismissedFullScreenContent");
            adState = ADS_NOT_READY;
            rewardedAd = null;

            SoodexApp.getSoundMgr().setStreamMuted(getActivity(), false);
            // Reloads only when the difficulty buttons are not visible, that is, when this ad did
            // not unlock the choice, so the user can try again.
            if(contentView.findViewById(R.id.dcWheel_groupBtnsDifficulty).getVisibility() != View.VISIBLE)loadRewardedAd(true);
        }
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            rewardedAd = null;
            adState = ADS_NOT_READY;

			SoodexApp.getSoundMgr().setStreamMuted(getActivity(), false);
            // Milliseconds from load to the failed show; the log divides by 1000 to report
            // seconds.
            long timeBetweenLoadAndShow = System.currentTimeMillis() - adLoadedTime;
            loadRewardedAd(true);
            SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:" + timeBetweenLoadAndShow/1000 + "\nMSG:" + adError.toString()));
        }
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            SoodexApp.logDebug("ADS", "RewardedDC_onAdShowedFullScreenContent");
            adState = ADS_SHOWING;
            rewardDeferred = false;
            // An AdMob rewarded ad is single-use, so the reference is dropped once it is on
            // screen.
            rewardedAd = null;

            //Trigger firebase event
            FirebaseMgr.logEvent("rwd_4_impression", null);
            // Cancels any earlier backup timer so only one is pending.
            cancelCallbacks(grantWorkaroundReward);
            // Backup grant. If no reward callback has moved adState off ADS_SHOWING after AdsMgr.interstitialFrequency
            // seconds, the pending flag is written and onResume unlocks the selection. For
            // example, an AdsMgr.interstitialFrequency of 30 posts after 30 000 ms. The reward callbacks set
            // ADS_NOT_READY, which makes the runnable do nothing.
            getHandler().postDelayed(grantWorkaroundReward, AdsMgr.interstitialFrequency * 1000);
        }
    };

    OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener(){
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            adState = ADS_NOT_READY;
            AdsMgr.recordLastShown();
            // rewardDeferred is cleared in onAdShowedFullScreenContent and set only if state is
            // saved while showing.
            if (rewardDeferred) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                showDifficultySelection();
            }
            FirebaseMgr.logEvent("rwd_4_rewarded", null);
            rewardSourcePrefix = "dc_rwd_ads_";
        }
    };

    /**
     * Only loading, load failure, display failure and the reward are handled for MAX. The other
     * callbacks are left empty.
     */
    MaxRewardedAdListener maxRewardListener = new MaxRewardedAdListener(){

        @Override
        public void onAdLoaded(MaxAd ad) {
            onRewardedAdLoaded();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            onRewardedLoadFailed(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            adState = ADS_NOT_READY;
            // Reloads the same MAX instance directly rather than through loadRewardedAd, so the
            // button text and loadAttempts are not changed; onAdLoaded then goes through
            // onRewardedAdLoaded.
            maxRewardedAd.loadAd();
        }

        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // Applies the reward the same way as the AdMob listener.
            adState = ADS_NOT_READY;
            AdsMgr.recordLastShown();
            if (rewardDeferred) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                showDifficultySelection();
            }
        }
    };

    Runnable grantWorkaroundReward = new Runnable() {
        @Override
        public void run() {
            // Acts only if the ad still counts as showing, meaning no reward callback has run.
            if (adState == ADS_SHOWING) SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
        }
    };

    Runnable ttlExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops only the AdMob reference. A reload happens only while resumed; otherwise
            // onResume and the button start the next load.
            rewardedAd = null;
            if (!paused) {
                loadRewardedAd(true);
                SoodexApp.logDebug("ADS_REW", "Rewarded TTL limit reached, reloading");
            }
        }
    };

    /**
     * Loaded handler shared by both providers. It resets the failure count, stamps the load time,
     * cancels the old TTL timer and enables the button, then shows the ad at once if the user
     * asked for one and the fragment is resumed.
     */
    private void onRewardedAdLoaded() {
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdLoaded!!");
        loadAttempts = 0;
        adLoadedTime = System.currentTimeMillis();
        adState = ADS_LOADED;
        cancelCallbacks(ttlExpiredRunnable);
        try {
            if (contentView != null && contentView.findViewById(R.id.dcWheel_tvBtnWatchAd) != null) {
                ((TextView_Soodex) contentView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_free);
                contentView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
            }
        } catch (Exception e) { //Do nothing
        }

        try {
            if (rewardPending && !paused ) {
                rewardPending = false;
                // Muting here and again inside showRewardedAd is harmless; the stream is unmuted
                // in the AdMob dismiss and fail callbacks.
                SoodexApp.getSoundMgr().setStreamMuted(getActivity(), true);
                showRewardedAd();
                return;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        // Not armed when the ad is shown at once. After FirebaseMgr.getRewardedTtl() seconds,
        // ttlExpiredRunnable drops the AdMob ad and reloads it if the fragment is resumed.
        getHandler().postDelayed(ttlExpiredRunnable, FirebaseMgr.getRewardedTtl() * 1000L);
    }

    /**
     * Clears both providers' references so neither stale ad can be shown, then schedules a retry.
     */
    private void onRewardedLoadFailed(int errorCode, String msg){
        loadAttempts++;
        rewardedAd = null;
        maxRewardedAd = null;
        adState = ADS_NOT_READY;

        //Retry with delay
        try {
            // No retry once the fragment is detached or being removed, so no load targets a
            // closing dialog.
            if (!isDetached() && !isRemoving()) {
                if (!paused) {
                    // Backoff of 2^min(6, attempts) seconds: attempt 1 waits 2 s, attempt 3 waits
                    // 8 s, and attempt 6 or later is capped at 64 s. While paused no retry is
                    // posted; the button shows a retry text and stays enabled so a tap forces a
                    // load.
                    long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, loadAttempts)));
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRewardedAd( true);
                        }
                    }, delayMs);
                } else {
                    //Leave button enabled with the changed text
                    if (contentView != null) {
                        ((TextView_Soodex) contentView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.errmsg_rewarded_noAds_retry);
                        contentView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
                    }
                }
            }
        }catch(Exception e){}
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdFailedToLoad Attempt #" +String.valueOf(loadAttempts) + "\nMsg: " + msg);
    }

    private void loadAdMobRewarded(){
        rewardedAd = null;
        AdRequest adRequest = new AdRequest.Builder().build();
        // Default unit id for this screen, replaced below by the backfill id or the remote id.
        String rewardedAdId = getString(R.string.ADMOB_REWARDED_ID_DC);
        // After AdsMgr.rewardFrequency failed attempts the backfill unit id is used. loadAttempts returns to 0
        // on the next successful load.
        if(loadAttempts >= AdsMgr.rewardFrequency) rewardedAdId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID);
        try {
            // When remote config is available its id overrides both the default and the backfill
            // id.
            if (SoodexApp.isRemoteConfigOk()) rewardedAdId = SoodexApp.getRewardedAdId(getActivity());
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        RewardedAd.load(getActivity(), rewardedAdId, adRequest, adLoadCallback);
        SoodexApp.logDebug("ADS_REW", "Rewarded_Load");
    }

    private void  loadMaxRewarded(){
        // The listener is set again on each load so callbacks reach this fragment.
        maxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.APPLOVIN_REWARDED_ID), getActivity());
        maxRewardedAd.setListener(maxRewardListener);
        maxRewardedAd.loadAd();
        SoodexApp.logDebug("ADS_REW", "Max Rewarded_Load");
    }

    private void loadRewardedAd( boolean force){
        // No rewarded ads are ever loaded when UserMgr.isTrialActive() is true.
        if(UserMgr.isTrialActive()) return;
        MainActivity activity = (MainActivity) getActivity();

        // Before the provider is initialized nothing happens: adState and the button are left as
        // they are.
        if(!MainActivity.isAdsInitialized()){
            SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
            return; //Exit
        }

        if (getActivity() == null || contentView == null) return;

        // A non-forced call while loading, loaded or showing starts no request; it only resets the
        // button label and enables it.
        if(!force && adState != ADS_NOT_READY){
            try {
                if (contentView != null && contentView.findViewById(R.id.dcWheel_tvBtnWatchAd) != null) {
                    ((TextView_Soodex) contentView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_free);
                    contentView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
                }
            }catch(Exception e){} //Do nothing

            return; //Exit
        }

        try {
            // LOADING is set before the request so overlapping non-forced calls do not start a
            // second load.
            adState = ADS_LOADING;
            adLoadedTime = 0;
            if (!AdsMgr.isOwnAdEnabled()) {
                loadAdMobRewarded();
            } else {
                loadMaxRewarded();
            }
        }catch(Exception e){
            SoodexApp.logException(e);
            return;
        }

        // The button stays disabled with a loading label until onRewardedAdLoaded enables it, or
        // until a load failure while paused re-enables it.
        try {
            ((TextView_Soodex) contentView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_loadingVideo);
            contentView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(false);
        }catch(Exception e){} //Do nothing
    }
}
