package tv.mainstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.KeyEvent;

import app.client.core.data.store.AccountStore;
import app.database.EpgDatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Accounts, channels and XMLTV feeds for the tests, written around the current time. */
public class Fixtures {
    public static final long MINUTE = 60000L;

    /** Signs in a user of the type; with a guide URL, that user's default source. */
    public static int account(Context context, String type, String guideUrl) {
        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        int user = db.userId("http://panel.test", "m3u".equals(type) ? "" : "user");
        AccountStore.save(context, user, type);
        int source = -1;
        if (guideUrl != null) {
            db.addEpgSource(user, "Guide", guideUrl, "custom");
            source = db.getAllEpgSources().get(0).getId();
            db.setDefaultSource(source);
        }
        db.close();
        return source;
    }

    /** Channels c1, c2, … for the signed-in panel account, with these stream URLs. */
    public static void channels(Context context, String... urls) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            ContentValues row = new ContentValues();
            row.put("num", String.valueOf(i + 1));
            row.put("name", "Channel " + (i + 1));
            row.put("epg_channel_id", "c" + (i + 1));
            row.put("stream_icon", "");
            row.put("categoryID", "Group");
            row.put("url", urls[i]);
            rows.add(row);
        }
        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        db.replaceChannels("iptv_live_streams", AccountStore.getUserId(context), rows);
        db.close();
    }

    /** An XMLTV file of count half-hour programmes for each of the channels, from the time on. */
    public static File xmltv(File file, long from, int count, int channels) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>");
        for (int c = 1; c <= channels; c++) {
            for (int i = 0; i < count; i++) {
                xml.append("<programme start=\"").append(format.format(new Date(from + i * 30 * MINUTE)))
                        .append("\" stop=\"").append(format.format(new Date(from + (i + 1) * 30 * MINUTE)))
                        .append("\" channel=\"c").append(c).append("\"><title>Show ").append(c).append('.')
                        .append(i).append("</title><desc>About it</desc></programme>");
            }
        }
        byte[] bytes = xml.append("</tv>").toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A feed that covers now and the next six hours on channels c1 and c2. */
    public static String guide(File dir) throws Exception {
        return xmltv(new File(dir, "guide.xml"), System.currentTimeMillis() - 60 * MINUTE, 16, 2)
                .toURI().toString();
    }

    /** Signs in with three playing channels and a stored guide for the first two; their URLs. */
    public static String[] signedInWithGuide(Context context, File dir) throws Exception {
        account(context, "panel", guide(dir));
        String[] streams = new String[3];
        for (int i = 0; i < 3; i++) {
            File stream = new File(dir, "stream" + i + ".ts");
            Files.write(stream.toPath(), new byte[] {0x47});
            streams[i] = stream.toURI().toString();
        }
        channels(context, streams);
        Guide.manualRefresh(context);
        awaitGuide();
        return streams;
    }

    private static long pressed;

    /** One press and release of the key; each press has its own down time. */
    public static void press(Activity activity, int code) {
        long down = ++pressed;
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_UP, code, 0));
    }

    /** Runs the main thread's work until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the guide refresh to end. */
    public static void awaitGuide() throws InterruptedException {
        await(() -> !(Guide.manual || Guide.queued || Guide.importing));
    }

    public static long rows(Context context, String table, String where) {
        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        long count = DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
        db.close();
        return count;
    }
}
