/*
 * Sends the app back through SplashActivity in a fresh task when an activity resumes an hour or
 * more after the last pause. One pause time is shared by all activities. It is also written to the
 * saved instance state so that a recreated activity can restore it.
 */
package tv.mainstream;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;

/** Restarts through Splash when an activity resumes after an hour or more in the background. */
public final class IdleLaunch implements Application.ActivityLifecycleCallbacks {
    /**
     * elapsedRealtime() of the last pause; 0 means there is nothing to compare.
     */
    private long paused;

    @Override public void onActivityCreated(Activity activity, Bundle saved) {
        if (saved != null) paused = saved.getLong("ms.lastForeground", paused);
    }
    @Override public void onActivityResumed(Activity activity) {
        // Cleared on every resume so each pause is measured once.
        long started = paused; paused = 0;
        if (started <= 0) return;
        long idle = SystemClock.elapsedRealtime() - started;
        // Example: 59 minutes idle returns early, while 60 minutes restarts. A negative gap also
        // restarts.
        if (idle >= 0 && idle < 60 * 60 * 1000L) return;
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
    @Override public void onActivityPaused(Activity activity) {
        paused = SystemClock.elapsedRealtime();
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle saved) {
        saved.putLong("ms.lastForeground", SystemClock.elapsedRealtime());
    }
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
}
