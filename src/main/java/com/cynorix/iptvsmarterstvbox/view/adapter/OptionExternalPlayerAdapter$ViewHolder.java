package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

/** A player row of OptionExternalPlayerAdapter; its _ViewBinding binds it. */
public class OptionExternalPlayerAdapter$ViewHolder {
    public TextView tv_appname;

    public OptionExternalPlayerAdapter$ViewHolder(View row) {
        ButterKnife.bind(this, row);
    }
}
