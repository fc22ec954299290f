/*
 * Checks that PickImageUtil, handed an empty camera result Intent, reports failure with an empty
 * file path through its callback and shows the unknown-error toast.
 */
package com.ralmetix.autoservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PickImageUtilTest {

    @Test
    public void cameraWithoutPictureReportsErrorAndEmptyFile() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // The callback is a Kotlin function returning Unit, so the Java lambda returns
        // Unit.INSTANCE.
        PickImageUtil util = new PickImageUtil(RuntimeEnvironment.getApplication(), null, (ok, file) -> {
            assertFalse(ok);
            result.set(file);
            return kotlin.Unit.INSTANCE;
        });
        util.fetchHeadImageFromCamera(new Intent());
        // The result arrives asynchronously: poll up to 500 times, 10 ms apart (about 5 s), idling
        // the main looper each round so posted callbacks run; null means not called yet.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expecting "" rather than null tells a call with an empty path apart from no call at all.
        assertEquals("", result.get());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.ralmetix.hwmarket.R.string.activity_user_info_unKnownError),
                ShadowToast.getTextOfLatestToast());
    }
}
