/*
 * Builds the channel banner views for a player screen. The constructor creates a translucent
 * bottom bar with a logo and two labels for the current and next listing, plus a separate channel
 * label. attach places the bar at the bottom of a root frame and the channel label at its
 * top-left. Callers fill the labels afterwards, for example with text from listing.
 */
package tv.mainstream;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ChannelBanner {
    final Activity activity;
    final LinearLayout info;
    final TextView channel,current,next;
    final ImageView logo;
    ChannelBanner(Activity activity){
        this.activity=activity; info=new LinearLayout(activity); info.setGravity(Gravity.CENTER_VERTICAL);
        info.setPadding(dp(10),dp(4),dp(10),dp(4)); info.setBackgroundColor(0xDB14243C);
        logo=new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo gets a fixed 48x38dp box at the start of the bar.
        info.addView(logo,dp(48),dp(38));
        // label adds each view to the bar as it is created, so current sits before next.
        current=label(); next=label(); channel=new TextView(activity);
        channel.setTextColor(Color.WHITE); channel.setTextSize(16);
        channel.setPadding(dp(10),dp(5),dp(10),dp(5)); channel.setBackgroundColor(0xB515202C);
    }
    /**
     * Bolds the first line only; e.g. "News 9:00\nWeather" bolds "News 9:00", and text without a
     * newline is bold throughout.
     */
    static CharSequence listing(String text){
        SpannableString value=new SpannableString(text); int end=text.indexOf('\n');
        value.setSpan(new StyleSpan(Typeface.BOLD),0,end<0?text.length():end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); return value;
    }
    /**
     * Converts dp to pixels with rounding; e.g. 10dp at density 1.5 gives 15px.
     */
    int dp(int value){ return Math.round(value*activity.getResources().getDisplayMetrics().density); }
    TextView label(){
        TextView text=new TextView(activity); text.setTextColor(Color.WHITE); text.setTextSize(14);
        text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the two labels split the width left after the logo
        // equally.
        text.setPadding(dp(8),0,dp(4),0); info.addView(text,new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT,1f)); return text;
    }
    /**
     * A view can have only one parent, so a second call to attach, or a call after the views were
     * added elsewhere, makes addView throw.
     */
    void attach(FrameLayout root){
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
        params.setMargins(dp(22),0,dp(22),dp(15)); root.addView(info,params);
        FrameLayout.LayoutParams number=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.LEFT);
        number.setMargins(dp(22),dp(16),0,0); root.addView(channel,number);
    }
}
