/*
 * Shows a swipeable full-screen gallery of remote images. Their relative paths arrive in the
 * launching intent as one semicolon-separated string under "arr", and the starting index arrives
 * under "pos". onCreate turns each path into an absolute URL under Constants.site, fills arr_img
 * and hands it to the inner pager adapter, which builds one Fresco drawee per page, sized to the
 * screen. The toolbar title follows the current page as "n of total". A vertical drag longer than
 * MIN_DISTANCE on an image closes the activity, and so does selecting any options item.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShowImage extends AppCompatActivity {
    public ViewPager mViewPager;
    public CustomPagerAdapter mCustomPagerAdapter;
    public Bundle b;
    public int sel_img = 0;
    /**
     * Screen size in pixels. It is filled in onCreate before the adapter exists, because
     * instantiateItem passes it to ResizeOptions.
     */
    public DisplayMetrics metrics;
/**
 * Absolute image URLs in pager order. Both the adapter's page count and the toolbar total read its
 * size.
 */
public ArrayList<String> arr_img=new ArrayList<String>();
    public Toolbar toolbar;
    public Gson gson;
    public Type type;
    public int vid = 1;
    /**
     * Y positions of the last press (y1) and release (y2). They are shared by the touch listeners
     * of every page, and their absolute difference decides whether a drag closes the viewer.
     */
    public float y1;
    public float y2;
    /**
     * Minimum vertical travel in pixels between press and release that closes the viewer. For
     * example, a press at y=300 and a release at y=100 give 200, which exceeds 150, so the
     * activity finishes.
     */
    public static final int MIN_DISTANCE = 150;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // The launching intent must carry extras with a string "arr" and an int "pos". They are
        // read from b without a null check.
        b = getIntent().getExtras();

        // Takes the default display's size in pixels once, before any page is instantiated.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // Each path is trimmed and prefixed, so "a.jpg; b.jpg" becomes site/a.jpg and site/b.jpg.
        // A trailing semicolon adds no entry, because split drops trailing empty strings.
        String[] paths=b.getString("arr").split(";");
        for(int i=0;i<paths.length;i++) {
            arr_img.add(Constants.site+"/"+paths[i].trim());
        }
        // pos is zero-based and is added as an int before the string concatenation starts. So pos
        // 0 with three images shows "1", the localized word, then "3".
        toolbar.setTitle(b.getInt("pos")+1 + " "+getString(R.string.of)+" " + arr_img.size());

        mCustomPagerAdapter = new CustomPagerAdapter(this, vid);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mViewPager.setAdapter(mCustomPagerAdapter);

        // Selects the tapped image. This runs after setAdapter so that the index refers to pages
        // the adapter provides.
        mViewPager.setCurrentItem(b.getInt("pos"));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                // Rebuilds the title from the zero-based position the same way onCreate does. The
                // other two listener methods are intentionally empty.
                toolbar.setTitle(position + 1 + " "+getString(R.string.of)+" " + arr_img.size());

            }


        });
    }

    /**
     * Every options item, including the home-as-up arrow, closes the viewer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Inner (non-static) adapter that reads arr_img, metrics, y1 and y2 and calls finish() on the
     * enclosing activity.
     */
    class CustomPagerAdapter extends PagerAdapter {

        public File file;
        public Context mContext;
        public LayoutInflater mLayoutInflater;
        public int vid;

        public CustomPagerAdapter(Context context, int vid) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.vid = vid;
        }

        @Override
        public int getCount() {
            return arr_img.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is its inflated root view. That root
            // must be a LinearLayout for this cast and the one in destroyItem to succeed.
            return view == ((LinearLayout) object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {


                // Inflated without attaching, so the view is added to the container exactly once,
                // further down.
                View itemView = mLayoutInflater.inflate(R.layout.pager_item2, container, false);
                SimpleDraweeView imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
                 final Uri uri=Uri.parse(arr_img.get(position));
                    BaseControllerListener controllerListener =
                            new BaseControllerListener<ImageInfo>() {
                                @Override
                                public void onFailure(String id, Throwable throwable) {


                                }

                                @Override
                                public void onFinalImageSet(
                                        String id,
                                        @Nullable ImageInfo imageInfo,
                                        @Nullable Animatable animatable) {

                                    // Once the decoded image is shown, its entry is evicted from
                                    // Fresco's memory cache. This keeps bitmaps from many
                                    // full-screen pages from piling up in memory, at the cost of
                                    // decoding again when a page is revisited.
                                    Fresco.getImagePipeline().evictFromMemoryCache(uri);

                                }
                            };

                    // Progressive rendering lets a progressive JPEG appear while it downloads.
                    // ResizeOptions lets Fresco downsample the decode toward the screen size
                    // instead of the full resolution.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setProgressiveRenderingEnabled(true)
                            .setResizeOptions(new ResizeOptions(metrics.widthPixels, metrics.heightPixels))
                            .build();

                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setAutoPlayAnimations(true);

                    DraweeController controller = controllerBuilder
                            .setControllerListener(controllerListener)
                            .build();

                    imageView.setController(controller);

                container.addView(itemView);
                // A long vertical swipe closes the viewer
                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:

                                y1 = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                y2 = event.getY();
                                float deltaY = Math.abs(y2 - y1);

                                // Only vertical distance counts, whether upward or downward.
                                if (deltaY > MIN_DISTANCE){
                               finish();
                                }

                                break;
                        }
                        // Returning true claims the gesture, so the image view keeps receiving
                        // events until ACTION_UP.
                        return true;
                    }
                });
                return itemView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }
}
