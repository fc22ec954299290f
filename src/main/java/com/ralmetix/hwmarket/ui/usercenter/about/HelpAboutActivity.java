/*
 * Routes taps on the help and about page. Four list items each open a web page in WebCoreActivity,
 * one item starts a version check through NetworkTask, and the header's left icon leaves the page.
 * All of this is handled in the single click method below, which picks the action by the tapped
 * view's id.
 */
package com.ralmetix.hwmarket.ui.usercenter.about;

import android.os.Bundle;
import android.view.View;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.website.WebCoreActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_help_about)
/**
 * 帮助与关于 页面
 */
public class HelpAboutActivity extends BasicActivity {
	
	/**
	 * The annotation binds this one method to all six views, so each listed id needs a matching
	 * case in the switch; otherwise the tap falls to default and does nothing.
	 */
	@OnClick({R.id.fAbout_lvItem1, R.id.fAbout_lvItem2, R.id.fAbout_lvItem3, R.id.fAbout_lvItem4,
			R.id.fAbout_lvItem5, R.id.header_generic_imgIcoLeft})
	public void onViewClick(View view){
		switch (view.getId()) {
		case R.id.fAbout_lvItem1:	//应用简介							
			// The page to show is passed to WebCoreActivity in a fresh Bundle under the key
			// webUrl. The other three web items repeat this with a different query value.
			Bundle bundle = new Bundle();
			bundle.putString("webUrl", "http://www.market.example//api/sysinfo?t=introduction");
			ActivityUtils.goForward(context, WebCoreActivity.class, bundle, false);
			break;
		case R.id.fAbout_lvItem2://联系我们						
			Bundle contactBundle = new Bundle();
			contactBundle.putString("webUrl", "http://www.market.example//api/sysinfo?t=connect");
			ActivityUtils.goForward(context, WebCoreActivity.class, contactBundle, false);
			break;
		case R.id.fAbout_lvItem3:	//版本检测
			NetworkTask.checkVersion(context, true);
			break;
		case R.id.fAbout_lvItem4:	//常见问题							
			Bundle faqBundle = new Bundle();
			faqBundle.putString("webUrl", "http://www.market.example//api/sysinfo?t=faq");
			ActivityUtils.goForward(context, WebCoreActivity.class, faqBundle, false);
			break;
		case R.id.fAbout_lvItem5://使用指南						
			Bundle guideBundle = new Bundle();
			guideBundle.putString("webUrl", "http://www.market.example//api/sysinfo?t=guide");
			ActivityUtils.goForward(context, WebCoreActivity.class, guideBundle, false);
			break;
		case R.id.header_generic_imgIcoLeft:
			ActivityUtils.goBack(this);
			break;
		default:
			break;
		}
	}
}
