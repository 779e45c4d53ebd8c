/*
 * Owns the SQLite file feeds.db with three tables and turns module, feed and item reads and writes
 * into SQL. Item lists all go through listItems, which adds the deleted, hide-read, sort and
 * paging clauses. readItems then maps each row to a FeedItem and attaches its Feed from a fresh
 * read of the Feed table. moduleWhere is the one rule for which items belong to a module, used by
 * listing, counting and mark-all-read alike. Writers that touch many rows wrap them in one
 * transaction, so a failing batch commits nothing.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.json.FeedGroup;

/**
 * The feed store: modules, feeds and items in the app's SQLite database. Every list leaves out
 * deleted items, and read ones while hide-read is set, in the chosen sort order (index 0 of
 * sortarticleby_entries: newest first, 1: oldest first). Lists handed in may hold nulls; they are
 * skipped.
 */
public class Repository {
    /**
     * Supplies metadata for FeedQuery modules and the hide-read and sort preferences. They are
     * read on each query, so a changed setting applies to the next list call.
     */
    private final ApplicationContext appContext;
    private final SQLiteOpenHelper helper;

    public Repository(Context context) {
        appContext = (ApplicationContext) context.getApplicationContext();
        // Version 1 of feeds.db. onCreate runs only when the file has no schema yet, and onUpgrade
        // does nothing.
        helper = new SQLiteOpenHelper(context, "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT)");
                // AUTOINCREMENT keeps ids of deleted rows from being reused. This matters because
                // an item's id also names its download request.
                db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, ImageLink TEXT, PubDate INTEGER, "
                        + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                        + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
                // Serves the duplicate check in insertNewFeedItems, which filters by FeedId and
                // Guid together.
                db.execSQL("CREATE INDEX FeedItemGuid ON FeedItem (FeedId, Guid)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * On first start (no module stored yet), stores the metadata's modules and their feeds, with
     * the metadata's ids.
     */
    public void storeMetadata(Metadata metadata) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Any stored module means the metadata was stored before, so this call writes nothing on
        // later starts.
        if (DatabaseUtils.queryNumEntries(db, "Module") > 0) {
            return;
        }
        // If insertOrThrow fails, for example on a duplicate ModuleId, the exception skips
        // setTransactionSuccessful. Every module and feed of this call is then rolled back.
        db.beginTransaction();
        try {
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                values.put("ModuleId", m.Id);
                values.put("Guid", m.Guid);
                values.put("Name", m.Name);
                values.put("Type", m.Type);
                values.put("Layout", m.Layout);
                values.put("JsonData", m.JsonData);
                db.insertOrThrow("Module", null, values);
            }
            // Feed ids come from the metadata too, so items stored later point at these ids.
            // ImageLink is not written and stays NULL.
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                values.put("FeedId", f.Id);
                values.put("ModuleId", f.ModuleId);
                values.put("Guid", f.Guid);
                values.put("Title", f.Title);
                values.put("Link", f.Link);
                db.insertOrThrow("Feed", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unread, not deleted items the module lists, for the navigation panel.
     */
    public int getUnreadCount(Module module) {
        List<String> args = new ArrayList<>();
        // A FeedQuery module's where is raw metadata SQL and adds no args. An unmatched FeedQuery
        // gives 0, so its count is 0. Hide-read and sort do not apply here, since listItems is not
        // used.
        String where = moduleWhere(module, args);
        return (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT COUNT(*) FROM FeedItem WHERE (" + where + ") AND IsRead = 0 AND IsDeleted = 0", args.toArray(new String[0]));
    }

    /**
     * Stores the items of a synced feed that it does not hold yet (by guid); returns how many.
     */
    public int insertNewFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            // The guid check runs inside the same transaction, so it sees rows inserted earlier in
            // this loop. A guid repeated within items is therefore stored once, for example three
            // items with guid a give count 1.
            for (FeedItem item : items) {
                if (DatabaseUtils.queryNumEntries(db, "FeedItem", "FeedId = ? AND Guid = ?", new String[]{String.valueOf(feed.getFeedId()), item.getGuid()}) > 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("ImageLink", item.getImageLink());
                // Epoch milliseconds, so ORDER BY PubDate is chronological.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                // IsDeleted is not written, so the column default 0 applies. ContentValues stores
                // the booleans as 1 or 0.
                values.put("IsRead", item.getIsRead());
                values.put("IsStar", item.getIsStar());
                db.insertOrThrow("FeedItem", null, values);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            // If an exception ends the loop, setTransactionSuccessful was skipped and every insert
            // of this call is undone.
            db.endTransaction();
        }
        return count;
    }

    public List<Module> getModules() {
        // Ordered by id, which is the metadata's module order as stored.
        return readModules("SELECT * FROM Module ORDER BY ModuleId", null);
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // Reads the whole table each call. readItems calls this for every item list, so each list
        // also scans all feeds.
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(text(c, "Guid"));
                feed.setTitle(text(c, "Title"));
                feed.setLink(text(c, "Link"));
                feed.setImageLink(text(c, "ImageLink"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * The items a module lists, by its type (FeedQuery modules run their query).
     */
    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        Module module = getModule(moduleId);
        // An unknown id gives an empty list, never null.
        if (module == null) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        return listItems(moduleWhere(module, args), args, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The same wrapped term is bound twice, once per placeholder. A % or _ inside term still
        // acts as a LIKE wildcard, and SQLite's LIKE ignores case only for ASCII letters.
        args.add("%" + term + "%");
        args.add("%" + term + "%");
        // listItems puts this in parentheses, so the OR stays grouped ahead of AND IsDeleted = 0.
        return listItems("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    /**
     * where (given SQL) among the items whose ids the download tracker holds.
     */
    public List<FeedItem> getDownloadFeedItems(String where, List<Long> feedItemIds, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // where is SQL text, bracketed so an OR inside it stays grouped. An empty id list gives
        // FeedItemId IN (), which SQLite accepts and which matches nothing.
        return listItems("(" + where + ") AND " + idsWhere("FeedItemId", feedItemIds, args), args, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // The constant 1 is always true, leaving only the deleted, hide-read, order and paging
        // clauses.
        return listItems("1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroup feedGroup, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // A null or empty feedIds list yields no items.
        return listItems(idsWhere("FeedId", feedGroup.feedIds, args), args, limit, offset);
    }

    /**
     * Fresh copies of the stored items of a list (deleted and read ones too, in no order). Preview
     * items (feed id -1) are not stored, and are skipped.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> feedItems) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : feedItems) {
            // Skips nulls, items with no feed object, and negative feed ids. Only ids of stored
            // rows are queried.
            if (item != null && item.getFeed() != null && item.getFeed().getFeedId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        List<String> args = new ArrayList<>();
        // Goes straight to readItems rather than listItems, so no filter, order or limit is added.
        return readItems("SELECT * FROM FeedItem WHERE " + idsWhere("FeedItemId", ids, args), args);
    }

    /**
     * Writes isDeleted as the items' IsDeleted flag: true deletes, false (undo) restores. Returns
     * how many items were written.
     */
    public int deleteFeedItems(List<FeedItem> feedItems, boolean isDeleted) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        // SQLiteOpenHelper hands back the same writable database each time, so every updateItem
        // call below joins this transaction.
        db.beginTransaction();
        try {
            for (FeedItem item : feedItems) {
                if (item != null) {
                    // count sums the rows actually updated, so an id that is no longer stored adds
                    // 0.
                    count += updateItem(item.getFeedItemId(), "IsDeleted", isDeleted);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void deleteFeedItem(FeedItem feedItem, boolean isDeleted) {
        // A single update outside any transaction, with no count returned.
        updateItem(feedItem.getFeedItemId(), "IsDeleted", isDeleted);
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active);
        helper.getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Keeps the layout the user chose for the module.
     */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        helper.getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Removes the items of inactive (unsubscribed) modules' feeds. Deleted items of active ones
     * stay, so a sync does not bring them back.
     */
    public void cleanUp() {
        // The nested subqueries pick the feeds of modules with IsActive 0. Only FeedItem rows are
        // removed; those feeds and modules stay.
        helper.getWritableDatabase().delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0))", null);
    }

    /**
     * Marks read every item a Feed, Media or FeedGroup module lists.
     */
    public void markModuleItemsRead(Long moduleId) {
        Module module = getModule(moduleId);
        // An unknown id does nothing. moduleWhere decides the rows, so no IsDeleted or hide-read
        // filter is added and deleted items are marked too.
        if (module == null) {
            return;
        }
        List<String> args = new ArrayList<>();
        ContentValues values = new ContentValues();
        values.put("IsRead", true);
        helper.getWritableDatabase().update("FeedItem", values, moduleWhere(module, args), args.toArray(new String[0]));
    }

    /**
     * Marks read the items a metadata query (given SQL, a WHERE of FeedItem) selects.
     */
    public void markReadByQuery(String query) {
        ContentValues values = new ContentValues();
        values.put("IsRead", true);
        // query is the whole WHERE clause with no args, so it can hold no ? placeholders. A null
        // query would update every row.
        helper.getWritableDatabase().update("FeedItem", values, query, null);
    }

    public void markFeedItemsRead(List<FeedItem> feedItems) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Nulls are skipped. All updates commit together or not at all, and ids no longer
            // stored change nothing.
            for (FeedItem item : feedItems) {
                if (item != null) {
                    updateItem(item.getFeedItemId(), "IsRead", true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateRead(FeedItem feedItem, boolean isRead) {
        updateItem(feedItem.getFeedItemId(), "IsRead", isRead);
    }

    public void updateStar(Long feedItemId, boolean isStar) {
        updateItem(feedItemId, "IsStar", isStar);
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        // A null position writes NULL, which readItems reads back as a null Integer.
        values.put("EnclosureCurrentPosition", position);
        helper.getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Writes one 0-or-1 flag column. It returns 0 or 1, since FeedItemId is the key.
     */
    private int updateItem(Long feedItemId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return helper.getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * The WHERE that picks a module's items: a Feed or Media module's feeds, a FeedGroup's
     * JsonData feedIds, a FeedQuery's metadata query (found as MarkAllReadTask finds it).
     */
    private String moduleWhere(Module module, List<String> args) {
        // Gson parses JsonData on every call. Null or absent feedIds give FeedId IN (), which
        // matches no row.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            return idsWhere("FeedId", feedGroup == null ? null : feedGroup.feedIds, args);
        }
        if ("FeedQuery".equals(module.getType())) {
            // Tries every query against every metadata module. The first query whose ModuleId
            // belongs to a metadata module with this module's guid wins, and its text is used as
            // raw SQL with no args.
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                    if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                        return sql.Query;
                    }
                }
            }
            // 0 is false in SQLite, so an unmatched FeedQuery module lists, counts and marks
            // nothing.
            return "0";
        }
        // Feed, Media and every other type select by ModuleId through the Feed table, with one
        // arg.
        args.add(String.valueOf(module.getModuleId()));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /**
     * Appends one ? and one arg per id, in order, so args must gather values in the same order as
     * the placeholders in the final SQL. For example, ids [3, 7] give FeedId IN (?,?) and add "3"
     * and "7".
     */
    private static String idsWhere(String column, List<Long> ids, List<String> args) {
        List<String> marks = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                marks.add("?");
                args.add(String.valueOf(id));
            }
        }
        return column + " IN (" + TextUtils.join(",", marks) + ")";
    }

    private List<FeedItem> listItems(String where, List<String> args, long limit, long offset) {
        // Sort order 1 is oldest first; any other value is newest first. FeedItemId breaks ties
        // between equal dates, so pages do not shuffle items that share a date.
        String sql = "SELECT * FROM FeedItem WHERE (" + where + ") AND IsDeleted = 0"
                + (appContext.preferences.isHideRead() ? " AND IsRead = 0" : "")
                + (appContext.preferences.getSortOrder() == 1 ? " ORDER BY PubDate, FeedItemId" : " ORDER BY PubDate DESC, FeedItemId DESC")
                + " LIMIT ? OFFSET ?";
        // Added after where's args to match the trailing LIMIT ? OFFSET ?. With limit 20 and
        // offset 40, the query returns rows 41 to 60 of the sorted result.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readItems(sql, args);
    }

    private List<FeedItem> readItems(String sql, List<String> args) {
        // Feeds are mapped once per call, so items of one feed share one Feed object.
        Hashtable<Long, Feed> feedsById = new Hashtable<>();
        for (Feed feed : getFeeds()) {
            feedsById.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feedsById.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(text(c, "Guid"));
                item.setTitle(text(c, "Title"));
                item.setLink(text(c, "Link"));
                item.setDescription(text(c, "Description"));
                item.setImageLink(text(c, "ImageLink"));
                int i = c.getColumnIndexOrThrow("PubDate");
                // A NULL PubDate stays a null date rather than becoming the epoch.
                item.setPubDate(c.isNull(i) ? null : new Date(c.getLong(i)));
                item.setEnclosureLink(text(c, "EnclosureLink"));
                item.setEnclosureType(text(c, "EnclosureType"));
                item.setEnclosureDuration(number(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(number(c, "EnclosureCurrentPosition"));
                // These columns are NOT NULL, so number never returns null here and the unboxing
                // in == 1 cannot fail.
                item.setIsRead(number(c, "IsRead") == 1);
                item.setIsStar(number(c, "IsStar") == 1);
                item.setIsDeleted(number(c, "IsDeleted") == 1);
                items.add(item);
            }
        }
        return items;
    }

    private List<Module> readModules(String sql, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                module.setGuid(text(c, "Guid"));
                module.setName(text(c, "Name"));
                module.setType(text(c, "Type"));
                module.setLayout(text(c, "Layout"));
                module.setJsonData(text(c, "JsonData"));
                module.setIsActive(number(c, "IsActive") == 1);
                modules.add(module);
            }
        }
        return modules;
    }

    private static String text(Cursor c, String column) {
        // getString gives null for a NULL column.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Integer number(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // Returns null for NULL, so an unknown value stays distinct from 0.
        return c.isNull(i) ? null : c.getInt(i);
    }
}
