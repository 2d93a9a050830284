/*
 * Defines the schema of the app's local SQLite database, version 6, with tables for filters,
 * categories, post types, medals and saved searches. onCreate builds all five tables on a fresh
 * install. onUpgrade adds the filters table to databases at version 4 or lower and, when the
 * target is version 6, rebuilds posttypes.
 */
package net.norderio.androidapps.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.util.CrashLogger;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    public AppDatabaseHelper(Context context) {
        // The version number 6 drives onUpgrade: raising it makes SQLiteOpenHelper call onUpgrade
        // with the stored version as oldVersion.
        super(context, "ltmAppDB", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        /* Create new table for filters */
        String query = "CREATE TABLE filters (" +
                "`filter` VARCHAR(255) NOT NULL," +
                "`value` INTEGER," +
                "`description` VARCHAR(255)," +
                "`image` VARCHAR(255)," +
                "PRIMARY KEY(filter, value)" +
                ");";
        // The composite key lets one filter name hold one row per value, so a poll row with a
        // negative value and its option rows share a name but differ in value.
        db.execSQL(query);

        /* Create new table for categories */
        query = "CREATE TABLE categories (" +
                "`id` INTEGER PRIMARY KEY," +
                "`name` VARCHAR(255)," +
                "`image` VARCHAR(255)" +
                ");";
        db.execSQL(query);

        /* Create new table for posttypes */
        query = "CREATE TABLE posttypes (" +
                "`id` INTEGER PRIMARY KEY," +
                "`name` VARCHAR(255)," +
                "`publishable_templates` VARCHAR(255)," +
                "`icon` VARCHAR(255)," +
                "`share_text` VARCHAR(255)" +
                ");";
        db.execSQL(query);

        /* Create new table for medals */
        query = "CREATE TABLE medals (" +
                "`id` INTEGER PRIMARY KEY," +
                "`name` VARCHAR(255)," +
                "`description` VARCHAR(255)," +
                "`image` VARCHAR(255)" +
                ");";
        db.execSQL(query);

        /* Create new table for searches */
        query = "CREATE TABLE searches (" +
                "`_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "`suggest_text_1` VARCHAR(255)," +
                "`suggest_intent_data` VARCHAR(255)" +
                ");";
        // The _id and suggest_* column names are the ones Android's search suggestion framework
        // reads from a suggestion cursor.
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CrashLogger.logMessage(Log.INFO, "SQLite onUpgrade " + oldVersion + " " + newVersion);

        /* Handle upgrade from version 4 or lower */
        if (oldVersion <= 4) {
            String query = "CREATE TABLE filters (" +
                    "`filter` VARCHAR(255) NOT NULL," +
                    "`value` INTEGER," +
                    "`description` VARCHAR(255)," +
                    "`image` VARCHAR(255)," +
                    "PRIMARY KEY(filter, value)" +
                    ");";
            db.execSQL(query);
        }

        // Only newVersion is checked, so every upgrade to 6 drops posttypes, even right after the
        // filters table was added for a version 4 or lower database.
        if (newVersion == 6) {
            /* Recreate the posttypes table and reset its stored version so the post types get loaded again */
            String query = "DROP TABLE posttypes";
            db.execSQL(query);
            query = "CREATE TABLE posttypes (" +
                    "`id` INTEGER PRIMARY KEY," +
                    "`name` VARCHAR(255)," +
                    "`publishable_templates` VARCHAR(255)," +
                    "`icon` VARCHAR(255)," +
                    "`share_text` VARCHAR(255)" +
                    ");";
            db.execSQL(query);
            // apply() writes the preference asynchronously, unlike commit(), so onUpgrade does not
            // wait for the write to finish.
            AppApplication.getInstance().getSharedPreferences("versions", Context.MODE_PRIVATE).edit().putInt("types_version", 0).apply();
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so an older
     * build opens a newer database unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
