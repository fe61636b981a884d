/*
 * Keeps one shared SQLite helper for the app's local tables of timesheets, projects, tasks,
 * notifications, swiped hours and approval data, and wraps inserts, updates, deletes and queries
 * on them. Callers get the single instance through getInstance, which also stores the latest
 * context passed in; insertTask hands that stored context on when it removes older task rows.
 * Timesheet rows carry a local autoincrement temp_id beside an id column, and the flags
 * deleted_offline, submitted_offline and isSynced decide which rows getRowsForSync returns.
 * Methods catch exceptions internally and fall back to doing nothing or returning null or 0, so
 * callers are not told about failures.
 */
package com.EvreTra.TimeSheet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.b.TimeConverter;
import com.EvreTra.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single process-wide instance, created on the first getInstance call and returned by
     * every later one.
     */
    private static TimeSheetDatabaseHelper instance;

    /**
     * Overwritten on every getInstance call with the caller's own context, not the application
     * context, so it holds whatever was passed last.
     */
    private static Context appContext;

    private TimeSheetDatabaseHelper(Context context) {
        // Opens the database IS_Mobile_App at schema version 19; SQLiteOpenHelper calls onCreate
        // on a fresh install and onUpgrade when the stored version is lower, both on the first
        // database access.
        super(context, "IS_Mobile_App", null, 19);
    }

    public static TimeSheetDatabaseHelper getInstance(Context rootContextToSave) {
        // Only the first call can end in the catch: a null context throws at getApplicationContext
        // and null is returned. Later calls with null just store null in appContext and return the
        // existing instance.
        try {
            if (instance == null) {
                appContext = rootContextToSave;
                // The helper is built on the application context so it does not hold an activity,
                // while appContext keeps the raw argument.
                instance = new TimeSheetDatabaseHelper(rootContextToSave.getApplicationContext());
                return instance;
            }
            appContext = rootContextToSave;

            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so calling this again from onUpgrade adds only
        // missing tables and leaves existing tables and their rows alone. One catch covers all
        // statements, so a failing statement also skips the tables after it.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS user_authentication_table(id INTEGER PRIMARY KEY AUTOINCREMENT,IMEI TEXT NOT NULL,Sim_slot INTERGET NOT NULL,user_name TEXT NOT NULL,password TEXT NOT NULL,private_pin INTEGER NOT NULL,date_created INTERGER NOT NULL,date_modified INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS project_table(id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,project_name TEXT NOT NULL)");
            // temp_id is the local autoincrement key; id is a separate integer that
            // insertTimesheet checks for duplicates and setTimesheetId overwrites once a row is
            // known by another identifier.
            db.execSQL("CREATE TABLE IF NOT EXISTS timesheet_table(id INTEGER NOT NULL,project_name TEXT NOT NULL,ticket_id INTEGER NOT NULL,workplace TEXT NOT NULL,reason TEXT NOT NULL,seconds_worked REAL NOT NULL,comments TEXT NOT NULL,worker TEXT NOT NULL,worked_on INTEGER NOT NULL,time_enrolled INTEGER NOT NULL,time_submitted REAL ,modified_on INTEGER NOT NULL,rejected_hours REAL ,rejected_comments TEXT ,ticket_status INTEGER NOT NULL,temp_id INTEGER PRIMARY KEY AUTOINCREMENT,deleted_offline INTEGER NOT NULL,submitted_offline INTEGER NOT NULL,isSynced INTEGER NOT NULL )");
            db.execSQL("CREATE TABLE IF NOT EXISTS notification_table(id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,message TEXT NOT NULL,isShown INTEGER NOT NULL,temp_id INTEGER NOT NULL,timesheet_id INTEGER NOT NULL,date_generated INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS task_table(id INTEGER PRIMARY KEY AUTOINCREMENT,project_name TEXT NOT NULL,ticket_status TEXT NOT NULL,ticket_id INTEGER NOT NULL,ticket_summary TEXT NOT NULL,ticket_type TEXT NOT NULL,ticket_owner TEXT NOT NULL,ticket_reporter TEXT NOT NULL,ticket_reasons TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS swipedHours_table(id INTEGER PRIMARY KEY AUTOINCREMENT,swiped_date INTEGER NOT NULL,swiped_in TEXT NOT NULL,swiped_out TEXT NOT NULL,swiped_hours TEXT NOT NULL)");

            db.execSQL("CREATE TABLE IF NOT EXISTS employeeList_table(id INTEGER PRIMARY KEY AUTOINCREMENT,employee_name TEXT NOT NULL,employee_hours_worked REAL NOT NULL)");
            // Holds the same timesheet fields plus ticket_summary, without the offline flags, with
            // temp_id again as the autoincrement key.
            db.execSQL("CREATE TABLE IF NOT EXISTS approval_employee_timesheet_table(id INTEGER NOT NULL,project_name TEXT NOT NULL,ticket_id INTEGER NOT NULL,ticket_summary TEXT NOT NULL,workplace TEXT NOT NULL,reason TEXT NOT NULL,seconds_worked REAL NOT NULL,comments TEXT NOT NULL,worker TEXT NOT NULL,worked_on INTEGER NOT NULL,modified_on INTEGER NOT NULL,rejected_hours REAL ,rejected_comments TEXT ,ticket_status INTEGER NOT NULL ,temp_id INTEGER PRIMARY KEY AUTOINCREMENT)");

        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Only employeeList_table is dropped and recreated, so its rows are lost on a version
            // bump while every other table keeps its data through onCreate's IF NOT EXISTS. If the
            // drop throws, onCreate is not reached.
            db.execSQL("drop table employeeList_table");
            onCreate(db);
        } catch (Exception e) {
        }
    }

    // Returns the temp_id of the newly inserted row, or 0 when the timesheet already exists or the insert fails
    public int insertTimesheet(HashMap<String, String> map) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            Cursor checkExistenceCursor = null;
            try {
                // Matches a row only when its id equals the incoming timesheet_id and is positive.
                // A timesheet_id of 0 therefore never counts as existing and is inserted on every
                // call, while 42 is inserted only once.
                checkExistenceCursor = sqLiteDatabase.query(true, "timesheet_table", new String[]{"id"}, "id > ? and id = ?", new String[]{String.valueOf(0), map.get("timesheet_id")}, null, null, null, null);

                ContentValues contentValues = new ContentValues();

                // All values are parsed before the existence result is used, so a missing or
                // non-numeric field throws here and the outer catch returns 0 with nothing
                // inserted.
                contentValues.put("id", Integer.valueOf(map.get("timesheet_id")));
                contentValues.put("project_name", map.get("project_name"));
                contentValues.put("ticket_id", Integer.valueOf(map.get("ticket_id")));
                contentValues.put("workplace", map.get("workplace"));
                contentValues.put("reason", map.get("reason"));
                contentValues.put("seconds_worked", Float.valueOf(map.get("seconds_worked")));
                contentValues.put("comments", map.get("comments"));
                contentValues.put("worker", map.get("worker"));
                contentValues.put("worked_on", Long.valueOf(map.get("worked_on")));
                contentValues.put("time_enrolled", Long.valueOf(map.get("time_enrolled")));
                contentValues.put("modified_on", Long.valueOf(map.get("modified_on")));
                contentValues.put("ticket_status", Integer.valueOf(map.get("ticket_status")));
                contentValues.put("deleted_offline", Integer.valueOf(map.get("deleted_offline")));
                contentValues.put("submitted_offline", Integer.valueOf(map.get("submitted_offline")));
                contentValues.put("isSynced", Integer.valueOf(map.get("isSynced")));

                if (checkExistenceCursor != null)
                    if (checkExistenceCursor.getCount() > 0) {
                        checkExistenceCursor.close();
                        return 0;
                    } else {
                        sqLiteDatabase.insert("timesheet_table", null, contentValues);
                        // The new row's temp_id is read back as the highest temp_id in the table;
                        // AUTOINCREMENT hands out increasing keys, so this is the newest row when
                        // no other insert runs in between.
                        Cursor c = sqLiteDatabase.rawQuery("select temp_id from timesheet_table ORDER BY temp_id DESC LIMIT 1", new String[]{});
                        try {
                            if (c != null)
                                if (c.moveToFirst()) {
                                    checkExistenceCursor.close();
                                    return c.getInt(0);
                                } else {
                                    checkExistenceCursor.close();
                                    return 0;
                                }
                            checkExistenceCursor.close();
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                else {
                    // Same insert and read-back as above without the duplicate branch; if no
                    // temp_id can be read, control falls through to the final return of 0.
                    sqLiteDatabase.insert("timesheet_table", null, contentValues);
                    Cursor c = sqLiteDatabase.rawQuery("select temp_id from timesheet_table ORDER BY temp_id DESC LIMIT 1", new String[]{});
                    try {
                        if (c != null)
                            if (c.moveToFirst()) {
                                return c.getInt(0);
                            }
                    } finally {
                        if (c != null)
                            c.close();
                    }

                }

            } finally {
                // The connection stays open: the main thread and Volley's threads share it.
                if (checkExistenceCursor != null)
                    checkExistenceCursor.close();
            }
        } catch (Exception e) {

        }
        // Reached after any exception or an empty read-back, so 0 stands for "no temp_id
        // available" to the caller.
        return 0;
    }

    public void deleteTimesheet(Context context, int tempId) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // tempId is an int, so concatenating it yields a plain numeric comparison on temp_id.
            sqLiteDatabase.delete("timesheet_table", "temp_id = " + tempId, null);
        } catch (Exception e) {
        }
    }

    public void updateSwipedHours(HashMap<String, String> map) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("swiped_in", map.get("swiped_in"));
            contentValues.put("swiped_out", map.get("swiped_out"));
            contentValues.put("swiped_hours", map.get("swiped_hours"));
            // Rewrites the in, out and hours strings of the row with the given id and leaves
            // swiped_date unchanged.
            sqLiteDatabase.update("swipedHours_table", contentValues, "id = ?", new String[]{map.get("id")});
        } catch (Exception e) {
        }
    }

    public void insertSwipedHours(HashMap<String, String> map) {
        try {

            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // swiped_date is stored from a string; the column's INTEGER affinity turns a numeric
            // string into an integer, which queryBySwipedDate later compares with a long. A
            // missing key puts null into a NOT NULL column and the row is not added.
            contentValues.put("swiped_date", map.get("swiped_date"));
            contentValues.put("swiped_in", map.get("swiped_in"));
            contentValues.put("swiped_out", map.get("swiped_out"));
            contentValues.put("swiped_hours", map.get("swiped_hours"));
            sqLiteDatabase.insert("swipedHours_table", null, contentValues);
        } catch (Exception e) {
        }
    }

    public void insertNotification(HashMap<String, String> map, Context appContext) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            try {
                // A JSON parse failure or a missing non_field_errors array is only printed; it
                // does not stop the insert below.
                JSONObject jsonObject = new JSONObject(map.get("message"));
                jsonObject.getJSONArray("non_field_errors");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // INSERT ... SELECT ... WHERE NOT EXISTS inserts only when no row has the same title,
            // message, isShown, temp_id and timesheet_id, so repeated calls with equal values
            // leave one row. date_generated is left out of that check and is concatenated into the
            // SQL rather than bound.
            String query = "INSERT INTO notification_table (title, message, isShown, temp_id, timesheet_id, date_generated)SELECT * FROM (SELECT ?, ?, ?, ?, ?," + DateParser.parseDateToEpoch(DateFormatter.formatDate(new Date())) + ") AS tmp WHERE NOT EXISTS ( SELECT title, message, isShown, temp_id, timesheet_id FROM notification_table WHERE title = ? AND message = ? AND isShown = ? AND temp_id = ? AND timesheet_id = ?) LIMIT 1";
            // Ten bound values: the five fields for the selected row, then the same five for the
            // NOT EXISTS check. The isShown value comes from the map's isShowed key.
            sqLiteDatabase.execSQL(query, new Object[]{
                    map.get("title"), map.get("message"), map.get("isShowed"), map.get("temp_id"), map.get("timesheet_id"),
                    map.get("title"), map.get("message"), map.get("isShowed"), map.get("temp_id"), map.get("timesheet_id")});

        } catch (Exception e) {
        }
    }

    public void insertTask(HashMap<String, String> map) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // Every task with the same project_name and ticket_id is deleted first, one deleteTask
            // call per id, so a task whose status or summary changed replaces its old row instead
            // of sitting beside it.
            Cursor cursorForDeletion = sqLiteDatabase.rawQuery("select id from task_table where project_name =? and ticket_id = ?", new String[]{map.get("project_name"), String.valueOf(map.get("ticket_id"))});
            if (cursorForDeletion != null) {
                if (cursorForDeletion.getCount() > 0) {
                    if (cursorForDeletion.moveToFirst()) {
                        do {
                            deleteTask(appContext, cursorForDeletion.getInt(0));
                        } while (cursorForDeletion.moveToNext());
                    }
                }
                cursorForDeletion.close();
            }
            // The guard compares all eight columns; the sixteen bound values below are the eight
            // fields twice, once for the selected row and once for the check.
            String query = "INSERT INTO task_table (project_name, ticket_status, ticket_id, ticket_summary, ticket_type, ticket_owner, ticket_reporter, ticket_reasons)SELECT * FROM (SELECT ?, ?, ?, ?, ?, ?, ?, ?) AS tmp WHERE NOT EXISTS ( SELECT project_name, ticket_status, ticket_id, ticket_summary, ticket_type, ticket_owner, ticket_reporter, ticket_reasons FROM task_table WHERE project_name = ? AND ticket_status = ? AND ticket_id = ? AND ticket_summary = ? AND ticket_type = ? AND ticket_owner = ? AND ticket_reporter = ? AND ticket_reasons = ?) LIMIT 1";
            sqLiteDatabase.execSQL(query, new Object[]{
                    map.get("project_name"), map.get("ticket_status"), map.get("ticket_id"), map.get("ticket_summary"),
                    map.get("ticket_type"), map.get("ticket_owner"), map.get("ticket_reporter"), map.get("ticket_reasons"),
                    map.get("project_name"), map.get("ticket_status"), map.get("ticket_id"), map.get("ticket_summary"),
                    map.get("ticket_type"), map.get("ticket_owner"), map.get("ticket_reporter"), map.get("ticket_reasons")});

        } catch (Exception e) {
        }
    }

    public void insertProject(HashMap<String, String> map) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // A row is added only when no row has both this project_id and this project_name, so
            // the same id under a new name produces a second row.
            String query = "INSERT INTO project_table (project_id, project_name ) SELECT * FROM (SELECT ?, ?) AS tmp WHERE NOT EXISTS ( SELECT project_id, project_name FROM project_table WHERE project_id = ? AND project_name = ?) LIMIT 1";
            sqLiteDatabase.execSQL(query, new Object[]{
                    map.get("project_id"), map.get("project_name"),
                    map.get("project_id"), map.get("project_name")});
        } catch (Exception e) {
        }
    }

    public void executeSql(String query) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // Runs the caller's statement with no bind arguments and no result; an error is
            // swallowed, so callers cannot tell whether it ran.
            sqLiteDatabase.execSQL(query);
        } catch (Exception e) {
        }
    }

    public void setTicketStatus(int ticketStatus, int ticketId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("ticket_status", ticketStatus);
            // Matches on id, not temp_id, so every timesheet row sharing that id gets the new
            // status.
            sqLiteDatabase.update("timesheet_table", contentValues, "id = " + ticketId, null);
        } catch (Exception e) {
        }
    }

    public void setTimesheetId(int tempId, int timesheetId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", timesheetId);
            // After this, insertTimesheet's duplicate check and setTicketStatus can find the row
            // through the new id.
            sqLiteDatabase.update("timesheet_table", contentValues, "temp_id=?", new String[]{String.valueOf(tempId)});
        } catch (Exception e) {
        }
    }

    public void deleteNotification(int tempId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // temp_id here is the timesheet's local key stored in the notification, so all
            // notifications linked to that timesheet are removed.
            sqLiteDatabase.delete("notification_table", "temp_id =?", new String[]{String.valueOf(tempId)});
        } catch (Exception e) {
        }
    }

    public void markTimesheetSynced(int tempId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("isSynced", 1);
            // Sets isSynced to 1 for one row by temp_id; markSynced below makes the same update.
            sqLiteDatabase.update("timesheet_table", contentValues, "temp_id = " + tempId, null);
        } catch (Exception e) {
        }
    }

    public void markSynced(Context context, int tempId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("isSynced", 1);
            sqLiteDatabase.update("timesheet_table", contentValues, "temp_id = " + tempId, null);
        } catch (Exception e) {
        }
    }

    public void submitTimesheet(String timesheetTableName, String tempId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // isSynced 0 together with submitted_offline 1 is the combination
            // getRowsForSync("submittedSync") selects.
            contentValues.put("isSynced", 0);
            contentValues.put("submitted_offline", 1);
            // Stores a day, full month name and year text in time_submitted; the REAL column keeps
            // it as text because it is not numeric.
            contentValues.put("time_submitted", new SimpleDateFormat("dd MMMM yyyy").format(Calendar.getInstance().getTime()));

            // queryWhere returns null when no row matches, so an unknown temp_id leaves
            // ticket_status out of the update.
            Cursor cursor = queryWhere("timesheet_table", new String[]{"ticket_status"}, new String[]{"temp_id"}, new String[]{tempId}, false, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Status 6 or 7 becomes 8 and every other current status becomes 1; a row at 0
                    // or 3 goes to 1.
                    switch (cursor.getInt(0)) {
                        case 0:
                            contentValues.put("ticket_status", 1);
                            break;
                        case 6:
                        case 7:
                            contentValues.put("ticket_status", 8);
                            break;
                        default:
                            contentValues.put("ticket_status", 1);
                    }
                }
                cursor.close();
            }
            // The status above is always read from timesheet_table, while this update targets the
            // table named by the caller.
            sqLiteDatabase.update(timesheetTableName, contentValues, "temp_id=?", new String[]{tempId});
        } catch (Exception e) {
        }

    }

    /**
     * Clears isSynced so the edited row is sent again as savedSync or submittedSync, depending on
     * its offline flags. ticket_id, seconds_worked and modified_on are parsed first, so a missing
     * or non-numeric value aborts the whole update.
     */
    public void updateTimesheetRecord(String timersheetTableName, String tempId, HashMap<String, String> map) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("project_name", map.get("project_name"));
            contentValues.put("ticket_id", Integer.valueOf(map.get("ticket_id")));
            contentValues.put("workplace", map.get("workplace"));
            contentValues.put("reason", map.get("reason"));
            contentValues.put("seconds_worked", Float.valueOf(map.get("seconds_worked")));
            contentValues.put("comments", map.get("comments"));
            contentValues.put("modified_on", Long.valueOf(map.get("modified_on")));
            contentValues.put("isSynced", 0);
            sqLiteDatabase.update(timersheetTableName, contentValues, "temp_id =?", new String[]{tempId});
        } catch (Exception e) {
        }
    }

    /**
     * Unlike updateTimesheetRecord it leaves isSynced and project data unchanged and also sets
     * ticket_status from the ticket_time_status key and modified_on from the modified key.
     */
    public void updateTimesheet(int tempId, HashMap<String, String> map) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("workplace", map.get("workplace"));
            contentValues.put("reason", map.get("reason"));
            contentValues.put("comments", map.get("comments"));
            // Stored as the raw string; the REAL column affinity converts a numeric string to a
            // number.
            contentValues.put("seconds_worked", map.get("seconds_worked"));
            // requireNonNull throws for a missing key, which the catch turns into no update at
            // all.
            contentValues.put("ticket_status", Integer.valueOf(Objects.requireNonNull(map.get("ticket_time_status"))));
            contentValues.put("modified_on", Long.valueOf(Long.parseLong(Objects.requireNonNull(map.get("modified")))));
            sqLiteDatabase.update("timesheet_table", contentValues, "temp_id =?", new String[]{String.valueOf(tempId)});
        } catch (Exception e) {
        }
    }

    public void deleteTask(Context context, int taskId) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Deletes by the task row's own autoincrement id, as collected by insertTask.
            sqLiteDatabase.delete("task_table", "id = " + taskId, null);
        } catch (Exception e) {
        }
    }

    public void deleteProject(int projectId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // Removes every row with that project_id whatever its name, which covers the several
            // rows insertProject can keep for one id.
            sqLiteDatabase.delete("project_table", "project_id = " + projectId, null);
        } catch (Exception e) {
        }
    }

    /**
     * Marks the row instead of removing it: deleted_offline 1, submitted_offline 0, and
     * modified_on in whole seconds, so 1234567 ms becomes 1234. isSynced is not changed here, and
     * getRowsForSync("deletedSync") returns only rows whose isSynced is 1.
     */
    public void markTimesheetDeleted(String timesheetTablename, String tempId) {
        try {
            SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("deleted_offline", 1);
            values.put("submitted_offline", 0);
            values.put("modified_on", System.currentTimeMillis() / 1000);
            sqliteDatabase.update(timesheetTablename, values, "temp_id=?", new String[]{tempId});
        } catch (Exception e) {
        }

    }

    public String getTotalSecondsWorked(String dateSelected) {
        try {
            // Sums seconds_worked over rows whose worked_on equals dateSelected and whose
            // deleted_offline is 0; dateSelected is bound as text and compared with the integer
            // worked_on.
            Cursor workedHoursCursor = queryWhere("timesheet_table", new String[]{"seconds_worked"}, new String[]{"worked_on", "deleted_offline"}, new String[]{dateSelected, "0"}, false, null);
            float totalSeconds = 0f;
            // With no matching rows queryWhere returns null, the loop is skipped and 0 seconds are
            // formatted.
            if (workedHoursCursor != null && workedHoursCursor.moveToFirst()) {
                do {
                    totalSeconds += workedHoursCursor.getFloat(0);
                } while (workedHoursCursor.moveToNext());
                workedHoursCursor.close();
            }
            // Rows of 1800 and 2700 seconds pass 4500 to TimeConverter; any exception returns null
            // instead of a duration.
            return TimeConverter.secondsToDuration(totalSeconds);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasRows(String tableUsed, String[] resultColumnNames, String[] whereValues) {
        // The same array serves as the selected columns and the where columns, so whereValues[i]
        // is matched against resultColumnNames[i]; {"temp_id"} with {"5"} asks whether any row has
        // temp_id 5.
        Cursor tempCursor = queryWhere(tableUsed, resultColumnNames, resultColumnNames, whereValues, false, null);
        try {
            // queryWhere already returns null for an empty result, so a non-null cursor means at
            // least one row.
            if (tempCursor != null) {
                if (tempCursor.getCount() > Integer.parseInt(String.valueOf(0))) {
                    return true;
                } else return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (tempCursor != null) {
                tempCursor.close();
            }
        }
    }

    public Cursor queryIfNotEmpty(String tableName, String[] columns) {
        try {
            SQLiteDatabase myDatabase = this.getWritableDatabase();
            Cursor c;
            // Distinct rows over the given columns of the whole table; a returned cursor is
            // non-empty and the caller must close it.
            c = myDatabase.query(true, tableName, columns, null, null, null, null, null, null, null);
            if (c.getCount() > 0) {
                return c;
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public Cursor queryTable(String tableName) {
        try {
            // The table name is concatenated into the SQL; unlike queryWhere, an empty table
            // yields an empty cursor rather than null, and an unknown name yields null.
            String query = "select * from " + tableName;
            SQLiteDatabase myDatabase = this.getWritableDatabase();
            return myDatabase.rawQuery(query, null);
        } catch (Exception e) {

            return null;
        }
    }

    public Cursor queryBySwipedDate(String tableName, String columnSelection, long date) {
        try {
            SQLiteDatabase myDatabase = this.getWritableDatabase();
            // The long date is bound as its decimal string; the cursor may be empty and the caller
            // must close it.
            return myDatabase.query(tableName, new String[]{columnSelection}, "swiped_date = ?", new String[]{String.valueOf(date)}, null, null, null);
        } catch (Exception e) {
            return null;
        }
    }

    public Cursor queryWhere(String tableName, String[] columnsToSelect, String[] columnsInTheTable, String[] itemsToBeChecked, boolean applyOrderBy, String orderBy) {
        try {
            SQLiteDatabase myDatabase = this.getWritableDatabase();
            Cursor c;
            // Builds "a = ? AND b = ?" with one placeholder per entry of columnsInTheTable, so
            // itemsToBeChecked must hold the same number of values in the same order;
            // {"isSynced","deleted_offline"} gives "isSynced = ? AND deleted_offline = ?".
            StringBuilder checkColumns = new StringBuilder();
            // An empty columnsInTheTable makes the index 0 access below throw, which the catch
            // turns into null.
            if (columnsInTheTable.length > 1) {
                for (int i = 0; i < columnsInTheTable.length - 1; i++) {
                    checkColumns.append(columnsInTheTable[i]);
                    checkColumns.append(" = ?");
                    checkColumns.append(" AND ");
                }
                checkColumns.append(columnsInTheTable[columnsInTheTable.length - 1]);
            } else {
                checkColumns.append(columnsInTheTable[0]);
            }
            checkColumns.append(" = ?");
            // orderBy is used only when applyOrderBy is true; otherwise SQLite's own row order
            // applies.
            if (applyOrderBy) {
                c = myDatabase.query(tableName, columnsToSelect, checkColumns.toString(), itemsToBeChecked, null, null, orderBy);
            } else {
                c = myDatabase.query(tableName, columnsToSelect, checkColumns.toString(), itemsToBeChecked, null, null, null);
            }
            // An empty result is closed and reported as null, so callers test for null; a non-null
            // cursor has at least one row and the caller must close it.
            if (c.getCount() > 0) {
                return c;
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public Cursor getRowsForSync(String flag) {
        try {
            // deletedSync returns deleted rows already marked synced, submittedSync submitted rows
            // not yet synced, savedSync rows neither deleted nor submitted and not synced, and any
            // other flag every row marked deleted. A null flag throws at equals and yields null.
            if (flag.equals("deletedSync")) {
                return queryWhere("timesheet_table", new String[]{"id", "project_name", "temp_id"}, new String[]{"deleted_offline", "isSynced"}, new String[]{"1", "1"}, false, null);
            } else if (flag.equals("submittedSync")) {
                return queryWhere("timesheet_table", new String[]{"id", "ticket_id", "worker", "seconds_worked", "worked_on", "project_name", "workplace", "reason", "ticket_status", "comments", "temp_id"}, new String[]{"submitted_offline", "isSynced"}, new String[]{"1", "0"}, false, null);
            } else if (flag.equals("savedSync")) {
                return queryWhere("timesheet_table", new String[]{"id", "ticket_id", "worker", "seconds_worked", "worked_on", "project_name", "workplace", "reason", "ticket_status", "comments", "temp_id"}, new String[]{"isSynced", "deleted_offline", "submitted_offline"}, new String[]{"0", "0", "0"}, false, null);
            } else {
                return queryWhere("timesheet_table", new String[]{"id", "project_name"}, new String[]{"deleted_offline"}, new String[]{"1"}, false, null);
            }
        } catch (Exception e) {
        }

        return null;
    }

    public void deleteOldNotifications() {
        try {
            final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // The cutoff goes through the same DateParser call that insertNotification uses for
            // date_generated, so both sides of the comparison come from one conversion.
            sqLiteDatabase.execSQL("delete from notification_table where date_generated<" + String.valueOf(DateParser.parseDateToEpoch(DialogUtils.getCutoffDate())));
        } catch (Exception e) {

        }
    }
}
