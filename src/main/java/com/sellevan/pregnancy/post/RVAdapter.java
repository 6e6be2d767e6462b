/*
 * Binds a list of feed items to card views in a RecyclerView. It hides empty text fields and
 * images, tints the like icon by state, and shows a play mark for youtube.com items. Each card has
 * three actions: opening the link, toggling the like, and sharing text through a chooser. A like
 * changes the shared Items object and is reported to the hosting activity, whose type vid selects.
 */
package com.sellevan.pregnancy.post;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.sellevan.pregnancy.FindPost;
import com.sellevan.pregnancy.LikePost;
import com.sellevan.pregnancy.OpenSite;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.Rss;

import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.PersonViewHolder> {

    /**
     * Looks up each card's child views once per inflated card, so binding does not search the
     * layout again.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView name;
        public TextView text;
        public SimpleDraweeView img;
        public ImageView share;
        public ImageView like;
        public ImageView play;
        public NativeExpressAdView adView;
        public PersonViewHolder(final View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            name =(TextView)itemView.findViewById(R.id.site_name);
            text = (TextView)itemView.findViewById(R.id.text);
            img = (SimpleDraweeView) itemView.findViewById(R.id.img);
            share = (ImageView) itemView.findViewById(R.id.share);
            like = (ImageView)itemView.findViewById(R.id.like);
            play = (ImageView)itemView.findViewById(R.id.img_play);
            adView=(NativeExpressAdView)itemView.findViewById(R.id.adView);

        }

    }

    /**
     * Held by reference, so like toggles write into the same Items objects the caller holds.
     */
    public List<Items> persons;
    public Context context;
    /**
     * Selects the host type for like callbacks: 1 is Rss, 2 is LikePost and any other value is
     * FindPost. context must be that activity, or the cast throws ClassCastException.
     */
    public int vid;
    public SharedPreferences sPref;


    public RVAdapter(Context context,List<Items> persons,int _vid){
        this.persons = persons;
        this.context = context;
        this.vid=_vid;
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent still
        // supplies the layout params.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_view, viewGroup, false);
        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder( final PersonViewHolder personViewHolder, final int i) {
        // title, name_site and text must not be null, since equals is called on them directly.
        // Each branch sets visibility both ways because a recycled holder keeps the previous
        // item's state.
        if (persons.get(i).title.equals("")){
            personViewHolder.title.setVisibility(View.GONE);
        }else {
            personViewHolder.title.setVisibility(View.VISIBLE);
            personViewHolder.title.setText(persons.get(i).title);
        }
        if (persons.get(i).name_site.equals("")){
            personViewHolder.name.setVisibility(View.GONE);
        }else {
            personViewHolder.name.setVisibility(View.VISIBLE);
            personViewHolder.name.setText(persons.get(i).name_site);
        }

        if (persons.get(i).text.equals("")){
            personViewHolder.text.setVisibility(View.GONE);
        }else {
            personViewHolder.text.setVisibility(View.VISIBLE);
            personViewHolder.text.setText(persons.get(i).text);
        }
        // A like value of 1 gets the accent tint; any other value gets the ef_black_alpha_50
        // color.
        if (persons.get(i).like==1) {
            personViewHolder.like.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
        }else{
            personViewHolder.like.setColorFilter(ContextCompat.getColor(context, R.color.ef_black_alpha_50));
        }

        // The play mark shows only when name_site is exactly "youtube.com".
        if (persons.get(i).name_site.equals("youtube.com")){
            personViewHolder.play.setVisibility(View.VISIBLE);
        }else {
            personViewHolder.play.setVisibility(View.GONE);
        }
        // Listeners are recreated on every bind and capture position i. The list must not reorder
        // between bind and click, or the click acts on whatever item now sits at i.
        personViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty link makes the click do nothing. Other sites open OpenSite with url,
                // title, text, img and id extras; youtube.com links go to any app handling
                // ACTION_VIEW for that URI.
                if (!persons.get(i).link.equals("")) {
                    Intent intent;
                    if (!persons.get(i).name_site.equals("youtube.com")) {
                        intent = new Intent(context, OpenSite.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", persons.get(i).link);
                        bundle.putString("title", persons.get(i).title);
                        bundle.putString("text", persons.get(i).text);
                        bundle.putString("img", persons.get(i).img);
                        bundle.putInt("id", persons.get(i).id);
                        intent.putExtras(bundle);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(persons.get(i).link));
                    }
                    context.startActivity(intent);
                }
            }
        });
        personViewHolder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns 0 into 1 and any other value into 0. The new value is stored in the item
                // before the host's like receives it with the item.
                if (persons.get(i).like == 0) {
                    persons.get(i).like = 1;
                    if (vid==1) {
                        ((Rss) RVAdapter.this.context).like(1, persons.get(i));
                    }else if (vid==2){
                        ((LikePost) RVAdapter.this.context).like(1, persons.get(i));
                    }else {
                        ((FindPost) RVAdapter.this.context).like(1, persons.get(i));
                    }
                } else {
                    persons.get(i).like = 0;
                    if (vid==1) {
                        ((Rss) context).like(0, persons.get(i));
                    }else if (vid==2){
                        ((LikePost) context).like(0, persons.get(i));
                    }else {
                        ((FindPost) context).like(0, persons.get(i));
                    }                }
                // Rebinds every row so the icon tint follows the new like value.
                notifyDataSetChanged();
            }
        });
        personViewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title "A", text "B" and link "L" give "A\n\nB\n\nL \n\n". Empty text is skipped,
                // and when the link is empty the image address is used instead.
                String share_text="";
                share_text=persons.get(i).title;
                if (!persons.get(i).text.equals("")){
                    share_text=share_text+"\n\n"+persons.get(i).text;
                }
                if (persons.get(i).link.equals("")){
                    share_text=share_text+"\n\n"+persons.get(i).img;
                }else{
                    share_text=share_text+"\n\n"+persons.get(i).link;
                }
                share_text=share_text+" \n\n";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The subject carries the title alone.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, persons.get(i).title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                context.startActivity(Intent.createChooser(sendIntent, "choose one"));            }
        });

                    // img is the only field checked for null. Null or empty hides the image;
                    // otherwise the drawee loads it from the parsed URI.
                    if (persons.get(i).img == null || persons.get(i).img.equals("")) {
                personViewHolder.img.setVisibility(View.GONE);
            } else {
                personViewHolder.img.setVisibility(View.VISIBLE);
                personViewHolder.img.setImageURI(Uri.parse(persons.get(i).img));
            }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return persons!=null?persons.size():0;
    }
}
