/*
 * The views of one comment row: item_forum_comment (ForumMessage) and item_my_forum_comment
 * (MyMessages). An id a layout does not hold leaves its field null.
 */
package com.sellevan.pregnancy;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;

/**
 * Each lookup runs once, when the adapter creates the holder, so binding a recycled row reuses
 * these references instead of searching the view tree again.
 */
public class MessForumViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout ll, ll_childs;
    public TextView body, letter, name, text_like, city, reply;
    public SimpleDraweeView ava, image;
    public ImageView del, like, thank, more;
    /**
     * v holds the RelativeTimeTextView whose id is timestamp.
     */
    public RelativeTimeTextView v;

    public MessForumViewHolder(View itemView) {
        super(itemView);
        // Each lookup searches only itemView's own subtree, and the first view carrying that id
        // wins, so the lookups can run in any order.
        ll = itemView.findViewById(R.id.ll);
        ll_childs = itemView.findViewById(R.id.ll_childs);
        body = itemView.findViewById(R.id.body);
        letter = itemView.findViewById(R.id.letter);
        name = itemView.findViewById(R.id.name);
        text_like = itemView.findViewById(R.id.text_like);
        city = itemView.findViewById(R.id.city);
        reply = itemView.findViewById(R.id.reply);
        ava = itemView.findViewById(R.id.ava);
        image = itemView.findViewById(R.id.image);
        del = itemView.findViewById(R.id.del);
        like = itemView.findViewById(R.id.like);
        thank = itemView.findViewById(R.id.thank);
        more = itemView.findViewById(R.id.more);
        v = itemView.findViewById(R.id.timestamp);
    }
}
