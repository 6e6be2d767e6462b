/*
 * The views of a topic's header row (forum_message_header): the topic with its author, images
 * (one, or two, three or four in the rows ll2..ll4), poll, counters and actions, and the banner.
 */
package com.sellevan.pregnancy;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.AdView;

/**
 * The constructor resolves every id once per created holder; a recycled holder keeps these
 * references, so each rebind has to reset every view it may have changed for an earlier topic.
 */
public class MessForumViewHolderHeader extends RecyclerView.ViewHolder {
    /**
     * findViewById returns null for an id that is not in the inflated layout, so any field here
     * may be null if forum_message_header lacks that id.
     */
    public AdView mAdView;
    public View divider;
    public TextView title, body, name, city, letter, count, count_votes, text_like;
    public LinearLayout poll, ll_votes, ll2, ll3, ll4;
    public ImageView bookmark, spam, sort, like;
    /**
     * Eleven drawee views: ava, plus img through img10, each resolved from the id of the same
     * name.
     */
    public SimpleDraweeView ava, img, img2, img3, img4, img5, img6, img7, img8, img9, img10;
    /**
     * v is the view with id timestamp; the library's RelativeTimeTextView shows the time it is
     * given as a phrase relative to now.
     */
    public RelativeTimeTextView v;

    public MessForumViewHolderHeader(View itemView) {
        super(itemView);
        mAdView = itemView.findViewById(R.id.adView);
        divider = itemView.findViewById(R.id.divider);
        title = itemView.findViewById(R.id.title);
        body = itemView.findViewById(R.id.body);
        name = itemView.findViewById(R.id.name);
        city = itemView.findViewById(R.id.city);
        letter = itemView.findViewById(R.id.letter);
        count = itemView.findViewById(R.id.count);
        count_votes = itemView.findViewById(R.id.count_votes);
        text_like = itemView.findViewById(R.id.text_like);
        poll = itemView.findViewById(R.id.poll);
        ll_votes = itemView.findViewById(R.id.ll_votes);
        // The three image rows are plain LinearLayouts, so showing or hiding one affects every
        // image view inside it together.
        ll2 = itemView.findViewById(R.id.ll2);
        ll3 = itemView.findViewById(R.id.ll3);
        ll4 = itemView.findViewById(R.id.ll4);
        bookmark = itemView.findViewById(R.id.bookmark);
        spam = itemView.findViewById(R.id.spam);
        sort = itemView.findViewById(R.id.sort);
        like = itemView.findViewById(R.id.like);
        ava = itemView.findViewById(R.id.ava);
        img = itemView.findViewById(R.id.img);
        img2 = itemView.findViewById(R.id.img2);
        img3 = itemView.findViewById(R.id.img3);
        img4 = itemView.findViewById(R.id.img4);
        img5 = itemView.findViewById(R.id.img5);
        img6 = itemView.findViewById(R.id.img6);
        img7 = itemView.findViewById(R.id.img7);
        img8 = itemView.findViewById(R.id.img8);
        img9 = itemView.findViewById(R.id.img9);
        img10 = itemView.findViewById(R.id.img10);
        v = itemView.findViewById(R.id.timestamp);
    }
}
