package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import b.c.c_2;

import butterknife.Unbinder;

import com.cynorix.ms.R;

/**
 * Butterknife Unbinder for the playlist row; a null target marks bindings already released.
 */
public class PlaylistAdapter$MyViewHolder_ViewBinding implements Unbinder {
    public PlaylistAdapter$MyViewHolder target;

    public PlaylistAdapter$MyViewHolder_ViewBinding(PlaylistAdapter$MyViewHolder target, View source) {
        TextView movieName = c_2.c(source, R.id.tv_movie_name, "field 'MovieName'", TextView.class);
        throw null;
    }

    @Override
    public void unbind() {
        PlaylistAdapter$MyViewHolder target = this.target;
        // A null target means unbind already ran, so calling it twice fails with
        // IllegalStateException.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            throw null;
        }
    }
}
