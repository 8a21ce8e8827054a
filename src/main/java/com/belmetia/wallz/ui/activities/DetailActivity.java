/*
 * Shows a full-screen ViewPager built from two parallel string arrays in the launching intent:
 * image URLs and names. Each page is an ImageView that Picasso fills asynchronously. A page-change
 * listener keeps the activity title matched to the visible page, and the image_id extra picks the
 * starting page. Both arrays must be present and the same length. getCount reads only mUrls, while
 * the title reads mNames at the same index.
 */
package com.belmetia.wallz.ui.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the tapped wallpaper, titled with its name; the user swipes on through the rest of the
 * list from there.
 */
public class DetailActivity extends AppCompatActivity {
    private String[] mUrls;
    private String[] mNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrls = getIntent().getStringArrayExtra("image_urls");
        mNames = getIntent().getStringArrayExtra("image_names");
        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mUrls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A page is keyed by its ImageView, because instantiateItem returns the very view
                // it added.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(DetailActivity.this);
                // The view is added empty, and Picasso sets the drawable when the download
                // finishes.
                Picasso.with(DetailActivity.this).load(mUrls[position]).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages past ViewPager's offscreen limit are removed here. A page swiped back to
                // is rebuilt, and Picasso loads it again.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(mNames[position]);
            }
        });
        // The index is the tapped cell's position, not an id from the API. ViewPager reports no
        // page change when the item is already current, as with position 0, so the title is also
        // set directly below.
        int position = getIntent().getIntExtra("image_id", 0);
        pager.setCurrentItem(position);
        setTitle(mNames[position]);
    }
}
