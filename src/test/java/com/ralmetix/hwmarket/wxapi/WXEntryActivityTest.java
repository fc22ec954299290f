package com.ralmetix.hwmarket.wxapi;

import static org.junit.Assert.assertTrue;

import com.ralmetix.hwmarket.AppTestBase;

import org.junit.Test;

public class WXEntryActivityTest extends AppTestBase {

    /** WeChat opens it with a share's answer; the stand-in SDK hands it on to nobody and it closes. */
    @Test
    public void opensAndClosesOnTheShareSdkStandIn() {
        assertTrue(open(WXEntryActivity.class).isFinishing());
    }
}
