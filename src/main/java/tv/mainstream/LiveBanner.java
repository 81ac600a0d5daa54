/*
 * Replaces the player's header/footer controller with the inherited channel banner while keeping
 * the original widgets alive. install() checks the expected layout and builds the banner. The
 * constructor moves every original child into a hidden container and adds a full-size layer
 * holding the banner. The player keeps writing into the hidden widgets, and onPreDraw() copies
 * their title, Now/Next texts and logo into the banner before each frame.
 */
package tv.mainstream;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.ms.R;

/** Mirrors the stock player controller's fields into the channel banner. */
public final class LiveBanner extends ChannelBanner
    implements ViewTreeObserver.OnPreDrawListener {
    final View controller, header, footer, oldRow;
    final TextView title, now, time, following, later;
    final ImageView sourceLogo;
    final FrameLayout layer;
    /**
     * Last mirrored values; onPreDraw() compares against them so unchanged text is not rebuilt.
     */
    Drawable lastLogo;
    String lastNowTitle = "", lastNowTime = "";
    String lastNextTitle = "", lastNextTime = "";

    LiveBanner(Activity activity, View controller) {
        super(activity);
        this.controller = controller;
        header = controller.findViewById(R.id.ll_player_header);
        footer = controller.findViewById(R.id.ll_player_footer);
        title = controller.findViewById(R.id.tv_episode_name);
        sourceLogo = controller.findViewById(R.id.iv_channel_logo);
        oldRow = (View) sourceLogo.getParent();
        now = controller.findViewById(R.id.tv_current_program);
        time = controller.findViewById(R.id.tv_current_time);
        following = controller.findViewById(R.id.tv_next_program);
        later = controller.findViewById(R.id.tv_next_program_time);

        // Move the original widgets into a hidden container; they remain the
        // source of the texts and logo mirrored in onPreDraw().
        LinearLayout parent = (LinearLayout) controller;
        LinearLayout hidden = new LinearLayout(activity);
        hidden.setOrientation(LinearLayout.VERTICAL);
        hidden.setVisibility(View.GONE);
        // Always takes index 0 until the parent is empty, so no child is skipped while the list
        // shrinks.
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0); hidden.addView(child);
        }
        // A 0x0 slot keeps the hidden container from taking any space.
        parent.addView(hidden, new LinearLayout.LayoutParams(0, 0));

        // The banner lives in a new layer that fills the controller.
        layer = new FrameLayout(activity);
        parent.addView(layer, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        attach(layer);
        // Registered on the controller's tree so mirroring runs before every frame.
        parent.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Does nothing unless the controller is a LinearLayout inside a FrameLayout and all six
     * mirrored widgets exist, because the constructor casts and reads them without checks.
     */
    public static void install(Activity activity) {
        View parent = activity.findViewById(R.id.ll_player_header_footer);
        if (!(parent instanceof LinearLayout) || !(parent.getParent() instanceof FrameLayout)) return;
        if (parent.findViewById(R.id.tv_episode_name) == null
            || parent.findViewById(R.id.iv_channel_logo) == null
            || parent.findViewById(R.id.tv_current_program) == null
            || parent.findViewById(R.id.tv_current_time) == null
            || parent.findViewById(R.id.tv_next_program) == null
            || parent.findViewById(R.id.tv_next_program_time) == null) return;
        new LiveBanner(activity, parent);
    }

    /**
     * Strips a leading label and colon in any letter case, then adds the time on a second line
     * with an en dash. Example: Now, a title of now: Evening News and a time of 19:00 - 20:00 give
     * Now: Evening News, then 19:00 – 20:00. An empty title gives the label followed by No
     * listing.
     */
    static String slot(String label, String title, String time) {
        String body = title.trim();
        String prefix = label + ":";
        if (body.regionMatches(true, 0, prefix, 0, prefix.length())) body = body.substring(prefix.length()).trim();
        if (body.isEmpty()) return label + "  •  No listing";
        String detail = time.trim();
        if (!detail.isEmpty()) detail = "\n" + detail.replace(" - ", " – ");
        return label + ": " + body + detail;
    }

    @Override public boolean onPreDraw() {
        // Skipped while the controller is hidden; returning true never blocks the draw.
        if (!controller.isShown()) return true;
        if (!TextUtils.equals(channel.getText(), title.getText())) channel.setText(title.getText());

        String newNowTitle = now.getText().toString(), newNowTime = time.getText().toString();
        String newNextTitle = following.getText().toString(), newNextTime = later.getText().toString();
        // Also rebuilds when the banner text is empty, so the first pass fills it even though the
        // sources and the last values both start blank.
        if (!newNowTitle.equals(lastNowTitle) || !newNowTime.equals(lastNowTime)
            || current.length() == 0) {
            lastNowTitle = newNowTitle; lastNowTime = newNowTime;
            current.setText(listing(slot("Now", lastNowTitle, lastNowTime)));
        }
        if (!newNextTitle.equals(lastNextTitle) || !newNextTime.equals(lastNextTime)
            || next.length() == 0) {
            lastNextTitle = newNextTitle; lastNextTime = newNextTime;
            next.setText(listing(slot("Next", lastNextTitle, lastNextTime)));
        }

        Drawable drawable = sourceLogo.getDrawable();
        // Identity comparison: only a different drawable object triggers a copy.
        if (drawable != lastLogo) {
            lastLogo = drawable;
            Drawable.ConstantState state = drawable == null ? null : drawable.getConstantState();
            // A fresh mutated copy from the constant state gives the banner its own drawable
            // instance instead of sharing the hidden view's; without a constant state the same
            // drawable is used.
            logo.setImageDrawable(state != null
                ? state.newDrawable(activity.getResources()).mutate() : drawable);
        }
        return true;
    }
}
