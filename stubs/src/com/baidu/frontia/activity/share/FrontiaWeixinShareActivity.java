/*
 * Stand-in for the Baidu Frontia share SDK's FrontiaWeixinShareActivity
 * (com.baidu.frontia.activity.share): the activity WeChat opens with the answer to a share request.
 * There is no WeChat SDK here, so handleIntent() hands the intent to nobody and the activity closes.
 */
package com.baidu.frontia.activity.share;

import android.app.Activity;
import android.os.Bundle;

public class FrontiaWeixinShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent();
		finish();
	}

	/** Returns whether the intent was passed on to WeChat: never, in this stand-in. */
	protected boolean handleIntent() {
		return false;
	}
}
