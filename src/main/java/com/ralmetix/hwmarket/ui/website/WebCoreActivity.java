package com.ralmetix.hwmarket.ui.website;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ContentView(R.layout.activity_website)
public class WebCoreActivity extends BasicActivity {

	@ViewInject(R.id.pWebsite_wvUrl)
	private WebView webCore;
	@ViewInject(R.id.pWebsite_txtTitle)
	private TextView txtTitle;
	@ViewInject(R.id.pWebsite_imgShare)
	private ImageView imgShare;
	@ViewInject(R.id.pWebSite_vHeader)
	private View vHeader;
	private WebSettings webSettings;
	private String webUrl = "";
	private ProgressDialog dialogEx;
	/**
	 * Last page title reported by the chrome client; onKeyDown puts it back on the header after
	 * stepping back in history.
	 */
	private String title;
	private int detailId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				// getString returns null when the key is absent, so the isEmpty check below also
				// covers a missing URL.
				webUrl = data.getString("webUrl");
				boolean isShowActionBar = data.getBoolean("isShowActionBar", true);
                if (!isShowActionBar) vHeader.setVisibility(View.GONE);
			}
		}
			
		if (TextUtils.isEmpty(webUrl))
			webUrl = "http://www.market.example/";
		initActivity();
	}

	public void initActivity() {
		webSettings = webCore.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// setDisplayZoomControls exists only from Honeycomb on, so older versions turn off the
		// built-in controls instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webSettings.setDisplayZoomControls(false);
		else
			webSettings.setBuiltInZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(false);
		webCore.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:"))
					DeviceUtils.callPhone(WebCoreActivity.this, url.substring(4));
				else if (url.startsWith("client://")) {
					dealUrlCmd(url, WebCoreActivity.this);
				} else
					view.loadUrl(url);
				// Returning true claims every URL, so ordinary links must be loaded explicitly in
				// the same view, as the else branch does.
				return true;
			}
		});
		webCore.setWebChromeClient(new WebCoreChromeClient());
		webCore.loadUrl(webUrl);
	}

	// Handles commands of the form client://key:value::key:value
	public static void dealUrlCmd(String url, Activity activity) {
		HashMap<String, Object> cmdMap = new HashMap<>();
		String[] values = url.replace("client://", "").split("::");
		if (values != null && values.length > 0) {
			for (String s : values) {
				String[] properties = s.split(":");
				if (properties != null && properties.length > 1)
					cmdMap.put(properties[0], properties[1]);
			}
			String cmd = (String) cmdMap.get("cmd");
			if (!TextUtils.isEmpty(cmd)) {
				// Commands are matched case-insensitively; unknown commands, or detail without a
				// url key, do nothing.
				if (cmd.toLowerCase().equals("back")) {
					ActivityUtils.goBack(activity);
				} else if (cmd.toLowerCase().equals("detail") && cmdMap.containsKey("url")) {
					Bundle data = new Bundle();
					String detailUrl = cmdMap.get("url").toString();
					data.putString("webUrl", "http://www.market.example/" + detailUrl);
					// The first run of digits in the detail path, such as 123 in goods/123, is
					// passed on as detailId.
					Matcher matcher = Pattern.compile("\\d+").matcher(detailUrl);
					if (matcher.find()) {
						data.putString("detailId", matcher.group(0));
					}
					ActivityUtils.goForward(activity, WebCoreActivity.class, data,
							false);
				}
			}
		}
	}

	@OnClick({ R.id.pWebsite_imgBack, R.id.pWebsite_imgShare })
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.pWebsite_imgBack:
			if (webCore.canGoBack()) {
				webCore.goBack();
			} else
				ActivityUtils.goBack(WebCoreActivity.this);
			break;
		case R.id.pWebsite_imgShare:
			CommonUtils.shareToOthers(this, txtTitle.getText().toString(), txtTitle.getText().toString(), webCore.getUrl());
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (webCore.canGoBack()) {
				webCore.goBack();
				txtTitle.setText(title);
			} else
				ActivityUtils.goBack(WebCoreActivity.this);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public class WebCoreChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			txtTitle.setText(title);
			// Stored so the back-key handler can restore the header text.
			WebCoreActivity.this.title = title;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			ToastUtils.showGenericToast(WebCoreActivity.this, message);
			return true;
		}
		@Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view,newProgress);
            
            // At 100 the dialog is dismissed; below that it is created once, made cancelable, and
            // later reshown only if it was hidden.
            if(newProgress == 100){
            	ViewHelper.letDialogDismiss(dialogEx);
            }else{
        		if(null == dialogEx){
        			dialogEx = ProgressDialog.show(WebCoreActivity.this, getString(R.string.LoadInfo_Loading));
        			dialogEx.setCancelable(true);
        		}else if(null != dialogEx && !dialogEx.isShowing()){
    				dialogEx.show();
        		}
            }
        }
	}
}
