/*
 * Covers the launcher's two paths. On a first run, the welcome pager appears after a two-second
 * wait, and the enter button shows only on its last page. On later runs, the pager stays hidden
 * and the launcher moves straight on to MainActivity. A later run is produced by first calling
 * StartTest.start, which passes the first run.
 */
package com.ralmetix.hwmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class LogoActivityTest extends AppTestBase {

    @Test
    public void firstStartShowsTwoWelcomePagesAndEnterOnTheLastRecordsTheVersion() {
        LogoActivity logo = open(LogoActivity.class);
        ViewPager pages = logo.findViewById(R.id.pLogo_VpLauncher);
        View enter = logo.findViewById(R.id.pLogo_txtEnter);
        assertEquals(View.GONE, pages.getVisibility());
        // idleFor moves the main looper's clock forward two seconds and runs the delayed step that
        // shows the pager; before it, the pager is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.GONE, enter.getVisibility());
        // Nothing is started until enter is tapped.
        assertNull(nextStarted(logo));

        pages.setCurrentItem(1);
        assertEquals(View.VISIBLE, enter.getVisibility());
        // Paging back hides enter again, so its visibility follows the current page.
        pages.setCurrentItem(0);
        assertEquals(View.GONE, enter.getVisibility());
        pages.setCurrentItem(1);
        enter.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
        assertTrue(logo.isFinishing());
        // Passing the first run stores the version in Common.ini; the default of 0 makes a missing
        // key fail the check.
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("Common.ini", Context.MODE_PRIVATE).getInt("version", 0));
    }

    @Test
    public void laterStartsSkipTheWelcomePages() {
        // Running the first start inside this same test is what makes the next launcher open count
        // as a later start.
        StartTest.start();
        LogoActivity logo = open(LogoActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, logo.findViewById(R.id.pLogo_VpLauncher).getVisibility());
        assertEquals(MainActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
        assertTrue(logo.isFinishing());
    }
}
