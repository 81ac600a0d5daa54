/*
 * A TextView that rewrites every text it is given. Text that mentions reconnecting, buffering or
 * loading is shown as empty. Error-like text becomes "Channel is currently down." with the
 * drawable named logo_white above it, 150dp wide and scaled to keep its aspect ratio. The
 * constructor sets the text again so that text from XML goes through the same filter.
 */
package ms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class Status extends TextView {
    public Status(Context context, AttributeSet a) { super(context,a); setText(getText()); }
    @Override public void setText(CharSequence s, BufferType b) {
        String text=s==null?"":s.toString().toLowerCase(Locale.US).trim();
        boolean busy=text.contains("reconnect")||text.contains("buffering")||text.contains("loading");
        // Busy wins over error, so "loading failed" is shown as blank text with no logo.
        boolean error=!busy&&(text.contains("error")||text.contains("failed")
            ||text.contains("cannot play")||text.contains("can not be played")
            ||text.contains("channel is currently down")||text.contains("unavailable"));
        // getIdentifier returns 0 when the drawable is missing, and the error text is then shown
        // without a logo.
        Drawable logo=null; int id=error?getResources().getIdentifier("logo_white","drawable",getContext().getPackageName()):0;
        if(id!=0){ logo=getResources().getDrawable(id); int width=(int)(150*getResources().getDisplayMetrics().density);
            // Height follows the intrinsic aspect ratio, with each size held at least 1 so the
            // division cannot be by zero.
            logo.setBounds(0,0,width,width*Math.max(1,logo.getIntrinsicHeight())/Math.max(1,logo.getIntrinsicWidth())); }
        // Text matching neither case is passed through unchanged, not lowercased or trimmed.
        CharSequence message=error?"Channel is currently down.":busy?"":s;
        super.setText(message,b); setCompoundDrawables(null,logo,null,null);
    }
}
