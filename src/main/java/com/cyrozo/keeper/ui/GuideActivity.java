/*
 * Shows a first-run guide of four full-screen images in a ViewPager, with four dot views whose
 * brightness marks the current page. Choosing login or register records that the app has been
 * opened before and starts the welcome screen. It then starts the chosen screen above the welcome
 * screen with a zoom transition.
 */
package com.cyrozo.keeper.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.utils.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity {

    private Button login_button;
    private Button register_button;
    private ViewPager viewPager;
    private ImageView dot_1, dot_2, dot_3, dot_4;
    private RelativeLayout imagegroup;

    private List<ImageView> imageViewContainer = null;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        imagegroup = (RelativeLayout)findViewById(R.id.imageGroup);

        dot_1 = (ImageView) findViewById(R.id.dot_1);
        dot_2 = (ImageView) findViewById(R.id.dot_2);
        dot_3 = (ImageView) findViewById(R.id.dot_3);
        dot_4 = (ImageView) findViewById(R.id.dot_4);

        // Page 0 is shown first, so only its dot is brightened here.
        dot_1.setAlpha(1.0f);

        login_button = (Button)findViewById(R.id.loginButton);
        register_button = (Button)findViewById(R.id.registerButton);

        initViews();
    }


    private void initViews() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        imageViewContainer = new ArrayList<>();

        // The order of this array is the page order, which must match the order of the dots in
        // imageGroup.
        int[] image = new int[]{R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3, R.drawable.welcome_4};

        for (int anImage : image) {

            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(anImage);
            imageViewContainer.add(imageView);
        }

        viewPager.setAdapter(new BannerAdapter());
        viewPager.addOnPageChangeListener(new BannerPageChangeListener());
        viewPager.setCurrentItem(0);

    }

    private class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d("tag", String.valueOf(position));

            // All four dots are dimmed to 0.2, then the child of imageGroup at the selected index
            // is raised to 1.0. This assumes the group's children are the four dots in page order,
            // so selecting page 2 lights dot_3.
            dot_1.setAlpha(0.2f);
            dot_2.setAlpha(0.2f);
            dot_3.setAlpha(0.2f);
            dot_4.setAlpha(0.2f);

            imagegroup.getChildAt(position).setAlpha(1.0f);


        }



        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    /**
     * Pages are the four prebuilt ImageViews; each page reuses its one view, adding it to the
     * pager when instantiated and removing it when destroyed.
     */
    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return imageViewContainer.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the view itself as the page key, so the test is identity.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // position is always below the count of 4 here, so the modulo leaves it unchanged; for
            // example, 3 % 4 = 3.
            container.removeView(imageViewContainer.get(position % imageViewContainer.size()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = imageViewContainer.get(position % imageViewContainer.size());

            container.addView(view);

            return view;
        }
    }



    private void enterMainActivity(){

        // Stores NOT_FIRST_OPEN as true in PreferenceManager and then starts WelcomeGuideActivity;
        // both buttons call this first.
        PreferenceManager.getInstance().setBoolean(Constant.NOT_FIRST_OPEN, true);
        Intent intent = new Intent(this, WelcomeGuideActivity.class);
        startActivity(intent);
    }

    //转到登陆界面
    public void skipLoginView(View view) throws IOException {

        enterMainActivity();

        // LoginActivity is started after WelcomeGuideActivity, so it ends up on top. This guide is
        // not finished.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    //转到注册界面
    public void skipRegisterView(View view){

        enterMainActivity();
        // Same order as skipLoginView, ending on RegisterActivity.
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
