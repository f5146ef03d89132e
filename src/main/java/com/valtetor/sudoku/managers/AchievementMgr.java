/*
 * Tracks fifteen achievements through a per-slot status array that is saved as a pipe-joined
 * string under a preferences key and kept in step with the online games service. evaluateAll
 * checks each unearned achievement against the user's highest level, play count or referral flag.
 * It credits the coin rewards of those that pass, then sends earned ones online when an account is
 * signed in. loadAchievements merges the states reported online into the local statuses before
 * pushing again.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;

import java.util.Iterator;

public class AchievementMgr {

  /**
   * Parallel by index to achievementRewards and achievementNameIds; entries 0-4 and 5-8 are level
   * thresholds, 9-13 are play counts, and entry 14 is unused because the referral check ignores
   * it.
   */
  private static final int[] achievementThresholds = {
      10, 50, 75, 150, 350, 35, 70, 210, 350, 50, 100, 250, 500, 1000, 1
  };

  /**
   * Coins credited once per achievement, when evaluateAll first finds it earned; for example index
   * 13 pays 3.
   */
  private static final int[] achievementRewards = {
      1, 2, 3, 3, 3, 1, 2, 3, 3, 1, 2, 3, 3, 3, 3
  };

  /**
   * Resolved through the context into the identifiers used for online unlocks and for matching
   * loaded achievements back to local indices.
   */
  private static final int[] achievementNameIds = {
      R.string.achievement_rookie,
      R.string.achievement_professional,
      R.string.achievement_veteran,
      R.string.achievement_expert,
      R.string.achievement_master,
      R.string.achievement_champion,
      R.string.achievement_super_champion,
      R.string.achievement_mega_champion,
      R.string.achievement_ultra_champion,
      R.string.achievement_rising_star,
      R.string.achievement_shining_star,
      R.string.achievement_super_star,
      R.string.achievement_mega_star,
      R.string.achievement_hyper_star,
      R.string.achievement_referred
  };

  // 0: not earned, 1: earned but not yet unlocked online, 2: unlocked online
  private int[] achievementStatus = new int[19];
  /**
   * Sequence of indices evaluateAll visits; it lists only the 15 defined achievements, so the
   * remaining status slots are never checked.
   */
  private int[] checkOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
  /**
   * Running coin total of the latest evaluateAll call, reset to zero at its start.
   */
  int newlyEarnedCoins;
  /**
   * Set by loadAchievements so its completion callback can push to the same client.
   */
  private AchievementsClient achievementsClient;
  private Context context;

  public AchievementMgr(Context context) {
    this.context = context;
    // Restores the saved statuses; if nothing is returned, the zero-filled default array stays.
    int[] storedStatus = SoodexTools.splitToInts(SoodexApp.getSpMgr().getString("sp_cg006", null), '|');
    if (storedStatus != null) achievementStatus = storedStatus;
    // A stored array of any length other than 19 is logged, replaced by all zeros and its key
    // dropped, so every later index stays in range.
    if (achievementStatus.length != 19) {
      try {
        SoodexApp.logException(new Throwable("vecAchievementStatus LENGTH:" + String.valueOf(achievementStatus.length)));
      } catch (Exception e) {

      }
      achievementStatus = new int[19];
      SoodexApp.getSpMgr().removeKey("sp_cg006");
    }
  }

  /**
   * Dispatches by index to the rule family for that achievement; unknown indices report false and
   * change nothing.
   */
  private boolean checkAchievement(int index) {
    boolean res;
    switch (index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        res = checkThreshold(index);
        break;
      case 5:
      case 6:
      case 7:
      case 8:
        res = checkStrictThreshold(index);
        break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        res = checkCountByMode(index);
        break;
      case 14: // referral
        res = checkReferral(index);
        break;
      default:
        res = false;
    }
    return res;
  }

  /**
   * Strictly greater than: with threshold 35 at index 5, a highest level of 35 fails and 36
   * passes. Only a pass writes status 1; a fail leaves the slot untouched.
   */
  private boolean checkStrictThreshold(int index) {
    boolean res;
    if (UserMgr.getHighestLevel() > achievementThresholds[index]) {
      achievementStatus[index] = 1;
      res = true;
    } else {
      res = false;
    }
    return res;
  }

  /**
   * Passes when the stored referral flag is set, and in that case also sets the user's coin cap to
   * 25.
   */
  private boolean checkReferral(int index) {
    boolean res;
    if (SoodexApp.getSpMgr().getBoolean("sp_ref001", false)) {
      achievementStatus[index] = 1;
      UserMgr.setCoinCap(25);
      res = true;
    } else {
      res = false;
    }
    return res;
  }

  /**
   * Compares UserMgr.getCountByType(-1) with the threshold inclusively, so index 9 passes at a
   * count of exactly 50.
   */
  private boolean checkCountByMode(int index) {
    boolean res;
    if (UserMgr.getCountByType(-1) >= achievementThresholds[index]) {
      achievementStatus[index] = 1;
      res = true;
    } else {
      res = false;
    }
    return res;
  }

  /**
   * Inclusive comparison: a highest level of 50 earns index 0 (threshold 10) and index 1
   * (threshold 50) but not index 2 (threshold 75).
   */
  private boolean checkThreshold(int index) {
    boolean res;
    if (UserMgr.getHighestLevel() >= achievementThresholds[index]) {
      achievementStatus[index] = 1;
      res = true;
    } else {
      res = false;
    }
    return res;
  }

  /**
   * Linear search over the name resources with a case-insensitive match; returns -1 when no name
   * matches or when resolving a resource throws, after reporting the exception.
   */
  private int findIndexById(String id) {
    int index = -1;
    int count = achievementNameIds.length;
    int i = 0;
    try {

      while (i < count) {
        if (context.getString(achievementNameIds[i]).equalsIgnoreCase(id)) {
          index = i;
          break;
        }
        i++;
      }

    } catch (Exception e) {
      SoodexApp.reportException(e, "AchID:" + id + "vecCount" + String.valueOf(achievementNameIds.length));
    }
    return index;
  }

  /**
   * Returns two elements: element 0 counts achievements earned in this call and element 1 holds
   * their total coins. Example: all statuses 0, highest level 50, count 0 and no referral earns
   * indices 0, 1 and 5 for 1+2+1 = 4 coins, giving [3, 4].
   */
  public int[] evaluateAll() {
    int[] res = new int[2];
    this.newlyEarnedCoins = 0;
    for (int i = 0; i < checkOrder.length; i++) {
      int achIndex = checkOrder[i];
      // Only slots still at 0 are checked, so an achievement is never rewarded twice.
      if (achievementStatus[achIndex] == 0) {
        if (checkAchievement(achIndex)) {
          newlyEarnedCoins += achievementRewards[achIndex];
          res[0]++;
          res[1] = newlyEarnedCoins;
        }
      }
    }
    // Coins are credited in one call after the loop rather than per achievement.
    if (newlyEarnedCoins > 0) {
      UserMgr.earnCoins(newlyEarnedCoins);
    }

    if (SoodexApp.getSignInAccount() != null) {
      this.pushUnlocked(Games.getAchievementsClient(context, SoodexApp.getSignInAccount()));
    }

    // Saved after pushUnlocked so any slots it moved to 2 are stored too.
    SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.joinIntsPipe(achievementStatus));

    return res;
  }

  /**
   * Counts slots at status 1 or 2 across all 19 slots, so earned achievements count even before
   * they are sent online.
   */
  public int countUnlocked() {
    int res = 0;
    for (int i = 0; i < this.achievementStatus.length; i++) {
      if (this.achievementStatus[i] > 0) {
        res++;
      }
    }
    return res;
  }

  /**
   * Sends an unlock for each slot at status 1 and moves it to 2; a slot whose unlock call throws
   * stays at 1 and is retried on the next push. Does nothing without a client or context.
   */
  public void pushUnlocked(AchievementsClient achievementsClient) {
    if (achievementsClient == null || context == null) {
      return;
    }
    for (int i = 0; i < achievementStatus.length; i++) {
      if (this.achievementStatus[i] == 1) {
        try {
          // these profiles are never unlocked online
          if (!"g00000000000000000001".equals(UserMgr.getProfile()) && !"g00000000000000000002".equals(UserMgr.getProfile())) {

            achievementsClient.unlock(context.getString(achievementNameIds[i]));

          }
          // Reached for the excluded profiles too, so their slots also move to 2 and are not
          // retried.
          this.achievementStatus[i] = 2;
          SoodexApp.logDebug("GS_ACHIEVEMENTS", "UnlockedID: " + String.valueOf(i));
        } catch (Exception e) {
          SoodexApp.logException(e);
        }
      }
    }

  }

  /**
   * Reads the online states asynchronously; on success each is matched to a local index, the
   * result saved and earned slots pushed. A failed task changes nothing.
   */
  public void loadAchievements(AchievementsClient achievementsClient) {
    this.achievementsClient = achievementsClient;
    Task<AnnotatedData<AchievementBuffer>> task = achievementsClient.load(false);
    task.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<AnnotatedData<AchievementBuffer>>() {

      @Override
      public void onComplete(Task task) {
        if (task.isSuccessful()) {
          Iterator<Achievement> buffIt = ((AnnotatedData<AchievementBuffer>) task.getResult()).get().iterator();
          while (buffIt.hasNext()) {
            Achievement ach = buffIt.next();
            int pos = findIndexById(ach.getAchievementId());
            // Identifiers with no local match give -1 and are skipped.
            if (pos >= 0 && pos < 19) {
              // An online unlock is adopted as status 2 even when the slot was still 0 locally, so
              // evaluateAll never pays its coins; unlocking index 14 online also applies the
              // referral coin cap of 25. Conversely, a local 2 that is not unlocked online drops
              // back to 1 so the following push sends it again.
              if (ach.getState() == Achievement.STATE_UNLOCKED && achievementStatus[pos] != 2) {
                achievementStatus[pos] = 2;
                if (pos == 14) {
                  UserMgr.setCoinCap(25);
                }
              } else if (achievementStatus[pos] == 2 && ach.getState() != Achievement.STATE_UNLOCKED)
                achievementStatus[pos] = 1;
            }

          }
          SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.joinIntsPipe(achievementStatus));
          pushUnlocked(AchievementMgr.this.achievementsClient);
        }
      }
    });
  }

  /**
   * Deletes only the saved statuses; the in-memory array of an existing instance keeps its values.
   */
  public static void resetStorage() {
    SoodexApp.getSpMgr().removeKey("sp_cg006");
  }

  /**
   * Returns 0 for any index outside the array instead of throwing.
   */
  public int getStatus(int ach) {
    try {
      return this.achievementStatus[ach];
    } catch (Exception e) {
      return 0;
    }

  }

}
