/*
 * Camera screen for taking or picking the photo for the one week named in the "week" extra. A
 * shutter tap takes a PhotoResult, hands it the file IamPregnant/temp.jpeg, and opens
 * ScreenCameraDone when that file has been saved. Picking a gallery image copies it over
 * that same temp file and opens AddPhoto instead. Both paths pass on only the week and then finish
 * this screen. A focus button cycles an overlay image over the preview, and fotoapparat is called
 * once in onResume and once in onPause.
 */
package com.sellevan.pregnancy.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevan.pregnancy.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.log.BackgroundThreadLogger;
import io.fotoapparat.log.CompositeLogger;
import io.fotoapparat.log.FileLogger;
import io.fotoapparat.log.LogcatLogger;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.selector.Selectors;
import io.fotoapparat.parameter.selector.SizeSelectors;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ScreenCamera extends AppCompatActivity {
    
    public CameraView   cameraView;
    public Fotoapparat  fotoapparat;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    public static final int RC_CODE_PICKER = 2000;
    /**
     * One fixed temp path shared by the shutter and the picker; the next screen gets the week,
     * never this path.
     */
    public File dest;
    /**
     * Passed to the picker builder and replaced with the picker's result in onActivityResult.
     */
    public ArrayList<Image> images = new ArrayList<>();
    public SimpleDraweeView photo;
    /**
     * Overlay step for the focus button: at 0 a tap shows preg_woman2 and moves to 1, at 1 it
     * hides the overlay and moves to 2, and at 2 it shows preg_woman and returns to 0.
     */
    public int sel=0;
    public int week=0;
    public Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //=============================================== camera ===========================================================
        cameraView = (CameraView) findViewById(R.id.camera);

        // The starter must supply a "week" extra, as ListPhotos does.
        extras = getIntent().getExtras();
        week=extras.getInt( "week" );

        // Builds the camera on cameraView with center-crop scaling and selectors built from the
        // back lens and the continuous, auto and fixed focus modes. It logs to logcat and, on a
        // background thread, to log.txt in the app's external "logs" directory.
        fotoapparat = Fotoapparat.with( this )
                .into( cameraView )
                .previewScaleType( ScaleType.CENTER_CROP )
                .photoSize( SizeSelectors.biggestSize())
                .lensPosition( Selectors.single( LensPosition.BACK ) )
                .focusMode( Selectors.firstAvailable(
                        Selectors.single( FocusMode.CONTINUOUS_FOCUS ),
                        Selectors.single( FocusMode.AUTO ),
                        Selectors.single( FocusMode.FIXED ) ) )
                .logger(
                        new CompositeLogger( new ArrayList<Logger>( Arrays.asList(
                                new LogcatLogger(),
                                new BackgroundThreadLogger(
                                        new FileLogger(new File(getExternalFilesDir("logs"), "log.txt"))) ) ) ) )
                .build();
        //==================================================================================================================

        File folder = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/Bumpie/");
        // mkdirs also creates the parent IamPregnant folder, which the temp file below lives in.
        if( !folder.exists() )
            folder.mkdirs();
        dest = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/temp.jpeg");
        //================================================================================================================
        ImageView shutter = (ImageView) findViewById(R.id.capt);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap takes a new result and gives it the same dest, so a second capture
                // targets the same temp file.
                PhotoResult photoResult = fotoapparat.takePicture();

                photoResult
                        .saveToFile( dest )
                        .whenAvailable( new PendingResult.Callback<Void>() {
                            // Called once the file is saved; only the week goes on, and
                            // finish takes this screen off the back stack.
                            @Override public void onResult(Void saved) {
                                Intent intent = new Intent(ScreenCamera.this, ScreenCameraDone.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("week", week);
                                intent.putExtras(bundle);

                                startActivity(intent);
                                finish();
                            }
                        });
            }
        });

        // Without the camera feature only the shutter is disabled; the gallery picker stays
        // usable.
        if (!isCameraAvailable(this)) {
            shutter.setEnabled( false );
        }

        ((ImageView)findViewById(R.id.focus)).setImageResource( R.drawable.ic_focus2 );
        photo = (SimpleDraweeView) findViewById(R.id.photo);
        findViewById(R.id.focus).setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                if( sel==0 ){
                    photo.setVisibility( View.VISIBLE );
                    // A res: URI whose path is the drawable's resource id, which is how Fresco
                    // addresses app resources.
                    Uri uri = new Uri.Builder().scheme( "res" ).path( String.valueOf( R.drawable.preg_woman2 ) ).build();
                    sel=1; photo.setImageURI( uri );
                    ((ImageView)findViewById(R.id.focus)).setImageResource( R.drawable.ic_focus1 );
                }else if( sel==1 ){
                    photo.setVisibility( View.INVISIBLE );
                    sel=2; ((ImageView)findViewById(R.id.focus)).setImageResource( R.drawable.ic_focus );
                }else {
                    sel=0; photo.setVisibility( View.VISIBLE );
                    Uri uri = new Uri.Builder().scheme( "res" ).path( String.valueOf( R.drawable.preg_woman ) ).build();
                    photo.setImageURI( uri );
                    ((ImageView)findViewById(R.id.focus)).setImageResource( R.drawable.ic_focus2 );
                }
            }
        } );

        findViewById(R.id.img).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The pick comes back to onActivityResult under RC_CODE_PICKER, and images is
                // handed in as the current selection.
                new ImagePicker.ImagePickerWithActivity( ScreenCamera.this )
                        .folderMode( true )
                        .folderTitle( "Folder" )
                        .imageTitle( "Tap to select" )
                        .single()
                        .limit( 1 )
                        .showCamera(true)
                        .imageDirectory( "Camera" )
                        .origin( images )
                        .start( ScreenCamera.RC_CODE_PICKER );
            }
        } );
    }

    
    //===================================================================================================================
    public static void copy(File src, File dst) throws IOException {
        // Copies in 1 KB chunks until read returns -1 at the end of the file; for example, a
        // 2500-byte file is read as 1024, 1024 and 452 bytes. dst is created or overwritten.
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, length);
        }
        inStream.close();
        outStream.close();
    }
    
    //===================================================================================================================
    public static boolean isCameraAvailable(Context context) {
        // FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a
        // front camera leaves the shutter disabled.
        return context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA);
    }

    //===================================================================================================================
    @Override public void onActivityResult( int requestCode, int resultCode, Intent data ){
        // Results for other requests, and cancelled picks, are ignored.
        if ( resultCode == RESULT_OK && requestCode == RC_CODE_PICKER ) {
            if ( data != null ) {
                images = ( ArrayList<Image> ) ImagePicker.getImages( data );
                for( int i=0; i<images.size(); i++ ) {
                    try {
                        File src = new File(images.get(i).getPath());
                        // Picked entries whose file does not exist are skipped.
                        if( src.exists() ) {
                            // Overwrites the temp file the shutter also writes, so AddPhoto gets
                            // the same handoff path as ScreenCameraDone.
                            copy(src, dest);

                            Intent intent = new Intent(this, AddPhoto.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("week", week);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    } catch (IOException e) {
                        // A failed copy is only logged, and the screen stays open.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    //===================================================================================================================
    @Override
    public void onPause() {
        // Called before super.onPause, the mirror of onResume, which calls after super.onResume.
        fotoapparat.stop();
        super.onPause();
    }
    
    //===================================================================================================================
    @Override
    public void onResume() {
        super.onResume();
        fotoapparat.start();
    }
}
