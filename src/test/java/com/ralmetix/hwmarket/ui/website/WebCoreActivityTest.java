package com.ralmetix.hwmarket.ui.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebCoreActivityTest extends AppTestBase {

    /**
     * Robolectric's WebView loads nothing: this stands in for its engine. It fetches the page the screen asked
     * for from the server and hands its title to the screen's WebChromeClient; returns the page.
     */
    public static String load(WebCoreActivity web) throws Exception {
        WebView view = web.findViewById(R.id.pWebsite_wvUrl);
        ShadowWebView shadow = shadowOf(view);
        String html;
        // The address is whatever the screen last asked the WebView to load, so this follows
        // in-place navigation too.
        try (InputStream in = new URL(shadow.getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Without DOTALL the title has to sit on one line; find fails the test when the page has
        // none.
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
        assertTrue(title.find());
        // Progress is reported as complete before the title arrives, in the order a real engine
        // would send them.
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        shadow.getWebChromeClient().onReceivedTitle(view, title.group(1));
        return html;
    }

    public static String title(WebCoreActivity web) {
        return text(web, R.id.pWebsite_txtTitle);
    }

    private static WebCoreActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebCoreActivity.class);
        return open(WebCoreActivity.class, intent.putExtra("webUrl", url));
    }

    private static boolean tap(WebCoreActivity web, String href) {
        WebView view = web.findViewById(R.id.pWebsite_wvUrl);
        // A true result means the screen took over the link instead of letting the WebView load
        // it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href);
    }

    @Test
    public void pageLinksDialGoToADetailPageLoadInPlaceAndGoBack() throws Exception {
        WebCoreActivity web = openPage("http://www.market.example//api/sysinfo?t=connect");
        String html = load(web);
        assertEquals("联系我们", title(web));
        web.findViewById(R.id.pWebsite_imgShare).performClick();
        Intent chooser = nextStarted(web);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the page title, a newline, then the exact address the screen was
        // opened with.
        assertEquals("联系我们\nhttp://www.market.example//api/sysinfo?t=connect", share.getStringExtra(Intent.EXTRA_TEXT));

        // The phone link is taken from the page itself, so the test follows whatever number the
        // page offers.
        Matcher tel = Pattern.compile("href=\"(tel:[^\"]+)\"").matcher(html);
        assertTrue(tel.find());
        assertTrue(tap(web, tel.group(1)));
        Intent dial = nextStarted(web);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());

        // A detail command's relative path is joined onto the server's base address to open a
        // second browser screen.
        assertTrue(tap(web, "client://cmd:detail::url:api/sysinfo?t=guide"));
        Intent detail = nextStarted(web);
        assertEquals("http://www.market.example/api/sysinfo?t=guide", detail.getStringExtra("webUrl"));
        WebCoreActivity guide = open(WebCoreActivity.class, detail);
        load(guide);
        assertEquals("使用指南", title(guide));
        // Both malformed commands are still consumed, and neither starts anything.
        assertTrue(tap(web, "client://page:faq")); // without a command, or a detail without its url: nothing opens
        assertTrue(tap(web, "client://cmd:detail"));
        assertNull(nextStarted(web));

        // A plain web link is claimed and loaded in the same screen, so load then reads the new
        // page and its title.
        assertTrue(tap(web, "http://www.market.example/api/sysinfo?t=faq"));
        load(web);
        assertEquals("常见问题", title(web));

        assertTrue(html.contains("href=\"client://cmd:back\""));
        // The back command finishes the screen.
        assertTrue(tap(web, "client://cmd:back"));
        assertTrue(web.isFinishing());
    }
}
