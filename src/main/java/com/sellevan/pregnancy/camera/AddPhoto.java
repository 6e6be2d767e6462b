/*
 * Lets the user place week-numbered stickers over a photo loaded from a fixed temp.jpeg on
 * external storage, then saves the result as one JPEG per week. onCreate loads the photo through
 * Fresco, configures the StickerView and fills a five-column grid with the weekStickers drawables.
 * Tapping a cell adds a sticker, and the sticker listener rescales it using the shared width
 * field, which a posted runnable sets once layout has run. The save menu item snapshots the
 * sticker view's drawing cache into the bitmap field and writes it under a file name taken from
 * the "week" intent extra.
 */
package com.sellevan.pregnancy.camera;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sellevan.pregnancy.R;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AddPhoto extends AppCompatActivity {

	public StickerView stickerView;
	public Uri uri;
	public SimpleDraweeView photo;
	/**
	 * Grid labels read by adapter position alongside weekStickers, so the array needs at least as
	 * many entries as weekStickers has.
	 */
	public String text_week [];
	/**
	 * Side length in pixels for newly added stickers, shared between the posted runnable,
	 * onStickerAdded and the save branch; it stays 0 until the runnable runs.
	 */
	public int width;
	public int week=0;
	public Toolbar toolbar;
	/**
	 * Last snapshot taken by save; the previous one is recycled before a new one is taken.
	 */
	public Bitmap bitmap;
	public DisplayMetrics metrics;
	/**
	 * Intent extras; save reads the "week" int from them for the output file name.
	 */
	public Bundle extras;
	public TextSticker sticker;
	public RecyclerView recyclerView;
	public MyRecyclerViewAdapter adapter;

	public int[] both;

	/**
	 * 37 drawables in week order starting at en_4_w, so grid position 0 shows en_4_w and position
	 * 36 shows en_40_w.
	 */
	public int weekStickers [] = {R.drawable.en_4_w, R.drawable.en_5_w, R.drawable.en_6_w, R.drawable.en_7_w, R.drawable.en_8_w, R.drawable.en_9_w,
			R.drawable.en_10_w, R.drawable.en_11_w, R.drawable.en_12_w, R.drawable.en_13_w, R.drawable.en_14_w, R.drawable.en_15_w,
			R.drawable.en_16_w, R.drawable.en_17_w, R.drawable.en_18_w, R.drawable.en_19_w, R.drawable.en_20_w, R.drawable.en_21_w,
			R.drawable.en_22_w, R.drawable.en_23_w, R.drawable.en_24_w, R.drawable.en_25_w, R.drawable.en_26_w, R.drawable.en_27_w,
			R.drawable.en_28_w, R.drawable.en_29_w, R.drawable.en_30_w, R.drawable.en_31_w, R.drawable.en_32_w, R.drawable.en_33_w,
			R.drawable.en_34_w, R.drawable.en_35_w, R.drawable.en_36_w, R.drawable.en_37_w, R.drawable.en_38_w, R.drawable.en_39_w,
			R.drawable.en_40_w
	};

	/**
	 * Holds weeks 4 to 39 only, one fewer than weekStickers; it is not read in this class.
	 */
	public int images [] = {R.drawable.size_4w, R.drawable.size_5w, R.drawable.size_6w, R.drawable.size_7w, R.drawable.size_8w, R.drawable.size_9w,
			R.drawable.size_10w, R.drawable.size_11w, R.drawable.size_12w, R.drawable.size_13w, R.drawable.size_14w, R.drawable.size_15w,
			R.drawable.size_16w, R.drawable.size_17w, R.drawable.size_18w, R.drawable.size_19w, R.drawable.size_20w, R.drawable.size_21w,
			R.drawable.size_22w, R.drawable.size_23w, R.drawable.size_24w, R.drawable.size_25w, R.drawable.size_26w, R.drawable.size_27w,
			R.drawable.size_28w, R.drawable.size_29w, R.drawable.size_30w, R.drawable.size_31w, R.drawable.size_32w, R.drawable.size_33w,
			R.drawable.size_34w, R.drawable.size_35w, R.drawable.size_36w, R.drawable.size_37w, R.drawable.size_38w, R.drawable.size_39w,
	};

	/**
	 * Builds a matrix that holds only a scale, with no translation or rotation, stretching bounds
	 * to viewWidth by viewHeight independently on each axis. For example, a 200 by 100 sticker
	 * with a target of 400 by 400 gets scale factors 2 and 4, so it is square whatever its
	 * original aspect ratio.
	 */
	private Matrix freshInsetMatrix(float boundsWidth, float boundsHeight, float viewWidth, float viewHeight) {
		Matrix matrix = new Matrix();
		float heightRatio = viewHeight / boundsHeight;
		float widthRatio = viewWidth / boundsWidth;

		matrix.postScale(widthRatio, heightRatio);
		return matrix;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(AddPhoto.this, toolbar,true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.add_photo));

		extras = getIntent().getExtras();

		// Clears Fresco's memory and disk caches so the fixed temp.jpeg URI is decoded from the
		// file rather than served from a cached image; any exception here is swallowed and loading
		// continues.
		try {
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			imagePipeline.clearMemoryCaches();
			imagePipeline.clearDiskCaches();
			imagePipeline.clearCaches();
		}catch (Exception e){
		}

		text_week = getResources().getStringArray(R.array.text_size_baby);

		stickerView = (StickerView) findViewById(R.id.sticker_view);
		photo = (SimpleDraweeView) findViewById(R.id.photo);

		// загрузка фото
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/IamPregnant/temp.jpeg"));


		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// ResizeOptions let Fresco downsample the decoded photo to about the screen's pixel size
		// instead of decoding it at full resolution.
		final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
				.setResizeOptions(new ResizeOptions(metrics.widthPixels, metrics.heightPixels))
				.build();

		final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
				.setImageRequest(imageRequest)
				.setAutoPlayAnimations(true)
				.build();

		photo.setController(controller);

		stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
			@Override
			public void onStickerAdded(@NonNull Sticker sticker ) {
				// Rescales every added sticker to a width by width square, so its on-screen size
				// depends on the value width holds at the moment it is added.
				sticker.setMatrix(freshInsetMatrix(sticker.getWidth(), sticker.getHeight(), width, width));
			}

			@Override
			public void onStickerClicked(@NonNull Sticker sticker) {
			}

			@Override
			public void onStickerDeleted(@NonNull Sticker sticker) {

			}

			@Override
			public void onStickerDragFinished(@NonNull Sticker sticker) {

			}

			@Override
			public void onStickerZoomFinished(@NonNull Sticker sticker) {

			}

			@Override
			public void onStickerFlipped(@NonNull Sticker sticker) {

			}

			@Override
			public void onStickerDoubleTapped(@NonNull Sticker sticker) {

			}
		});


		// Each icon pairs a drawable with a corner position given as the second argument and an
		// event the library runs when that icon is touched.
		final BitmapStickerIcon deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp),
				0);
		deleteIcon.setIconEvent(new DeleteIconEvent());
		final BitmapStickerIcon zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp),
				3);
		zoomIcon.setIconEvent(new ZoomIconEvent());
		final BitmapStickerIcon flipIcon = new BitmapStickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_flip_white_18dp),
				1);
		flipIcon.setIconEvent(new FlipHorizontallyEvent());

		stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon));

		stickerView.setBackgroundColor(Color.WHITE);
		stickerView.setLocked(false);
		stickerView.setConstrained(true);

		// Posting defers the read until the view has been laid out, when getWidth returns the
		// measured size; a view 1000 px wide gives width 400.
		stickerView.post(new Runnable() {
			@Override
			public void run() {
				// size that added stickers are scaled to
				width = (int) (stickerView.getWidth() / 2.5);
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.list);
		// With 37 stickers and 5 columns the grid has 8 rows, the last holding 2 cells.
		int numberOfColumns = 5;
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberOfColumns);
		recyclerView.setLayoutManager(gridLayoutManager);
		adapter = new MyRecyclerViewAdapter();
		recyclerView.setAdapter(adapter);

	}

	/**
	 * Shows one cell per entry in weekStickers, with the matching text_week label and a preview,
	 * and adds that drawable as a sticker when the cell is tapped.
	 */
	class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

		public LayoutInflater mInflater;

		public MyRecyclerViewAdapter() {
			mInflater = LayoutInflater.from(AddPhoto.this);
		}

		// inflates the row layout from xml when needed
		@Override
		@NonNull
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.item_add_photo, parent, false);
			return new ViewHolder(view);
		}

		// binds the data to the TextView in each row
		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
			// Position indexes the string array and weekStickers in parallel, so both must share the
			// week order.
			holder.myTextView.setText(text_week[position]);

			// Names the drawable by its numeric resource id under the res scheme, so the
			// SimpleDraweeView loads the preview from app resources.
			Uri uri = new Uri.Builder()
					.scheme("res")
					.path(String.valueOf(weekStickers[position]))
					.build();

			holder.photo.setImageURI(uri);
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Each tap creates a new sticker, so the same week can be placed more than
					// once; the listener then resizes it.
					Drawable thumbDrawable = ContextCompat.getDrawable(AddPhoto.this, weekStickers[position]);
					DrawableSticker sticker = new DrawableSticker(thumbDrawable);
					stickerView.addSticker(sticker);

				}
			});

		}

		// total number of items
		@Override
		public int getItemCount() {
			// Cell count comes from weekStickers, not text_week, which is why text_week must be at
			// least as long.
			return weekStickers.length;
		}


		// stores and recycles views as they are scrolled off screen
		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView myTextView;
			public SimpleDraweeView photo;

			public ViewHolder(View itemView) {
				super(itemView);
				myTextView = (TextView) itemView.findViewById(R.id.week);
				photo = itemView.findViewById(R.id.photo);

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

			case android.R.id.home:
				break;

			case R.id.save:

				// Locking stops further sticker edits, then the drawing cache is built so the
				// view's current drawing can be captured as a bitmap.
				stickerView.setLocked(true);
				stickerView.setDrawingCacheEnabled(true);
				stickerView.buildDrawingCache(false);
				// Recycling frees the previous snapshot's pixel memory before the field is
				// reassigned.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				bitmap = Bitmap.createBitmap(stickerView.getDrawingCache());

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Overwrites the sticker size with the full screen width; if the save fails and
				// the screen stays open, stickers added afterwards are scaled to this value.
				width = metrics.widthPixels;

				String root = Environment.getExternalStorageDirectory().toString();
				File folder = new File (root + "/IamPregnant/Bumpie");
				folder.mkdirs();

				// Output path is keyed by the week extra, so week 12 is written to
				// IamPregnant/Bumpie/12.jpeg; if the extra is absent, getInt returns 0 and the
				// name is 0.jpeg.
				File photoFile = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/Bumpie/" + extras.getInt("week") + ".jpeg");
				// Deleting any existing file first means each save replaces the earlier photo for
				// that week.
				if (photoFile.exists()) {
					photoFile.delete();
				}

				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(photoFile);
					// JPEG at quality 100; the drawing cache is released only after the write
					// succeeds.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					stickerView.setDrawingCacheEnabled(false);
					stickerView.destroyDrawingCache();
				} catch (Exception e) {
					e.printStackTrace();
					// Not saved: the user is told and the screen stays open with the edited photo.
					Toast.makeText(this, getString(R.string.photo_not_saved), Toast.LENGTH_LONG).show();
					return true;
				} finally {
					// The stream is closed on both the success and the failure path; a failure to
					// close is only logged and does not change the result.
					try {
						if (fOut != null) {
							fOut.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				return true;
		}
		// Both home and a successful save close the screen; other items and a failed save return
		// early and keep it open.
		finish();
		return true;
	}


}
