/*
 * start is the shared entry point for the other UI tests. It opens the launcher, waits for the
 * welcome pager, moves to its last page, taps enter, and opens MainActivity with the intent the
 * launcher sent. Because it asserts that the pager is visible, it works only on a first run within
 * a test.
 */
package com.ralmetix.hwmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTestBase {

    /** Opens the launcher, passes the welcome pages of a first run and returns the main screen it leads to. */
    public static MainActivity start() {
        LogoActivity logo = open(LogoActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewPager pages = logo.findViewById(R.id.pLogo_VpLauncher);
        assertEquals(View.VISIBLE, pages.getVisibility());
        pages.setCurrentItem(1);
        click(logo, R.id.pLogo_txtEnter);
        // opened returns the intent the launcher sent for MainActivity, and opening the screen
        // with that intent keeps its extras.
        Intent next = opened(logo, MainActivity.class);
        return open(MainActivity.class, next);
    }

    @Test
    public void logoLeadsToMainWhoseHomeShowsTheServersRows() {
        MainActivity main = start();
        ListView rows = main.findViewById(R.id.fHome_innerLvProduction);
        // The home rows come from the server's reply, so the test waits for the first rows before
        // counting them.
        waitFor(() -> rows.getCount() > 0);
        assertTrue(rows.getCount() >= 2);
    }
}
