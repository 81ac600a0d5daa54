package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.client.core.data.store.AccountStore;
import app.client.core.ui.epg.grid.ChannelList;
import app.client.core.ui.epg.grid.model.Channel;
import app.client.core.ui.epg.grid.model.Programme;
import app.client.core.ui.settings.time.TimeZoneSettings;

import com.cynorix.iptvsmarterstvbox.model.pojo.XMLTVProgrammePojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's one database: accounts, channels, guide sources and guide programmes. Panel accounts
 * keep channels and programmes in iptv_live_streams and epg, M3U accounts in the _m3u tables.
 */
public class EpgDatabaseHandler extends SQLiteOpenHelper {
    private static final String GUIDE_COLUMNS = "(title TEXT, start TEXT, stop TEXT,"
            + " description TEXT, channel_id TEXT, user_id_referred INTEGER, source_ref_id INTEGER)";
    private static final String CHANNEL_COLUMNS = "(auto_id INTEGER PRIMARY KEY, num TEXT,"
            + " name TEXT, stream_type TEXT, stream_icon TEXT, epg_channel_id TEXT,"
            + " categoryID TEXT, url TEXT, user_id_referred INTEGER)";

    private final Context context;
    /** When set, addEpgProgrammes stores into this staging table instead of the guide table. */
    public String stage;

    public EpgDatabaseHandler(Context context) {
        super(context, "mainstream.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (auto_id INTEGER PRIMARY KEY, url TEXT, username TEXT)");
        db.execSQL("CREATE TABLE iptv_epg_sources (auto_id INTEGER PRIMARY KEY, name TEXT,"
                + " epgurl TEXT, source_type TEXT, default_source TEXT, epg TEXT,"
                + " user_id_referred INTEGER)");
        db.execSQL("CREATE TABLE epg " + GUIDE_COLUMNS);
        db.execSQL("CREATE TABLE epg_m3u " + GUIDE_COLUMNS);
        db.execSQL("CREATE TABLE iptv_live_streams " + CHANNEL_COLUMNS);
        db.execSQL("CREATE TABLE iptv_live_streams_m3u " + CHANNEL_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private String user() {
        return String.valueOf(AccountStore.getUserId(context));
    }

    /** "_m3u" for an M3U account, whose channels and guide have tables of their own. */
    private String suffix() {
        return "m3u".equals(AccountStore.getSourceType(context)) ? "_m3u" : "";
    }

    /** The signed-in user's default guide sources. */
    public ArrayList<EpgSource> getEpgSources() {
        return sources(" AND default_source='1'");
    }

    /** All of the signed-in user's guide sources, in the order they were added. */
    public ArrayList<EpgSource> getAllEpgSources() {
        return sources("");
    }

    private ArrayList<EpgSource> sources(String filter) {
        ArrayList<EpgSource> sources = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT auto_id, name, epgurl,"
                + " default_source, epg FROM iptv_epg_sources WHERE user_id_referred=?" + filter
                + " ORDER BY auto_id", new String[] {user()})) {
            while (c.moveToNext()) {
                sources.add(new EpgSource(c.getInt(0), c.getString(1), c.getString(2),
                        "1".equals(c.getString(3)), "1".equals(c.getString(4))));
            }
        }
        return sources;
    }

    /** Stores a source for the user unless the user already has one with that URL. */
    public void addEpgSource(int userId, String name, String url, String type) {
        getWritableDatabase().execSQL("INSERT INTO iptv_epg_sources (name, epgurl, source_type,"
                + " default_source, epg, user_id_referred) SELECT ?, ?, ?, '0', '0', ? WHERE NOT"
                + " EXISTS (SELECT 1 FROM iptv_epg_sources WHERE user_id_referred=? AND epgurl=?)",
                new Object[] {name, url, type, userId, userId, url});
    }

    /** Makes the source the signed-in user's only default. */
    public void setDefaultSource(int sourceId) {
        getWritableDatabase().execSQL("UPDATE iptv_epg_sources SET default_source=CASE WHEN"
                + " auto_id=? THEN '1' ELSE '0' END WHERE user_id_referred=?",
                new Object[] {sourceId, user()});
    }

    public void setSourceFlag(String column, String value, String sourceId) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("iptv_epg_sources", values, "auto_id=?",
                new String[] {sourceId});
    }

    /** Stores the programmes for the signed-in user; true once they are all stored. */
    public boolean addEpgProgrammes(ArrayList<XMLTVProgrammePojo> programmes) {
        String table = stage != null ? stage : "epg" + suffix();
        SQLiteDatabase db = getWritableDatabase();
        String user = user();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (XMLTVProgrammePojo programme : programmes) {
                values.put("title", programme.getTitle());
                values.put("start", programme.getStart());
                values.put("stop", programme.getStop());
                values.put("description", programme.getDesc());
                values.put("channel_id", programme.getChannel());
                values.put("user_id_referred", user);
                values.put("source_ref_id", programme.getSourceId());
                db.insertOrThrow(table, null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** The users row of this URL and username, made when there is none yet. */
    public int userId(String url, String username) {
        SQLiteDatabase db = getWritableDatabase();
        long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(auto_id), 0) FROM users"
                + " WHERE url=? AND username=?", new String[] {url, username});
        if (id == 0) {
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("username", username);
            id = db.insertOrThrow("users", null, values);
        }
        return (int) id;
    }

    /** Puts the channels in place of the user's earlier ones in the channel table. */
    public void replaceChannels(String table, int userId, List<ContentValues> channels) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, "user_id_referred=?", new String[] {String.valueOf(userId)});
            for (ContentValues channel : channels) {
                channel.put("user_id_referred", userId);
                db.insertOrThrow(table, null, channel);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** True when the guide table holds a programme of the source for the signed-in user. */
    public boolean hasProgrammes(int sourceId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "epg" + suffix(),
                "user_id_referred=? AND source_ref_id=?",
                new String[] {user(), String.valueOf(sourceId)}) > 0;
    }

    /** The signed-in user's channels with the default source's programmes, in import order. */
    public ChannelList getGuide() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(new TimeZoneSettings(context).getZoneId()));
        ArrayList<EpgSource> sources = getEpgSources();
        String source = sources.isEmpty() ? "" : String.valueOf(sources.get(0).getId());
        SQLiteDatabase db = getReadableDatabase();
        String user = user();
        ChannelList list = new ChannelList();
        try (Cursor c = db.rawQuery("SELECT auto_id, num, name, epg_channel_id, stream_icon,"
                + " categoryID, url FROM iptv_live_streams" + suffix()
                + " WHERE user_id_referred=? ORDER BY auto_id", new String[] {user})) {
            while (c.moveToNext()) {
                ArrayList<Programme> programmes = new ArrayList<>();
                try (Cursor p = db.rawQuery("SELECT title, start, stop FROM epg" + suffix()
                        + " WHERE user_id_referred=? AND source_ref_id=? AND channel_id=?"
                        + " ORDER BY start", new String[] {user, source, c.getString(3)})) {
                    while (p.moveToNext()) {
                        try {
                            programmes.add(new Programme(p.getString(0),
                                    format.parse(p.getString(1)).getTime(),
                                    format.parse(p.getString(2)).getTime()));
                        } catch (ParseException e) {
                            // a programme without readable times has no place in the grid
                        }
                    }
                }
                list.add(new Channel(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6)), programmes);
            }
        }
        return list;
    }
}
