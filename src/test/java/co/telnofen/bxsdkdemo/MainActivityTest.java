/*
 * Robolectric tests that drive MainActivity through its web clients, key events and layout, then
 * check the spinner, the error panel, the last loaded URL and any started intents. Each test must
 * call open() first, because it builds the activity and fills the shared fields. These fields are
 * the Tencent WebView, the platform WebView it wraps and that view's shadow. The shadows record
 * loads, history calls and started activities, so the assertions read those records instead of a
 * real network.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "http://portal.test/index.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private android.webkit.WebView system;
    private ShadowWebView web;
    private View spinner;
    private View panel;

    private void open(Intent intent) {
        // The "url" extra is added to whatever extras the caller set, so a test can add flags such
        // as "gotoqq". setup() runs the activity through create, start and resume before any
        // assertion.
        controller = Robolectric.buildActivity(MainActivity.class, intent.putExtra("url", URL)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // Only the platform WebView has a Robolectric shadow, so the tests reach the client
        // callbacks through the view that getView() returns.
        system = (android.webkit.WebView) webView.getView();
        web = Shadows.shadowOf(system);
        spinner = activity.findViewById(R.id.spin_kit);
        panel = activity.findViewById(R.id.net_error);
    }

    /**
     * Defines the error state: the spinner is hidden and the retry panel is showing.
     */
    private void assertErrorShown() {
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void opensTheGivenUrlAndDropsMarginsForQq() {
        open(new Intent().putExtra("gotoqq", true));
        assertEquals(URL, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // The margins are set after setup, so only the pause and resume that follow can zero them
        // again while "gotoqq" is true.
        params.topMargin = params.bottomMargin = 10;
        controller.pause().resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void pageLoadShowsSpinnerUntilFinished() {
        open(new Intent());
        // The panel is forced visible first so the test proves that onPageStarted hides it.
        panel.setVisibility(View.VISIBLE);
        web.getWebViewClient().onPageStarted(system, URL, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        web.getWebViewClient().onPageFinished(system, URL);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        // The finished page must cause the string from hideNodeByJs3() to be loaded into the view,
        // after the portal URL.
        assertEquals(activity.hideNodeByJs3(), web.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsPanelThatReloadsOnTap() {
        open(new Intent());
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(system, URL, null);
        // This page title alone, with no error callback, must switch to the error state.
        web.getWebChromeClient().onReceivedTitle(system, "网页无法打开");
        assertErrorShown();
        client.onPageStarted(system, URL, null);
        // The error arrives between start and finish, so the later onPageFinished must not clear
        // the error state that this callback set.
        client.onReceivedError(system, WebViewClient.ERROR_HOST_LOOKUP, "down", URL);
        assertErrorShown();
        client.onPageFinished(system, URL);
        assertErrorShown();
        // Tapping the panel retries: the last load must be the portal URL again.
        panel.performClick();
        assertEquals(URL, web.getLastLoadedUrl());
    }

    @Test
    public void linksLoadInPlaceOrOpenOutside() {
        open(new Intent());
        WebViewClient client = web.getWebViewClient();
        // An http or https link is consumed and loaded in the same view. The weixin link is
        // consumed too, but goes out as an ACTION_VIEW intent and leaves the last load unchanged.
        assertTrue(client.shouldOverrideUrlLoading(system, "https://portal.test/next"));
        assertEquals("https://portal.test/next", web.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(system, "weixin://pay"));
        assertViewIntent("weixin://pay");
        assertEquals(URL, web.getLastLoadedUrl());
    }

    private void assertViewIntent(String url) {
        // getNextStartedActivity returns null when nothing was started, so a missing intent fails
        // here with an exception.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    @Test
    public void newWindowOpensItsLinksOutside() {
        open(new Intent());
        // The message targets the main looper. The test runs that looper before it reads the
        // transport, so the new view is handed over through this message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        android.webkit.WebView.WebViewTransport transport = system.new WebViewTransport();
        message.obj = transport;
        assertTrue(web.getWebChromeClient().onCreateWindow(system, false, true, message));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView created = transport.getWebView();
        assertTrue(Shadows.shadowOf(created).getWebViewClient().shouldOverrideUrlLoading(created, "https://ad.test/"));
        assertViewIntent("https://ad.test/");
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(Shadows.shadowOf(created).getWebViewClient().shouldOverrideUrlLoading(created, "nobody://x"));
    }

    private WebResourceRequest request(String url) {
        // The proxy implements only what the client reads: getUrl returns the parsed URL, boolean
        // methods return false and every other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? false : null);
    }

    @Test
    public void blockedImagesGetAnEmptyResponse() {
        open(new Intent());
        WebViewClient client = web.getWebViewClient();
        // Both blocked names must get a response whose data is null, while logo.png gets no
        // response at all and so loads normally.
        for (String blocked : new String[]{"686bd96d-e9c0-4554-8380-e69fb0bc1cc3.png", "qq.png"}) {
            assertNull(client.shouldInterceptRequest(system, request("http://cdn.test/" + blocked)).getData());
        }
        assertNull(client.shouldInterceptRequest(system, request("http://cdn.test/logo.png")));
    }

    @Test
    public void backKeyGoesBackOrFinishes() {
        open(new Intent());
        // With history, back is consumed and calls goBack exactly once without finishing. Without
        // history, it finishes the activity.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // A second open() replaces every field with a fresh activity, so the state from the first
        // half does not carry over.
        open(new Intent());
        // On this store index URL, back finishes the activity even though history exists. The
        // volume key first shows that other keys do not finish it.
        web.getWebViewClient().onPageStarted(system, "https://mall.example/store/?#/index", null);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browserBannerIsHiddenOnLayout() {
        open(new Intent());
        TextView banner = new TextView(activity);
        // A TextView with this text, added anywhere under the decor view, must be hidden once the
        // main looper runs the layout pass.
        banner.setText("QQ浏览器 提供技术支持");
        ((ViewGroup) activity.getWindow().getDecorView()).addView(banner);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
