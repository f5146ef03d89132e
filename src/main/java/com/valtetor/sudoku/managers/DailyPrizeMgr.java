package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DailyPrizeMgr {

    /**
     * Increments the daily prize day and records the current session time as the last prize date.
     */
    public static void advancePrizeDay() {
        int d = getPrizeDay();
        d++;
        // The prize day cycles through 0 to 6, then wraps to 0.
        if (d > 6) d = 0;
        SoodexApp.getSpMgr().putInt("csh.m_DPM_001", d);
        SoodexApp.getSpMgr().putLong("csh.m_DPM_002", SoodexApp.getSessionData());

    }

    public static int[] getPrizeStatus() {
        int[] prize = new int[8];
        try {
            int progress = 0;
            int deltaDays = getDaysSinceLastPrize();
            // Missing a day resets the streak, leaving only slot 1 available.
            if (deltaDays > 1) {
                // reset
                removeCurrentPrize();
                progress = 0;
                prize[1] = 1;
            } else {
                progress = getPrizeDay();
                // Slot 0 holds the progress and slots 1..7 the seven prize days. Slots 1..progress
                // are claimed (2). The following slot is available (1) only when exactly one day
                // has passed.
                prize[0] = progress;
                for (int i = 1; i <= progress; i++)
                    prize[i] = 2;
                if (deltaDays == 1) {
                    int prizeNextDay = progress + 1;
                    prize[prizeNextDay] = 1;
                }
            }
        } catch (Exception ex) {
        }
        return prize;
    }

    public static Date getLastPrizeDate() {
        Date d;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd" );
        try {
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Format and parse truncate the stored time to midnight GMT. With nothing stored, the
            // result is 1970-01-01.
            d = df.parse(df.format(Long.valueOf(SoodexApp.getSpMgr().getLong("csh.m_DPM_002", 0L))));
        } catch (ParseException ex) {
            SoodexApp.reportException(ex, "csh.m_DPM");
            d = new Date();
        }
        return d;
    }

    // number of days that have passed since the last claimed prize, based on the current session time indicating the start of a new day
    private static int getDaysSinceLastPrize() {
        long daysElapsed = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currentDate = df.format(SoodexApp.getSessionData());
            Date now = df.parse(currentDate);
            Date lastDate = getLastPrizeDate();
            // Both dates are GMT midnights, so this gives whole calendar days. For example, 23:50
            // to 00:10 the next day counts as 1. On failure the result is 0.
            daysElapsed = (now.getTime() - lastDate.getTime()) / 86400000L;
        } catch (Exception ex) {
            SoodexApp.reportException(ex, "csh.m_DPM");
        }
        return (int) daysElapsed;
    }

    public static void resetPrizes() {
        SoodexApp.getSpMgr().removeKey("csh.m_DPM_001");
        SoodexApp.getSpMgr().removeKey("csh.m_DPM_002");
    }

    private static void removeCurrentPrize() {
        SoodexApp.getSpMgr().removeKey("csh.m_DPM_001");
    }

    public static int getPrizeDay() {
        return SoodexApp.getSpMgr().getInt("csh.m_DPM_001", 0);
    }

    public static boolean isNewPrizeDay() {
        return getDaysSinceLastPrize() > 0;
    }

}
