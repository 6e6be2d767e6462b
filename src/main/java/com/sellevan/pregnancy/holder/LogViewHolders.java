/*
 * Caches the child views of one RecyclerView log row, so an adapter can bind text, icons and
 * containers without calling findViewById on every bind. The constructor looks up two containers,
 * six text views and two image views by id. The view, img and pb fields are not assigned in this
 * constructor.
 */
package com.sellevan.pregnancy.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevan.pregnancy.R;

public class LogViewHolders extends RecyclerView.ViewHolder {
    public TextView day, week, title, date, descr, digit;
    public ImageView icon, share;
    public LinearLayout cont, cont2;
    public View view;
    public SimpleDraweeView img;
    public ProgressBar pb;

    /**
     * findViewById returns null for an id absent from the inflated layout, so a row layout without
     * one of these ids leaves that field null.
     */
    public LogViewHolders(View itemView) {
        super(itemView);
        cont = (LinearLayout) itemView.findViewById(R.id.container);
        cont2 = (LinearLayout) itemView.findViewById(R.id.container2);
        day = (TextView) itemView.findViewById(R.id.day);
        week = (TextView) itemView.findViewById(R.id.week);
        digit = (TextView) itemView.findViewById(R.id.digit);
        title = (TextView) itemView.findViewById(R.id.title);
        date = (TextView) itemView.findViewById(R.id.date);
        descr = (TextView) itemView.findViewById(R.id.descr);
        share = (ImageView) itemView.findViewById(R.id.share);
        icon = (ImageView) itemView.findViewById(R.id.icon);
    }
}
