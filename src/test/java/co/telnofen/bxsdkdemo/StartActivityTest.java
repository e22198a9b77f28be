/*
 * Checks the launch chain: StartActivity must finish and send an intent to MainActivity, and that
 * intent, replayed into a new MainActivity, must make its web view load Contants.url.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;

import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void launcherOpensThePortal() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        assertTrue(start.isFinishing());
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started intent and does not launch it, so the test builds
        // MainActivity from that intent itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(Contants.url, Shadows.shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
    }
}
