/*
 * Lets the user choose a photo, crop it to a square avatar and upload it to the server. The chosen
 * image is copied to one fixed file in the IamPregnant folder on external storage. The crop screen
 * writes its output back over that same file. The preview and the upload body both read that file
 * too, so it is the state all the steps share. The flow runs: pick() starts the picker;
 * onActivityResult copies the image and starts the cropper; the crop result refreshes the preview;
 * the apply button then runs uploadImage, which saves the returned link under "ava" and closes the
 * screen.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAvatar extends AppCompatActivity {
	public SimpleDraweeView avatar;
	public SharedPreferences sp;
	public Toolbar toolbar;
	/**
	 * Built from Constants.site once, when the activity instance is created.
	 */
	public String UPLOAD_URL = Constants.site + "/uploadAvatar.php";
	public String picturePath;
	/**
	 * Each of these three request codes selects a branch in onActivityResult; pick() starts the
	 * picker with RC_CODE_PICKER.
	 */
	public final int GALLERY_ACTIVITY_CODE = 200;
	public final int RESULT_CROP = 400;
	public final int RC_CODE_PICKER = 2000;
	/**
	 * Passed to the picker as its origin, so the last selection shows as preselected; it is
	 * replaced by each picker result.
	 */
	public ArrayList<Image> images = new ArrayList<>();
	/**
	 * Both callbacks are rebuilt on every uploadImage call, so each one dismisses the progress
	 * dialog of its own request.
	 */
	public VolleyCallback2 voll15;
	public VolleyCallbackError voll16;

	/**
	 * Copies src into dst in 1 KB chunks until read reports no more bytes. When crop is true, it
	 * then opens the square cropper on dst.
	 */
	public void copy(File src, File dst, boolean crop) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		if (crop) {
			// The cropper's output URI is the same as its input, so the cropped 400x400 image
			// overwrites the copy in place.
			Uri picUri = FileProvider.getUriForFile(this, "com.example.pregnancy.imagepicker.provider", new File(dst.getPath()));

			grantUriPermission("com.android.camera", picUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			CropImage.activity(picUri)
					.setAspectRatio(1, 1)
					.setRequestedSize(400, 400)
					.setOutputUri(picUri)
					.start(AddAvatar.this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker runs in single mode, so only the first image in the returned list is used.
		if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {
			images =
					(ArrayList<Image>) ImagePicker.getImages(data);
			try {
				// The copy always overwrites the fixed avatar.jpeg that the preview and the upload
				// read.
				copy(new File(images.get(0).getPath()), new File(Environment.getExternalStorageDirectory(), "/IamPregnant/avatar.jpeg"), true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (requestCode == GALLERY_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
			picturePath = data.getStringExtra("picturePath");
		}
		if (requestCode == RESULT_CROP && resultCode == Activity.RESULT_OK) {
			// Avoid Cached images
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			// The file URI is the same on every crop, so Fresco's memory and disk caches are
			// cleared to stop it from showing the earlier image.
			imagePipeline.clearMemoryCaches();
			imagePipeline.clearDiskCaches();
			imagePipeline.clearCaches();
			File file = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/avatar.jpeg");
			avatar.setImageURI(FileProvider.getUriForFile(this, "com.example.pregnancy.imagepicker.provider", file));
		}
		// The crop library returns its result under its own request code rather than RESULT_CROP.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult ar = null;

			if (data != null) {
				ar = data.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RESULT);
			}

			if (resultCode == RESULT_OK) {
				ar.getUri();

				// Avoid Cached images
				ImagePipeline imagePipeline = Fresco.getImagePipeline();
				imagePipeline.clearMemoryCaches();
				imagePipeline.clearDiskCaches();
				imagePipeline.clearCaches();
				// The cropper already wrote into the fixed file through setOutputUri, so the
				// preview reloads that file instead of using the result's URI.
				File file = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/avatar.jpeg");
				avatar.setImageURI(FileProvider.getUriForFile(this, "com.example.pregnancy.imagepicker.provider", file));
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				ar.getError();
			}
		}
	}

	/**
	 * Opens a single-image picker that can also take a camera shot; the result returns to
	 * onActivityResult under RC_CODE_PICKER.
	 */
	public void pick() {
		ImagePicker.ImagePickerWithActivity picker = new ImagePicker.ImagePickerWithActivity(AddAvatar.this);
		picker.folderMode(true)
				.folderTitle("Folder")
				.imageTitle("Tap to select")
				.single()
				.showCamera(true)
				.imageDirectory("Camera")
				.origin(images)
				.start(RC_CODE_PICKER);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.add_avatar);
		avatar = findViewById(R.id.image);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		// The folder must exist before copy can open a FileOutputStream for avatar.jpeg inside it.
		String dir = Environment.getExternalStorageDirectory().toString();
		File sdCard = new File(dir + "/IamPregnant");
		if (!sdCard.exists()) {
			sdCard.mkdirs();
		}
		avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pick();
			}
		});

		// The picker opens as soon as the screen is created; tapping the avatar opens it again.
		pick();

		((TextView) findViewById(R.id.apply)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uploadImage();
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	private void uploadImage(){
		//Showing the progress dialog
		final ProgressDialog loading = ProgressDialog.show(AddAvatar.this, getString(R.string.uploading), getString(R.string.please_wait), false,false);
		voll15=	new VolleyCallback2() {
			@Override
			public void onSuccess(String result) {
				try {
					loading.dismiss();
					JSONObject json = new JSONObject(result);
					// When "response" is false, the dialog closes but the screen stays open and
					// nothing is saved.
					if (json.getBoolean("response")) {
						// The stored URL is site + "/" + link, so a link of "avatar/1/2/3/x.jpeg"
						// becomes site/avatar/1/2/3/x.jpeg.
						sp.edit().putString("ava",Constants.site+"/"+json.getString("link")).commit();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		voll16 =	new VolleyCallbackError() {
			@Override
			public void onSuccess(VolleyError result) {
				try {
					loading.dismiss();
					// Any exception here is swallowed. For example, a null error message makes
					// toString throw, and then no toast is shown.
					Toast.makeText(AddAvatar.this,result.getMessage().toString(),Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{
				}
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL, new Utils.SListener2(this, voll15), new Utils.SListenerError(this, voll16)){

			@Override
			public Map<String, String> getParams() {
				try{
					File file = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/avatar.jpeg");
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					ExifInterface ei = null;
					try {
						ei = new ExifInterface(file.getPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Falls back to ORIENTATION_UNDEFINED when the file has no orientation tag.
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);

					Bitmap bm = BitmapFactory.decodeFile(file.getPath(), options);

					// Passes the decoded bitmap, 128 and the EXIF orientation to
					// Constants.rotateBitmap, and uploads whatever bitmap it returns.
					bm = Constants.rotateBitmap(bm, 128, orientation);

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					Calendar c = Calendar.getInstance();

					// Base64.DEFAULT inserts line breaks, so the server receives wrapped base64
					// text.
					String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
					//Creating parameters
					Map<String,String> params = new Hashtable<String, String>();

					//Adding parameters
					params.put("google_id", sp.getString("acc_id", ""));
					params.put("name", sp.getString("acc_id", "") + ".jpeg");
					params.put("image", encodedImage);
					// Builds a three-level folder from the first three characters of acc_id. For
					// example, "12345" gives "avatar/1/2/3". An acc_id shorter than three
					// characters makes subSequence throw, and the catch below then returns null.
					params.put("dir", "avatar/" + sp.getString("acc_id", "123").subSequence(0, 1) + "/" + sp.getString("acc_id", "123").subSequence(1, 2) + "/" + sp.getString("acc_id", "123").subSequence(2, 3));
					// Passes drive, a fixed string literal and acc_id, joined in that order,
					// through Constants.md5, so the server can recompute and check the value.
					params.put("secure", Constants.md5(sp.getString("drive","") + "SECRET_SALT_PLACEHOLDER" + sp.getString("acc_id", "")));
					params.put("email",sp.getString("drive",""));
					//returning parameters
					return params;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// With null params, Volley sends the POST without a form body.
					return null;
				}
			}
		};

		//Creating a Request Queue
		RequestQueue requestQueue = Volley.newRequestQueue(this);

		//Adding request to the queue
		requestQueue.add(stringRequest);
	}
}
