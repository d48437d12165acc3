/*
 * Keeps the catalogue and the guide in one SQLite file and answers the screens' queries on them.
 * The refresh threads call replaceCatalogue and replaceGuide, which wipe and refill whole tables
 * inside one transaction. The screens read through streams, which maps the shared STREAM_COLUMNS
 * select to StreamItem objects. Opening the file is serialised on the class because the refresh
 * threads and the screens each create their own instance, and the tables have no keys, so rows
 * supplied twice by the panel are stored twice.
 */
package com.brivetor.tvorb.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivetor.tvorb.model.CategoryEntry;
import com.brivetor.tvorb.model.StreamItem;
import com.brivetor.tvorb.model.pojo.EpgItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel's catalogue on the device: live categories, streams of type "live" and "movie", the
 * guide's programmes, and the category locks that the parental-control screen writes.
 */
public class ChannelDatabase extends SQLiteOpenHelper {
    /**
     * The column order here must match the getString indexes in streams; the category name comes
     * from the joined table.
     */
    private static final String STREAM_COLUMNS = "s.num, s.name, s.stream_id, s.stream_icon, s.epg_channel_id, "
            + "s.category_id, c.category_name, s.container_extension";
    /**
     * The left join keeps streams whose category is unknown, with a null name; the type
     * placeholder is always the first argument.
     */
    private static final String STREAMS = "SELECT " + STREAM_COLUMNS
            + " FROM streams s LEFT JOIN categories c ON c.category_id = s.category_id WHERE s.type = ?";
    /**
     * num is stored as text, so it is cast to sort numerically: 2 comes before 10, where text
     * order would put 10 first.
     */
    private static final String ORDER = " ORDER BY CAST(s.num AS INTEGER)";

    public ChannelDatabase(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version alone would not change the
        // tables.
        super(context, "channels.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT)");
        db.execSQL("CREATE TABLE streams (num TEXT, name TEXT, type TEXT, stream_id TEXT, stream_icon TEXT, "
                + "epg_channel_id TEXT, category_id TEXT, container_extension TEXT)");
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT)");
        db.execSQL("CREATE TABLE category_locks (category_id TEXT, locked TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** One opener at a time, so that the downloads' threads and the screens create the tables once. */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Locking on the class, not the instance, covers the separate instances that each thread
        // creates.
        synchronized (ChannelDatabase.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (ChannelDatabase.class) {
            return super.getReadableDatabase();
        }
    }

    /** The streams of a type in a category ("0" all, "-2" those with no category), by number. */
    public ArrayList<StreamItem> getStreams(String categoryId, String type) {
        if (categoryId.equals("0")) {
            return streams(STREAMS + ORDER, type);
        }
        if (categoryId.equals("-2")) {
            return streams(STREAMS + " AND (s.category_id IS NULL OR s.category_id = '')" + ORDER, type);
        }
        // Any other id filters on an exact category match; type and categoryId bind in that order
        // to the two placeholders.
        return streams(STREAMS + " AND s.category_id = ?" + ORDER, type, categoryId);
    }

    public int countStreams(String categoryId, String type) {
        // Runs the full query and counts the results, so it costs as much as getStreams.
        return getStreams(categoryId, type).size();
    }

    /** The streams whose number is exactly number. */
    public ArrayList<StreamItem> searchStreams(String number, String type) {
        // An exact text match: "07" does not find a stream stored as "7".
        return streams(STREAMS + " AND s.num = ?" + ORDER, type, number);
    }

    public StreamItem getStream(String categoryId, String streamId) {
        // Not filtered by type, so a channel and a movie that share a category and a stream id
        // both match; only the first row returned is used.
        ArrayList<StreamItem> found = streams("SELECT " + STREAM_COLUMNS
                + " FROM streams s LEFT JOIN categories c ON c.category_id = s.category_id"
                + " WHERE s.category_id = ? AND s.stream_id = ?", categoryId, streamId);
        return found.isEmpty() ? null : found.get(0);
    }

    public ArrayList<StreamItem> getStreamsById(int streamId) {
        // One stream id under several categories or types gives several rows.
        return streams("SELECT " + STREAM_COLUMNS
                + " FROM streams s LEFT JOIN categories c ON c.category_id = s.category_id"
                + " WHERE s.stream_id = ?", String.valueOf(streamId));
    }

    private ArrayList<StreamItem> streams(String sql, String... args) {
        ArrayList<StreamItem> items = new ArrayList<>();
        // rawQuery binds args to the ? marks in order, and the cursor is closed once all rows are
        // read.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                items.add(new StreamItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
            }
        }
        return items;
    }

    /** The live categories, in the panel's order. */
    public ArrayList<CategoryEntry> getCategories() {
        ArrayList<CategoryEntry> categories = new ArrayList<>();
        // rowid follows insertion order, which replaceCatalogue takes from the panel's list.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT category_id, category_name FROM categories ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                CategoryEntry category = new CategoryEntry();
                category.setId(c.getString(0));
                category.setName(c.getString(1));
                categories.add(category);
            }
        }
        return categories;
    }

    /** How many categories are locked. */
    public int getRestrictedCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM category_locks WHERE locked = ?", new String[]{"1"})) {
            // COUNT always returns exactly one row, so moveToFirst always lands on a row.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public ArrayList<CategoryItem> getRestrictedCategories() {
        ArrayList<CategoryItem> items = new ArrayList<>();
        // Returns both locked and unlocked rows, so callers check getLocked themselves.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT category_id, locked FROM category_locks", null)) {
            while (c.moveToNext()) {
                items.add(new CategoryItem(c.getString(0), c.getString(1)));
            }
        }
        return items;
    }

    /** The channel's programmes by start time, or null when the guide has none. */
    public ArrayList<EpgItem> getEpgItems(String epgChannelId) {
        ArrayList<EpgItem> items = new ArrayList<>();
        // start is sorted as text, which follows time order while all starts share one zone
        // offset.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT start, stop, title FROM epg WHERE channel_id = ? ORDER BY start",
                new String[]{epgChannelId})) {
            while (c.moveToNext()) {
                items.add(new EpgItem(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        // Callers must check for null here, not for an empty list.
        return items.isEmpty() ? null : items;
    }

    /** Replaces the categories and the streams with the panel's. */
    public void replaceCatalogue(List<ContentValues> categories, List<ContentValues> streams) {
        replace(new String[]{"categories", "streams"}, categories, streams);
    }

    /** Replaces the guide with the panel's; each row has channel_id, start, stop and title. */
    public void replaceGuide(List<ContentValues> programmes) {
        replace(new String[]{"epg"}, programmes);
    }

    @SafeVarargs
    private final void replace(String[] tables, List<ContentValues>... rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < tables.length; i++) {
                // Deleting first makes the new rows replace the old ones instead of adding to
                // them.
                db.delete(tables[i], null, null);
                for (ContentValues row : rows[i]) {
                    db.insert(tables[i], null, row);
                }
            }
            // Without this mark endTransaction rolls back. An exception from any step skips it, so
            // every table keeps its old rows.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
