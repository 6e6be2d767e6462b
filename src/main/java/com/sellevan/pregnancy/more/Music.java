/*
 * Shows categories of remote audio tracks, lets the user mark favourites that are kept in the
 * LIKE_MUSIC SQLite table, and controls playback through a bound NotificationService whose
 * MediaPlayer it reads directly. get_audio fills the row lists for the chosen category from
 * string-array resources. Tapping a row saves the selection in the default SharedPreferences under
 * "song", "title_song" and "subtitle_song" and then sends an action intent to the service. The
 * adapter and refresh read those keys back to mark the current row and update the mini player. The
 * service binding is made in onStart and dropped in onStop. onServiceConnected calls refresh so
 * the controls match what the service is already playing, and while it plays the seek bar and time
 * labels update once a second through the Handler.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.services.NotificationService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that holds all list, playback-control and favourites state; most fields are public and
 * are reached directly from the listeners below.
 */
public class Music extends AppCompatActivity {
    /**
     * Pixel height of the theme's actionBarSize; set only when leaving favourites mode and used as
     * the list's top padding.
     */
    public int actionBarHeight;
    public RecyclerView recyclerView;
    public MusicAdapter adapter;
    public SeekBar seekBarProgress;
    public TextView name_kat,track,time,total;
    public Music activity;
    /**
     * Track length in ms, copied from the service's MediaPlayer.getDuration(); it is the divisor
     * for seek-bar progress and the base for the total-time label.
     */
    public int mediaFileLengthInMilliseconds;
    public MediaPlayer mediaPlayer;
    /**
     * Set only in onServiceConnected, so it stays null until the binding started in onStart
     * completes; the button listeners dereference it without a check.
     */
    public NotificationService player;
    /**
     * title, subtitle and like, together with songsList, are parallel lists: index i in each
     * describes the same row, and the adapter reads all of them with one position, so they must
     * always be the same length.
     */
    public List<String> title=new ArrayList<>();
    public List<String> subtitle=new ArrayList<>();
    public List<Boolean> like=new ArrayList<>();
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity; the
     * main thread runs the once-a-second seek-bar refresh.
     */
    public final Handler handler = new Handler();
    public ImageButton play, prev, next, shuffle, repeat;
    public ProgressBar progressBar;
    public boolean isRepeat = false;
    public boolean isShuffle = false;
    /**
     * Written only by refresh, from the saved "song" preference.
     */
    public int currentSongIndex = -1;
    /**
     * Index of the current category into list; set by get_audio and replaced by the service's
     * value in refresh.
     */
    public int kat = 0;
    public SharedPreferences sPref;
    public SQLiteDatabase db;
    /**
     * Titles of favourited tracks as loaded by reload(); get_audio matches category titles against
     * it to set the like flags.
     */
    public List<String> likes=new ArrayList<>();
    public CardView card;
    public ArrayList<String> songsList = new ArrayList<>();
    /**
     * link_music holds the URLs of the loaded category, which click_play indexes by the saved
     * "song" position; list holds the category names from R.array.music_title.
     */
    public String[] link_music, list, link_piano;
    public Intent playerIntent;
    /**
     * Guards unbindService in onStop and onDestroy, because unbinding a connection that is not
     * bound throws.
     */
    public boolean serviceBound = false;
    /**
     * Receives the service instance once bindService succeeds and registers this activity as its
     * callback target.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder to reach the service object itself,
            // which works because both run in the same process.
            NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
            // Registers for callbacks before refresh() so the UI syncs against a service that
            // already knows about this activity.
            player.setCallbacks(Music.this);
            Log.e("eee", "Service Bound");
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("eee", "Service disconnect");
            // The service reference is kept, but its callbacks are cleared so it stops calling
            // into this activity after the connection is lost.
            if (player != null) {
                player.setCallbacks(null);
            }
            serviceBound = false;
        }
    };
    /**
     * 0 while a category list is shown, 1 while the favourites list is shown; flipped by the
     * bookmark menu item.
     */
    public int fav=0;
    public Toolbar toolbar;
    public Menu menu;
    /**
     * scrolledDistance accumulates vertical scroll in pixels and is compared with HIDE_THRESHOLD
     * to slide the category selector in or out; controlsVisible tracks which state it is in.
     */
    public final int HIDE_THRESHOLD = 10;
    public int scrolledDistance = 0;
    public boolean controlsVisible = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.music));

        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        activity=this;

        // One writable database is held for the activity's lifetime and is used by like(),
        // reload() and the favourites view.
        db = new DB(this).getWritableDatabase();

        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Used only for bindService in onStart; playback commands go through separate intents with
        // their own actions.
        playerIntent = new Intent(activity, NotificationService.class);
        playerIntent.setAction("com.com.babyjoy.action.start");

        // Loads the favourite titles before get_audio runs at the end of onCreate, so the like
        // flags are correct from the first bind.
        reload();

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        seekBarProgress = (SeekBar) findViewById(R.id.progressBar);
        // The tinting sits in a try block so a missing progress or thumb drawable cannot abort
        // onCreate.
        try {
            seekBarProgress.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            seekBarProgress.getThumb().setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        } catch (Exception ex) {

        }


        seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; programmatic setProgress calls from
                // primarySeekBarProgressUpdater report fromUser false and so never loop back into
                // a seek.
                if (player != null && fromUser) {
                    try {
                        if (player.mediaPlayer.isPlaying()) {
                            // Percent is mapped back to ms, e.g. a 245000 ms track gives 2450 per
                            // step, and progress 40 seeks to 98000 ms; the integer division drops
                            // the remainder before multiplying.
                            int playPositionInMilliseconds = (mediaFileLengthInMilliseconds / 100) * progress;
                            player.mediaPlayer.seekTo(playPositionInMilliseconds);
                        }
                    } catch (Exception ex) {

                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        card = (CardView) findViewById(R.id.card);

        track = (TextView) findViewById(R.id.status_bar_track_name);
        name_kat = (TextView) findViewById(R.id.status_bar_artist_name);
        play = (ImageButton) findViewById(R.id.status_bar_play);
        prev = (ImageButton) findViewById(R.id.status_bar_prev);
        next = (ImageButton) findViewById(R.id.status_bar_next);
        shuffle = (ImageButton) findViewById(R.id.shuffle);
        repeat = (ImageButton) findViewById(R.id.repeat);

        time = (TextView) findViewById(R.id.time);
        total = (TextView) findViewById(R.id.total);

        // Marks the change as user-initiated on the service, then asks it to advance; on API 26+
        // the service must be started with startForegroundService.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.isClick=true;
                Intent intent = new Intent(activity, NotificationService.class);
                intent.setAction("com.babyjoy.action.next");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
                // Rebinding the rows re-evaluates the current-track marker from the saved
                // preferences.
                adapter.notifyDataSetChanged();

            }
        });
        // Sends the previous-track action the same way as next, but does not set isClick on the
        // service.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NotificationService.class);
                intent.setAction("com.babyjoy.action.prev");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }

                adapter.notifyDataSetChanged();
            }
        });

        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles shuffle on both the activity and the service; turning it on also clears
                // the repeat flag locally and on the service, and greys the repeat icon.
                if (isShuffle) {
                    isShuffle = false;
                    player.isShuffle=false;
                    Toast.makeText(activity, "Shuffle is OFF",
                            Toast.LENGTH_SHORT).show();
                    shuffle.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                } else {
                    isShuffle = true;
                    player.isShuffle=true;
                    Toast.makeText(activity, "Shuffle is ON",
                            Toast.LENGTH_SHORT).show();
                    isRepeat = false;
                    player.isRepeat=false;
                    shuffle.setColorFilter(fetchAccentColor());

                    repeat.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                }
            }
        });

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeat and shuffle are kept exclusive: turning repeat on clears shuffle both
                // locally and on the service, and greys the shuffle icon.
                if (isRepeat) {
                    isRepeat = false;
                    player.isRepeat=false;
                    Toast.makeText(activity, "Repeat is OFF",
                            Toast.LENGTH_SHORT).show();
                    repeat.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                } else {
                    isRepeat = true;
                    player.isRepeat=true;
                    Toast.makeText(activity, "Repeat is ON",
                            Toast.LENGTH_SHORT).show();
                    isShuffle = false;
                    player.isShuffle=false;
                    repeat.setColorFilter(fetchAccentColor());

                    shuffle.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                }
            }
        });

        // Play/pause is handled entirely by the service through its play action; this listener
        // does not change the button icon itself.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, NotificationService.class);
                intent.setAction("com.babyjoy.action.play");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }

            }
        });


        // The header shows the first category name until get_audio at the end of onCreate replaces
        // it with the saved category.
        list =activity.getResources().getStringArray(R.array.music_title);
        ((TextView) findViewById(R.id.t_ll)).setText(list[0]);
        findViewById(R.id.ll).getBackground()
                .setColorFilter(ContextCompat.getColor(activity, R.color.light_grey), PorterDuff.Mode.MULTIPLY);


        findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Lists the category names; the chosen index goes to get_audio, which loads tracks
                // only for indexes 0 to 3.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        get_audio(which);
                    }
                });
                builder.create().show();
            }
        });


        recyclerView = (RecyclerView) findViewById(R.id.List);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        // Row height does not depend on content, so the RecyclerView can skip re-measuring itself
        // on data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(activity));
        adapter = new MusicAdapter();
        recyclerView.setAdapter(adapter);

        // Category selector card that slides up out of view while the list scrolls down and
        // returns on scroll up or at the top.
        final CardView selector = (CardView) findViewById(R.id.scroll);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                // When the first row is visible the selector is always shown, whatever distance
                // has been accumulated.
                int firstPosition = llm.findFirstVisibleItemPosition();
                if (firstPosition == 0) {
                    if (!controlsVisible) {
                        selector.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                    }
                } else {
                    // Hides once more than 10 px of downward scroll has built up while shown, e.g.
                    // drags of 6 then 7 px reach 13 and hide it; the counter is then reset so the
                    // next change starts from zero.
                    if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                        selector.animate().translationY(-selector.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                        controlsVisible = false;
                        scrolledDistance = 0;
                    } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                        selector.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                        controlsVisible = true;
                        scrolledDistance = 0;
                    }
                }

                // && binds tighter than ||, so distance only accumulates in the direction that
                // could change state: down while shown, up while hidden.
                if (controlsVisible && dy > 0 || (!controlsVisible && dy < 0)) {
                    scrolledDistance += dy;
                }


            }
        });

        // player is still null here because the binding only begins in onStart, so on a fresh
        // activity this call does nothing and the real sync happens in onServiceConnected.
        refresh();

        // Restores the category last chosen, saved under the "music" key by get_audio.
        get_audio(sPref.getInt("music",0));
    }

    /**
     * Reads colorAccent from the theme through a TypedArray, falling back to 0 if the attribute
     * does not resolve; the array must be recycled after reading.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();

        TypedArray a = activity.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    /**
     * Saves the position with its title and subtitle, starts the service with the start-foreground
     * action, then starts or toggles playback locally through click_play.
     */
    private void playSong(int position){
        sPref.edit().putInt("song",position).commit();
        sPref.edit().putString("title_song",title.get(position)).commit();
        sPref.edit().putString("subtitle_song",subtitle.get(position)).commit();

        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("com.babyjoy.action.startforeground");
        startService(intent);

        click_play();
        reload_text(title.get(position), subtitle.get(position));
    }


    /**
     * Rebuilds the parallel row lists for category p and persists p; each branch loads a URL array
     * and a title array that are paired by index, so both resources must list tracks in the same
     * order.
     */
    public void get_audio(int p){

        // commit() writes synchronously, so the choice is saved before the lists change, even for
        // an index with no branch below.
        sPref.edit().putInt("music",p).commit();

        ((TextView) findViewById(R.id.t_ll)).setText(list[p]);

        title.clear();
        subtitle.clear();
        like.clear();
        songsList.clear();
        kat=p;
        // The category index is not the resource number: 0 loads music_5, 1 music_6, 2 music_1 and
        // 3 music_2.
        if (p==0) {
            link_music= getResources().getStringArray(R.array.music_5_url);
            for (int i=0; i<link_music.length;i++){
                songsList.add(link_music[i]);
            }
            String[] s = getResources().getStringArray(R.array.music_5);
            for (int i=0; i<s.length; i++){
                title.add(s[i]);
                subtitle.add(list[0]);
                boolean r=false;
                // Linear search over all favourite titles; the loop does not stop at a match, and
                // any equal title marks the row as liked.
                for (int q=0; q<likes.size(); q++){
                    if (s[i].equals(likes.get(q))){
                        r=true;
                    }
                }
                like.add(r);

            }
        }else if (p==1) {
            link_music= getResources().getStringArray(R.array.music_6_url);
            for (int i=0; i<link_music.length;i++){
                songsList.add(link_music[i]);
            }
            String[] s = getResources().getStringArray(R.array.music_6);
            for (int i=0; i<s.length; i++){
                title.add(s[i]);
                subtitle.add(list[1]);
                boolean r=false;
                for (int q=0; q<likes.size(); q++){
                    if (s[i].equals(likes.get(q))){
                        r=true;
                    }
                }
                like.add(r);

            }
        }else if (p==2) {
            link_music= getResources().getStringArray(R.array.music_1_url);
            for (int i=0; i<link_music.length;i++){
                songsList.add(link_music[i]);
            }
            String[] s = getResources().getStringArray(R.array.music_1);
            for (int i=0; i<s.length; i++){
                title.add(s[i]);
                subtitle.add(list[2]);
                boolean r=false;
                for (int q=0; q<likes.size(); q++){
                    if (s[i].equals(likes.get(q))){
                        r=true;
                    }
                }
                like.add(r);

            }
        }else if (p==3) {
            link_music= getResources().getStringArray(R.array.music_2_url);
            for (int i=0; i<link_music.length;i++){
                songsList.add(link_music[i]);
            }
            String[] s = getResources().getStringArray(R.array.music_2);
            for (int i=0; i<s.length; i++){
                title.add(s[i]);
                subtitle.add(list[3]);
                boolean r=false;
                for (int q=0; q<likes.size(); q++){
                    if (s[i].equals(likes.get(q))){
                        r=true;
                    }
                }
                like.add(r);
            }
        }


        // Any other p leaves all lists empty, so the adapter shows no rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * A network that is still connecting counts as online; with no active network
     * getActiveNetworkInfo returns null and this returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }



    /**
     * When online, points the service's MediaPlayer at the URL of the saved "song" index and
     * prepares it asynchronously; offline it only shows a toast. In both cases it then toggles the
     * player between start and pause.
     */
    public void click_play(){
        if (isOnline()) {
            try {
                player.mediaPlayer.setDataSource(link_music[sPref.getInt("song",0)]);
                player.mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaFileLengthInMilliseconds = player.mediaPlayer.getDuration();
        }else{
            Toast.makeText(activity, getString(R.string.no_conn),
                    Toast.LENGTH_LONG).show();
        }
        // Not playing means start and show the pause icon; playing means pause and show the play
        // icon.
        if (!player.mediaPlayer.isPlaying()) {
            player.mediaPlayer.start();
            play.setImageResource(R.drawable.ic_pause_white_24dp);
        } else {
            player.mediaPlayer.pause();
            play.setImageResource(R.drawable.ic_play_arrow_white_24dp);

        }
        // Starts the once-a-second progress chain and reveals the mini-player card.
        primarySeekBarProgressUpdater();
        card.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the parallel lists to rows; the outer activity's fields are the data source, so every
     * list change must be followed by notifyDataSetChanged.
     */
    public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.VersionViewHolder> {

        /**
         * Same theme lookup as the activity's helper, resolved against the outer activity.
         */
        private int fetchAccentColor() {
            TypedValue typedValue = new TypedValue();

            TypedArray a = Music.this.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
            int color = a.getColor(0, 0);

            a.recycle();

            return color;
        }

        @Override
        public int getItemCount() {
            // title drives the row count; the other lists are read at the same positions and must
            // be at least as long.
            return title.size();
        }

        @Override
        public void onBindViewHolder(VersionViewHolder holder, final int position) {

            holder.title.setText(title.get(position));
            holder.subTitle.setText(subtitle.get(position));
            // The marker needs index, title and subtitle all to match, so the same position in
            // another category or in favourites is not marked.
            if (sPref.getInt("song",0)==position && sPref.getString("title_song","").equals(title.get(position)) && sPref.getString("subtitle_song","").equals(subtitle.get(position))) {
                holder.curr.setVisibility(View.VISIBLE);
            }else{
                holder.curr.setVisibility(View.GONE);
            }
            // position is captured per bind; notifyDataSetChanged rebinds every row and replaces
            // these listeners, so the captured value stays current.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is committed synchronously before the intent is sent, so the
                    // saved values are in place when the service handles the start-foreground
                    // action.
                    sPref.edit().putInt("song",position).commit();
                    sPref.edit().putString("title_song",title.get(position)).commit();
                    sPref.edit().putString("subtitle_song",subtitle.get(position)).commit();

                    Intent intent = new Intent(Music.this, NotificationService.class);
                    intent.setAction("com.babyjoy.action.startforeground");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }

                    reload_text(title.get(position), subtitle.get(position));
                    notifyDataSetChanged();

                }
            });

            // Skips styling when like is empty, e.g. while the lists are being refilled.
            if (like.size()>0) {
                if (like.get(position)) {
                    holder.like.setImageResource(R.drawable.ic_favorite_white_24dp);
                    holder.like.setColorFilter(fetchAccentColor());
                } else {
                    holder.like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                    holder.like.setColorFilter(ContextCompat.getColor(Music.this, R.color.icon_color3));
                }
            }
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored flag first, then persists it: 1 inserts the row into
                    // LIKE_MUSIC and 0 only deletes it.
                    like.set(position,!like.get(position));
                    like(like.get(position) ? 1 : 0,title.get(position),subtitle.get(position),songsList.get(position));
                }
            });

        }

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.music_item, viewGroup, false);
            return new MusicAdapter.VersionViewHolder(v);
        }

        /**
         * Caches the row's views once per inflated row so rebinding does not search the view tree
         * again.
         */
        class VersionViewHolder extends RecyclerView.ViewHolder {

            public TextView title, subTitle;
            public ImageView like, curr;
            public NativeExpressAdView ad;


            public VersionViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.listitem_name);
                subTitle = (TextView) v.findViewById(R.id.listitem_subname);
                like = (ImageView) v.findViewById(R.id.like);
                curr = (ImageView) v.findViewById(R.id.curr);
                ad = (NativeExpressAdView) v.findViewById(R.id.adView);
            }
        }

    }

    /**
     * liked is 1 to add and anything else to remove; existing rows with title songTitle are
     * always deleted first, so a track is never stored twice, and the LINK column takes link, the
     * row's URL.
     */
    public void like(int liked,String songTitle,String songSubtitle,String link){
        db.delete("LIKE_MUSIC", "TITLE=?", new String[]{songTitle});
        if (liked==1) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("TITLE", songTitle);
            initialValues.put("SUBTITLE", songSubtitle);
            initialValues.put("LINK", link);
            db.insert("LIKE_MUSIC", null, initialValues);
        }

        // Refreshes the likes cache and rebinds, so the list reflects the database immediately.
        reload();

        adapter.notifyDataSetChanged();
    }

    /**
     * Loads favourite titles from column 1 of LIKE_MUSIC, the same column the favourites view
     * reads as the title, walking from the last row back so the most recent rows come first.
     */
    public void reload(){
        likes.clear();
        Cursor cursor = db.query("LIKE_MUSIC", null ,  null, null, null, null, null);
        if (cursor.moveToLast()) {
            do {
                likes.add(cursor.getString(1));
            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio, menu);
        // Kept so onOptionsItemSelected can swap the bookmark icon later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the bookmark item is handled; returning false leaves other items, such as home, to
        // default handling.
        if (id != R.id.bookmark) {
            return false;
        }

        // The lists are always refilled from LIKE_MUSIC before the mode check; when leaving
        // favourites, get_audio(kat) then overwrites them with the category.
        title.clear();
        subtitle.clear();
        like.clear();
        songsList.clear();
        Cursor cursor = db.query("LIKE_MUSIC", null ,  null, null, null, null, null);
        if (cursor.moveToLast()) {
            do {
                // Columns 1, 2 and 3 are read as title, subtitle and link, matching the columns
                // like() inserts, and every row is marked as liked.
                title.add(cursor.getString(1));
                subtitle.add(cursor.getString(2));
                songsList.add(cursor.getString(3));
                like.add(true);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        adapter.notifyDataSetChanged();
        // Entering favourites: removes the top padding and hides the category selector, since the
        // list has no category, and shows the empty message when nothing is saved.
        if(fav==0){

            recyclerView.setPadding(0, 0, 0, 0);


            fav=1;
            MenuItem bookmark = menu.findItem(R.id.bookmark);
            Drawable bookmarkDrawable = getResources().getDrawable(R.drawable.ic_bookmark_white_24dp);
            bookmarkDrawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
            bookmark.setIcon(bookmarkDrawable);

            findViewById(R.id.scroll).setVisibility(View.GONE);

            if (songsList.size()==0){
                findViewById(R.id.no).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.no).setVisibility(View.GONE);
            }
        }

        else{
            findViewById(R.id.no).setVisibility(View.GONE);

            TypedValue tv = new TypedValue();
            // Resolves the theme's action bar size to pixels so the list's top padding clears the
            // overlaid selector; if it does not resolve, the previous value is reused.
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            recyclerView.setPadding(0, actionBarHeight, 0, 16);

            findViewById(R.id.scroll).setVisibility(View.VISIBLE);

            // Leaving favourites restores the outline icon and reloads the category that was
            // active before.
            fav=0;
            MenuItem bookmark = menu.findItem(R.id.bookmark);
            Drawable bookmarkDrawable = getResources().getDrawable(R.drawable.ic_bookmark_border_white_24dp);
            bookmarkDrawable.mutate().setColorFilter(ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN);
            bookmark.setIcon(bookmarkDrawable);

            get_audio(kat);

        }

        return true;
    }


    /**
     * Holds the activity weakly, so a pending delayed post does not keep a finished activity
     * alive; if it has been collected, the tick does nothing.
     */
    private static final class DoneRunnable implements Runnable {
        public final WeakReference<Music> mActivity;

        public DoneRunnable(Music activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final Music activity = mActivity.get();

            if (activity != null) {
                activity.primarySeekBarProgressUpdater();
            }
        }
    }
    /**
     * Computes progress as the played share in percent, e.g. 30000 ms of a 120000 ms track gives
     * 25, then re-posts itself after 1000 ms only while playing, so the chain stops on pause until
     * click_play or refresh restarts it.
     */
    public void primarySeekBarProgressUpdater() {
        if (player.mediaPlayer != null) {
            seekBarProgress.setProgress((int) (((float) player.mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This math construction give a percentage of "was playing"/"song length"
            // Splits seconds into hours, minutes and seconds, e.g. 3725 s gives 1 h, rem 125, so 2
            // min 5 s, shown as 01:02:05.
            long totalSec = ((player.mediaPlayer.getCurrentPosition()) / 1000);

            int hr = (int) (totalSec/3600);
            int rem = (int) (totalSec%3600);
            int mn = rem/60;
            int sec = rem%60;

            time.setText(String.format("%02d:%02d:%02d", hr, mn, sec));


            // The total label uses the same split on the stored duration.
            long totalTime = ((mediaFileLengthInMilliseconds) / 1000);

            int hT = (int) (totalTime/3600);
            int rT = (int) (totalTime%3600);
            int mT = rT/60;
            int sT = rT%60;

            total.setText(String.format("%02d:%02d:%02d", hT, mT, sT));
            if (player.mediaPlayer.isPlaying()) {
                handler.postDelayed(new DoneRunnable(this),1000);
            }
        }

    }

    /**
     * Syncs the UI with the bound service: category, labels, duration, play icon and
     * shuffle/repeat flags, then, unless favourites are shown, rebuilds the list with get_audio for
     * the service's category. It does nothing until the service and its MediaPlayer exist.
     */
    public void refresh(){
        if (player != null) {
            if (player.mediaPlayer != null) {
                kat = player.kat;
                ((TextView) findViewById(R.id.t_ll)).setText(list[kat]);
                card.setVisibility(View.VISIBLE);
                reload_text(sPref.getString("title_song", ""), sPref.getString("subtitle_song", ""));
                mediaFileLengthInMilliseconds = player.mediaPlayer.getDuration(); // gets the song length in milliseconds from URL
                primarySeekBarProgressUpdater();
                currentSongIndex = sPref.getInt("song", 0);
                if (player.mediaPlayer.isPlaying()) {
                    play.setImageResource(R.drawable.ic_pause_white_24dp);
                } else {
                    play.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                }


                // Repeat is read first and shuffle second, so if the service reports both, the
                // local state ends with shuffle on and repeat off.
                if (!player.isRepeat) {
                    isRepeat = false;
                    repeat.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                } else {
                    isRepeat = true;
                    isShuffle = false;
                    repeat.setColorFilter(fetchAccentColor());

                    shuffle.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                }

                if (!player.isShuffle) {
                    isShuffle = false;
                    shuffle.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                } else {
                    isShuffle = true;
                    isRepeat = false;
                    shuffle.setColorFilter(fetchAccentColor());

                    repeat.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color3));
                }

                if (fav==0) {
                    get_audio(kat);
                }
            }
        }
    }
    /**
     * Marks the next track change on the service as user-initiated; does nothing while unbound.
     */
    public void click(){
        if (player!=null){
            player.isClick=true;
        }
    }
    /**
     * Fills the mini-player labels; the second argument goes into name_kat.
     */
    public void reload_text(String track,String artist){
        this.track.setText(track);
        this.name_kat.setText(artist);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; the connection arrives later on
     * the main thread through serviceConnection.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs with the service after returning to the screen; refresh does nothing until the
        // connection exists.
        refresh();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unbinds only if bound and clears the flag, so onDestroy does not unbind the same connection
     * twice.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!serviceBound) {
            return;
        }
        unbindService(serviceConnection);
        serviceBound = false;
    }

    /**
     * Unregisters callbacks and unbinds if still bound. Only when nothing is playing does it send
     * the stop-foreground action, so running playback continues in the service after the screen
     * closes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player!=null) {
            player.setCallbacks(null); // unregister
        }
        if(serviceBound) {
            unbindService(serviceConnection);
        }
        if(player!=null) {
            if (player.mediaPlayer != null) {
                if (!player.mediaPlayer.isPlaying()) {
                    Intent stopIntent = new Intent(activity, NotificationService.class);
                    stopIntent.setAction("com.babyjoy.action.stopforeground");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(stopIntent);
                    } else {
                        activity.startService(stopIntent);
                    }
                }
            }
        }
    }


}
