/*
 * Shows one channel name per row_playlist row. Rows keep the order of the given names, which the
 * player builds in the guide's channel order.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cynorix.ms.R;

import java.util.List;

/** The player's channel list, a channel's name a row. */
public class PlaylistAdapter extends ArrayAdapter<String> {
    public PlaylistAdapter(Context context, List<String> names) {
        super(context, R.layout.row_playlist, names);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row already carries a MyViewHolder tag, so only fresh rows are inflated and
        // bound.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_playlist, parent, false);
            row.setTag(new MyViewHolder(row));
        }
        ((MyViewHolder) row.getTag()).MovieName.setText(getItem(position));
        return row;
    }

    /** A channel row; PlaylistAdapter$MyViewHolder_ViewBinding binds it. */
    public static class MyViewHolder {
        /**
         * ButterKnife binds this in the constructor; getView changes only its text.
         */
        public TextView MovieName;

        public MyViewHolder(View row) {
            ButterKnife.bind(this, row);
        }
    }
}
