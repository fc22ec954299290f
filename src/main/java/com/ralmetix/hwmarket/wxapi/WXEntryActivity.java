/*
 * Weixin share entry activity that leaves all intent handling to the Frontia base class.
 */
package com.ralmetix.hwmarket.wxapi;

import com.baidu.frontia.activity.share.FrontiaWeixinShareActivity;

public class WXEntryActivity extends FrontiaWeixinShareActivity {

	@Override
	protected boolean handleIntent() {
		return super.handleIntent();
	}
}
