/*
 * Binds a list of ProductNames to RecyclerView rows. A null entry becomes a loading row with a
 * spinner, and any other entry becomes a name row showing the name, a subtitle, a gender icon and
 * a heart with a like count. In a Russian default locale, tapping a row opens a dialog that loads
 * a page for the name in a WebView. Tapping the heart calls set_like, which posts the toggle to
 * the server. Only when the server answers true does it flip the item in items, add or remove the
 * item's row in the local BABY_NAMES table, and repaint the same holder. The items list, the
 * writable database opened in the constructor and the lazily made request queue are shared by
 * binding and by these callbacks.
 */
package com.sellevan.pregnancy.more;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.Utils;
import com.sellevan.pregnancy.VolleyCallback2;
import com.sellevan.pregnancy.VolleyCallbackError;
import com.sellevan.pregnancy.products.ProductNames;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public int fav;

    /**
     * Replaced on every set_like call, so this field holds only the latest callback; each request
     * keeps the listener it was built with.
     */
    public VolleyCallback2 likeCallback;
    public VolleyCallbackError likeErrorCallback;
    public RequestQueue queue;

    /**
     * Entries may be null, and getItemViewType turns a null into a loading row; set_like changes
     * entries in place by position.
     */
    public List<ProductNames> items = new ArrayList<>();
    public Context context;
    public SQLiteDatabase database;

    /**
     * Category names, parallel to list2_id: the name at index i belongs to the category id at
     * index i.
     */
    public final String[] list2;
    public int[] list2_id;
    /**
     * Boxed copy of list2_id, filled in the constructor, so that indexOf can turn a category id
     * into its index in list2.
     */
    public List<Integer> arr_id = new ArrayList();
    public SharedPreferences sPref;

    /**
     * When 1, the subtitle is prefixed with the category name; any other value shows descr alone.
     */
    public int lang;
    public Boolean isHomeList = false;

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder to pick a layout.
     */
    public final int TYPE_ITEM = 1;
    public final int TYPE_LOAD = 2;

    /**
     * Keeps a reference to the caller's list, not a copy, so changes made by the caller and by
     * set_like touch the same list. The database is opened writable because set_like inserts and
     * deletes rows.
     */
    public NamesAdapter(Context ctx, ArrayList<ProductNames> items, int lang, int fav) {
        this.context = ctx;
        DB dbHelper = new DB(context);
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
        database = dbHelper.getWritableDatabase();
        this.items = items;

        list2 = context.getResources().getStringArray(R.array.cat_names);
        list2_id = context.getResources().getIntArray(R.array.cat_names_id);
        this.lang = lang;
        this.fav = fav;
        // Copies the ids in order, so index i in arr_id matches index i in list2.
        for (int i = 0; i < list2_id.length; i++) {
            arr_id.add(list2_id[i]);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to TYPE_LOAD and any other entry to TYPE_ITEM.
        return items.get(position) == null ? TYPE_LOAD : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's class, not the view type, decides how to bind; loading rows only get an
        // indeterminate spinner.
        if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof VersionViewHolder) {
            final VersionViewHolder versionViewHolder = (VersionViewHolder) holder;

            versionViewHolder.title.setText(items.get(position).name);
            if (lang == 1) {
                // Looks up the category name through the parallel arrays: for a cat of 7 found at
                // index 2 of cat_names_id, the text is list2[2] + " · " + descr. Every item's cat
                // must appear in cat_names_id, since index -1 makes the array access throw.
                versionViewHolder.subTitle.setText(list2[arr_id.indexOf(items.get(position).cat)] + " · " + items.get(position).descr);
            } else {
                versionViewHolder.subTitle.setText(items.get(position).descr);
            }

            // Liked items get the filled heart tinted with the theme accent; others get the
            // outline heart and a half-transparent black tint. set_like repeats this styling after
            // a toggle.
            if (items.get(position).lk) {
                versionViewHolder.like.setImageResource(R.drawable.ic_favorite_white_24dp);

                versionViewHolder.like.setColorFilter(fetchAccentColor());
                versionViewHolder.text_like.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                versionViewHolder.like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                versionViewHolder.like.setColorFilter(ContextCompat.getColor(context, R.color.ef_black_alpha_50));
                versionViewHolder.text_like.setTextColor(ContextCompat.getColor(context, R.color.ef_black_alpha_50));
            }

            String count_like = "";
            // The count is shown only when it is positive: 3 gives "3", while 0 leaves the text
            // blank. Appending to "" turns the int into text.
            if (items.get(position).count_like > 0) count_like += items.get(position).count_like;
            versionViewHolder.text_like.setText(count_like);

            // Gender 1 shows the male symbol in light blue; any other value shows the female sign
            // in deep orange.
            if (items.get(position).gender == 1) {
                versionViewHolder.gend.setImageResource(R.drawable.ic_male_symbol);
                versionViewHolder.gend.setColorFilter(ContextCompat.getColor(context, R.color.md_light_blue_400));
            } else {
                versionViewHolder.gend.setImageResource(R.drawable.ic_female_gender_sign);
                versionViewHolder.gend.setColorFilter(ContextCompat.getColor(context, R.color.md_deep_orange_400));
            }

            // The detail dialog is wired only under a Russian default locale; in other locales no
            // row click listener is set here.
            if (Locale.getDefault().getLanguage().equals("ru")) {
                versionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                        // Inflated with no parent because setView makes the dialog its container.
                        final View layout = inflater.inflate(R.layout.name_descr, null);
                        ((TextView) layout.findViewById(R.id.name)).setText(items.get(position).name);
                        if (items.get(position).gender == 1) {
                            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.ic_male_symbol);
                            ((ImageView) layout.findViewById(R.id.circle)).setImageResource(R.drawable.circle_blue);

                        } else {
                            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.ic_female_gender_sign);
                            ((ImageView) layout.findViewById(R.id.circle)).setImageResource(R.drawable.circle_deep_orange);
                        }
                        final WebView wv = ((WebView) layout.findViewById(R.id.web));
                        // With no link, the no-description text shows and the spinner is hidden at
                        // once, because no page will load; otherwise the page under the link is
                        // requested.
                        if (items.get(position).link.equals("")){
                            ((TextView) layout.findViewById(R.id.no_descr)).setVisibility(View.VISIBLE);
                            ((ProgressBar) layout.findViewById(R.id.progressBar)).setVisibility(View.GONE);                                    }
                        else {
                            ((TextView) layout.findViewById(R.id.no_descr)).setVisibility(View.GONE);
                            wv.loadUrl("http://names-site.example/" + items.get(position).link);
                        }
                        // The spinner is hidden when the page finishes; on a load error the
                        // WebView is hidden and a no-connection toast is shown.
                        wv.setWebViewClient(new WebViewClient(){
                            public void onPageFinished(WebView view, String url) {
                                ((ProgressBar) layout.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                            }

                            // The int-code overload, which receives load errors on platforms
                            // before API 23.
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                wv.setVisibility(View.GONE);
                                Toast.makeText(context, context.getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                            }

                            // Used from API 23: it hides the view and shows the toast, then passes
                            // the code, description and URL on to the older overload above.
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                                wv.setVisibility(View.GONE);
                                Toast.makeText(context, context.getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                            }
                        });
                        builder.setView(layout);
                        // The close icon's listener needs the created AlertDialog in order to
                        // dismiss it, so it is set after create and show.
                        final AlertDialog ad = builder.create();
                        ad.show();
                        ((ImageView) layout.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ad.dismiss();
                            }
                        });

                    }
                });

            }

            // A tap requests the opposite of the current state: flag 1 likes an unliked name, and
            // 0 unlikes a liked one.
            versionViewHolder.ll_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductNames name = items.get(position);
                    set_like(items.get(position).lk ? 0 : 1, name.id, position, versionViewHolder);
                }
            });

        }
    }

    /**
     * Resolves the colorAccent attribute through obtainStyledAttributes. getColor returns its
     * default of 0 when the attribute does not resolve, and the TypedArray is recycled as that API
     * requires.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();

        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // A view type other than TYPE_LOAD or TYPE_ITEM throws instead of returning a holder.
        if (viewType == TYPE_LOAD) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            holder = new LoadingViewHolder(layoutView);
        } else if (viewType == TYPE_ITEM) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.names_item, parent, false);
            holder = new VersionViewHolder(layoutView);
        } else {
            throw new RuntimeException("No match for " + viewType + ".");
        }
        return holder;
    }

    /**
     * Looks up the name row's views once per inflated row, so that binding does not repeat
     * findViewById.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder {
        public TextView title, subTitle, text_like;
        public ImageView like, curr, gend;
        public LinearLayout ll_like;
        public VersionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.listitem_name);
            subTitle = (TextView) itemView.findViewById(R.id.listitem_subname);
            text_like = (TextView) itemView.findViewById(R.id.text_like);
            like = (ImageView) itemView.findViewById(R.id.like);
            curr = (ImageView) itemView.findViewById(R.id.curr);
            gend = (ImageView) itemView.findViewById(R.id.gend);
            ll_like = (LinearLayout) itemView.findViewById(R.id.ll_like);
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts flag and id to
     * set_like_name.php; whichever callback runs dismisses the dialog. context must be an
     * Activity, because both listeners cast it. position and versionViewHolder are used when the
     * reply arrives, to update that item and that row.
     */
    public void set_like(final int flag, final int id, final int position, final VersionViewHolder versionViewHolder) {
        final ProgressDialog loading = ProgressDialog.show(context, null, context.getString(R.string.please_wait), false, false);
        likeCallback = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject responses = new JSONObject(result);
                    // Local state changes only when the reply's "response" field is true. A
                    // missing or non-boolean field throws JSONException, which is printed and
                    // leaves the item unchanged.
                    if (responses.getBoolean("response")) {
                        ProductNames name = items.get(position);
                        // The toggle follows the item's current lk, not the flag that was sent. A
                        // liked item is unliked, its count drops by one and its row with that
                        // ID_NAME is deleted. Otherwise it is liked, its count rises by one and a
                        // row holding the name's fields is inserted.
                        if (items.get(position).lk) {
                            name.lk = false;
                            name.count_like--;
                            items.set(position, name);
                            String where = "ID_NAME=" + name.id;
                            database.delete("BABY_NAMES", where, null);
                        } else {
                            items.get(position).lk = true;
                            name.count_like++;
                            items.set(position, name);
                            ContentValues values = new ContentValues();
                            values.put("NAME", name.name);
                            values.put("DESCR", name.descr);
                            values.put("KAT", name.cat);
                            values.put("GENDER", name.gender);
                            values.put("ID_NAME", name.id);
                            values.put("LINK", name.link);

                            database.insert("BABY_NAMES", null, values);
                        }

                        // These lines end with the same rule as binding: the count shows only when
                        // it is above zero, so an unlike from 1 to 0 leaves the text blank.
                        versionViewHolder.text_like.setText(items.get(position).count_like+"");
                        versionViewHolder.text_like.setText("");
                        if (items.get(position).count_like > 0)
                            versionViewHolder.text_like.setText(""+items.get(position).count_like);
                        if (items.get(position).lk) {
                            versionViewHolder.like.setImageResource(R.drawable.ic_favorite_white_24dp);
                            versionViewHolder.like.setColorFilter(fetchAccentColor());
                            versionViewHolder.text_like.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                        } else {
                            versionViewHolder.like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                            versionViewHolder.like.setColorFilter(ContextCompat.getColor(context, R.color.ef_black_alpha_50));
                            versionViewHolder.text_like.setTextColor(ContextCompat.getColor(context, R.color.ef_black_alpha_50));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        likeErrorCallback = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError e) {
                // Dismisses the dialog and shows the error's message; any exception thrown here,
                // such as from a null message, is caught and dropped.
                try{
                    loading.dismiss();
                    Toast.makeText(context, e.getMessage().toString(), Toast.LENGTH_LONG).show();
                }catch (Exception r){}
            }};

        StringRequest likeRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_like_name.php",
                new Utils.SListener2((Activity) context, likeCallback),
                new Utils.SListenerError((Activity) context,likeErrorCallback)){
            @Override
                public Map<String, String> getParams() {
                    // Sent as form fields; both ints are turned into text, for example flag "1"
                    // and id "42".
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("flag", flag+"");
                    params.put("id", id+"");

                    return params;
                }
            };
        // One request queue, made at the first like tap, serves every later tap.
        if (queue == null) queue = Volley.newRequestQueue(context);
        queue.add(likeRequest);
    }

}
