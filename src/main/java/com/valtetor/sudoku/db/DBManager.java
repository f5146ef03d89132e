/*
 * Manages one SQLite database file named "gamedata" through a lazily created helper instance and a
 * static open connection shared by the row, query and challenge methods. Construction runs
 * initDatabase. It deletes the file first when the "sp13" preference flag is set, then tries to
 * open the file and, if it opens, raises the version stored in its info table toward 3. When the
 * file could not be opened, the bundled asset is copied in its place; then the shared connection
 * is opened. Query or repair failures set "sp13" and drop the instance, so the next getInstance
 * rebuilds the file from the asset.
 */
package com.valtetor.sudoku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DBManager extends SQLiteOpenHelper {
    /**
     * Cleared by closeDatabases so that getInstance builds a new helper, which re-runs the whole
     * verify-and-copy sequence.
     */
    private static DBManager instance = null;
    /**
     * Static, so it outlives a dropped instance; openGameDatabase reopens it when it is null or
     * closed, while both runQuery overloads reopen it only when it is null.
     */
    private static SQLiteDatabase gameDatabase;
    /**
     * Ends with a slash, so "gamedata" is appended directly to form the file path.
     */
    private String databaseDir;

    public class MasterLevelsException extends Exception {
    }

    public class DailyChallengeLevelsException extends Exception {
        public DailyChallengeLevelsException(String msg, Throwable throwable) {
            super(msg, throwable);
        }
    }

    /**
     * The helper version 3 matches the target of upgradeIfOutdated. Exceptions are logged and not
     * thrown, so getInstance always returns an object even when the file could not be prepared.
     */
    DBManager() {
        super(SoodexApp.getAppContext(), "gamedata", null, 3);
        try {
            databaseDir = SoodexApp.getAppContext().getApplicationInfo().dataDir + "/databases/";
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        try {
            initDatabase();
            openGameDatabase();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * These three row helpers use the shared connection as it is and do not reopen it, so they
     * depend on an earlier open.
     */
    public void deleteRows(String table, String whereClause) {
        gameDatabase.delete(table, whereClause, null);
    }

    public void insertRows(String table, ContentValues contentValues) {
        gameDatabase.insert(table, null, contentValues);
    }

    public void updateRows(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        gameDatabase.update(table, contentValues, whereClause, whereArgs);
    }

    /**
     * Like runQuery, with the query's values given as parameters. The caller closes the cursor.
     */
    public Cursor runQuery(String query, String[] selectionArgs) {
        // The caller must close the returned cursor; unlike the one-argument runQuery, a failure
        // here is not caught and does not set the damage flag.
        if (gameDatabase == null)
            openGameDatabase();
        return gameDatabase.rawQuery(query, selectionArgs);
    }

    /*--------------------------------------------------------------------------------*
     *** Public Database Get-Set-Action Functions ***
     *--------------------------------------------------------------------------------*/

    private boolean migrateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each version step from oldVersion+1 to newVersion in order. For example, old 1
        // and new 3 refresh level 187 and record version 2, then refresh level 221 and record
        // version 3. A failed step returns false before the final version write and before the
        // flag is cleared, so the stored version stays at the last step that succeeded.
        int[] lvlsToInsert = null;
        if (oldVersion < newVersion) {
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                switch (i) {
                    case 2:
                        lvlsToInsert = new int[]{187};
                        break;
                    case 3:
                        lvlsToInsert = new int[]{221};
                        break;
                }
                if (lvlsToInsert != null && lvlsToInsert.length > 0) {
                    if (insertLevelData(db, lvlsToInsert)) {
                        setSchemaVersion(db, i);
                    } else {
                        return false;
                    }
                }
            }
            setSchemaVersion(db, newVersion);
            // Clear the damaged-gamedata flag
            SoodexApp.getSpMgr().removeKey("sp13");
        }
        return true;
    }

    /**
     * Each level's DB_<level> string resource must contain two non-empty single-quoted values. For
     * "x 'ab' y 'cd'", the quotes sit at indexes 2, 5, 9 and 12, giving fld3 "ab" and fld4 "cd".
     * fld5 is set to the encrypted number 1, and the tbl1 row is updated by _id. A malformed
     * string only logs and returns false, while an exception also sets "sp13".
     */
    private boolean insertLevelData(SQLiteDatabase db, int[] levels) {
        String crypHash, sentence;
        int firstStart, firstEnd, secondStart, secondEnd;
        try {
            crypHash = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);
            SoodexCrypt sc = new SoodexCrypt(crypHash);
            for (int j = 0; j < levels.length; j++) {
                sentence = SoodexApp.getAppContext().getString(SoodexApp.getAppContext()
                        .getResources().getIdentifier("DB_" + String.valueOf(levels[j]), "string",
                                SoodexApp.getAppPackageName()));
                firstStart = sentence.indexOf("'") + 1;
                firstEnd = sentence.indexOf("'", firstStart);
                secondStart = sentence.indexOf("'", firstEnd + 1) + 1;
                secondEnd = sentence.indexOf("'", secondStart);
                if (firstStart <= 0 || firstStart == firstEnd || firstEnd == secondStart || secondStart == secondEnd) {
                    SoodexApp.logException(new Exception("LevelsInsertData Failed: " + sentence));
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("fld3", sentence.substring(firstStart, firstEnd));
                values.put("fld4", sentence.substring(secondStart, secondEnd));
                values.put("fld5", sc.encryptNumber(1));
                db.update("tbl1", values, "_id=" + String.valueOf(levels[j]), null);
            }
            return true;
        } catch (Exception e) {
            SoodexApp.getSpMgr().putBoolean("sp13", true);
            SoodexApp.logException(e);
            return false;
        }
    }

    /**
     * Returns true only when an existing file could be opened; in that case it is also upgraded
     * before being closed. When the damage flag is set, the file is deleted first and the flag is
     * reported with the current profile and nickname, so the open then fails and the asset copy
     * follows.
     */
    private boolean verifyDatabaseFile() {
        SQLiteDatabase checkDb = null;
        // A flagged damaged database is deleted and reported
        if (SoodexApp.getSpMgr().getBoolean("sp13", false)) {
            SoodexApp.getAppContext().deleteDatabase("gamedata");
            SoodexApp.getSpMgr().removeKey("sp13");
            String profile = UserMgr.getProfile() == null ? "NULL" : UserMgr.getProfile();
            String descriptor = UserMgr.getNickname() != null ? UserMgr.getNickname() : "NULL";
            String description = "Profile: " + profile + "\nDescriptor: " + descriptor;
            SQLiteDatabaseCorruptException gameDataException = new SQLiteDatabaseCorruptException("DATABASE OVERWRITTEN");
            SoodexApp.reportException(gameDataException, description);
        }
        // A failed open is expected when the file is absent, so it only leaves checkDb null.
        try {
            checkDb = SQLiteDatabase.openDatabase(databaseDir + "gamedata", null, 0);
        } catch (Exception e) {
        }
        if (checkDb != null) {
            upgradeIfOutdated(checkDb);
            if (checkDb.isOpen()) {
                checkDb.close();
            }
        }
        return checkDb != null;
    }

    /**
     * A missing info table, an empty result or an unreadable column all leave the version at 1, so
     * the full migration runs. The boolean result of migrateDatabase is ignored here.
     */
    private void upgradeIfOutdated(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT version FROM info;", null);
        } catch (Exception e) {
        }
        int version = 1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            try {
                version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
            } catch (Exception e) {
            }
        }
        if (cursor != null) cursor.close();
        if (version < 3) {
            migrateDatabase(db, version, 3);
        }
    }

    /**
     * Deletes the tbl1 row and then executes the level's DB_<level> resource as a complete SQL
     * statement. A failing delete is ignored so that a missing row does not stop the re-execution.
     */
    private void repairLevel(int level) {
        openGameDatabase();
        String step = null;
        try {
            try {
                step = "DELETE FROM tbl1 WHERE _ID = " + level + ";";
                gameDatabase.execSQL(step);
            } catch (SQLException SQLEx) {
            }
            step = SoodexApp.getAppContext().getString(SoodexApp.getAppContext().getResources()
                    .getIdentifier("DB_" + String.valueOf(level), "string",
                            SoodexApp.getAppPackageName()));
            gameDatabase.execSQL(step);
        } catch (Exception e) {
            // Any other failure flags the whole file for replacement and drops the connection, so
            // the next getInstance restores it from the asset.
            SoodexApp.reportException(e, "Error repairing level: Last Sentence:" + step);
            // Just overwrite all Levels, to be safe:
            SoodexApp.getSpMgr().putBoolean("sp13", true);
            closeDatabases();
        }
    }

    /**
     * Any exception while closing is swallowed; the finally block clears the instance in every
     * case.
     */
    public static void closeDatabases() {
        try {
            gameDatabase.close();
            instance.close();
        } catch (Exception e) {
        }
        finally {
            instance = null;
        }
    }

    /**
     * Creates the helper on first use or after closeDatabases, which runs the constructor's
     * verify, copy and open steps again.
     */
    public static DBManager getInstance() {
        if (instance == null)
            instance = new DBManager();
        return instance;
    }

    /*--------------------------------------------------------------------------------*
     *** SQLiteOpenHelper Methods ***
     *--------------------------------------------------------------------------------*/
    private void openGameDatabase() {
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE; an already open connection is reused.
        if (gameDatabase == null || !gameDatabase.isOpen()) {
            gameDatabase = SQLiteDatabase.openDatabase(databaseDir + "gamedata", null, 0);
        }
    }

    /**
     * Copies the bundled database from the assets over the local database file.
     *
     * @throws IOException
     */
    public void copyFromAssets() throws IOException {
        // Path to the just created empty db
        String outFileName = databaseDir + "gamedata";
        // Open your local db as the input stream and the empty db as the output stream; both are
        // closed when the copy ends or fails.
        try (InputStream myInput = SoodexApp.getAppContext().getAssets().open("gamedata");
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            // Transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; each chunk writes only the
            // bytes actually read.
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

	/**
	 * Order matters. The verify step may delete or upgrade the file first; getReadableDatabase
	 * then lets the helper create the file or call onUpgrade. Only when no file could be opened
	 * earlier are coins initialised and the asset copied over the helper's file. Copy errors are
	 * rethrown with only their message.
	 */
	private void initDatabase() throws Exception {
        boolean overwritten = verifyDatabaseFile();
        // This creates the database file if it doesn't exist yet.
        // When calling this method, onCreate or onUpgrade method of this helper will be called.
        getReadableDatabase().close();
        if (!overwritten) {
            UserMgr.initCoinsIfMissing();
            try {
                copyFromAssets();
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Left empty because the tables come from the copied asset, not from statements run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This method is called when the database is created, i.e. when it doesn't exist yet.
    }

    /**
     * The helper's oldVersion and newVersion are ignored; the version is read from the info table
     * instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //This method is called whenever the version number is increased. This lets you migrate...
        // data across different versions of your application.
        upgradeIfOutdated(db);
    }

    /**
     * Also closes the static connection, so closeDatabases ends both the shared connection and the
     * helper's own.
     */
    @Override
    public synchronized void close() {
        if (gameDatabase != null)
            gameDatabase.close();
        super.close();
    }

    /*--------------------------------------------------------------------------------*
     *** Daily challenge and level text functions ***
     *--------------------------------------------------------------------------------*/
    public boolean insertChallengeLevel(int seed, int hardness, int profile) {
        // The id joins the seed with two-digit hardness and profile; seed 123, hardness 4 and
        // profile 2 give 1230402. fld1 is 1, fld2 is the unpadded profile and the remaining
        // columns are NULL. A duplicate id raises SQLException, which is logged, and the method
        // returns false.
        try {
            Locale locale = Locale.US;
            String diff = String.format(locale, "%02d", hardness);
            String prf = String.format(locale, "%02d", profile);
            String sentence = "INSERT INTO tbl3 VALUES (" + String.valueOf(seed) + diff + prf + ",1," + String.valueOf(profile)
                    + ",NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL);";
            gameDatabase.execSQL(sentence);
            return true;
        } catch (SQLException SQLEx) {
            SoodexApp.logException(SQLEx);
            return false;
        }
    }

    /**
     * Replaces the tbl3 row by deleting and then inserting under the same seed+hardness+profile
     * id. The master and automatic sentences go to fld3 and fld4, the encrypted flag to fld5, and
     * the user steps to fld14.
     */
    public boolean saveChallengeLevel(int seed, int hardness, int profile, int stage, String masterSentence,
                                      String automaticSentence, String userSteps) {
        String encryptedUserSteps = "NULL";
        String sentence = null;
        String diff, prf, stageText, levelId, encryptedFlag;
        try {
            Locale locale = Locale.US;
            diff = String.format(locale, "%02d", hardness);
            prf = String.format(locale, "%02d", profile);
            levelId = String.valueOf(seed) + diff + prf;
            stageText = String.valueOf(stage);
            // The text "NULL" means no steps and is kept as SQL NULL. If encryption fails, the
            // column also stays NULL and the rest of the save still runs.
            if (!userSteps.equals("NULL")) {
                try {
                    userSteps = SoodexCrypt.encryptText(SoodexApp.getAppContext().getString(R.string.MY_APP_HASH), userSteps);
                    encryptedUserSteps = "'" + userSteps + "'";
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
            try {
                encryptedFlag = SoodexCrypt.encryptNumberWithKey(SoodexApp.getAppContext()
                        .getString(R.string.MY_APP_HASH), 1);
            } catch (Exception e) {
                SoodexApp.logException(e);
                // When encryption fails, the flag falls back to the plain text "1" so the insert
                // can still run.
                encryptedFlag = String.valueOf(1);
            }
            //first delete
            sentence = "DELETE FROM tbl3 WHERE _ID = " + levelId + ";";
            gameDatabase.execSQL(sentence);
            //then insert
            sentence = "INSERT INTO tbl3 VALUES (" + levelId + "," + stageText + "," + prf + ",'" + masterSentence + "','"
                    + automaticSentence + "','" + encryptedFlag + "',NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL," + encryptedUserSteps + ",NULL,NULL,NULL);";
            gameDatabase.execSQL(sentence);
            return true;
        } catch (SQLException SQLEx) {
            SoodexApp.reportException(SQLEx, sentence);
            return false;
        }
    }

    /**
     * Creates tbl3 when sqlite_master has no entry for it. A failure to open the connection is
     * wrapped in DailyChallengeLevelsException.
     */
    public void ensureChallengeTable(int year, int month) throws DailyChallengeLevelsException {
        Cursor cursor = null;
        String step = "CREATE TABLE tbl3" +
                        "(_id INTEGER PRIMARY KEY, " +
                        "fld1 INTEGER," +
                        "fld2 INTEGER," +
                        "fld3 Text," +
                        "fld4 Text," +
                        "fld5 Text," +
                        "fld6 Text," +
                        "fld7 Text," +
                        "fld8 Text," +
                        "fld9 Text," +
                        "fld10 Text," +
                        "fld11 Text," +
                        "fld12 Text," +
                        "fld13 Text," +
                        "fld14 Text," +
                        "fld15 Text," +
                        "fld17 Text," +
                        "fld18 Text);";
        try {
            openGameDatabase();
        } catch (SQLException SQLEx) {
            throw new DailyChallengeLevelsException("Unable to open DB", SQLEx);
        }
        // If the existence check or the create fails with SQLException, the table is dropped and
        // created again. A second failure is wrapped and thrown.
        try {
            //check for existance
            cursor = gameDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'tbl3'", null);
            if (cursor == null || cursor.getCount() == 0) {
                gameDatabase.execSQL(step);
            }
        } catch (SQLException SQLEx) {
            //drop and recreate the table
            try {
                gameDatabase.execSQL("DROP TABLE tbl3;");
                gameDatabase.execSQL(step);
            } catch (SQLException SQLEx2) {
                throw new DailyChallengeLevelsException("Unable to create DailyChallenge table", SQLEx2);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void validateAndRepairLevel(int level) {
        // Valid levels run from 1 to PageMgr.getTotalLevels() inclusive; 0, negatives and larger
        // values throw before any database work.
        if (level < 1 || level > PageMgr.getTotalLevels())
            throw new IllegalArgumentException("Base Level out of scope (" + String.valueOf(level) + ")");
        else {
            repairLevel(level);
        }
    }

    /**
     * Any failure sets the damage flag, drops the connection and helper, logs the error and
     * rethrows it. The caller must close the returned cursor.
     */
    public Cursor runQuery(String query) { // called by other classes to run their specific query and get the resulting cursor
        try {
            if (gameDatabase == null)
                openGameDatabase();
            return gameDatabase.rawQuery(query, null);
        } catch (Exception e) {
            // Just overwrite all Levels, to be safe:
            SoodexApp.getSpMgr().putBoolean("sp13", true);
            closeDatabases();
            SoodexApp.logException(e);
            throw e;
        }
    }

    /**
     * Reads the DBT_<difficulty>_<level> resource, splits it at a pipe into technique and tip, and
     * writes both to fld3 and fld4 with the difficulty in fld1. SQL errors are reported together
     * with the query text; other errors, such as a missing resource, are only logged. Both return
     * false.
     */
    public boolean updateLevelText(Context context, int level, int difficulty) {
        String technique, tip, query = null;
        try {
            String[] strings = new String[2];
            String sentence = context.getString(context.getResources().getIdentifier("DBT_" + String.valueOf(difficulty)
                    + "_" + String.valueOf(level), "string", SoodexApp.getAppPackageName()));
            SoodexTools.parseStringsPipe(sentence, strings);
            technique = strings[0];
            tip = strings[1];
            query = "UPDATE tbl1 SET fld3 = '" + technique + "',fld4 = '" + tip + "', fld1 = '" + String.valueOf(difficulty) + "' WHERE _id = " + String.valueOf(level) + ";";
            gameDatabase.execSQL(query);
            return true;
        } catch (SQLException SQLEx) {
            SoodexApp.reportException(SQLEx, query);
            return false;
        } catch (Exception e) {
            SoodexApp.logException(e);
            return false;
        }
    }

    /**
     * Has no WHERE clause, so it sets the version on every row of the info table.
     */
    private void setSchemaVersion(SQLiteDatabase db, int version) {
        db.execSQL("UPDATE info SET version=" + String.valueOf(version) + ";");
    }

}
