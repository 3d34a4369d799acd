/*
 * Shows a full-screen photo viewer that pages through image URLs passed in the launching intent.
 * init reads the photos, optional captions, a title, a start position and a HIDE flag from the
 * extras. It then attaches the inner adapter, which counts and inflates pages from
 * jsonArray_Photos. The page listener keeps the "n of total" counter and the caption matched to
 * the selected page, using intSelected as the shared current index. The X button closes with a
 * slide-down animation, and Back closes with a slide-right one.
 */
package com.galvitia.c2c.Gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;
import com.galvitia.c2c.utils.TouchImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {
    CustomPagerAdapter_Content mCustomPagerAdapter;
    private ViewPager viewPager_Gallery;
    private ImageView img_x;
    private String title;
    private TextView tv_title, tv_description, tv_total;
    private RelativeLayout rl_btm;

    /**
     * The two arrays are read by the same index: caption i belongs to photo i.
     */
    private JSONArray jsonArray_Photos = null, jsonArray_Description = null;

    /**
     * -1 means no start position was passed, so paging starts at the first photo.
     */
    private int intSelected = -1;
    private AppDelegate mainDelegate = null;
    /**
     * When true, the bottom bar is hidden.
     */
    private boolean bln_Hide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        mainDelegate = (AppDelegate) getApplication();
        init();
    }

    private void init() {
        rl_btm = (RelativeLayout) findViewById(R.id.rl_btm);

        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_total = (TextView) findViewById(R.id.tv_total);

        viewPager_Gallery = (ViewPager) findViewById(R.id.viewPager_Gallery);
        viewPager_Gallery.setBackgroundColor(Color.WHITE);

        viewPager_Gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so selecting position 2 of 5 photos shows "3 of 5".
                intSelected = position;
                tv_total.setText((intSelected + 1) + " of " + jsonArray_Photos.length());

                try {
                    if (jsonArray_Description != null) {
                        // Captions are optional. If a page has no caption at its index,
                        // JSONException is thrown and logged, and the previous caption stays on
                        // screen.
                        tv_description.setText(jsonArray_Description.get(intSelected).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        img_x = (ImageView) findViewById(R.id.img_x);
        img_x.setOnClickListener(this);

        try {

            // All extras are read inside one try block, in order. A non-numeric POSITION or
            // malformed DATA throws, and the extras after it are not read.
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    if (intent.hasExtra("HIDE")) {
                        // Only the exact string "YES" hides the bottom bar. Any other value shows
                        // it.
                        bln_Hide = intent.getExtras().getString("HIDE").equals("YES") ? true : false;
                    }
                    if (intent.hasExtra("TITLE")) {
                        title = intent.getStringExtra("TITLE");
                    }
                    if (intent.hasExtra("POSITION")) {
                        // POSITION arrives as a string and is parsed as a zero-based page index.
                        intSelected = Integer.parseInt(intent.getStringExtra("POSITION").toString());
                    }
                    if (intent.hasExtra("DATA")) {
                        jsonArray_Photos = new JSONArray(intent.getStringExtra("DATA").toString());
                    }
                    if (intent.hasExtra("description")) {
                        jsonArray_Description = new JSONArray(intent.getStringExtra("description").toString());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_title.setText(title);

        if (bln_Hide) {
            if (rl_btm.getVisibility() == View.VISIBLE) rl_btm.setVisibility(View.GONE);
        } else {
            // Both GONE and INVISIBLE are switched back to VISIBLE when the bar should show.
            if (rl_btm.getVisibility() == View.GONE || rl_btm.getVisibility() == View.INVISIBLE) rl_btm.setVisibility(View.VISIBLE);
        }

        // The adapter is created after the extras are read, so its first getCount sees the photo
        // array.
        mCustomPagerAdapter = new CustomPagerAdapter_Content(this);
        viewPager_Gallery.setAdapter(mCustomPagerAdapter);

        if (jsonArray_Photos != null) {
            if (jsonArray_Photos.length() != 0) {
                // The counter starts at "1 of N". For a nonzero start position, setCurrentItem
                // changes the page, and onPageSelected then rewrites the counter and caption.
                tv_total.setText("1 of " + jsonArray_Photos.length());
            }
        }
        if (intSelected != -1) {
            viewPager_Gallery.setCurrentItem(intSelected);
        }

        try {
            // Shows the caption for the start position, or the first caption when no position was
            // given.
            if (jsonArray_Description != null && jsonArray_Description.length() > 0) {
                if (intSelected != -1) {
                    tv_description.setText(jsonArray_Description.get(intSelected).toString());
                } else {
                    tv_description.setText(jsonArray_Description.get(0).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCustomPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Reads jsonArray_Photos from the enclosing activity, so its page count follows whatever init
     * loaded.
     */
    public class CustomPagerAdapter_Content extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        TouchImageView imageView;

        public CustomPagerAdapter_Content(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (jsonArray_Photos != null) {
                return jsonArray_Photos.length();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, the RelativeLayout inflated from
            // item_photos_zoom.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.item_photos_zoom, container, false);
            // The imageView field is overwritten on each call, so it refers to the most recently
            // created page.
            imageView = (TouchImageView) itemView.findViewById(R.id.tiv_Photos);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.pager_loading);
            try {
                // download_Image loads the photo URL into the zoomable view, using the placeholder
                // and the page's own progress bar. A failure is only logged, and the page is still
                // added.
                mainDelegate.function.download_Image(GalleryActivity.this, jsonArray_Photos.get(position).toString(), imageView, R.drawable.placeholder, progressBar);
            } catch (Exception e) {
                e.printStackTrace();
            }
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_x) {
            finish();
            // The closing animation slides the screen down, which differs from the back-key exit.
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is acted on when the key goes down and is then consumed. Other keys return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        } else {
            return false;
        }
    }

    private void Exit_Activity() {
        finish();
        // The back-key exit slides the screen to the right.
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }
}
