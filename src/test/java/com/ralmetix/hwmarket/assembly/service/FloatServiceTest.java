/*
 * Drives the floating cart bubble service from start to end under Robolectric. The test checks
 * that the app asked to start the service exactly once, then builds the service from that same
 * intent. It finds the service's FloatView among the views added to Robolectric's window manager.
 * inFront fakes the top task that ActivityManager reports, so the bubble's visibility can be
 * checked against whether the app is in front. Real view animations are switched on before each
 * test and off after it, and any built service is destroyed after each test.
 */
package com.ralmetix.hwmarket.assembly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.assembly.widget.FloatView;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.main.HomeTrolleyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

public class FloatServiceTest extends AppTestBase {

    /**
     * The application Robolectric built for this test; inFront and bubble read their system
     * services from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the test builds the service, which is why stopService checks for null
     * before destroying it.
     */
    private ServiceController<FloatService> service;

    /** Robolectric's stand-in view animations can't run on a window's root view; the service animates one. */
    @Before
    public void realAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void stopService() {
        // A test that fails before buildService leaves this null, and the teardown must not throw
        // on top of that failure.
        if (service != null) {
            service.destroy();
        }
        ShadowView.setUseRealViewAnimations(false);
    }

    /** What ActivityManager reports as the top task: one of the app's screens, or another app's. */
    private void inFront(boolean ours) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Any component outside the app's package counts as another app's screen.
        task.topActivity = ours ? new ComponentName(app, MainActivity.class) : new ComponentName("com.other", "com.other.Main");
        // setTasks replaces the whole task list, so this one task is the only, and therefore the
        // top, task reported.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private FloatView bubble() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first FloatView among all views added to the window manager, and fails with
        // an AssertionError if the service added none.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (v instanceof FloatView) {
                return (FloatView) v;
            }
        }
        throw new AssertionError("no float view");
    }

    @Test
    public void startedOnceItShowsTheCartCountWhileTheAppIsInFrontAndATapOpensTheCartOrTheLogin() {
        // getNextStartedService pops the queue of start requests, so the null check right after
        // proves the app sent only one request.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        inFront(true);
        service = Robolectric.buildService(FloatService.class, started);
        // The bubble is looked up only after both start commands, so the test checks the view that
        // is present after a restart.
        service.create().startCommand(0, 0).startCommand(0, 1); // a second start, as a sticky restart sends
        FloatView bubble = bubble();

        MainActivity main = StartTest.start();
        // waitFor is needed because the bubble's visibility changes asynchronously rather than
        // within the start call.
        waitFor(() -> bubble.getVisibility() == View.GONE); // nothing counted yet: hidden
        login(main);
        waitFor(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals("3", bubble.getText().toString()); // the seed's cart: 1 + 2

        // The bubble hides while another app's screen is on top and shows again once the app's own
        // screen returns.
        inFront(false);
        waitFor(() -> bubble.getVisibility() == View.GONE);
        inFront(true);
        waitFor(() -> bubble.getVisibility() == View.VISIBLE);

        bubble.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeTrolleyActivity.class.getName(), next.getComponent().getClassName());
        // Only the NEW_TASK bit is masked and compared, so any other flags on the intent don't
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Clearing loginInfo logs the user out, so the next tap must lead to the login screen
        // instead of the cart.
        UserToken.loginInfo = null;
        bubble.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
