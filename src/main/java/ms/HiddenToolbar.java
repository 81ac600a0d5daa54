/*
 * A LinearLayout that always stays GONE: the constructor hides it and every setVisibility call is
 * replaced with GONE, so layouts can keep it but it never shows.
 */
package ms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HiddenToolbar extends LinearLayout {
    public HiddenToolbar(Context context, AttributeSet attributes) {
        super(context, attributes);
        super.setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(View.GONE);
    }
}
