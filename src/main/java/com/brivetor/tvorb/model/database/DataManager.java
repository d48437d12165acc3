/*
 * Keeps favourites in their own SQLite file with one table, each row holding a stream id, the
 * category it was added from and a type string. Adding, removing and both lookups select on these
 * values, so a stream counts as the same favourite only when all three match.
 */
package com.brivetor.tvorb.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivetor.tvorb.model.FavouriteEntry;

import java.util.ArrayList;

/** The user's favourites: a stream, the category it was added from, and its type. */
public class DataManager extends SQLiteOpenHelper {

    public DataManager(Context context) {
        super(context, "favourites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so adding the same favourite twice stores two
        // rows, and removeFavourite deletes all matching copies.
        db.execSQL("CREATE TABLE favourites (stream_id INTEGER, category_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addFavourite(FavouriteEntry entry, String type) {
        ContentValues values = new ContentValues();
        values.put("stream_id", entry.getStreamId());
        values.put("category_id", entry.getCategoryId());
        values.put("type", type);
        getWritableDatabase().insert("favourites", null, values);
    }

    public void removeFavourite(int streamId, String categoryId, String type) {
        getWritableDatabase().delete("favourites", "stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId, type});
    }

    public ArrayList<FavouriteEntry> getFavourites(String type) {
        return favourites("type = ?", type);
    }

    public ArrayList<FavouriteEntry> getFavouritesFor(int streamId, String categoryId, String type) {
        // A non-empty result means this stream is already a favourite in this category and type.
        return favourites("stream_id = ? AND category_id = ? AND type = ?", String.valueOf(streamId), categoryId, type);
    }

    private ArrayList<FavouriteEntry> favourites(String where, String... args) {
        ArrayList<FavouriteEntry> items = new ArrayList<>();
        // Ordered by rowid, so favourites come back in the order they were added; the type column
        // is not read back.
        try (Cursor c = getReadableDatabase().query("favourites", new String[]{"stream_id", "category_id"}, where, args,
                null, null, "rowid")) {
            while (c.moveToNext()) {
                FavouriteEntry entry = new FavouriteEntry();
                entry.setStreamId(c.getInt(0));
                entry.setCategoryId(c.getString(1));
                items.add(entry);
            }
        }
        return items;
    }
}
