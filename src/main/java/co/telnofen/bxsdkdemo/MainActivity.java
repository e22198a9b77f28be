/*
 * Hosts one X5 WebView that opens the address passed in the launching intent's "url" extra and
 * keeps browsing inside the app. onCreate finds the views and calls MyWeb once. MyWeb attaches a
 * chrome client that handles error titles and popup windows, and a view client that handles
 * navigation, blocks two images, injects node-hiding scripts and drives the spinner and error
 * overlay, then starts the first load. The view client records the current page in the url field,
 * which onKeyDown reads to choose between finishing and stepping back. net_err carries an error
 * from onReceivedError to the following onPageFinished.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String url = getIntent().getStringExtra("url");

        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);

        // Must run after the findViewById calls, because MyWeb's callbacks use webView, net_error
        // and spin_kit; a missing "url" extra reaches the first loadUrl as null.
        MyWeb(url);
    }

    /**
     * Assigned in onCreate, which always runs before onResume, so onResume sees the launch value.
     */
    private boolean gotoqq = false;

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume of a gotoqq launch, the WebView's top and bottom margins are zeroed; the
        // cast needs RelativeLayout params, and any failure is only logged.
        if (gotoqq) {
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5 = 28.0, cast to 28.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Written by onPageStarted on every load; onKeyDown compares it exactly with a fixed store
     * address.
     */
    private String url = "";

    /**
     * inject js which hide some target node
     */
    public String hideNodeByJs() {
        // Runs as a javascript: URL through loadUrl; if the footer element or its second li is
        // absent, the script throws inside the page and nothing is hidden.
        return "javascript:(function() { var lis = document.getElementById('footer').getElementsByTagName('li')[1];" +
                "lis.style.display=\"none\";" +
                "})()";
    }

    /**
     * Same pattern, hiding the third li of J_bottombar.
     */
    public String hideNodeByJss() {
        return "javascript:(function() { var lis = document.getElementById('J_bottombar').getElementsByTagName('li')[2];" +
                "lis.style.display=\"none\";" +
                "})()";
    }

    /**
     * Hides the fourth li (index 3) of _bottom_component_tool.
     */
    public String hideNodeByJs1() {
        return "javascript:(function() { var temp = document.getElementById('_bottom_component_tool').getElementsByTagName('li')[3];" +
                "temp.style.display=\"none\";" +
                "})()";
    }
    /**
     * querySelector returns only the first .userloginreg element, and only its first p is hidden.
     */
    public String hideNodeByJs2() {
        return "javascript:(function() { var temp = document.querySelector('.userloginreg').getElementsByTagName('p')[0];" +
                "temp.style.display=\"none\";" +
                "})()";
    }
    /**
     * Hides the first .third-area element itself rather than a child of it.
     */
    public String hideNodeByJs3() {
        return "javascript:(function() { var temp = document.querySelector('.third-area');" +
                "temp.style.display=\"none\";" +
                "})()";
    }

    /**
     * Cleared by onPageStarted and set by onReceivedError, so onPageFinished shows the overlay
     * only for an error after the latest page start.
     */
    private boolean net_err = false;

    /**
     * 创建 MyWeb
     *
     * @param url_top 首次加载的网址
     */
    private void MyWeb(final String url_top) {
        //WEB  控制加载
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                Log.e("ssssssss", title);
                // Only an exact match of this fixed title swaps the spinner for the error overlay;
                // other titles change no views.
                if (title.equals("网页无法打开")) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss", "onCreateWindow");

                // This WebView is never placed in a layout; it exists only to catch the popup's
                // first URL and hand it to an external app.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            // If no app handles the URL, the exception is logged and true is still
                            // returned, so the URL is dropped.
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The new WebView must be put in the transport and the message sent back, or the
                // engine has no window for the popup.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };

        webView.setWebChromeClient(webChromeClient);
        //  WebSettings  调整
        webSettings = webView.getSettings();
        // Several settings are set more than once below; the last call wins, so overview mode ends
        // enabled.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        /**设置可以运行JS*/
        webSettings.setJavaScriptEnabled(true);
        /**应用可以有缓存*/
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Together with setJavaScriptCanOpenWindowsAutomatically, this routes script-opened
        // windows to onCreateWindow above.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        /**设置内容自适应屏幕的大小**/
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);
        /**true 表示支持脚本中打开新窗口*/
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        //  编码
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);

        webView.setDrawingCacheEnabled(true);

        // Runs on every layout pass of the window and hides only the first view whose text
        // contains the quoted label, so a label added later is caught on a later pass.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        // WebViewClient 事件处理
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Any URL starting with "http" stays in this WebView. Other schemes go to an
                // external app, after which the start page is reloaded. History is cleared half a
                // second later, so the reload can first become the current entry, which
                // clearHistory keeps.
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                } else {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app takes the intent, startActivity throws, and the reload and
                        // history clearing are skipped.
                        MainActivity.this.startActivity(in);
                        view.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Always true, so the engine never loads a URL on its own here; http pages load
                // through view.loadUrl instead.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                super.onPageStarted(webView, pageUrl, bitmap);
                Log.e("ssssssss", pageUrl);
                url = pageUrl;
                // Every new load shows the spinner, hides the overlay and resets net_err.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // Only flags the error; onPageFinished then keeps the overlay up and adds the
                // retry handler.
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                // contains() matches anywhere in the URL, so "qq.png" also blocks a longer name
                // such as "myqq.png"; matches get an empty response instead of the network result.
                if (url.contains("686bd96d-e9c0-4554-8380-e69fb0bc1cc3.png")) {
                    return new WebResourceResponse();
                } else if (url.contains("qq.png")){
                    return new WebResourceResponse();
            }

                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(WebView webView, final String pageUrl) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, pageUrl);
                // Each script is a separate load, so an element missing for one script does not
                // stop the others; they also run after failed loads.
                webView.loadUrl(hideNodeByJs());
                webView.loadUrl(hideNodeByJs1());
                webView.loadUrl(hideNodeByJs2());
                webView.loadUrl(hideNodeByJs3());

                // After an error, a click on the overlay reloads this page's URL; a clean finish
                // hides both spinner and overlay.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(pageUrl);
                            Log.e("ssssssss", "重新记载网页:" + pageUrl);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });

        // The first load starts only after both clients are attached, so its callbacks already
        // reach this code.
        webView.loadUrl(url_top);
    }


    /**
     * 屏蔽 返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rs;
        // Back on the store page, matched exactly including its fragment, closes the activity.
        // Back anywhere else steps back in web history and closes only when there is none. Other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && "https://mall.example/store/?#/index".equals(url)) {
            finish();
            rs = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                rs = true;
            } else
                rs = super.onKeyDown(keyCode, event);
        }
        return rs;

    }
}
