/*
 * Keeps the programme guide tables filled by running background imports of the first EPG source,
 * and limits how often this happens while an activity is on screen. resume starts a one-minute
 * tick on the main thread that calls check, and check starts a worker thread that runs refresh.
 * manualRefresh, ensureEmpty and sourceReady force a run, or queue one behind a running worker.
 * refresh uses leases kept in the guideCoverage preferences and coverage queries to decide whether
 * to download, parses into a staging table, and moves the staged rows into the epg or epg_m3u
 * table inside one transaction. The static flags busy, manual, queued, importing and committed are
 * shared between the main thread and the worker, and the first three are cleared when the worker
 * ends.
 */
package tv.mainstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.client.core.data.store.AccountStore;
import app.database.EpgSource;
import app.database.EpgDatabaseHandler;
import app.epg.parser.XmltvParser;
import app.client.core.ui.settings.time.TimeZoneSettings;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Guide {

    /**
     * Posts the tick on the main looper, so the activity checks in it run on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Elapsed-realtime of the last started check. 0 (NEVER) lets the next check skip the 55-second
     * throttle.
     */
    private static long lastCheck;
    /**
     * True while a worker thread from check is running; it is read and written under the Guide
     * class lock.
     */
    private static boolean busy;
    /**
     * Key table/user/source of the last source refresh saw in this process. A different key skips
     * the lease test once.
     */
    private static String checkedSource;
    private static String lastEmptyKey;
    private static long lastEmptyTime;
    /**
     * Set when a refresh is requested while a worker runs. The worker consumes it when it finishes
     * and starts a manual refresh.
     */
    static volatile boolean queued;
    /**
     * Marks the current run as requested, so refresh ignores the lease and the freshness test.
     * manualRefresh refuses a second request while it is set.
     */
    static volatile boolean manual;
    /**
     * True from staging-table creation until the worker ends; ensureEmpty drops its request
     * meanwhile.
     */
    static volatile boolean importing;
    // true once an import was committed to the guide table
    static volatile boolean committed;
    /**
     * Held weakly so the static tick does not keep a destroyed activity alive.
     */
    private static WeakReference<Activity> screen = new WeakReference<Activity>(null);
    /**
     * 6 hours = 21,600,000 ms: how far ahead the guide must reach, and the longest lease that is
     * honoured.
     */
    private static final long MAX_AGE = 6L * 60L * 60L * 1000L;
    private static final long RETRY = 30L * 60L * 1000L;
    private static final long SUCCESS_HOLD = RETRY;
    private static final long IMPORT_LEASE = 2L * 60L * 1000L;
    /**
     * A successful import older than 12 hours forces a new download even when coverage looks
     * complete.
     */
    private static final long SUCCESS_FRESH = 12L * 60L * 60L * 1000L;
    private static final long NEVER = 0L;
    /**
     * Staging table that the parser fills; it is dropped after every attempt.
     */
    private static final String INCOMING = "mainstream_guide_incoming";
    private static final String cols =
            "title,start,stop,description,channel_id,user_id_referred,source_ref_id";
    /**
     * Re-posts itself every 60 seconds until the activity is gone or finishing, and checks only
     * while the activity has window focus. The 55-second throttle in check is shorter than this
     * interval, so each focused tick can pass it.
     */
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            Activity a = screen.get();
            if (a == null || a.isFinishing()) return;
            if (a.hasWindowFocus()) check(a);
            main.postDelayed(this, 60000L);
        }
    };

    /**
     * Removing the pending tick first keeps a single tick chain when resume is called repeatedly.
     * The immediate check sets lastCheck, so the tick one second later is throttled.
     */
    public static void resume(Activity a) {
        screen = new WeakReference<Activity>(a);
        main.removeCallbacks(tick);
        main.postDelayed(tick, 1000L);
        check(a);
    }

    /**
     * Synchronized so the busy test and set cannot interleave between the main thread and a
     * worker. The refresh itself runs outside the lock on a new thread with the application
     * context, so no activity is held.
     */
    public static synchronized void check(Context context) {
        long now = SystemClock.elapsedRealtime();
        // a running guide import is waited for, not raced
        if (busy || (lastCheck > NEVER && now - lastCheck < 55000L)) return;
        busy = true;
        lastCheck = now;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try {
                refresh(app);
            } catch (Exception e) {
                Log.w("MainstreamGuide", "Guide refresh deferred");
            } catch (Throwable e) {
                synchronized (Guide.class) {
                    importing = false;
                    busy = false;
                    manual = false;
                }
                throw e;
            }
            synchronized (Guide.class) {
                importing = false;
                busy = false;
                manual = false;
                // run a refresh that was requested during this import
                if (queued) {
                    queued = false;
                    manualRefresh(app);
                }
            }
        }}, "Mainstream guide").start();
    }

    private static void refresh(Context context) {
        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        try {
            // a first launch has no row for this to match yet; prepare
            // before reading
            prepareGuide(db, context);
            ArrayList<EpgSource> sources = db.getEpgSources();
            if (sources == null || sources.isEmpty()) return;
            // Only the first source returned is refreshed.
            String sourceID = String.valueOf(sources.get(0).getId());
            String userID = String.valueOf(AccountStore.getUserId(context));
            boolean m3u = "m3u".equals(AccountStore.getSourceType(context));
            String table = m3u ? "epg_m3u" : "epg";
            // Example: user 7 on source 3 without m3u gives epg/7/3. This is the key of the lease
            // and, with /success appended, of the last success time.
            String uid = table + "/" + userID + "/" + sourceID;
            SharedPreferences prefs =
                    context.getSharedPreferences("guideCoverage", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long last = prefs.getLong(uid, NEVER);
            // a lease no more than MAX_AGE ahead holds back repeated checks
            // of the same source unless the refresh was requested
            if (!uid.equals(checkedSource)) {
                checkedSource = uid; // new session or a different source
            } else if (!manual && last > now && last - now <= MAX_AGE) {
                return;              // an import is leased or was just done
            }

            // The start and stop columns are compared with these strings using < and >, so the
            // comparisons follow time order only for fixed-width digit timestamps like these.
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(
                    new TimeZoneSettings(context).getZoneId()));
            String nowXmltv = sdf.format(new Date(now));
            SQLiteDatabase database = db.getWritableDatabase();

            String where = "user_id_referred=? AND source_ref_id=?";
            String[] whereArgs = {userID, sourceID};
            // covered means a programme runs now, and coversAhead means one runs 6 hours from now;
            // skipping needs both.
            boolean covered = covers(database, table, where, userID, sourceID,
                    nowXmltv);
            String futureXmltv = sdf.format(new Date(now + MAX_AGE));
            boolean coversAhead = covers(database, table, where, userID, sourceID,
                    futureXmltv);

            // Skips when the guide spans now and now+6h, the last success is under 12 hours old
            // and no refresh was requested. The 30-minute lease then holds later checks back.
            if (covered && coversAhead
                    && now - prefs.getLong(uid + "/success", NEVER) < SUCCESS_FRESH
                    && !manual) {
                prefs.edit().putLong(uid, now + RETRY).apply();
                return;
            }

            // lease the importer before downloading
            prefs.edit().putLong(uid, now + IMPORT_LEASE).apply();

            // Reset here so a run that ends early does not report the previous commit.
            committed = false;
            importing = true;
            database.execSQL("DROP TABLE IF EXISTS " + INCOMING);
            // WHERE 0 copies the column layout with no rows, so staging always starts empty.
            database.execSQL("CREATE TABLE " + INCOMING
                    + " AS SELECT " + cols + " FROM " + table
                    + " WHERE 0");
            XmltvParser parser = new XmltvParser();
            try {
                parser.stage = INCOMING;
                parser.loadEpg(context);
                // discard the download if the source or user changed
                // meanwhile or the programmes could not be stored
                boolean belongsToCurrentRequest =
                        parser.parsed && sourceID.equals(parser.sourceId)
                        && userID.equals(String.valueOf(
                                AccountStore.getUserId(context)))
                        && (parser.getProgrammes().isEmpty()
                                || parser.cache.addEpgProgrammes(parser.getProgrammes()));
                // The staged rows must also cover the moment after the download, which is why a
                // fresh Date is used. Otherwise the old guide is kept and the 2-minute lease stays
                // in place.
                if (!belongsToCurrentRequest
                        || !covers(database, INCOMING, where,
                                userID, sourceID, sdf.format(new Date()))) {
                    return;
                }

                // staging keeps the old guide until the new rows replace it
                database.beginTransaction();
                try {
                    // Indexes the staging table for the overlap lookup in the delete below.
                    database.execSQL("CREATE INDEX incoming_channel_time ON "
                            + INCOMING
                            + "(channel_id,start,stop)");
                    // Removes rows of this user and source that ended more than 24 hours before
                    // now, or that overlap in time a staged row on the same channel. This way the
                    // inserted rows neither duplicate nor clash with the rows that are kept.
                    String stale = "DELETE FROM " + table
                            + " WHERE " + where
                            + " AND (stop < ? OR EXISTS (SELECT 1 FROM "
                            + INCOMING + " s WHERE s.user_id_referred"
                            + "=" + table + ".user_id_referred AND s.source_ref_id"
                            + "=" + table + ".source_ref_id AND s.channel_id"
                            + "=" + table + ".channel_id AND s.start<" + table
                            + ".stop AND s.stop>" + table + ".start))";
                    database.execSQL(stale, new Object[] {userID, sourceID,
                            sdf.format(new Date(now - 24L * 60L * 60L * 1000L))});
                    // A failure before setTransactionSuccessful rolls back both the delete and the
                    // insert, leaving the old guide intact.
                    database.execSQL("INSERT INTO " + table + " (" + cols + ") SELECT "
                            + cols + " FROM " + INCOMING
                            + " WHERE " + where, whereArgs);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                committed = true;
                db.setSourceFlag("epg", "1", sourceID);
                // a successful replacement holds off the next check
                prefs.edit()
                        .putLong(uid + "/success", now)
                        .putLong(uid, now + SUCCESS_HOLD).apply();
            } finally {
                // Runs on every exit, including early returns and failures, so the staging table
                // never outlives an attempt.
                if (parser.cache != null) parser.cache.close();
                database.execSQL("DROP TABLE IF EXISTS " + INCOMING);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Returns whether any programme with a title and a channel, for this user and source, runs at
     * the given moment, meaning start <= moment < stop. where must bind the user and the source as
     * its first two parameters.
     */
    private static boolean covers(SQLiteDatabase db, String table,
            String where, String userID, String sourceID, String momentXmltv) {
        long found = DatabaseUtils.longForQuery(db,
                "SELECT EXISTS(SELECT 1 FROM " + table + " WHERE " + where
                + " AND start<=? AND stop>? AND title <> '' AND channel_id <> '')",
                new String[] {userID, sourceID, momentXmltv, momentXmltv});
        return found != 0L;
    }

    /**
     * Requests a manual refresh when a source is found empty, at most once every two minutes for
     * the same user/source key. The time is recorded even when an import is running and the
     * request is dropped.
     */
    public static void ensureEmpty(Context context, String sourceID) {
        String key = AccountStore.getUserId(context) + "/" + sourceID;
        long now = SystemClock.elapsedRealtime();
        // the same empty source is reported at most every two minutes
        if (key.equals(lastEmptyKey)) {
            if (now - lastEmptyTime < 120000L) return;
            key = lastEmptyKey;
        }
        lastEmptyKey = key;
        lastEmptyTime = now;
        if (importing) return;
        manualRefresh(context);
    }

    /**
     * Starts the import screen from a only when no remembered guide activity holds window focus.
     */
    public static void finishImport(Activity a, Intent importIntent) {
        Activity shown = screen.get();
        if (shown != null && shown.hasWindowFocus()) return;
        a.startActivity(importIntent);
    }

    /**
     * Only one requested refresh exists at a time. A second request while one is pending is
     * ignored, and a request while a worker runs is queued for when it ends.
     */
    public static void manualRefresh(Context context) {
        synchronized (Guide.class) {
            if (manual) return;
            if (busy) {
                queued = true;
                return;
            }
            committed = false;
            manual = true;
            lastCheck = 0L;   // a prompt bypasses the foreground throttle
            check(context);
        }
    }

    /**
     * IF NOT EXISTS lets the index creation repeat on every refresh. For non-m3u accounts whose
     * source list comes back empty, it marks the lowest auto_id panel source that has a URL as
     * default, unless the user already has a default.
     */
    private static void prepareGuide(EpgDatabaseHandler db, Context context) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.execSQL("CREATE INDEX IF NOT EXISTS ms_category"
                + " ON iptv_live_streams (user_id_referred,categoryID,stream_type)");
        database.execSQL("CREATE INDEX IF NOT EXISTS ms_program"
                + " ON epg (user_id_referred,source_ref_id,channel_id,start)");
        database.execSQL("CREATE INDEX IF NOT EXISTS ms_category_m3u"
                + " ON iptv_live_streams_m3u (user_id_referred,categoryID,stream_type)");
        database.execSQL("CREATE INDEX IF NOT EXISTS ms_program_m3u"
                + " ON epg_m3u (user_id_referred,source_ref_id,channel_id,start)");
        if ("m3u".equals(AccountStore.getSourceType(context))) return;
        ArrayList<EpgSource> sources = db.getEpgSources();
        if (sources == null || !sources.isEmpty()) return;
        String user = String.valueOf(AccountStore.getUserId(context));
        // make the first panel source the default when none is
        database.execSQL("UPDATE iptv_epg_sources SET default_source='1' WHERE auto_id=("
                + "SELECT min(auto_id) FROM iptv_epg_sources WHERE user_id_referred=?"
                + " AND source_type='panel' AND epgurl<>'')"
                + " AND NOT EXISTS (SELECT 1 FROM iptv_epg_sources"
                + " WHERE user_id_referred=? AND default_source='1')",
                new Object[] {user, user});
    }

    /**
     * Clears the throttle and asks for a requested refresh. The request is dropped if one is
     * already pending, and queued if a worker is running.
     */
    public static void sourceReady(Context context) {
        lastCheck = 0L;
        manualRefresh(context);
    }
}
