/*
 * Lists the activities that resolved a video intent; each row_external_player row shows the app's
 * label from the PackageManager.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cynorix.ms.R;

import java.util.List;

/** The installed apps that can play the stream, an app's label a row. */
public class OptionExternalPlayerAdapter extends ArrayAdapter<ResolveInfo> {
    public OptionExternalPlayerAdapter(Context context, List<ResolveInfo> players) {
        super(context, R.layout.row_external_player, players);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Only a fresh row is inflated and given a ViewHolder; a recycled row keeps its tag, so
        // the cast below finds a holder either way.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_external_player, parent, false);
            row.setTag(new ViewHolder(row));
        }
        ((ViewHolder) row.getTag()).tv_appname
                .setText(getItem(position).loadLabel(getContext().getPackageManager()));
        return row;
    }

    /** A player row; OptionExternalPlayerAdapter$ViewHolder_ViewBinding binds it. */
    public static class ViewHolder {
        /**
         * ButterKnife.bind sets this in the constructor, before getView first reads it.
         */
        public TextView tv_appname;

        public ViewHolder(View row) {
            ButterKnife.bind(this, row);
        }
    }
}
