/*
 * Provides listeners for a paged banner. OnClickListener opens a page's URL in WebviewActivity and
 * logs a Umeng event numbered by page. PageChangeListener highlights the indicator dot of the
 * selected page and remembers that page, so callers can ask for the next one when advancing
 * automatically.
 */
package com.cyrozo.keeper.listener;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ui.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MainListener {

    public static class OnClickListener implements View.OnClickListener {
        Context context;
        String url;
        int position;

        public OnClickListener(Context context, String url, int position) {
            this.context = context;
            this.url = url;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The event number is 1-based: the page at position 0 logs
            // "Kper_Operation_Pos1_Click".
            MobclickAgent.onEvent(context, "Kper_Operation_Pos" + (position + 1) + "_Click");
            Intent intent = new Intent(context, WebviewActivity.class);
            // NEW_TASK lets the activity start even when the context passed in is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", this.url);
            context.startActivity(intent);
        }
    }

    public static class PageChangeListener implements ViewPager.OnPageChangeListener {
        private List<View> list;
        private int currentPosition = 0;

        /**
         * Every entry in list is cast to ImageView. The first dot is highlighted at once to match
         * the starting currentPosition of 0.
         */
        public PageChangeListener(List<View> list) {
            this.list = list;
            if (list.size() > 0) {
                ImageView imageView = (ImageView) list.get(0);
                imageView.setImageResource(R.mipmap.dot);
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;

            // Every dot is reset on each selection, so exactly one dot shows as focused.
            for (int i = 0; i < list.size(); i++) {
                ImageView imageView = (ImageView) list.get(i);
                if (i == position) {
                    imageView.setImageResource(R.mipmap.dot);
                } else {
                    imageView.setImageResource(R.drawable.ic_dot_unfocus);
                }
            }
        }

        public int getCurrentPosition() {
            return this.currentPosition + 1;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        /**
         * Wraps around: with 3 pages, positions 0 and 1 give 1 and 2, and position 2 gives 0. An
         * empty list also gives 0, because size minus 1 is -1.
         */
        public int getNextItem() {
            if (currentPosition < 0 || currentPosition >= list.size() - 1) {
                return 0;
            } else {
                return currentPosition + 1;
            }
        }
    }

}
