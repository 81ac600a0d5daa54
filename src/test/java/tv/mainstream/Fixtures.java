package tv.mainstream;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;

import app.client.core.data.store.AccountStore;
import app.database.EpgDatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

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

    /** Waits for the guide refresh to end, running what it posts to the main thread. */
    public static void awaitGuide() throws InterruptedException {
        for (int i = 0; i < 1000 && (Guide.manual || Guide.queued || Guide.importing); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static long rows(Context context, String table, String where) {
        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        long count = DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
        db.close();
        return count;
    }
}
