package com.cyrozo.keeper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrozo.keeper.ui.WelcomeGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host here. It launches the manifest's launcher
 * activity in FxApplication, keeps the main looper going in step with the clock, builds each
 * activity that the app starts in turn and prints each screen that comes up (activity name and
 * the texts it shows), until the app has not moved on by itself for a few seconds.
 * Left out of the normal test run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long QUIET_MILLIS = 5000;
    private static final long STEP_MILLIS = 100;

    @Test
    public void start() throws Exception {
        // The run always starts at WelcomeGuideActivity. setup() takes it through create, start,
        // resume and visible before its screen is printed.
        ActivityController<? extends Activity> current = Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        print(current.get());
        long lastMove = System.currentTimeMillis();
        // Wall-clock quiet time: each new screen resets lastMove, and the run ends QUIET_MILLIS
        // after the last one.
        while (System.currentTimeMillis() - lastMove < QUIET_MILLIS) {
            // The real sleep lets worker threads run, and the looper clock then moves by the same
            // step, so delayed main-thread posts fire in step with them.
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            printToast();
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            // An intent without a component, such as an implicit action, is not followed.
            if (next == null || next.getComponent() == null) {
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
            // The old screen is paused and stopped only after the new one is set up. It is
            // destroyed only if it called finish() itself.
            current.pause().stop();
            if (current.get().isFinishing()) {
                current.destroy();
            }
            current = started;
            print(current.get());
            lastMove = System.currentTimeMillis();
        }
        System.out.println("== the app waits for the user: end");
    }

    /**
     * Static and compared by text, so the same toast text twice in a row is printed once.
     */
    private static String lastToast = null;

    private static void printToast() {
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null && !text.equals(lastToast)) {
            System.out.println("   toast: " + text);
            lastToast = text;
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + texts);
    }

    private static void collect(View view, List<String> texts) {
        // Views that are not visible, with their whole subtree, add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                // A field with no text shows its hint instead.
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
