package com.garletra.android.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.dorrotro.mfac.service.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebHelpActivityTest {

    private static WebHelpActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebHelpActivity.class);
        intent.putExtra("online_url", url);
        return Robolectric.buildActivity(WebHelpActivity.class, intent).setup().get();
    }

    @Test
    public void helpPageLoadsInsideWithBackForwardAndReload() {
        WebHelpActivity activity = open("https://help.example.com/uaf/");
        WebView webView = WebHelpActivity.getWebView(activity);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://help.example.com/uaf/", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.back).isEnabled());
        assertFalse(menu.findItem(R.id.refresh).isEnabled());

        web.setCanGoBack(true);
        web.getWebViewClient().onPageFinished(webView, "https://help.example.com/uaf/faq");
        assertTrue(menu.findItem(R.id.back).isEnabled());
        assertTrue(menu.findItem(R.id.refresh).isEnabled());
        assertFalse(menu.findItem(R.id.forward).isEnabled());

        activity.onOptionsItemSelected(menu.findItem(R.id.back));
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        activity.onOptionsItemSelected(menu.findItem(R.id.forward));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getReloadInvocations());
        assertEquals(0, web.getGoForwardInvocations());
    }

    @Test
    public void linkOutsideTheAllowedDomainGoesToTheBrowser() {
        WebHelpActivity activity = open("https://www.example.com/about");
        assertNull(shadowOf(WebHelpActivity.getWebView(activity)).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/about", browser.getDataString());

        // a link followed from inside the help page
        activity = open("https://help.example.com/uaf/");
        WebView webView = WebHelpActivity.getWebView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://help.example.com.evil.example/", null);
        browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.example.com.evil.example/", browser.getDataString());
    }
}
