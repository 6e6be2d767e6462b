/*
 * Shows a three-column grid with one cell for each pregnancy week from 4 to 40. Each cell is
 * backed by a JPEG named after its week number in the IamPregnant/Bumpie folder on external
 * storage. When a cell is bound, the adapter checks whether that file exists. If it does, the
 * label is hidden and a tap opens ShowPhoto; if not, the label stays and a tap opens ScreenCamera,
 * and either way the week goes along as the "week" extra. onResume rebinds every cell, so files
 * written by other screens show up on return, and the menu can start one shared CreateGifTask over
 * the folder.
 */
package com.sellevan.pregnancy.camera;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.more.CreateGifTask;

import java.io.File;

public class ListPhotos extends AppCompatActivity {
	
	/**
	 * Request code sent with the storage and camera permission request in onCreate and matched
	 * again in onRequestPermissionsResult, so both places must use this same constant.
	 */
	public static final int REQUEST_PERMISSION_STORAGE_CAMERA = 1003;
	
	/**
	 * Overwritten on every bind with the file URI of the cell bound last; nothing in this class
	 * reads it back.
	 */
	public Uri      uri;
	public Toolbar  toolbar;
	/**
	 * The adapter position indexes this array directly, so position 0 is week 4, position 36 is
	 * week 40, and getItemCount returns its length, 37.
	 */
	public int weeks[] = new int[]{4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40};
	public RecyclerView    recyclerView;
	public MyRecyclerViewAdapter adapter;
	
	/**
	 * Static, so one task is shared by every instance of this screen; the gif menu item starts a
	 * task only while this is null, so repeated taps never start a second one.
	 */
	public static CreateGifTask task = null;
	
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_photos);
		
		//===================================== Custom Toolbar =========================================
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
		toolbar.setTitle(getString(R.string.bampie));
		//==================================== Settings RecyclerView ===================================
		int numberOfColumns = 3;
		recyclerView = (RecyclerView) findViewById(R.id.list);
		// Three columns over 37 cells gives 13 rows, and the last row holds only week 40.
		recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
		adapter = new ListPhotos.MyRecyclerViewAdapter();
		recyclerView.setAdapter(adapter);
		//========================================== Camera ============================================
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
			// Asks for both permissions together when either one is missing; the grants come back
			// in this array's order, storage first and camera second.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE_CAMERA);
		}
		//==============================================================================================
	}
	
	
	//=================================== MyRecyclerViewAdapter ========================================
	class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
		public LayoutInflater mInflater;
		
		//===================================================================================================================
		public MyRecyclerViewAdapter() {
			// Takes the inflater from the enclosing activity, so the adapter has to be built
			// inside a live activity, as onCreate does.
			mInflater = LayoutInflater.from(ListPhotos.this);
		}
		
		//===================================================================================================================
		@Override
		public MyRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because the RecyclerView attaches the item itself; parent is
			// passed only so the item layout's params resolve.
			View view = mInflater.inflate(R.layout.item_list_photo, parent, false);
			return new MyRecyclerViewAdapter.ViewHolder(view);
		}
		
		//===================================================================================================================
		@Override
		public void onBindViewHolder(MyRecyclerViewAdapter.ViewHolder holder, final int position) {
			holder.myTextView.setText(weeks[position] + "");
			
			// The path is rebuilt from the week number, so position 2 maps to
			// IamPregnant/Bumpie/6.jpeg, and any code writing that week's photo must use the same
			// name.
			final File dest= new File(Environment.getExternalStorageDirectory(), "/IamPregnant/Bumpie/"+weeks[position]+".jpeg");

            // Hidden on every bind, so a recycled holder never shows it.
            holder.rw.setVisibility(View.GONE);
			// The week number shows only when there is no photo file for it.
			if( dest.exists() )
				holder.myTextView.setVisibility(View.GONE);
			else
				holder.myTextView.setVisibility(View.VISIBLE);
			
			uri = Uri.fromFile(dest);
			// Set even when the file does not exist; those cells are the ones whose week label was
			// made visible above.
			holder.photo.setImageURI(uri);

			
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Intent intent;
					Bundle bundle;
					// Existence is checked again at tap time rather than reused from bind time, so
					// a photo saved since the last bind opens ShowPhoto.
					if(dest.exists()) {
						
						intent = new Intent(ListPhotos.this, ShowPhoto.class);
						bundle = new Bundle();
						bundle.putInt("week", weeks[position]);
					}else{
						intent = new Intent(ListPhotos.this, ScreenCamera.class);
						bundle = new Bundle();
						bundle.putInt("week", weeks[position]);
					}
					// ScreenCamera reads this back with getInt("week").
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		
		}
		
		//===================================================================================================================
		@Override
		public int getItemCount() {
			// Always 37 cells, however many photos exist.
			return weeks.length;
		}
		
		//===================================================================================================================
		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView     myTextView;
			public TextView     myTextView2;
			public SimpleDraweeView photo;
			public RelativeLayout rw;
			
			public ViewHolder(View itemView) {
				super(itemView);
				myTextView = (TextView) itemView.findViewById(R.id.week);
				myTextView2 = (TextView) itemView.findViewById(R.id.week2);
				photo = (SimpleDraweeView) itemView.findViewById(R.id.photo);
				rw = (RelativeLayout) itemView.findViewById(R.id.rweek2);
			}
		}
	}
	
	//==================================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo, menu);
		return true;
	}
	
	//==================================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's back arrow closes this screen.
				finish();
				break;
			case R.id.gif:
				try {
					File folder = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/Bumpie");
					File[] files = folder.listFiles();
					// Starts only when the folder lists at least one file and no task is stored;
					// any exception while listing or starting is swallowed, and the tap then does
					// nothing.
					if (files.length>0 && task==null ){
						Toast.makeText( this, getString(R.string.make_gif),Toast.LENGTH_LONG).show();
						// The toast shown just before tells the user that work has begun.
						task = new CreateGifTask(this);
						task.execute();
					}
				} catch( Exception ignored ){}
				break;
			default:
				break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}
	
	//==================================================================================================
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_STORAGE_CAMERA: {
				// Both grants must succeed; a denial of either one, or an empty result when the
				// dialog is interrupted, closes the screen.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					//ok
				} else {
					finish();
				}
				return;
			}
		}
	}
	
	//==================================================================================================
	@Override
	public void onResume() {
		super.onResume();
		try{
			// These pipeline calls run before the rebind; any exception from them is ignored so
			// the refresh below still happens.
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			imagePipeline.clearMemoryCaches();
			imagePipeline.clearDiskCaches();
			imagePipeline.clearCaches();
		} catch (Exception ignored){}
		// Rebinds every cell, so each one checks its file again after the user returns from
		// another screen.
		adapter.notifyDataSetChanged();
	}
	
}
