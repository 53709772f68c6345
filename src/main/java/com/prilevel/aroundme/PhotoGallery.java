/*
 * Shows photos as swipeable pages. onCreate parses the JSON photo array from the "Photo" bundle
 * and passes it to ImagePagerAdapter. The adapter builds one page per photo and loads each "url"
 * through AQuery, with a progress spinner. When this activity is the root of its task, onDestroy
 * cleans AQuery's cache in the background; onLowMemory drops the in-memory bitmap cache.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery extends Activity {
    private static final String TAG = "PhotoGallery";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_view_pager);

        JSONArray photoJsonArray = null;
        Bundle b = getIntent().getBundleExtra("Photo");
        //Final photo JSON
        String stringArrayListPhoto = b.getString("ArrayListPhoto");
        try {
            photoJsonArray = new JSONArray(stringArrayListPhoto);
        } catch (JSONException e) {
           Consts.LogE(TAG, e.getMessage());
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);


        viewPager.setAdapter(new ImagePagerAdapter(this, photoJsonArray));

        // The gallery opens on the first photo.
        viewPager.setCurrentItem(0);

	}

    @Override
    protected void onStart() {
        super.onStart();
        Trace.sendAnalyticsActivityStart(this);
    }

    @Override
    protected void onStop() {
        Trace.sendAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is cleaned only when this activity is the root of its task, not when it sits
        // above other activities.
        if (this.isTaskRoot()) {
            //Before we quit it, we clean some cache
            AQUtility.cleanCacheAsync(this);
        }
    }

    @Override
    public void onLowMemory() {
        // Empties AQuery's in-memory bitmap cache; photos shown again must be loaded again.
        BitmapAjaxCallback.clearCache();
    }

    private class ImagePagerAdapter extends PagerAdapter{
        private final LayoutInflater mInflater;
        private final Context context;
        private final AQuery listAq;
        private final JSONArray list;

        public ImagePagerAdapter(Context context, JSONArray list) {
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            this.list = list;
            this.context = context;
            this.listAq = new AQuery(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list.length();
        }

        public JSONObject getItem(int position) {
            return list.optJSONObject(position);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            JSONObject itemPhotoJSON = getItem(position);
            FrameLayout myView = (FrameLayout) mInflater.inflate(R.layout.gallery_item, view, false);
            // recycle rebinds the single shared AQuery to the pager container instead of creating
            // a new AQuery for each page.
            AQuery aq = listAq.recycle(view);
            ImageView fullImageView = (ImageView) myView.findViewById(R.id.image);
            ProgressBar fullProgress = (ProgressBar) myView.findViewById(R.id.loading);
            // A target width of 800 lets AQuery downsample large photos. The progress bar is shown
            // until the image arrives, and the image then fades in.
            aq.id(fullImageView).progress(fullProgress).image(itemPhotoJSON.optString("url"), true, true, 800, 0, null, android.R.anim.fade_in);

            // The page view itself is returned as the page's key object, which is why
            // isViewFromObject compares the view with it and destroyItem removes it directly.
            view.addView(myView, 0);
            return myView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() {
            // Returning null saves no adapter state, and restoreState ignores whatever it
            // receives.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {}
    }
}
