/*
 * Caches the views of one post row so that a RecyclerView adapter can bind a PinPost without
 * repeated lookups. Every field is found once in the constructor and stays public for binding
 * code.
 */
package com.sellevan.pregnancy;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.curioustechizen.ago.RelativeTimeTextView;

public class PinPostViewHolder extends RecyclerView.ViewHolder {
    public TextView domen;
    public LinearLayout post, ll_pager, ll_tags, view_site;
    public ImageView like, bm, photo, cat;
    public TextView count_like, bodyView, name;
    /**
     * Relative-time text view found at R.id.timestamp.
     */
    public RelativeTimeTextView timestamp;
    public View line;
    public ViewPager vp;

    /**
     * Each lookup searches the given row view; an id missing from the row layout leaves its field
     * null.
     */
    public PinPostViewHolder(View itemView) {
        super(itemView);

        line = itemView.findViewById(R.id.line);
        count_like = itemView.findViewById(R.id.count_like);
        like = itemView.findViewById(R.id.like);
        bm = itemView.findViewById(R.id.bookmark);
        cat = itemView.findViewById(R.id.cat);

        vp = itemView.findViewById(R.id.vp);
        timestamp = itemView.findViewById(R.id.timestamp);
        post = itemView.findViewById(R.id.post);
        ll_pager = itemView.findViewById(R.id.ll_pager);
        ll_tags = itemView.findViewById(R.id.ll_tag);
        view_site = itemView.findViewById(R.id.view_site);
        domen = itemView.findViewById(R.id.domen);
        name = itemView.findViewById(R.id.site_name);
        photo = itemView.findViewById(R.id.photo);

    }
}
