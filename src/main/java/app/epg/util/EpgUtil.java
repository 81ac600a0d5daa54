package app.epg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.common.AppConstants;

import c.k.a.q;
import c.k.b.c0;
import c.k.b.s;
import c.k.b.t;

import com.cynorix.ms.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.LocalDate;

public class EpgUtil {
    public static t imageLoader;
    public static Context appContext;
    public static SharedPreferences timeFormatPrefs;
    public static SimpleDateFormat timeFormatter;

    /**
     * Day of month and month are not zero-padded, so a Monday, 5 March gives "Mon 5/3". The day
     * name comes from the default locale.
     */
    public static String formatShortDate(long millis) {
        LocalDate localDate = new LocalDate(millis);
        int dayOfMonth = localDate.getDayOfMonth();
        int month = localDate.getMonthOfYear();
        String shortDay = localDate.dayOfWeek().getAsShortText();

        return shortDay + " " + dayOfMonth + "/" + month;
    }

    /**
     * The pattern is reread on every call, so a changed preference applies to the next call.
     * Locale.US keeps the digits and am/pm text the same on every device.
     */
    public static String formatTime(Context context, long millis) {
        appContext = context;

        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);

        String timFormat=timeFormatPrefs.getString("timeFormat",AppConstants.defaultTimeFormat);

        timeFormatter = new SimpleDateFormat(timFormat, Locale.US);

        return timeFormatter.format(millis);
    }


    /**
     * Built only on the first call and shared afterwards. The listener logs each failed image
     * load.
     */
    public static void initImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new t.b_2(context).b(new s(new q())).c(new t.d_2() {
                @Override
                public void a(t picasso, Uri uri, Exception exception) {
                    Log.e("EPGUtil", exception.getMessage());
                }
            }).a();
        }
    }

    /**
     * A null or empty URL shows the placeholder drawable instead, and the callback is attached in
     * both cases.
     */
    public static void loadImage(Context ctx, String url, int width, int height, c0 callback) {
        initImageLoader(ctx);
        (url != null && !url.equals("")
                ? imageLoader.l(url).k(width, height).b()
                : imageLoader.j(R.drawable.logo_placeholder_white)).i(callback);
    }
}
