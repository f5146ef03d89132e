/*
 * Holds the plain data types that Gson fills from web-service JSON replies, each field bound to a
 * short JSON key by @SerializedName. Every reply type pairs an error code "ec" with a shared
 * Header "H", and most add a call-specific body "B". Callers such as the sync tasks first check
 * errorCode, then read the server clock through getServerMillis and the header's release version
 * code.
 */
package com.valtetor.sudoku.utils;

import com.google.gson.annotations.SerializedName;
import com.valtetor.library.SoodexTools;

public class WSClass {
    //<items without getters and setters, but public>
    public static class Header {
        /**
         * The date and time arrive as two separate strings, and getServerMillis joins them through
         * SoodexTools.parseDateTimeMillis.
         */
        @SerializedName("sd") public String  serverDate;
        @SerializedName("st") public String  serverTime;
        /**
         * TF_wsSyncUser compares this with SoodexApp.getSchemaVersion(). A larger value, when the
         * schema version is above 1, returns 3 if a new package name longer than one character is
         * present, and otherwise 2.
         */
        @SerializedName("vc") public int     versionCodeRelease;
        // may be null; callers check it before use
        @SerializedName("npn") public String newPackageName;
    }
    public static class SyncUser {
        /**
         * Zero means success. TF_wsSyncUser also accepts 30, and any other nonzero value is stored
         * and reported with result -3.
         */
        @SerializedName("ec") public int         errorCode;
        @SerializedName("H")  public Header      headerData;
        @SerializedName("B")  public Body_syncUser   bodyData;
        public long getServerMillis() {
            // This dereferences headerData, so a reply parsed without "H" throws a
            // NullPointerException here. TF_wsSyncUser calls it only after its null and error-code
            // checks.
            return SoodexTools.parseDateTimeMillis(headerData.serverDate, headerData.serverTime);
        }
    }
    public static class Body_syncUser {
        @SerializedName("id") public int     userGameID;
        @SerializedName("fs") public int     doFullSync;
        @SerializedName("nb") public int     nbo;
        @SerializedName("sw") public int     statsClassicWon;
        @SerializedName("sp") public int     statsClassicPlayed;
        @SerializedName("ss") public int     statsClassicStars;
        @SerializedName("co") public int     coins;
        /**
         * TF_wsSyncUser sets Pro only when the body is present and this is exactly 1. A missing
         * key leaves the int at 0.
         */
        @SerializedName("pr") public int     pro;
        @SerializedName("gp") public String  gameProgress;
        @SerializedName("dct") public String dailyChallengeTrophies;
        @SerializedName("ym") public int     currentYearMonth;
        @SerializedName("swc") public String statsWeekCurrent;
        @SerializedName("swh") public String statsWeekHistory;
        @SerializedName("ap") public String  achievementProgress;
        @SerializedName("mp") public String  currentMapProgress;
        @SerializedName("bp") public String  lastBasePlanID;
    }
    public static class SyncCoins {
        @SerializedName("ec") public int        errorCode;
        @SerializedName("H")  public Header     headerData;
        @SerializedName("B")  public Body_syncCoins bodyCoins;
        public long getServerMillis() {
            return SoodexTools.parseDateTimeMillis(headerData.serverDate, headerData.serverTime);
        }
    }
    public static class Body_syncCoins {
        @SerializedName("id") public int        userGameID;
        @SerializedName("co") public int        coins;
    }
    public static class SyncGameProgress {
        /**
         * TF_wsSyncGameProgress treats 0 and 10 as success, and any other value gives result -3.
         */
        @SerializedName("ec") public int        errorCode;
        @SerializedName("H")  public Header     headerData;
        /**
         * The sync task calls this on success and passes the value to SoodexApp.saveSessionData,
         * so it needs a header in the reply.
         */
        public long getServerMillis() {
            return SoodexTools.parseDateTimeMillis(headerData.serverDate, headerData.serverTime);
        }
    }
    public static class SyncDailyChallenge {
        @SerializedName("ec") public int                    errorCode;
        @SerializedName("H")  public Header                 headerData;
        @SerializedName("B")  public Body_syncDailyChallenge bodyDCProgress;
        public long getServerMillis() {
            return SoodexTools.parseDateTimeMillis(headerData.serverDate, headerData.serverTime);
        }
    }
    public static class Body_syncDailyChallenge {
        @SerializedName("id") public int        userGameID;
        @SerializedName("dcp") public int       dcProgress;
    }
    public static class NewPurchase {
        @SerializedName("ec") public int        errorCode;
        @SerializedName("H")  public Header     headerData;
        @SerializedName("B")  public Body_newPurchase bodyData;
        public long getServerMillis() {
            return SoodexTools.parseDateTimeMillis(headerData.serverDate, headerData.serverTime);
        }
    }
    public static class Body_newPurchase {
        @SerializedName("pro") public int       isPro;
        @SerializedName("co") public int        coins;
    }
    public static class DeleteAccount {
        @SerializedName("ec") public int        errorCode;
        @SerializedName("H")  public Header     headerData;
        @SerializedName("B")  public Body_deleteAccount bodyDeleteAccount;
        public long getServerMillis() {
            return SoodexTools.parseDateTimeMillis(headerData.serverDate, headerData.serverTime);
        }
    }
    public static class Body_deleteAccount {
        @SerializedName("re") public int        result;
    }
    //</items without getters and setters, but public>
}
