package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

/** A channel row of PlaylistAdapter; PlaylistAdapter$MyViewHolder_ViewBinding binds it. */
public class PlaylistAdapter$MyViewHolder {
    public TextView MovieName;

    public PlaylistAdapter$MyViewHolder(View row) {
        ButterKnife.bind(this, row);
    }
}
