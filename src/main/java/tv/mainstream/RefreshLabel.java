/*
 * Covers the EPG sources list with a status label while a guide refresh runs, polling the Guide
 * flags every 500 ms. When the flags clear, it shows a success or failure message for 3.5 s and
 * then removes itself. reattach() adds the label again while a refresh is still running.
 */
package tv.mainstream;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.EPGSettingsActivity;

public class RefreshLabel implements Runnable {
    EPGSettingsActivity activity;
    TextView label;
    boolean done;

    RefreshLabel() {}

    public static void reattach(EPGSettingsActivity activity) {
        if (Guide.importing || Guide.manual || Guide.queued) show(activity);
    }

    public static void show(EPGSettingsActivity activity) {
        ViewGroup parent = (ViewGroup) activity.rv_epg_sources.getParent();
        // The view tag prevents a second overlay and a second polling loop.
        if (parent.findViewWithTag("mainstream.refresh.status") != null) return;

        TextView label = new TextView(activity);
        label.setTag("mainstream.refresh.status");
        label.setGravity(Gravity.CENTER);
        label.setTextSize(18f);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0xB01A2535);
        parent.addView(label, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

        RefreshLabel repeater = new RefreshLabel();
        repeater.activity = activity;
        repeater.label = label;
        // Runs once immediately, then reschedules itself on the label.
        repeater.run();
    }

    @Override public void run() {
        if (!activity.isFinishing()) {
            if (Guide.importing || Guide.manual || Guide.queued) {
                // A refresh that starts again during the result message resets done and resumes
                // polling.
                done = false;
                label.setText("Refreshing TV Guide…");
                label.postDelayed(this, 500);
                return;
            }
            // First pass after the refresh ends shows the result; the next run removes the label.
            if (!done) {
                done = true;
                if (Guide.committed) {
                    label.setText("TV Guide updated.");
                    activity.reloadSources();
                } else label.setText("TV Guide could not refresh. Please try again.");
                label.postDelayed(this, 3500);
                return;
            }
        }
        // Reached when the activity is finishing or once the result has been shown.
        ViewParent parent = label.getParent();
        if (parent != null) ((ViewGroup) parent).removeView(label);
    }
}
