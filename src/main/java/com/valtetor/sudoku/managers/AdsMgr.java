/*
 * Holds static ad-pacing state kept in shared preferences: a last-shown timestamp checked against
 * a server-supplied cooldown, two counters that setCounter only raises, and a per-location history
 * of rewarded-ad offers. Each rewarded location keeps a ten-character window where advanceOptIn
 * records an offer and markRewardUsed upgrades the latest offer to used. The share of used offers
 * gates isRewardReady against minRewardRatio. initialize must run first so the default history
 * exists, the ratio comes from the server and stored histories are loaded.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.content.Intent;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.SDX_InterstitialActivity;

public class AdsMgr {
  public static int interstitialFrequency = 20;
  public static int rewardFrequency = 10;
  /**
   * Cached on first read by isOwnAdEnabled; later calls reuse it without asking FirebaseMgr again.
   */
  private static Boolean firebaseAdFlag;
  private static String optInDefaultData;
  public static float minRewardRatio = 0.5f; // this will be overriden by server side

  /**
   * Both arrays are indexed by RewardedLocation ordinal; ratios start at 0 and histories at null
   * until loadOptInData fills them.
   */
  private static final float[] optInRatios = new float[RewardedLocation.values().length];
  private static final String[] optInData = new String[RewardedLocation.values().length];

  public static boolean isEnabled() {
    return true;
  }

  /**
   * Any failure while reading the flag is logged and reported as false.
   */
  public static boolean isOwnAdEnabled() {

    try {
      if (AdsMgr.firebaseAdFlag == null) {
        AdsMgr.firebaseAdFlag = FirebaseMgr.getOwnAdFlag();
      }
      return AdsMgr.firebaseAdFlag;

    } catch (Exception e) {
      SoodexApp.logException(e);
    }

    return false;
  }

  public static String getOwnAdLabel() {
    return "ownAd";
  }

  /**
   * Removes both counters read by getCounter.
   */
  public static void clearCounters() {
    try {
      SoodexApp.getSpMgr().removeKey("css.m_AdM_002");
      SoodexApp.getSpMgr().removeKey("css.m_AdM_003");
    } catch (Exception e) {
      SoodexApp.logException(e);
    }
  }

  /**
   * With the timestamp gone, isCooldownElapsed measures from 0 and so reports elapsed.
   */
  public static void clearLastShown() {
    SoodexApp.getSpMgr().removeKey("css.m_AdM_001");
  }

  public static void recordLastShown() {
    SoodexApp.getSpMgr().putLong("css.m_AdM_001", System.currentTimeMillis());
  }

  /**
   * Elapsed only when strictly more time than the cooldown has passed; with a 30-second cooldown
   * and a last show exactly 30,000 ms ago it is not yet elapsed. A missing timestamp reads as 0,
   * and any error defaults to elapsed.
   */
  public static boolean isCooldownElapsed() {
    boolean elapsed = true;
    try {
      final long adCooldownMillis = FirebaseMgr.getAdCooldownSeconds() * 1000L;
      final long lastShown = SoodexApp.getSpMgr().getLong("css.m_AdM_001", 0L);
      elapsed = (System.currentTimeMillis() - lastShown) > adCooldownMillis;
    } catch (Exception e) {
      SoodexApp.reportException(e, "css.m_AdM");
    }

    return elapsed;
  }

  public static void clearLegacyKeys() {
    SoodexApp.getSpMgr().removeKey("css.m_AdM_101");
    SoodexApp.getSpMgr().removeKey("css.m_AdM_102");
    SoodexApp.getSpMgr().removeKey("css.m_AdM_103");
    SoodexApp.getSpMgr().removeKey("css.m_AdM_104");
  }

  // share of "2" entries among the non-zero ones; 1.0 until all 10 slots are filled
  private static float computeRatio(String data) {
    // Example: "1121111211" has ten non-zero digits and two 2s, giving 0.2; "0000011121" has only
    // five non-zero digits, so it returns 1.0. A non-digit character makes parsing throw.
    float total = 0;
    float good = 0;
    int item;
    try {
      for (int i = 0; i < data.length(); i++) {

        item = Integer.parseInt(data.substring(i, i + 1));
        if (item > 0) {
          total++;
        }
        if (item > 1) {
          good++;
        }

      }
    } catch (Exception e) {
      SoodexApp.logException(e);
      return 1.0f; // in case of an error
    }

    if (total == 10) {
      return good / total;
    } else {
      return 1.0f;
    }
  }

  /**
   * Builds one run of ten '0' characters per location, joined by '|'; the trailing separator is
   * removed after the loop.
   */
  private static void buildDefaultOptIn() {
    try {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < RewardedLocation.values().length; i++) {
        buf.append(new String(new char[10]).replace('\0', '0'));
        buf.append('|');
      }
      buf.deleteCharAt(buf.length() - 1);
      optInDefaultData = buf.toString();
    } catch (Exception e) {
      SoodexApp.logException(e);
      // just set the default static values on error(since RewardedLocation.values().length == 5 )
      optInDefaultData = "0000000000|0000000000|0000000000|0000000000|0000000000";
    }
  }

  /**
   * The default must exist before loadOptInData uses it as the storage fallback.
   */
  public static void initialize() {
    buildDefaultOptIn();
    minRewardRatio = FirebaseMgr.getMinRewardRatio();
    loadOptInData();
  }

  /**
   * Falls back to the default history when nothing is stored; each '|'-separated entry fills the
   * slot of the same ordinal. If parsing fails, including when there are more entries than
   * locations, the stored key is removed so the next load starts from the default. Any other error
   * is ignored.
   */
  private static void loadOptInData() { // restore optInData from local storage
    try {
      String data = SoodexApp.getSpMgr().getString("css.m_AdM_201", optInDefaultData);
      SoodexApp.logDebug("ADS_REW", "Loaded  optInData: " + data);
      if (data == null) {
        if (optInDefaultData == null) {
          buildDefaultOptIn();
        }
        data = optInDefaultData;
        SoodexApp.logDebug("ADS_REW", "Loaded  optInData: " + data);
      }
      try {
        String[] temp = SoodexTools.splitToStrings(data, '|');
        for (int i = 0; i < temp.length; i++) {
          optInData[i] = temp[i];
          optInRatios[i] = computeRatio(temp[i]);
        }
      } catch (Exception e) {
        SoodexApp.logException(new Exception("Invalid OptIn Data: " + data + " Default Data:" + optInDefaultData));
        SoodexApp.getSpMgr().removeKey("css.m_AdM_201");
      }

    } catch (Exception e) {
    }
  }

  /**
   * Writes every location's history joined by '|', the same layout loadOptInData reads back.
   */
  private static void saveOptInData() {
    try {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < optInData.length; i++) {
        buf.append(optInData[i]);
        buf.append('|');
      }
      buf.deleteCharAt(buf.length() - 1);
      SoodexApp.getSpMgr().putString("css.m_AdM_201", buf.toString());
      SoodexApp.logDebug("ADS_REW", "Updated optInData: " + buf.toString());
    } catch (Exception e) {
      SoodexApp.logException(e);
    }
  }

  /**
   * Replaces the newest character of the location's window with '2', so it must follow
   * advanceOptIn for the same offer; for example "0000000111" becomes "0000000112".
   */
  public static void markRewardUsed(RewardedLocation locName) {
    try {
      if (optInData[locName.ordinal()] == null) {
        loadOptInData();
      }
      optInData[locName.ordinal()] = optInData[locName.ordinal()].substring(0, optInData[locName.ordinal()].length() - 1) + "2";
      optInRatios[locName.ordinal()] = computeRatio(optInData[locName.ordinal()]);
      saveOptInData();
    } catch (Exception e) {
      SoodexApp.logException(e);
    }
  }

  /**
   * Shifts the window left by one, dropping the oldest entry and appending '1' for a new offer:
   * "0000000112" becomes "0000001121". After ten calls no '0' remains, and the ratio then reflects
   * actual use.
   */
  public static void advanceOptIn(RewardedLocation locName) {
    try {

      if (optInData[locName.ordinal()] == null) {
        loadOptInData();
      }
      optInData[locName.ordinal()] = optInData[locName.ordinal()].substring(1) + "1";
      optInRatios[locName.ordinal()] = computeRatio(optInData[locName.ordinal()]);

      saveOptInData();
    } catch (Exception e) {
      SoodexApp.logException(e);
    }
  }

  /**
   * A zero ratio is treated as not yet loaded and triggers a reload first. Returns false only when
   * the ratio is below minRewardRatio; errors default to true.
   */
  public static boolean isRewardReady(RewardedLocation locName) {

    try {
      if (optInRatios[locName.ordinal()] == 0) {
        loadOptInData();
      }
      if (optInRatios[locName.ordinal()] < minRewardRatio) {
        return false;
      }
    } catch (Exception e) {
      SoodexApp.logException(e);
    }

    return true;
  }

  /**
   * Type 1 reads one counter and every other type reads the second; a read error clears both and
   * returns 0.
   */
  public static int getCounter(int type) {

    try {
      if (type == 1) {
        return SoodexApp.getSpMgr().getInt("css.m_AdM_002", 0);
      } else {
        return SoodexApp.getSpMgr().getInt("css.m_AdM_003", 0);
      }
    } catch (Exception e) {
      clearCounters();
      return 0;
    }
  }

  /**
   * Writes only when the new value exceeds the stored one, so this never lowers a counter; a write
   * error clears both counters.
   */
  public static void setCounter(int type, int value) {

    if (value > AdsMgr.getCounter(type)) try {
      if (type == 1) {
        SoodexApp.getSpMgr().putInt("css.m_AdM_002", value);
      } else {
        SoodexApp.getSpMgr().putInt("css.m_AdM_003", value);
      }
    } catch (Exception e) {
      clearCounters();
    }
  }

  public enum RewardedLocation {
    EXIT_2_STARS, GAME_OVER, STATUS_BAR, DAILY_CHALLENGE, SETUP
  }

  /**
   * CLEAR_TOP means that if the interstitial activity is already in the task, the activities above
   * it are closed rather than another instance being added on top.
   */
  public static Intent createInterstitialIntent(Context context) {

    Intent intent = new Intent(context, SDX_InterstitialActivity.class);
    intent.putExtra("gameID", 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    return intent;

  }

}
