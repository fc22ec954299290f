/*
 * Puts a RefreshLayout around a three-row ListView inside a real activity, then feeds it synthetic
 * finger drags. The test counts how often the load-more listener fires and checks that the list's
 * footer is present exactly while a load is running.
 */
package com.ralmetix.hwmarket.assembly.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The swipe-to-refresh container's load-more: an upward drag at the list's last row. */
@RunWith(RobolectricTestRunner.class)
public class RefreshLayoutTest {

    /**
     * JUnit makes a new instance for each test, so this counter always starts at 0.
     */
    private int loads;

    /** A finger drags the layout from y to y + dy. */
    private static void drag(RefreshLayout layout, int y, int dy) {
        // Every event shares the down time t, and each event time is one millisecond later than
        // the one before, so the gesture reads as a single continuous drag.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Five moves in equal integer steps, e.g. y = 400 and dy = -200 give 360, 320, 280, 240
        // and 200, followed by UP at 200.
        for (int i = 1; i <= 5; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, y + dy * i / 5, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    @Test
    public void anUpwardDragAtTheLastRowLoadsMoreOnceUntilTheLoadEnds() {
        Context context = RuntimeEnvironment.getApplication();
        RefreshLayout layout = new RefreshLayout(context);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        layout.addView(list);
        layout.setOnLoadMoreListener(() -> loads++);
        // Attaching the layout to an activity gives the views a size, and idling the main looper
        // runs the pending layout passes, so the list's rows exist before any drag.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        drag(layout, 100, 200); // downward: the refresh gesture
        assertEquals(0, loads);
        drag(layout, 400, -200);
        assertEquals(1, loads);
        // The footer is added when the load starts.
        assertEquals(1, list.getFooterViewsCount());
        drag(layout, 400, -200); // still loading
        assertEquals(1, loads);

        // Ending the load removes the footer and lets the next upward drag load again.
        layout.setLoading(false);
        assertEquals(0, list.getFooterViewsCount());
        drag(layout, 400, -200);
        assertEquals(2, loads);
    }
}
