package app.client.core.ui.settings.time;

import android.content.Context;

import java.util.TimeZone;

/** The zone the guide's times are read in: the one chosen in the preferences, else the device's. */
public class TimeZoneSettings {
    private final Context context;

    public TimeZoneSettings(Context context) {
        this.context = context;
    }

    public String getZoneId() {
        return context.getSharedPreferences("timeZone", Context.MODE_PRIVATE)
                .getString("zone", TimeZone.getDefault().getID());
    }
}
