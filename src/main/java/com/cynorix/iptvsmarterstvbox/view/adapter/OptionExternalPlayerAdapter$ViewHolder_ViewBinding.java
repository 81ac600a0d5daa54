/*
 * Binds a view holder's tv_appname field to the TextView with that id inside the row view passed
 * in, and clears it again on unbind; each binding can be unbound only once.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cynorix.ms.R;

public class OptionExternalPlayerAdapter$ViewHolder_ViewBinding implements Unbinder {
    public OptionExternalPlayerAdapter.ViewHolder target;

    public OptionExternalPlayerAdapter$ViewHolder_ViewBinding(OptionExternalPlayerAdapter.ViewHolder target, View source) {
        // If the row has no view with this id, or that view is not a TextView, this call fails
        // with an error naming the field.
        TextView appName = Utils.findRequiredViewAsType(source, R.id.tv_appname, "field 'tv_appname'", TextView.class);
        this.target = target;
        target.tv_appname = appName;
    }

    @Override
    public void unbind() {
        OptionExternalPlayerAdapter.ViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the field means a second unbind call hits the null check above
        // and throws.
        this.target = null;
        target.tv_appname = null;
    }
}
