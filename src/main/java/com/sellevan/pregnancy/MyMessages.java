/*
 * Shows a paged list of forum comments tied to one user: either that user's own comments or the
 * answers they received, fetched as JSON arrays through Volley. onCreateView picks the user id,
 * builds the category dialog, the RecyclerView and a scroll listener, then calls load() for the
 * first page. load() builds a URL from id_user, last_date and lang, parses each returned object
 * into a RecForumComment appended to the shared comms list, and moves last_date to the last parsed
 * item's date. MessAdapter renders that same comms list, using the current cat to choose the row
 * layout. The loading flag and last_date are shared state between the scroll listener, the
 * category dialog and the request callbacks.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessages extends Fragment {
	public static final int HIDE_THRESHOLD = 10;
	public Bundle b;
	public UserProfile activity;
	public LinearLayoutManager mManager;
	public RecyclerView mRecycler;

	public SharedPreferences sp;
	public RequestQueue mRequestQueue;
	public VolleyCallback voll;
	public VolleyCallbackError voll2;
	public MessAdapter mAdapter;
	public Gson gson;
	public Type type;
	public boolean loading = true;
	/**
	 * lang is sent as the lang query parameter: 2 when the default locale language is "ru", 1
	 * otherwise.
	 */
	public int pastVisiblesItems, visibleItemCount, totalItemCount, lang = 1;
	public int id_user = 0;
	public ProgressBar spinner;

	public ArrayList<RecForumComment> comms = new ArrayList<>();
	public View root;
	// дата для догрузки
	public long last_date = 0;
	/**
	 * Index into the selector's arr_cat: 0 requests the user's comments and 1 requests answers. It
	 * also picks which JSON fields load() parses and how MessAdapter renders avatars and
	 * recipients.
	 */
	public int cat = 0;
	public LinearLayout card, conn;
	public boolean flag = true;
	public String[] titles;
	/**
	 * Built from Constants.letter so that indexOf can turn an item's "letter" string into a
	 * position.
	 */
	public ArrayList<String> list_letter;
	public int scrolledDistance = 0;
	public boolean controlsVisible = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			// Any Activity host is cast to UserProfile, so a host of another type throws
			// ClassCastException here. activity then supplies preferences, the request queue,
			// dialogs and to_message navigation.
			this.activity = (UserProfile) context;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRecycler.setAdapter(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout.
		root = inflater.inflate(R.layout.my_messages, container, false);
		sp = PreferenceManager.getDefaultSharedPreferences(activity);
		mRequestQueue = Volley.newRequestQueue(activity);
		b = activity.getIntent().getExtras();
		card = (LinearLayout) root.findViewById(R.id.scroll);

		// Opened with extras, the screen shows the user id passed in and hides the category
		// selector on another user's profile. Without extras it shows the signed-in user from
		// preferences.
		if (b != null) {
			id_user = b.getInt("id", 0);
			flag = b.getBoolean("flag");
			if (!flag) card.setVisibility(View.GONE);
		} else {
			id_user = sp.getInt("user_id", 0);
			flag = true;
		}

		String language = Locale.getDefault().getLanguage();
		if (language.equals("ru"))
			lang = 2;
		else
			lang = 1;

		// Copied into an ArrayList so load() can use indexOf on it.
		list_letter = new ArrayList<>(Arrays.asList(Constants.letter));
		titles = getResources().getStringArray(R.array.cat_forum);
		gson = new Gson();
		type = new TypeToken<ItemCat>() {
		}.getType();

		spinner = (ProgressBar) root.findViewById(R.id.progressBar1);
		spinner.setVisibility(View.VISIBLE);

		conn = (LinearLayout) root.findViewById(R.id.conn);

		LinearLayout ll = (LinearLayout) root.findViewById(R.id.ll);
		// Tints the selector background by multiplying its colours with grey 400.
		ll.getBackground().setColorFilter(
				ContextCompat.getColor(activity, R.color.md_grey_400),
				PorterDuff.Mode.MULTIPLY);

		// The order of arr_cat defines the cat values: position 0 is my messages and position 1 is
		// answers.
		final String[] arr_cat = new String[] { getString(R.string.my_messages),
				getString(R.string.answers) };

		((TextView) root.findViewById(R.id.t_ll)).setText(arr_cat[0]);

		((LinearLayout) root.findViewById(R.id.ll))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setItems(arr_cat,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										((TextView) root.findViewById(R.id.t_ll))
												.setText(arr_cat[item]);
										// Switching category resets paging: clearing comms and
										// zeroing last_date makes load() fetch the first page of
										// the new category. The later notifyDataSetChanged empties
										// the visible list before the response arrives.
										cat = item;
										comms.clear();
										last_date = 0;
										load();
										mAdapter.notifyDataSetChanged();
									}
								});
						builder.create().show();
					}

				});

		// load RecyclerView
		mRecycler = (RecyclerView) root.findViewById(R.id.messages_list);
		mRecycler.setHasFixedSize(true);

		mManager = new WrapContentLinearLayoutManager(activity,
				LinearLayoutManager.VERTICAL, false);
		mRecycler.setLayoutManager(mManager);
		// The adapter gets the same list object as comms, so load() only has to append and then
		// notify.
		mAdapter = new MessAdapter(comms);
		mRecycler.addItemDecoration(new Divider(activity));
		mRecycler.setAdapter(mAdapter);

		// First request, sent with last_date 0.
		load();

		mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolls can trigger a next page.
				if (dy > 0) {
					visibleItemCount = mManager.getChildCount();
					totalItemCount = mManager.getItemCount();
					pastVisiblesItems = mManager.findFirstVisibleItemPosition();

					// Paging gate: loading is cleared before a next-page request and set back
					// after a non-empty page arrives or the request fails, so repeated scroll
					// events cannot queue duplicate requests.
					if (loading) {
						// The end counts as reached when the visible rows reach the last position.
						// For example, 10 visible rows starting at position 40 with 50 items total
						// gives 40 + 10 >= 50.
						if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
							// A next page is requested only once at least 50 items are loaded. A
							// first response of, say, 30 items never triggers paging.
							if (comms.size() > 49) {
								loading = false;
								load();
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
			}
		});

		return root;
	}

	/**
	 * Shows the spinner and queues an asynchronous request; all list updates happen later in voll
	 * or voll2.
	 */
	public void load() {

		spinner.setVisibility(View.VISIBLE);
		// The d parameter is the paging cursor: 0 for the first page, and after that the dat value
		// of the last item in the previous response.
		String urlJsonObj = Constants.site + "/get_my_comments.php?id_user="
				+ id_user + "&d=" + last_date + "&lang=" + lang;

		final String urlAnswer = Constants.site + "/get_my_answer.php?id_user="
				+ id_user + "&d=" + last_date + "&lang=" + lang;

		// cat 1 switches to the answers endpoint; every other value keeps the comments endpoint.
		if (cat == 1)
			urlJsonObj = urlAnswer;

		final String url = urlJsonObj;
		voll = new VolleyCallback() {
			@Override
			public void onSuccess(JSONArray response) {
				try {

					// Any parsed response hides the connection-error panel shown by voll2.
					conn.setVisibility(View.GONE);

					if (response.length() > 0) {
						for (int i = 0; i < response.length(); i++) {
							JSONObject JSONitem = response.getJSONObject(i);
							String nick = "";
							String name_recip = "";

							// The displayed name comes from "title" for my messages and from
							// "name" for answers.
							if (cat == 0) {

								if (!JSONitem.isNull("title"))
									nick = JSONitem.getString("title");

							} else {
								if (!JSONitem.isNull("name"))
									nick = JSONitem.getString("name");
							}

							if (!JSONitem.isNull("del")) {
								JSONitem.getInt("del");
							}

							String body = "";
							if (!JSONitem.isNull("comment"))
								body = JSONitem.getString("comment");

							String img = "";
							if (!JSONitem.isNull("link_img"))
								img = JSONitem.getString("link_img");

							if (!JSONitem.isNull("recipient"))
								name_recip = JSONitem.getString("recipient");

							int id = 0;
							if (!JSONitem.isNull("id"))
								id = JSONitem.getInt("id");

							int id_recip = 0;
							if (!JSONitem.isNull("id_recipient"))
								id_recip = JSONitem.getInt("id_recipient");

							int id_post = 0;
							if (!JSONitem.isNull("id_post"))
								id_post = JSONitem.getInt("id_post");

							int id_author = 0;
							if (!JSONitem.isNull("id_author"))
								id_author = JSONitem.getInt("id_author");

							long date = 0;
							if (!JSONitem.isNull("dat"))
								date = JSONitem.getLong("dat");

							String baby = "";
							if (!JSONitem.isNull("baby_info"))
								baby = JSONitem.getString("baby_info");

							String ava = "";
							String city = "";

							// For my messages, city holds the forum category title from titles
							// indexed by "vid". For answers, it holds the location.
							if (cat == 0) {
								if (!JSONitem.isNull("vid")) {
									city = titles[JSONitem.getInt("vid")];
								}
							} else {
								// The location is set only when both fields are present and
								// non-empty. For example, country "A" and city "B" give "A, B".
								if (!JSONitem.isNull("city")
										&& !JSONitem.isNull("country")
										&& !JSONitem.getString("country")
												.equals("")
										&& !JSONitem.getString("city").equals(
												"")) {

									city = JSONitem.getString("country") + ", "
											+ JSONitem.getString("city");
								}

								if (!JSONitem.isNull("avatar_link"))
									ava = JSONitem.getString("avatar_link");

							}

							int like_size = 0;
							int thank_size = 0;
							// like_data and thank_data are JSON arrays carried as strings, and
							// only their lengths are kept. For example, "[3,7]" gives 2, and an
							// empty string gives 0.
							if (!JSONitem.isNull("like_data")) {
								String like_data = JSONitem
										.getString("like_data");
								if (!like_data.equals(""))
									like_size = new JSONArray(like_data)
											.length();
							}

							if (!JSONitem.isNull("thank_data")) {
								String thank_data = JSONitem
										.getString("thank_data");
								if (!thank_data.equals(""))
									thank_size = new JSONArray(thank_data)
											.length();
							}

							int letter = 0;
							if (!JSONitem.isNull("letter")) {
								// An unknown letter makes indexOf return -1, which falls back to
								// 0.
								letter = list_letter.indexOf(JSONitem.getString("letter"));
								if (letter<0) letter = 0;
							}

							// After the loop, last_date holds the dat of the final item in the
							// response, which becomes the cursor for the next page.
							last_date = date;
							comms.add(new RecForumComment("", id, id_author, nick,
									body, ava, like_size, thank_size,
									date, false, false, id_recip, name_recip, img, 0,
									baby, city, id_post, 0, letter));

						}

						// A non-empty page re-arms the scroll gate so the next page can be
						// requested.
						loading = true;
						mAdapter.notifyItemRangeInserted(0, comms.size());
						mAdapter.notifyDataSetChanged();
						spinner.setVisibility(View.GONE);
					} else {
						spinner.setVisibility(View.GONE);
						((TextView) root.findViewById(R.id.no_mess))
								.setVisibility(View.VISIBLE);
					}

					// This overrides the empty-page branch above. If 50 items are already loaded
					// and a later page comes back empty, no_mess is first shown and then hidden
					// here, because comms is not empty.
					if (comms.size() == 0) {
						((TextView) root.findViewById(R.id.no_mess))
								.setVisibility(View.VISIBLE);
					} else
						((TextView) root.findViewById(R.id.no_mess))
								.setVisibility(View.GONE);

				} catch (JSONException e) {
					// If a malformed item throws, items added before it stay in comms. The notify
					// and spinner-hiding steps after the loop are skipped.
					e.printStackTrace();
				}

			}

			@Override
			public void onFailed(String message) {
			}

		};

		voll2 = new VolleyCallbackError() {

			@Override
			public void onSuccess(VolleyError error) {
				// On a network error the gate is re-armed with last_date unchanged, so a later
				// scroll retries the same page. The list message is swapped for the connection
				// panel.
				loading = true;
				spinner.setVisibility(View.GONE);
				((TextView) root.findViewById(R.id.no_mess))
				.setVisibility(View.GONE);
				conn.setVisibility(View.VISIBLE);
			}
		};

		// Responses and errors are routed through Utils.SListener and Utils.SListenerError, which
		// wrap voll and voll2.
		JsonArrayRequest myReq = new JsonArrayRequest(url,
				new Utils.SListener(activity, voll), new Utils.SListenerError(
						activity, voll2));
		mRequestQueue.add(myReq);
	}

	/**
	 * Renders rows from the list it is given, reading the enclosing fragment's cat and activity
	 * for layout choices and clicks.
	 */
	public class MessAdapter extends
			RecyclerView.Adapter<MessForumViewHolder> {
		/**
		 * Replaced in the constructor by the fragment's list, so both names refer to one list.
		 */
		public ArrayList<RecForumComment> comms = new ArrayList<RecForumComment>();

		public MessAdapter(ArrayList<RecForumComment> comms) {
			this.comms = comms;
		}

		@Override
		public int getItemCount() {
			return comms.size();
		}

		// Called by RecyclerView to display the data at the specified position.
		// This method should update the contents of the itemView to reflect the
		// item at the given position.
		@Override
		public void onBindViewHolder(final MessForumViewHolder holder, final int position) {

			// Stored bodies are HTML-escaped, so they are unescaped first and then rendered with
			// Html.fromHtml.
			if (comms.get(position).body.length() > 0) {
				holder.body.setVisibility(View.VISIBLE);

				String str_body = StringEscapeUtils
						.unescapeHtml4(comms.get(position).body);

				// Only in my messages, and only when the comment has a recipient, the body is
				// prefixed with a coloured "@recipient, " mention.
				if (comms.get(position).id_recipient != 0 && cat == 0) {
					str_body = "<font color='#00BF9A'>" + "@"
							+ comms.get(position).name_recipient
							+ "</font>, " + str_body;
				}

				holder.body.setText(Html.fromHtml(str_body));
			} else {
				holder.body.setVisibility(View.GONE);
			}

			try {

				// My messages rows hide the avatar and letter. Answer rows show either the
				// author's avatar or a coloured placeholder.
				if (cat == 0) {
					holder.ava.setVisibility(View.GONE);
					holder.letter.setVisibility(View.GONE);
				} else {
					try {
						Uri imageUri = null;
						// A blank avatar link falls back to a res: URI for Constants.colors at the
						// item's pos, with the name's first character drawn over it. An empty name
						// makes substring throw; the inner catch swallows it and the avatar is
						// still made visible.
						if (comms.get(position).ava.trim().equals("")) {
							imageUri = new Uri.Builder()
									.scheme("res")
									.path(String.valueOf(Constants.colors[comms
											.get(position).pos])).build();
							holder.letter.setText(comms.get(position).name
									.substring(0, 1));
							holder.letter.setVisibility(View.VISIBLE);

						} else {
							imageUri = Uri.parse(comms.get(position).ava);
							holder.letter.setVisibility(View.GONE);
						}
						holder.ava.setImageURI(imageUri);

					} catch (Exception e) {

					}
					holder.ava.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {

			}

			holder.name.setText(comms.get(position).name);

			// Изображение
			if (!comms.get(position).img.equals("")) {
				holder.image.setVisibility(View.VISIBLE);
				// Image paths are relative to Constants.site.
				Uri imageUri = Uri.parse(Constants.site + "/"
						+ comms.get(position).img);
				holder.image.setImageURI(imageUri);
			} else {
				holder.image.setVisibility(View.GONE);
			}

			// The listener is attached even to hidden images. A click opens ShowImage with vid 3,
			// the image path in arr, and pos 0.
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(activity, ShowImage.class);
					bundle.putInt("vid", 3);
					bundle.putString("arr", comms.get(position).img);
					bundle.putInt("pos", 0);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			holder.text_like.setText(comms.get(position).likeCount + " "
					+ getString(R.string.text_like));

			if (comms.get(position).city.length() > 0) {
				holder.city.setVisibility(View.VISIBLE);
				holder.city.setText(comms.get(position).city);
			} else {
				holder.city.setVisibility(View.GONE);
			}

			// The like and thank flags choose between filled and outline icons and their tint.
			if (comms.get(position).like) {
				holder.like.setImageResource(R.drawable.ic_favorite_white_24dp);
				holder.like.setColorFilter(ContextCompat.getColor(activity, R.color.md_red_400));
			} else {
				holder.like
						.setImageResource(R.drawable.ic_favorite_border_white_24dp);
				holder.like.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color));
			}

			if (comms.get(position).thank) {
				holder.thank.setImageResource(R.drawable.ic_star_white_24dp);
				holder.thank.setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400));
			} else {
				holder.thank
						.setImageResource(R.drawable.ic_star_border_white_24dp);
				holder.thank.setColorFilter(ContextCompat.getColor(activity, R.color.icon_color));
			}

			// timestamp is in seconds, so it is scaled to milliseconds; for example, 1700000000
			// becomes 1700000000000. Both calendars hold the same instant, so the reference time
			// equals timestamp * 1000.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(comms.get(position).timestamp * 1000L);

			Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
			localCal.setTime(cal.getTime());

			holder.v.setReferenceTime(localCal.getTimeInMillis());

			// Both the whole row and the body text open the related post through
			// activity.to_message with id_post.
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					activity.to_message(comms.get(position).id_post);
				}
			});

			holder.body.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					activity.to_message(comms.get(position).id_post);
				}
			});

			// Makes links inside the rendered HTML body respond to taps.
			holder.body.setMovementMethod(LinkMovementMethod.getInstance());

		}

		// Create new views (invoked by the layout manager)
		@Override
		public MessForumViewHolder onCreateViewHolder(ViewGroup viewGroup,
				int i) {

			// Inflated with attachToRoot false because the RecyclerView attaches the row itself.
			View v = LayoutInflater.from(activity).inflate(R.layout.item_my_forum_comment,
					viewGroup, false);
			return new MessForumViewHolder(v);
		}

	}


}
