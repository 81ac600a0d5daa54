/*
 * Static helpers that turn epoch-millisecond values into short date and time labels and load
 * images through a single, lazily built Picasso instance into Target callbacks.
 */
package app.epg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.common.AppConstants;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.cynorix.ms.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.LocalDate;

public class EpgUtil {
    public static Picasso imageLoader;
    public static Context appContext;
    public static SharedPreferences timeFormatPrefs;
    public static SimpleDateFormat timeFormatter;

    /**
     * Joda-Time gives the day, month and short weekday in the default time zone and locale. The
     * month is not padded and no year is shown, so a Monday the 5th of month 3 gives "Mon 5/3".
     */
    public static String formatShortDate(long millis) {
        LocalDate localDate = new LocalDate(millis);
        int dayOfMonth = localDate.getDayOfMonth();
        int month = localDate.getMonthOfYear();
        String shortDay = localDate.dayOfWeek().getAsShortText();

        return shortDay + " " + dayOfMonth + "/" + month;
    }

    /**
     * Reads the pattern from preferences on every call, falling back to
     * AppConstants.defaultTimeFormat, and stores the context, preferences and formatter in static
     * fields.
     */
    public static String formatTime(Context context, long millis) {
        appContext = context;

        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);

        String timeFormat=timeFormatPrefs.getString("timeFormat",AppConstants.defaultTimeFormat);

        timeFormatter = new SimpleDateFormat(timeFormat, Locale.US);

        return timeFormatter.format(millis);
    }


    public static void initImageLoader(Context context) {
        if (imageLoader == null) {
            // Built once and reused. Load failures are only logged.
            imageLoader = new Picasso.Builder(context).downloader(new OkHttpDownloader(new OkHttpClient())).listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    Log.e("EPGUtil", "Exception: " + exception.getMessage());
                }
            }).build();
        }
    }

    public static void loadImage(Context ctx, String url, int width, int height, Target callback) {
        initImageLoader(ctx);
        (url != null && !url.equals("")
                ? imageLoader.load(url).resize(width, height).centerInside()
                : imageLoader.load(R.drawable.logo_placeholder_white)).into(callback);
    }
}
