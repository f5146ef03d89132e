/*
 * Tracks which month and day the daily challenge is on, and keeps the player's progress for it in
 * shared preferences. One constructor follows the session clock, shifted by the server hour
 * offset; the other opens a chosen month and turns on archive mode. Both fill the year, month and
 * day fields and their zero-padded texts, then call loadLevelData, which makes sure the challenge
 * table exists for that month. Day keys are yyyyMMdd integers. "dc002" holds the highest unlocked
 * day key, "dc001" holds today's saved state, and "dc001b" with "dc001c" hold the archive state
 * and the month it belongs to.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("unused")
public class DailyChallengeMgr {

	/**
	 * In today mode this is the current day, moved one day ahead once the next challenge is due.
	 * In archive mode it is the last day of the month.
	 */
	private int day;
	private int daysInMonth;
	private int month;
	private int year;
    /**
     * Zero-based month as Calendar expects, while month is one-based; both are always set
     * together.
     */
    private int monthIndex;
	private String yearText;
	private String monthText;
	private String dayText;

	private Context context;
	private boolean loaded = false;
	/**
	 * Holds "day|time|hints"; stays at three -1 values until a state is loaded or saved.
	 */
	private String savedState = "-1|-1|-1";
	private boolean archiveMode = false;

	/**
	 * Throws NullPointerException on a null context, NumberFormatException when the session time
	 * is still zero, and whatever loadLevelData throws.
	 */
	public DailyChallengeMgr(Context context) {
	    if (context == null)
            throw new NullPointerException("Null context" );
		this.context = context;
		if (!syncToToday())
			throw new NumberFormatException("Not synchronized" );

		loadLevelData();
	}

	/**
	 * Returns a value in milliseconds indicating the delta between the current session time and the next daily challenge time.
	 * @return zero if information has not been initialized
	 */
    public static long timeUntilNextChallenge() {
        // The unset case is tested on the session time itself, before the server hour offset is
        // added.
        long startTime = SoodexApp.getSessionData() + FirebaseMgr.getHourOffset() * 60 * 60 * 1000;
        if (SoodexApp.getSessionData() == 0)
            return 0; // session time not set up
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // tomorrow ends up as midnight of the next day in the default time zone, computed from the
        // offset-shifted session start.
        now.setTimeInMillis(startTime);
        tomorrow.clear();
        // clear() zeroes the hours, minutes and milliseconds first; a date of 31 + 1 in January
        // rolls over to February 1.
        tomorrow.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE) + 1);
        // The current moment is the shifted start plus the time elapsed since the daily session
        // began.
        long currentTime = startTime + SoodexApp.getElapsedSinceDaily();
        long diff = tomorrow.getTimeInMillis() - currentTime;
        // A zero or negative gap means the next challenge is already due, so callers get 0 in that
        // case too.
        if (diff > 0)
            return diff;
        return 0;
    }

	/**
	 * insertEntry reads this by Calendar.DAY_OF_YEAR (1 to 366) in leap years, so index 0 is never
	 * read; the value becomes part of a string resource name.
	 */
	public static final int[] leapYearChallengeDays = {
			1, 156, 350, 258, 14, 323, 201, 329, 28, 260, 136, 161,
			197, 182, 138, 151, 59, 327, 17, 95, 297, 282, 328, 159,
			155, 228, 242, 116, 86, 366, 39, 93, 286, 139, 175, 356,
			285, 248, 70, 106, 274, 35, 214, 99, 121, 169, 83, 82,
			294, 281, 322, 140, 227, 200, 49, 88, 160, 331, 51, 129,
			267, 171, 150, 208, 278, 203, 333, 292, 3, 194, 85, 62,
			365, 30, 87, 249, 212, 172, 341, 290, 262, 66, 348, 137,
			2, 75, 244, 31, 142, 288, 357, 90, 359, 310, 130, 306,
			53, 352, 38, 183, 354, 316, 283, 178, 353, 143, 196, 280,
			268, 334, 91, 180, 272, 102, 21, 251, 289, 89, 225, 105,
			192, 189, 351, 347, 213, 360, 101, 110, 224, 276, 226,
			128, 295, 256, 188, 109, 157, 166, 122, 257, 181, 148, 165,
			134, 23, 147, 170, 113, 232, 1, 207, 80, 186, 235, 123, 64,
			364, 308, 27, 263, 125, 164, 108, 271, 92, 57, 36, 104,
			198, 342, 287, 245, 154, 145, 50, 9, 337, 299, 185, 8,
			326, 204, 15, 199, 60, 22, 217, 26, 338, 325, 141, 12, 132,
			81, 312, 362, 40, 18, 97, 48, 153, 184, 152, 336, 305, 56,
			311, 358, 84, 279, 270, 52, 355, 58, 218, 73, 233, 5, 24,
			120, 202, 29, 215, 42, 269, 209, 112, 107, 238, 11, 118,
			34, 318, 127, 43, 79, 220, 261, 37, 67, 259, 239, 301, 44,
			307, 243, 103, 191, 205, 41, 187, 275, 163, 33, 16, 4, 219,
			149, 247, 222, 345, 349, 273, 229, 100, 19, 167, 72, 252,
			236, 314, 335, 144, 115, 309, 211, 96, 255, 265, 321, 210,
			76, 296, 54, 77, 98, 277, 195, 190, 264, 320, 250, 363,
			237, 13, 230, 65, 304, 114, 291, 319, 146, 317, 240, 293,
			315, 74, 330, 266, 234, 300, 46, 117, 162, 176, 45, 25, 47,
			168, 179, 158, 193, 7, 173, 69, 302, 284, 344, 241, 119,
			177, 63, 223, 206, 324, 94, 254, 313, 246, 343, 298, 361,
			71, 221, 339, 216, 10, 124, 6, 131, 20, 78, 174, 340, 126,
			346, 111, 253, 135, 68, 231, 55, 332, 133, 303, 61, 32
	};

	/**
	 * Used instead of the leap table when the year's largest DAY_OF_YEAR is below 366.
	 */
	public static final int[] commonYearChallengeDays = {
			1, 121, 345, 287, 339, 351, 188, 261, 146, 58, 130, 103,
			199, 359, 318, 141, 344, 176, 55, 49, 363, 333, 189, 143,
			211, 296, 310, 132, 353, 79, 253, 248, 37, 104, 251, 241,
			279, 12, 90, 346, 277, 59, 51, 22, 172, 82, 71, 202, 107,
			247, 18, 358, 53, 97, 133, 347, 2, 338, 94, 187, 128, 131,
			68, 164, 234, 332, 270, 259, 175, 283, 208, 115, 29, 64,
			366, 321, 294, 77, 48, 138, 335, 220, 212, 191, 135, 300,
			72, 159, 84, 215, 271, 205, 173, 356, 125, 317, 16, 32, 6,
			323, 70, 194, 320, 197, 113, 178, 307, 319, 326, 306, 293,
			343, 186, 144, 25, 110, 355, 124, 122, 196, 263, 112, 350,
			282, 340, 258, 312, 170, 206, 239, 229, 281, 315, 83, 169,
			213, 257, 292, 225, 242, 41, 324, 1, 11, 5, 204, 163, 302,
			210, 129, 42, 67, 218, 285, 255, 28, 85, 349, 108, 182,
			19, 40, 106, 354, 221, 314, 46, 34, 111, 76, 276, 134, 10,
			357, 87, 227, 8, 200, 362, 179, 100, 364, 235, 17, 47, 9,
			246, 38, 109, 126, 269, 27, 15, 168, 274, 298, 30, 328,
			304, 23, 145, 13, 88, 99, 278, 96, 95, 290, 142, 329, 66,
			116, 268, 139, 61, 223, 243, 185, 273, 348, 226, 44, 195,
			231, 73, 140, 305, 80, 201, 207, 217, 148, 158, 337, 313,
			228, 120, 43, 256, 280, 93, 284, 98, 336, 39, 3, 57, 190,
			35, 127, 160, 147, 4, 222, 92, 192, 89, 252, 291, 342, 297,
			157, 331, 166, 105, 230, 177, 341, 264, 119, 309, 63, 91,
			123, 117, 275, 219, 249, 322, 45, 198, 240, 24, 237, 20,
			78, 102, 101, 266, 50, 265, 232, 361, 289, 149, 272, 286,
			325, 60, 244, 299, 260, 181, 36, 288, 137, 352, 161, 74,
			7, 183, 327, 308, 184, 174, 233, 171, 62, 214, 245, 167,
			330, 250, 69, 155, 216, 86, 151, 153, 21, 118, 156, 154,
			316, 150, 303, 334, 52, 365, 54, 301, 65, 56, 295, 26, 262,
			238, 224, 33, 81, 209, 152, 180, 114, 136, 165, 254, 203,
			236, 31, 75, 14, 193, 360, 311, 267, 162
	};

	/**
	 * Sets loaded only when no step throws; any failure is reported and turned into
	 * NullPointerException("Unable to get level data").
	 */
	private void loadLevelData() {
		String query = null;
		Cursor c = null;
		try {
			try {
				query = "SELECT name FROM sqlite_master WHERE type='table' AND name='tbl3';";
				c = DBManager.getInstance().runQuery(query);
			} catch (Exception e) {
				SoodexApp.logDebug("DB", "Table not created yet, creating it");
			}
			// A missing, closed or exhausted cursor is taken to mean tbl3 is absent, so the table
			// is ensured for the current year and month.
			if ((c == null) || (c.isClosed()) || (c.isAfterLast())) {
				try {
					DBManager.getInstance().ensureChallengeTable(year, month);
				} catch (DBManager.DailyChallengeLevelsException e) {
					SoodexApp.reportException(e, "Daily Challenge Level exception query: " + query);
					// Rethrown so the outer catch reports it and converts it like every other
					// failure.
					throw new Exception(e);
				}
			}
			loaded = true;
		} catch (Exception e) {
			SoodexApp.reportException(e, query);
			throw new NullPointerException("Unable to get level data");

		} finally {
			// Closes the cursor in finally, including on the path where the query succeeded.
			if (c != null) c.close();
		}
	}

    /**
     * Clears the saved state for both modes along with the unlocked day.
     */
    public static void resetSavedStates() {
        SoodexApp.getSpMgr().removeKey("dc001");
        SoodexApp.getSpMgr().removeKey("dc001b");
        SoodexApp.getSpMgr().removeKey("dc001c");
        SoodexApp.getSpMgr().removeKey("dc002");
        SoodexApp.getSpMgr().removeKey("dc003");
    }

    /**
     * Points day at the last day of the month, so every day of an archive month counts. For
     * example, y=2024 and m=2 give monthIndex 1, day 29 and dayText "29". Always returns true.
     */
    private boolean initForMonth(int y, int m) {
        year = y;
        monthIndex = m - 1;
        month = m;
        GregorianCalendar firstOfMonth = new GregorianCalendar(year, monthIndex, 1);
        day = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        yearText = String.valueOf(year);
        monthText = String.format(Locale.US, "%02d", month);
        dayText = String.format(Locale.US, "%02d", day);
        daysInMonth = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        return true;
    }

	public void clearProgress() {
		if (!archiveMode) {
			SoodexApp.getSpMgr().removeKey("dc001");
		} else {
			SoodexApp.getSpMgr().removeKey("dc001b");
			SoodexApp.getSpMgr().removeKey("dc001c");
		}
	}

	/**
	 * c.set changes only the date, and DAY_OF_YEAR then selects the table entry. For example,
	 * 2023-03-01 is day 60 of a common year, so realDay = commonYearChallengeDays[60].
	 */
	public boolean insertEntry(int lvl, int d, int m, int y, String sql){
		try {
			Calendar c = Calendar.getInstance();
			c.set(y, m - 1, d);

			int realDay = 0;
			if(c.getActualMaximum(Calendar.DAY_OF_YEAR) < 366)
				realDay = commonYearChallengeDays[c.get(Calendar.DAY_OF_YEAR)];
			else
				realDay = leapYearChallengeDays[c.get(Calendar.DAY_OF_YEAR)];

			// Looks up the string "DBT_<lvl>_<realDay>". Its two pipe-separated fields become the
			// level's two saved columns. Any exception, including a missing resource, makes the
			// method return false.
			String levelData = context.getString(context.getResources().getIdentifier("DBT_" + String.valueOf(lvl) + "_" + String.valueOf(realDay), "string", SoodexApp.getAppPackageName()));
			final String[] levelFields = new String[2];
			SoodexTools.parseStringsPipe(levelData, levelFields);
			DBManager.getInstance().saveChallengeLevel(y, m, d, lvl, levelFields[0], levelFields[1], sql);
		} catch (Exception e) {return false;	}
		return true;
	}

	public int getUnlockedDay() {
		if (archiveMode)
			return 0;
		// With no stored value the default is day 1 of the month of the app-wide manager. Archive
		// mode returns 0, so isUnlocked and isDone are both false there.
		return SoodexApp.getSpMgr().getInt("dc002", SoodexApp.getDailyChallengeMgr().getDayKeyFor(1));
	}

	public int[] loadSavedState() {
		if (!archiveMode) {
			savedState = SoodexApp.getSpMgr().getString("dc001", "-1|-1|-1");
		} else {
			// Archive progress is used only if it was saved for this same yyyyMM. Otherwise
			// savedState keeps its current value.
			String currentKey = yearText + monthText;
			String checkKey = SoodexApp.getSpMgr().getString("dc001c", null);
	    	if ((currentKey != null) && (currentKey.equals(checkKey))) {
	    		savedState = SoodexApp.getSpMgr().getString("dc001b", savedState);
	    	}
		}

		return SoodexTools.splitToInts(savedState, '|');
	}

	public void resetUnlockedDay() {
		if (archiveMode)
			return;
		SoodexApp.getSpMgr().putInt("dc002", SoodexApp.getDailyChallengeMgr().getDayKeyFor(1));
	}

	/**
	 * Only moves the key forward. For example, 20240315 replaces 20240310, but 20240301 is
	 * ignored.
	 */
	public void unlockDay(int dayToUnlock) {
		if (archiveMode)
			return;
		if (dayToUnlock > getUnlockedDay())
			SoodexApp.getSpMgr().putInt("dc002", dayToUnlock);
	}

	public void saveState(int saveDay, int completionTime, int hints) {
		savedState = String.valueOf(saveDay) + "|" + String.valueOf(completionTime) + "|" + String.valueOf(hints);
		if (!archiveMode) {
			SoodexApp.getSpMgr().putString("dc001", savedState);
		} else {
			SoodexApp.getSpMgr().putString("dc001b", savedState);
			// Records which month the archive state belongs to, so loadSavedState can reject state
			// from another month.
			SoodexApp.getSpMgr().putString("dc001c", yearText + monthText);
		}
	}

	public boolean syncToToday() {

		long mills = SoodexApp.getSessionData();
		if (mills == 0)
			return false; // session not set up
		// The offset is in hours; the long literals keep the millisecond product in long
		// arithmetic.
		mills += FirebaseMgr.getHourOffset() * 60L * 60L * 1000L;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mills);
		year = cal.get(Calendar.YEAR);
        monthIndex = cal.get(Calendar.MONTH);
		month = monthIndex + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		yearText = String.valueOf(year);
		monthText = String.format(Locale.US, "%02d", month);
		dayText = String.format(Locale.US, "%02d", day);
		GregorianCalendar firstOfMonth = new GregorianCalendar(year, monthIndex, 1);
		daysInMonth = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // When the next challenge is already due, the day moves to tomorrow, but never past the
        // month's last day, so the month fields stay valid.
        if (timeUntilNextChallenge() <= 0)
            if (day < daysInMonth) dayText = String.format(Locale.US, "%02d", ++day);

		if (!UserMgr.checkSaveKey(yearText + monthText)) {
			try {
				// For month key 202403 this deletes tbl3 rows with _id greater than 20240300.
				DBManager.getInstance().deleteRows("tbl3", "_id > " + String.valueOf(yearText + monthText + "00"));
			} catch (SQLException ex) {
				// Table does not exist yet
			}
		}

		return true;
	}

	public DailyChallengeMgr(Context context, int y, int m) {
		// Rejects any month before December 2021, which matches position 0 in getMonthPosition.
		if ((y < 2021) || ((y == 2021) && (m < 12)))
			throw new IllegalArgumentException("Y:" + String.valueOf(y) + "M:" + String.valueOf(m));
		if (context == null)
			throw new NullPointerException("Null context" );
		this.context = context;
		archiveMode = true;
		if (!initForMonth(y, m))
			throw new NumberFormatException("Not synchronized" );

		loadLevelData();
	}

	/**
	 * Returns a position within the history grid for the month, given the Year and Month
	 * @param y year
	 * @param m month
	 * @return position
	 */
	public static int getMonthPosition(int y, int m) {
		// December 2021 gives 0 and January 2022 gives 1. March 2023 gives (2023-2022)*12+3 = 15.
		// November 2021 gives -1 and throws.
		int position = -1;
		if (y == 2021)
			position = m - 12;
		else
			position = ((y - 2022) * 12) + (0 + m);
		if (position < 0)
			throw new IndexOutOfBoundsException("GetMonthPosition() Y:" + String.valueOf(y) + " M:" + String.valueOf(m));
		return position;
	}

	public int getDayKey() {
		// For example, "2024" + "03" + "05" parses to 20240305, so keys compare in date order.
		return Integer.valueOf(yearText + monthText + dayText);
	}

	public String getMonthKey() {
		return yearText + monthText;
	}

	public int getDayKeyFor(int d) {
		return Integer.valueOf(yearText + monthText + String.format(Locale.US, "%02d", d));
	}

	public int getDay() {
		return day;
	}

	public int getDaysInMonth() {
		return daysInMonth;
	}

	public int getMonth() {
		return month;
	}

	public int getTrophyResId() {
		// For March this looks up the drawable "ic_trophy3_raw"; the result is 0 if no such
		// drawable exists.
		return context.getResources().getIdentifier("ic_trophy" + String.valueOf(getMonth()) + "_raw", "drawable", SoodexApp.getAppPackageName());
	}

	public int getYear() {
		return year;
	}

    /* Daily Challenge archive mode, progress is kept per month */
	public boolean isArchiveMode() {
		return archiveMode;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isUnlocked() {
		// Today counts as unlocked once the stored unlocked key has reached today's key.
		return getDayKey() <= getUnlockedDay();
	}

	/**
	 * Today's challenge is done once the unlocked key has moved past today's key.
	 */
	public boolean isDone() {
		return getDayKey() < getUnlockedDay();
	}

}
