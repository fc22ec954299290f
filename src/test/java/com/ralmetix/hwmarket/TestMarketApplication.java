/*
 * Mounts Robolectric's external storage before the parent start runs, so that every storage check
 * the parent's onCreate makes already sees a mounted card.
 */
package com.ralmetix.hwmarket;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric uses this in place of MarketApplication: the same start, with Robolectric's SD card mounted first, so
 * that the app's files land in its temporary folder.
 */
public class TestMarketApplication extends MarketApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
