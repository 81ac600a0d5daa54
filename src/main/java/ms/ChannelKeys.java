/*
 * Turns D-pad up and down presses into clicks on the next-channel and previous-channel controls of
 * an activity. It does nothing while the settings box or the episodes box is shown, or while the
 * footer icons hold focus. handle is meant to see every key event; once a press switches the
 * channel, its down time is stored for that activity so the rest of that press (repeats and key
 * up) is consumed.
 */
package ms;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.cynorix.ms.R;

import java.util.WeakHashMap;

public class ChannelKeys {
    // Down time of the key press that already switched the channel, so its remaining events are consumed
    private static final WeakHashMap<Activity, Long> presses = new WeakHashMap<>();
    private static boolean shown(Activity a, int id){ View v=a.findViewById(id); return v!=null && v.isShown(); }
    /**
     * Returns true when the event is consumed; false lets the activity handle it normally.
     */
    public static boolean handle(Activity a, KeyEvent e, boolean enabled){
        int c=e.getKeyCode();
        if(c!=KeyEvent.KEYCODE_DPAD_UP && c!=KeyEvent.KEYCODE_DPAD_DOWN) return false;
        Long old=presses.get(a);
        // Events sharing the stored down time belong to the press that already switched; its key
        // up ends the record.
        if(old!=null && old.longValue()==e.getDownTime()){
            if(e.getAction()==KeyEvent.ACTION_UP) presses.remove(a);
            return true;
        }
        // Only the first down event of a new press may switch, so holding the key changes the
        // channel once.
        if(!enabled || e.getAction()!=KeyEvent.ACTION_DOWN || e.getRepeatCount()!=0) return false;
        if(shown(a,R.id.rl_settings_box)||shown(a,R.id.rl_episodes_box_player)) return false;
        View footer=a.findViewById(R.id.ll_bottom_footer_icons);
        if(footer!=null && footer.isShown() && footer.hasFocus()) return false;
        View control=a.findViewById(c==KeyEvent.KEYCODE_DPAD_UP?R.id.ll_next_channel:R.id.ll_previous_channel);
        // If the click is not handled, nothing is recorded and the press passes through.
        if(control==null || !control.performClick()) return false;
        presses.put(a,e.getDownTime());
        return true;
    }
}
