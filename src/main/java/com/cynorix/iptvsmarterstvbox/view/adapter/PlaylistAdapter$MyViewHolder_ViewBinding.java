/*
 * Finds the tv_movie_name TextView in a playlist row and stores it in the holder's MovieName
 * field. It keeps the holder so that unbind can later set that field to null and drop the
 * reference.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cynorix.ms.R;

public class PlaylistAdapter$MyViewHolder_ViewBinding implements Unbinder {
    public PlaylistAdapter.MyViewHolder target;

    public PlaylistAdapter$MyViewHolder_ViewBinding(PlaylistAdapter.MyViewHolder target, View source) {
        // This throws if the row has no view with this id or if that view is not a TextView.
        TextView movieName = Utils.findRequiredViewAsType(source, R.id.tv_movie_name, "field 'MovieName'", TextView.class);
        this.target = target;
        target.MovieName = movieName;
    }

    @Override
    public void unbind() {
        PlaylistAdapter.MyViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Once target is null, any later unbind call fails at the check above.
        this.target = null;
        target.MovieName = null;
    }
}
