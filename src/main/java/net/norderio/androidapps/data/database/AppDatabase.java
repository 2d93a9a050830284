package net.norderio.androidapps.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.Badge;
import net.norderio.androidapps.definition.Category;
import net.norderio.androidapps.definition.ImageInfo;
import net.norderio.androidapps.definition.Poll;
import net.norderio.androidapps.definition.PollOption;
import net.norderio.androidapps.definition.PostType;
import net.norderio.androidapps.util.PostFactory;

/**
 * Static access to the app database. Every method opens the connection under the lock and closes
 * it before returning; querySearches returns an in-memory copy of its rows. The caches map ids to
 * objects and are filled by both the getters and the savers.
 */
public class AppDatabase {

    /* Lock guarding database access */
    private static final Object lock = new Object();
    private static final SparseArray<Category> categoryCache = new SparseArray<>();
    private static final SparseArray<PostType> postTypeCache = new SparseArray<>();
    private static final SparseArray<Badge> medalCache = new SparseArray<>();
    /* Instance of database */
    private static SQLiteDatabase db;

    /**
     * Clears internal caches that gets filled for every available category, post type or medal.
     */
    public static void clearCaches() {
        categoryCache.clear();
        postTypeCache.clear();
        medalCache.clear();
    }

    /**
     * Gets medal with given id from database.
     *
     * @param context Context
     * @param id      Id of medal
     * @return Medal
     */
    public static Badge getMedal(Context context, int id) {
        Badge result = null;
        /* If we have cached the result, return it */
        if (medalCache.get(id) != null) {
            result = medalCache.get(id);
        } else {
            /* Get database */
            synchronized (lock) {
                // The connection is reopened when missing, closed or read-only. Since each method
                // closes it at the end, most calls open a fresh connection.
                if (db == null || !db.isOpen() || db.isReadOnly()) {
                    db = new AppDatabaseHelper(context).getWritableDatabase();
                }
                Cursor cursor = db.query(false, "medals", new String[]{"id", "name", "description",
                                "image"}, "id=?",
                        new String[]{Integer.toString(id)}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        result = new Badge();
                        result.setId(cursor.getInt(0));
                        result.setName(cursor.getString(1));
                        result.setDescription(cursor.getString(2));
                        result.setImage(new ImageInfo(cursor.getString(3)));
                    }
                    cursor.close();
                }
                db.close();
                medalCache.put(id, result);
            }
        }
        return result;
    }

    /**
     * Gets post type with given id from database.
     *
     * @param context Context
     * @param id      Id of post type
     * @return Post type
     */
    public static PostType getPostType(Context context, int id) {
        PostType result = null;
        /* If we have cached the result, return it */
        if (postTypeCache.get(id) != null) {
            result = postTypeCache.get(id);
        } else {
            /* Get database */
            synchronized (lock) {
                if (db == null || !db.isOpen() || db.isReadOnly()) {
                    db = new AppDatabaseHelper(context).getWritableDatabase();
                }
                Cursor cursor = db.query(false, "posttypes", new String[]{"id", "name",
                                "publishable_templates", "icon", "share_text"}, "id=?",
                        new String[]{Integer.toString(id)}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        result = new PostType();
                        result.setId(cursor.getInt(0));
                        result.setName(cursor.getString(1));
                        // This expects the comma-joined format written by savePostTypes, e.g.
                        // "3,7,12" becomes [3, 7, 12]. An empty string splits to [""], which the
                        // check below skips. A non-numeric piece throws NumberFormatException.
                        String[] valueStrings = cursor.getString(2).split(",");
                        ArrayList<Integer> values = new ArrayList<>();
                        for (String value : valueStrings) {
                            if (!value.isEmpty()) {
                                values.add(Integer.parseInt(value));
                            }
                        }
                        result.getTemplates().addAll(values);
                        if (cursor.getString(3) != null) {
                            result.setImage(new ImageInfo(cursor.getString(3)));
                        }
                        result.setShareText(cursor.getString(4));
                    }
                    cursor.close();
                }
                db.close();
                postTypeCache.put(id, result);
            }
        }
        return result;
    }

    /**
     * Gets a cursor with saved searches that match the given query.
     *
     * @param query   Query
     * @param context Context
     * @return Cursor with matching results
     */
    public static Cursor querySearches(String query, Context context) {
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(context).getWritableDatabase();
            }
            // The caller owns the returned cursor and must close it. The rows are copied into
            // an in-memory cursor, so it does not depend on the shared connection. The query is
            // wrapped in % for a substring match, so % or _ typed by the user also act as LIKE
            // wildcards.
            Cursor cursor = db.rawQuery("SELECT * FROM searches WHERE suggest_text_1 like ? ORDER BY " +
                            "_id DESC",
                    new String[]{"%" + query + "%"});
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                result.addRow(row);
            }
            cursor.close();
            db.close();
            return result;
        }
    }

    /**
     * Saves given list of post types to the database.
     *
     * @param source List of post types
     */
    public static void savePostTypes(ArrayList<PostType> source) {
        // A null or empty list leaves the table and the cache untouched, so an empty response
        // never wipes stored data.
        if (source == null || source.size() == 0) {
            return;
        }
        // The cache is rebuilt from the passed-in objects themselves rather than from rows read
        // back from the table.
        postTypeCache.clear();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(AppApplication.getContext()).getWritableDatabase();
            }
            /* Clear table */
            db.delete("posttypes", null, null);
            /* Insert new values */
            for (PostType type : source) {
                ContentValues values = new ContentValues();
                values.put("id", type.getId());
                values.put("name", type.getName());
                // Templates [3, 7] build "3,7," and the trailing comma is removed, giving "3,7".
                // An empty template list stores "".
                StringBuilder templateBuilder = new StringBuilder();
                for (int template : type.getTemplates()) {
                    templateBuilder.append(template).append(",");
                }
                if (templateBuilder.length() > 0) {
                    templateBuilder.deleteCharAt(templateBuilder.length() - 1);
                }
                values.put("publishable_templates", templateBuilder.toString());
                if (type.getImage() != null) {
                    values.put("icon", type.getImage().getFullUrl());
                }
                values.put("share_text", type.getShareText());
                db.insert("posttypes", null, values);
                postTypeCache.put(type.getId(), type);
            }
            db.close();
        }
    }

    /**
     * Saves given list of categories to the database.
     *
     * @param source List of categories
     */
    public static void saveCategories(ArrayList<Category> source) {
        if (source == null || source.size() == 0) {
            return;
        }
        categoryCache.clear();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(AppApplication.getContext()).getWritableDatabase();
            }
            /* Clear table */
            db.delete("categories", null, null);
            /* Insert new values */
            for (Category category : source) {
                ContentValues values = new ContentValues();
                values.put("id", category.getId());
                values.put("name", category.getName());
                if (category.getImage() != null) {
                    values.put("image", category.getImage().getFullUrl());
                }
                db.insert("categories", null, values);
                categoryCache.put(category.getId(), category);
            }
            db.close();
        }
    }

    /**
     * Gets category with given id from database.
     *
     * @param context Context
     * @param id      Id of category
     * @return Category
     */
    public static Category getCategory(Context context, int id) {
        Category result = null;
        /* If we have cached the result, return it */
        if (categoryCache.get(id) != null) {
            result = categoryCache.get(id);
        } else {
            /* Get database */
            synchronized (lock) {
                if (db == null || !db.isOpen() || db.isReadOnly()) {
                    db = new AppDatabaseHelper(context).getWritableDatabase();
                }
                Cursor cursor = db.query(false, "categories", new String[]{"id", "name", "image"},
                        "id=?", new String[]{Integer.toString(id)}, null, null, "name", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        result = new Category();
                        result.setId(cursor.getInt(0));
                        result.setName(cursor.getString(1));
                        if (cursor.getString(2) != null) {
                            result.setImage(new ImageInfo(cursor.getString(2)));
                        }
                    }
                    cursor.close();
                }
                db.close();
                categoryCache.put(id, result);
            }
        }
        return result;
    }

    /**
     * Gets all available post types from database.
     *
     * @param context Context
     * @return List of post types
     */
    public static ArrayList<PostType> getPostTypes(Context context) {
        ArrayList<PostType> result = new ArrayList<>();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(context).getWritableDatabase();
            }
            Cursor cursor = db.query(false, "posttypes", new String[]{"id", "name",
                            "publishable_templates", "icon", "share_text"}, null, null, null, null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                // Only templates for which PostFactory.isStandardPostType is true are kept. A type
                // left with none is omitted from the list and not cached, although getPostType(id)
                // still returns it from the table.
                String[] valueStrings = cursor.getString(2).split(",");
                ArrayList<Integer> values = new ArrayList<>();
                int templateCount = 0;
                for (String value : valueStrings) {
                    if (!value.isEmpty()) {
                        templateCount++;
                        int templateId = Integer.parseInt(value);
                        if (PostFactory.isStandardPostType(templateId)) {
                            values.add(templateId);
                        }
                    }
                }
                /* Only keep post types with at least one standard template */
                if (!values.isEmpty()) {
                    PostType type = new PostType();
                    type.setId(cursor.getInt(0));
                    type.setName(cursor.getString(1));
                    type.getTemplates().addAll(values);
                    if (cursor.getString(3) != null) {
                        type.setImage(new ImageInfo(cursor.getString(3)));
                    }
                    type.setShareText(cursor.getString(4));
                    result.add(type);
                    if (values.size() == templateCount) {
                        postTypeCache.put(type.getId(), type);
                    }
                }
            }
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Gets saved filters.
     *
     * @param context Context
     * @return List of polls
     */
    public static ArrayList<Poll> getFilters(Context context) {
        ArrayList<Poll> result = new ArrayList<>();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(context).getWritableDatabase();
            }
            /* Get cursor with all entries */
            Cursor cursor = db.query(false, "filters", new String[]{"filter", "value",
                            "description", "image"}, null, null, null, null, "filter, value ASC",
                    null);
            Poll currentPoll = null;
            while (cursor.moveToNext()) {
                // Filters are stored flat. A row with a negative value is a poll header: -1 marks
                // the first saved poll (read back as answered) and -2 marks the rest. Rows with
                // non-negative values are options of the poll with the same name. Option values
                // must therefore be zero or greater, or they are read as headers.
                if (cursor.getInt(1) < 0) {
                    /* An entry with value < 0 indicates a poll */
                    currentPoll = new Poll();
                    currentPoll.setName(cursor.getString(0));
                    currentPoll.setAnswered(cursor.getInt(1) == -1);
                    currentPoll.setDescription(cursor.getString(2));
                    result.add(currentPoll);
                } else {
                    /* All other entries indicate poll options */
                    PollOption currentOption = new PollOption();
                    currentOption.setValue(cursor.getInt(1));
                    currentOption.setDescription(cursor.getString(2));
                    // Options saved without an image have a null image column, so the option's
                    // image is left unset here.
                    if (cursor.getString(3) != null) {
                        currentOption.setImage(new ImageInfo(cursor.getString(3)));
                    }
                    // Each option attaches to the most recent header. Sorting by filter, then
                    // value, puts a poll's negative header before its options. Polls come back
                    // ordered by name, not in their saved order.
                    currentPoll.getOptions().add(currentOption);
                }
            }
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Saves given list of filters to the database.
     *
     * @param source List of polls
     */
    public static void saveFilters(ArrayList<Poll> source) {
        // saveFilters keeps no cache, so a null or empty list only skips the write.
        if (source == null || source.size() == 0) {
            return;
        }
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(AppApplication.getContext()).getWritableDatabase();
            }
            /* Clear table */
            db.delete("filters", null, null);
            /* Insert new values */
            boolean main = true;
            /* Loop over all polls */
            for (Poll poll : source) {
                ContentValues values = new ContentValues();
                /* First save poll by adding an entry with value=-1 for the first poll and
                   value=-2 for all following polls */
                values.put("filter", poll.getName());
                values.put("description", poll.getDescription());
                if (main) {
                    values.put("value", -1);
                    main = false;
                } else {
                    values.put("value", -2);
                }
                // SQLiteDatabase.insert returns -1 instead of throwing when a row conflicts with
                // the (filter, value) key, so such a row is dropped silently.
                db.insert("filters", null, values);
                /* Loop over all poll options and add new entry for every option */
                for (PollOption option : poll.getOptions()) {
                    values = new ContentValues();
                    values.put("filter", poll.getName());
                    values.put("value", option.getValue());
                    values.put("description", option.getDescription());
                    if (option.getImage() != null) {
                        values.put("image", option.getImage().getFullUrl());
                    }
                    db.insert("filters", null, values);
                }
            }
            db.close();
        }
    }

    /**
     * Gets all available medals from database.
     *
     * @param context Context
     * @return List of medals
     */
    public static ArrayList<Badge> getMedals(Context context) {
        ArrayList<Badge> result = new ArrayList<>();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(context).getWritableDatabase();
            }
            Cursor cursor = db.query(false, "medals", new String[]{"id", "name", "description",
                            "image"}, null, null, null, null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                Badge medal = new Badge();
                medal.setId(cursor.getInt(0));
                medal.setName(cursor.getString(1));
                medal.setDescription(cursor.getString(2));
                medal.setImage(new ImageInfo(cursor.getString(3)));
                result.add(medal);
                // Loading the full list also populates the per-id cache used by getMedal.
                medalCache.put(medal.getId(), medal);
            }
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Saves given list of medals to the database.
     *
     * @param source List of medals
     */
    public static void saveMedals(ArrayList<Badge> source) {
        if (source == null || source.size() == 0) {
            return;
        }
        medalCache.clear();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(AppApplication.getContext()).getWritableDatabase();
            }
            /* Clear table */
            db.delete("medals", null, null);
            /* Insert new values */
            for (Badge medal : source) {
                ContentValues values = new ContentValues();
                values.put("id", medal.getId());
                values.put("name", medal.getName());
                values.put("description", medal.getDescription());
                values.put("image", medal.getImage().getFullUrl());
                db.insert("medals", null, values);
                medalCache.put(medal.getId(), medal);
            }
            db.close();
        }
    }

    /**
     * Gets all available categories from database.
     *
     * @param context Context
     * @return List of categories
     */
    public static ArrayList<Category> getCategories(Context context) {
        ArrayList<Category> result = new ArrayList<>();
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(context).getWritableDatabase();
            }
            Cursor cursor = db.query(false, "categories", new String[]{"id", "name", "image"}, null
                    , null, null, null, null, null);
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                if (cursor.getString(2) != null) {
                    category.setImage(new ImageInfo(cursor.getString(2)));
                }
                result.add(category);
                categoryCache.put(category.getId(), category);
            }
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Saves a search query to the database.
     *
     * @param searchQuery Search query
     * @param context     Context
     */
    public static void saveSearch(String searchQuery, Context context) {
        /* Get database */
        synchronized (lock) {
            if (db == null || !db.isOpen() || db.isReadOnly()) {
                db = new AppDatabaseHelper(context).getWritableDatabase();
            }
            /* Query for checking, if entry already exists */
            Cursor queryCursor = db.query(false, "searches", new String[]{"_id"},
                    "suggest_text_1=?", new String[]{searchQuery}, null, null, null, null);
            /* If search string is not yet in database */
            if (queryCursor == null || queryCursor.getCount() == 0) {
                /* Create new entry */
                ContentValues values = new ContentValues();
                values.put("suggest_text_1", searchQuery);
                // Both columns hold the same text. The intent data column is what a selected
                // suggestion delivers back to the search activity.
                values.put("suggest_intent_data", searchQuery);
                db.insert("searches", null, values);
            }
            if (queryCursor != null) {
                queryCursor.close();
            }
            db.close();
        }
    }
}
