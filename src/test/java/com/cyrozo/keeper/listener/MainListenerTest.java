/*
 * Tests MainListener.PageChangeListener for a banner with dot indicators. The selected page's dot
 * shows R.mipmap.dot and the other dots show ic_dot_unfocus. getNextItem gives the page after the
 * selected one and wraps to 0 after the last page. image reads, through Robolectric's drawable
 * shadow, the resource each dot's drawable was created from.
 */
package com.cyrozo.keeper.listener;

import android.view.View;
import android.widget.ImageView;

import com.cyrozo.keeper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainListenerTest {

    private static int image(View dot) {
        return shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bannerDotFollowsThePageAndTheNextPageWraps() {
        List<View> dots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ImageView dot = new ImageView(RuntimeEnvironment.getApplication());
            dot.setImageResource(R.drawable.ic_dot_unfocus);
            dots.add(dot);
        }
        // Building the listener already marks dot 0 as selected, before any page event.
        MainListener.PageChangeListener listener = new MainListener.PageChangeListener(dots);
        assertEquals(R.mipmap.dot, image(dots.get(0)));
        assertEquals(1, listener.getNextItem());

        listener.onPageSelected(1);
        assertEquals(R.drawable.ic_dot_unfocus, image(dots.get(0)));
        assertEquals(R.mipmap.dot, image(dots.get(1)));
        assertEquals(R.drawable.ic_dot_unfocus, image(dots.get(2)));
        assertEquals(2, listener.getNextItem());

        // On the last of three pages, the next page wraps to 0.
        listener.onPageSelected(2);
        assertEquals(R.mipmap.dot, image(dots.get(2)));
        assertEquals(0, listener.getNextItem());

        // A single page and no page at all stay on page 0.
        assertEquals(0, new MainListener.PageChangeListener(dots.subList(0, 1)).getNextItem());
        // An empty list neither fails nor moves off page 0, even though there is no dot to mark.
        assertEquals(0, new MainListener.PageChangeListener(Collections.<View>emptyList()).getNextItem());
    }
}
