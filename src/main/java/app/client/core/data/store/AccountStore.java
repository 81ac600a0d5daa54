package app.client.core.data.store;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in account, kept in the "loginPrefs" preferences. */
public class AccountStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
    }

    /** The account's row in the users table, or -1 when nobody is signed in. */
    public static int getUserId(Context context) {
        return prefs(context).getInt("userID", -1);
    }

    /** "m3u" for a playlist account, "panel" for a panel account. */
    public static String getSourceType(Context context) {
        return prefs(context).getString("sourceType", "panel");
    }

    public static void save(Context context, int userId, String sourceType) {
        prefs(context).edit().putInt("userID", userId).putString("sourceType", sourceType).commit();
    }
}
