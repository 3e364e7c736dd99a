/*
 * Stores exercises in a local SQLite table, where each row is keyed by the pair of tick and id,
 * and converts rows to and from Exercise objects. Each public method opens its own connection and
 * closes it before returning. The private upsert overload works on a connection it is given, which
 * lets upgrade1To2 reinsert rows on the upgrade's own connection. Writes use an insert-then-update
 * upsert that relies on the unique index over tick and id. Schema changes run on the first open
 * after DATABASE_VERSION grows, and checkForUpgrade triggers that open on a background thread.
 */
package com.calvirio.routines;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;

public class ExerciseLocalDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open, so onUpgrade must then handle every older value.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "exercise_db";

    private static final String TABLE_NAME_EXERCISE = "exercise";

    private static final String COLUMN_ID = "id";

    private static final String COLUMN_CONTENT_ID = "content_id";

    private static final String COLUMN_EXERCISE = "exercise";

    private static final String COLUMN_REPS = "reps";

    private static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";

    private static final String COLUMN_URL = "url";

    private static final String COLUMN_COMPLETED = "completed";

    private static final String COLUMN_COMPLETED_REPS = "completed_reps";

    private static final String COLUMN_TICK = "tick";

    private static final String COLUMN_SEQUENCE = "sequence";

    private static final String COLUMN_UNIT = "unit";

    // Database creation sql statement
    private static final String CREATE_TABLE_EXERCISE = "CREATE TABLE "
            + TABLE_NAME_EXERCISE
            + "("
            + COLUMN_ID + " TEXT,"
            + COLUMN_CONTENT_ID + " TEXT,"
            + COLUMN_EXERCISE + " TEXT,"
            + COLUMN_REPS + " TEXT,"
            + COLUMN_THUMBNAIL_URL + " TEXT,"
            + COLUMN_URL + " TEXT,"
            + COLUMN_COMPLETED + " TEXT NOT NULL DEFAULT '0',"
            + COLUMN_COMPLETED_REPS + " TEXT NOT NULL DEFAULT '0',"
            + COLUMN_TICK + " TEXT,"
            + COLUMN_SEQUENCE + " TEXT NOT NULL DEFAULT '0',"
            + COLUMN_UNIT + " TEXT NOT NULL DEFAULT ''"
            + ")";

    /**
     * The unique pair (tick, id) is what makes the insert in upsertExercise get ignored for an
     * existing row, so the update that follows changes that row instead; SQLite treats NULLs in a
     * unique index as distinct, so rows with a null tick or id are not deduplicated.
     */
    private static final String CREATE_EXERCISE_INDEX = "CREATE UNIQUE INDEX idx_exercise ON exercise(" +
            COLUMN_TICK + ", " + COLUMN_ID + ")";

    public ExerciseLocalDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Opening a writable connection is what makes SQLiteOpenHelper run onCreate or onUpgrade, so
     * this performs any pending schema change off the calling thread and then closes at once; it
     * returns before that work finishes.
     */
    public static void checkForUpgrade(Context context) {
        new Thread(() -> {
            ExerciseLocalDatabase localDatabase = new ExerciseLocalDatabase(context);
            SQLiteDatabase db = localDatabase.getWritableDatabase();
            db.close();
        }).start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // db is declared as SQLiteDatabase, so for any non-null db the SQLiteInstrumentation call
        // is the branch taken, here and in the same pattern throughout; the table must be created
        // before the index on it.
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_TABLE_EXERCISE);
        } else {
            SQLiteInstrumentation.execSQL(db, CREATE_TABLE_EXERCISE);
        }
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_EXERCISE_INDEX);
        }else {
            SQLiteInstrumentation.execSQL(db, CREATE_EXERCISE_INDEX);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database is rebuilt by upgrade1To2 through onCreate with the current schema,
        // which already holds sequence and unit, and oldVersion stays below 2 so the later steps
        // are skipped. Version 2 gets sequence and is moved to 3 so the unit step runs next, while
        // version 3 only needs unit.
        if (oldVersion < 2) {
            upgrade1To2(db);
        }
        if (oldVersion == 2) {
            upgrade2To3(db);
            oldVersion = 3;
        }

        if (oldVersion == 3) {
            upgrade3To4(db);
        }
    }

    /**
     * Rows are read into memory before the drop, because the old table is gone once onCreate
     * replaces it. Only id, completed, completed_reps and tick carry over, renamed from their
     * version 1 columns, and every other column gets its default or null.
     */
    private void upgrade1To2(SQLiteDatabase db) {
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery("SELECT * FROM exercise", null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM exercise", null);
        }
        ArrayList<ContentValues> upgradedValues = new ArrayList<>();
        try {
            //looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    // map the version 1 columns to the current ones
                    putIfNotNull(values, "id", getColumn(cursor, "exercise_set_id"));
                    putIfNotNull(values, "completed", getColumn(cursor, "exercise_completed"));
                    putIfNotNull(values, "completed_reps", getColumn(cursor, "exercise_completed_reps"));
                    putIfNotNull(values, "tick", getColumn(cursor, "routine_tick_type"));
                    upgradedValues.add(values);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS exercise");
        }else {
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS exercise");
        }
         // The routine table is dropped too and is not recreated by onCreate.
         if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS routine");
        }else {
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS routine");
        }
        onCreate(db);
        // Each call opens its own transaction on this upgrade connection, which SQLiteDatabase
        // nests inside the one SQLiteOpenHelper holds for onUpgrade; the connection is not closed
        // here.
        for (ContentValues values : upgradedValues) {
            upsertExercise(db, values);
        }
    }

    private void upgrade2To3(SQLiteDatabase db) {
        String sql = "ALTER TABLE exercise ADD COLUMN sequence NOT NULL DEFAULT '0'";
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    private void upgrade3To4(SQLiteDatabase db) {
        String sql = "ALTER TABLE exercise ADD COLUMN unit NOT NULL DEFAULT ''";
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        }else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    /**
     * Null or empty getters leave their column out of the values. On an existing row the update
     * then keeps the old value, and on a new row the column default applies; for example, an empty
     * unit keeps whatever unit was already stored. Returns the row count from the update step.
     */
    public int upsertExercise(final Exercise routine) {
        ContentValues values = new ContentValues();
        putIfNotNull(values, COLUMN_ID, routine.getId());
        putIfNotNull(values, COLUMN_CONTENT_ID,
                routine.getContentId());
        putIfNotNull(values, COLUMN_EXERCISE, routine.getExercise());
        putIfNotNull(values, COLUMN_REPS, routine.getReps());
        putIfNotNull(values, COLUMN_THUMBNAIL_URL, routine.getThumbnailUrl());
        putIfNotNull(values, COLUMN_URL, routine.getUrl());
        putIfNotNull(values, COLUMN_COMPLETED, routine.getCompleted());
        putIfNotNull(values, COLUMN_COMPLETED_REPS,
                routine.getCompletedReps());
        putIfNotNull(values, COLUMN_TICK, routine.getTick());
        putIfNotNull(values, COLUMN_SEQUENCE, routine.getSequence());
        putIfNotNull(values, COLUMN_UNIT, routine.getUnit());
        return upsertExercise(values);
    }

    /**
     * Opens and closes a fresh connection per call; upgrade1To2 uses the overload below instead,
     * passing the connection it was given.
     */
    private int upsertExercise(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            return upsertExercise(db, values);
        } finally {
            db.close();
        }
    }

    /**
     * The insert is ignored when the (tick, id) pair already exists, and the update then writes
     * every supplied column onto that row. After a fresh insert the update matches the new row as
     * well, so with id and tick set a call returns 1 in either case. Both steps share one
     * transaction, so a failure in either leaves the table unchanged.
     */
    private int upsertExercise(SQLiteDatabase db, ContentValues values) {
        int numUpdated;
        db.beginTransaction();
        try {
            if(!(db instanceof SQLiteDatabase)) {
                db.insertWithOnConflict(TABLE_NAME_EXERCISE, null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            } else {
                SQLiteInstrumentation.insertWithOnConflict(db, TABLE_NAME_EXERCISE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            String v_id = values.getAsString(COLUMN_ID);
            String tick = values.getAsString(COLUMN_TICK);
            String whereClause = COLUMN_ID + " = ? AND " + COLUMN_TICK + " = ?";
            String[] whereArgs = {v_id, tick};
            if(!(db instanceof SQLiteDatabase)) {
                numUpdated = db.update(TABLE_NAME_EXERCISE, values,
                        whereClause, whereArgs);
            }else {
                numUpdated = SQLiteInstrumentation.update(db, TABLE_NAME_EXERCISE, values,
                        whereClause, whereArgs);
            }
            // Without this mark, endTransaction rolls back both the insert and the update.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return numUpdated;
    }

    /**
     * Matches on id alone, so every row with that id is marked completed whatever its tick, and
     * the return value is how many rows that was.
     */
    public int completeExercise(String id, String completedReps) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int numUpdated;

            ContentValues values = new ContentValues();
            values.put(COLUMN_COMPLETED, "1");
            values.put(COLUMN_COMPLETED_REPS, completedReps);

            String whereClause = COLUMN_ID + " = ?";
            String[] whereArgs = {id};
            if(!(db instanceof SQLiteDatabase)) {
                numUpdated = db.update(TABLE_NAME_EXERCISE, values, whereClause, whereArgs);
            }else {
                numUpdated = SQLiteInstrumentation.update(db, TABLE_NAME_EXERCISE, values, whereClause, whereArgs);
            }
            return numUpdated;
        } finally {
            db.close();
        }
    }

    // Getting All Exercises
    public ArrayList<Exercise> getExercises(String tick) {
        // Returns only rows of the given tick. completed is text, so an ascending sort puts '0'
        // rows before '1' rows, listing unfinished exercises first; the order within each group is
        // not set.
        ArrayList<Exercise> exerciseList = new ArrayList<>();
        String sql = "SELECT * FROM " + TABLE_NAME_EXERCISE + " WHERE "
                + COLUMN_TICK + "=? ORDER BY " + COLUMN_COMPLETED + " ASC";
        // String.valueOf turns a null tick into the text "null", which is then matched literally.
        String[] selectionArgs = {String.valueOf(tick)};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            if(!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(sql, selectionArgs);
            } else {
                cursor = SQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
            }

            if (cursor.moveToFirst()) {
                do {
                    exerciseList.add(createRoutine(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return exerciseList;
    }

    /**
     * The completed column has TEXT affinity, so SQLite compares the literal 1 as text and matches
     * the '1' written by completeExercise.
     */
    public ArrayList<Exercise> getCompletedExercise(String tick) {
        ArrayList<Exercise> exerciseList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            if(!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_EXERCISE
                        + " WHERE " + COLUMN_COMPLETED + " = 1 AND " + COLUMN_TICK + "=?", new String[] { tick });
            } else {
                cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM " + TABLE_NAME_EXERCISE
                        + " WHERE " + COLUMN_COMPLETED + " = 1 AND " + COLUMN_TICK + "=?", new String[] { tick });
            }

            if (cursor.moveToFirst()) {
                do {
                    exerciseList.add(createRoutine(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return exerciseList;
    }

    /**
     * Counts the same rows that getCompletedExercise returns, giving for example 3 when three rows
     * of this tick are complete; the aggregate yields one row even with no matches, and that row
     * then holds 0.
     */
    public int getCompletedCount(String tick) {
        // Getting Completed Exercise Count
        int cnt = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String sql = "SELECT count (" + COLUMN_COMPLETED + " ) FROM "
                    + TABLE_NAME_EXERCISE + " WHERE " + COLUMN_COMPLETED + " = 1"
                    + " AND " + COLUMN_TICK + " =?";
            String[] selectionArgs = {String.valueOf(tick)};

            if(!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(sql, selectionArgs);
            } else {
                cursor = SQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
            }
            if (cursor != null && cursor.moveToFirst()) {
                cnt = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return cnt;
    }

    /**
     * Removes rows for every tick but keeps the table and index. The connection closes with the
     * try block, and an SQLException leaves the rows in place without reaching the caller.
     */
    public void clearExercises() {
        try(SQLiteDatabase db = this.getWritableDatabase()) {
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("DELETE FROM " + TABLE_NAME_EXERCISE);
            }else {
                SQLiteInstrumentation.execSQL(db, "DELETE FROM " + TABLE_NAME_EXERCISE);
            }
        } catch (SQLException e) {
            // a failed clear is ignored
        }
    }

    /**
     * Skips empty strings as well as null, so an empty value is never written through this helper.
     */
    private void putIfNotNull(ContentValues values, String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
            values.put(key, value);
    }

    /**
     * Looks the column up by name on each call; a column holding SQL NULL comes back as null.
     */
    private String getColumn(Cursor cursor, String column) {
        return cursor.getString((cursor.getColumnIndex(column)));
    }

    /**
     * Builds one Exercise from the cursor's current row without moving the cursor, so callers must
     * advance it themselves.
     */
    private Exercise createRoutine(Cursor cursor) {
        Exercise exercise =  new Exercise();
        exercise.setId(getColumn(cursor, COLUMN_ID));
        exercise.setContentId(getColumn(cursor, COLUMN_CONTENT_ID));
        exercise.setExercise(getColumn(cursor, COLUMN_EXERCISE));
        exercise.setReps(getColumn(cursor, COLUMN_REPS));
        exercise.setThumbnailUrl(getColumn(cursor, COLUMN_THUMBNAIL_URL));
        exercise.setUrl(getColumn(cursor, COLUMN_URL));
        exercise.setCompleted(getColumn(cursor, COLUMN_COMPLETED));
        exercise.setCompletedReps(getColumn(cursor, COLUMN_COMPLETED_REPS));
        exercise.setTick(getColumn(cursor, COLUMN_TICK));
        exercise.setSequence(getColumn(cursor, COLUMN_SEQUENCE));
        exercise.setUnit(getColumn(cursor, COLUMN_UNIT));
        return exercise;
    }
}
