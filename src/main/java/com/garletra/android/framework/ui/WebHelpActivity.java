/*
 * Displays a help page in a WebView whose URL comes from the online_url extra, keeping pages that
 * match the allowed-domain pattern in the app and handing any other URL to an external app through
 * ACTION_VIEW. onCreateOptionsMenu builds the back, refresh and forward items with 30x30 icons in
 * a disabled state, and the WebViewClient's onPageFinished later enables each one from the WebView
 * history. The menu fields stay null until onCreateOptionsMenu runs, which is why the page
 * callback checks them before use.
 */
package com.garletra.android.framework.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garletra.android.utils.GetResourcesWrapper;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.mfac.service.resources.R;

/**
 * Activity class to display web pages inside a web view with back, forward and reload actions
*/
public class WebHelpActivity extends ActionBarActivity {

    private static final String TAG = WebHelpActivity.class.getSimpleName();

    /**
     * Enabled and disabled icons for the three action items, all created in onCreateOptionsMenu;
     * refreshDisabledIcon is only used for the initial state.
     */
    private Drawable refreshIcon;
    private Drawable forwardIcon;
    private Drawable backIcon;
    private Drawable refreshDisabledIcon;
    private Drawable forwardDisabledIcon;
    private Drawable backDisabledIcon;

    /**
     * Null until the menu is inflated, and still null afterwards if the menu resource lacks that
     * id.
     */
    private MenuItem backItem;
    private MenuItem refreshItem;
    private MenuItem forwardItem;

    private WebView webView;

    /**
     * Same hand-off as onPageStarted: when no app can view the URL, the failure is only logged and
     * nothing is loaded into the WebView.
     */
    private void openExternally(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            Logger.d(TAG, "error opening browser");
        }
    }

    /**
     * Returns the resource's bitmap at its own size; scaling happens in onCreateOptionsMenu. The
     * resource must be a bitmap drawable, or the cast throws ClassCastException.
     */
    private Bitmap loadScaledIcon(int resourceId) {
        BitmapDrawable drawable = (BitmapDrawable) GetResourcesWrapper.getDrawable(this, resourceId);
        Bitmap icon = drawable.getBitmap();
        return icon;
    }

    /**
     * Static accessors used by the anonymous WebViewClient to reach private fields.
     */
    public static WebView getWebView(WebHelpActivity webHelpActivity) {
        return webHelpActivity.webView;
    }

    public static String getTag() {
        return TAG;
    }

    public static MenuItem getBackItem(WebHelpActivity webHelpActivity) {
        return webHelpActivity.backItem;
    }

    public static Drawable getBackIcon(WebHelpActivity webHelpActivity) {
        return webHelpActivity.backIcon;
    }

    public static Drawable getBackDisabledIcon(WebHelpActivity webHelpActivity) {
        return webHelpActivity.backDisabledIcon;
    }

    public static MenuItem getForwardItem(WebHelpActivity webHelpActivity) {
        return webHelpActivity.forwardItem;
    }

    public static Drawable getForwardIcon(WebHelpActivity webHelpActivity) {
        return webHelpActivity.forwardIcon;
    }

    public static Drawable getForwardDisabledIcon(WebHelpActivity webHelpActivity) {
        return webHelpActivity.forwardDisabledIcon;
    }

    public static MenuItem getRefreshItem(WebHelpActivity webHelpActivity) {
        return webHelpActivity.refreshItem;
    }

    public static Drawable getRefreshIcon(WebHelpActivity webHelpActivity) {
        return webHelpActivity.refreshIcon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_help_view15);

        // Shows only the custom view in the action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        // webView
        webView = (WebView) findViewById(R.id.web_help_view1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(WebHelpActivity.getWebView(WebHelpActivity.this), url);
                // load the status in the top action bar icon
                if (WebHelpActivity.getBackItem(WebHelpActivity.this) != null) {
                    // Back and forward follow the WebView history after each finished page: with
                    // one page loaded both stay disabled, and after following one link back
                    // becomes enabled.
                    if (view.canGoBack()) {
                        WebHelpActivity.getBackItem(WebHelpActivity.this).setEnabled(true);
                        WebHelpActivity.getBackItem(WebHelpActivity.this).setIcon(
                                WebHelpActivity.getBackIcon(WebHelpActivity.this));
                    } else {
                        WebHelpActivity.getBackItem(WebHelpActivity.this).setEnabled(false);
                        WebHelpActivity.getBackItem(WebHelpActivity.this).setIcon(
                                WebHelpActivity.getBackDisabledIcon(WebHelpActivity.this));
                    }
                    // The show-as-action flag is reapplied on every finished page along with the
                    // icon.
                    WebHelpActivity.getBackItem(WebHelpActivity.this).setShowAsActionFlags(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (WebHelpActivity.getForwardItem(WebHelpActivity.this) != null) {
                    if (view.canGoForward()) {
                        WebHelpActivity.getForwardItem(WebHelpActivity.this).setEnabled(true);
                        WebHelpActivity.getForwardItem(WebHelpActivity.this).setIcon(
                                WebHelpActivity.getForwardIcon(WebHelpActivity.this));
                    } else {
                        WebHelpActivity.getForwardItem(WebHelpActivity.this).setEnabled(false);
                        WebHelpActivity.getForwardItem(WebHelpActivity.this).setIcon(
                                WebHelpActivity.getForwardDisabledIcon(WebHelpActivity.this));
                    }
                    WebHelpActivity.getForwardItem(WebHelpActivity.this).setShowAsActionFlags(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (WebHelpActivity.getRefreshItem(WebHelpActivity.this) != null) {
                    // Refresh has no history condition, so it is enabled once the first page
                    // finishes.
                    WebHelpActivity.getRefreshItem(WebHelpActivity.this).setEnabled(true);
                    WebHelpActivity.getRefreshItem(WebHelpActivity.this).setIcon(
                                WebHelpActivity.getRefreshIcon(WebHelpActivity.this));
                    WebHelpActivity.getRefreshItem(WebHelpActivity.this).setShowAsActionFlags(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            // Open the proper external application to access the url links
            @Override
            public void onPageStarted(WebView   view, String url, Bitmap favicon)
            {
                // matches needs the whole URL to fit the allowed_webview_domain_regex pattern; a
                // URL that does not, including a link clicked inside an allowed page, is stopped
                // and offered to an external viewer.
                if( ! url.matches(getResources().getString(R.string.allowed_webview_domain_regex))){
                    view.stopLoading();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri u = Uri.parse(url);
                    i.setData(u);
                    try {
                        WebHelpActivity.this.startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        // With no app able to handle the URL, the failure is only logged.
                        Logger.d(WebHelpActivity.getTag(), "error opening browser");
                    }
                }else{
                    // okay to continue
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        // get the url from the intent which is loaded into the web view
        Bundle extras = getIntent().getExtras();
        // Missing extras, a missing key or an empty string all lead to the inline HTML message
        // instead.
        String onlineUrl = extras != null ? extras.getString("online_url") : null;
        if (onlineUrl != null && !"".equals(onlineUrl)) {
            // The initial URL gets the same pattern check as onPageStarted, so a non-matching one
            // is never loaded into the WebView.
            if (onlineUrl.matches(getResources().getString(R.string.allowed_webview_domain_regex))) {
                webView.loadUrl(onlineUrl);
            } else {
                openExternally(onlineUrl);
            }
        } else {
            webView.loadData("<html><body>Proper value wasn't sent from the App</body></html>", "text/html",
                    "UTF-8");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        // Adding items to action bar
        getMenuInflater().inflate(R.menu.web_help_actions, paramMenu);
        // Set the icons for the actions in the action bar
        backIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                loadScaledIcon(R.drawable.icon_back), 30, 30, true));
        // Each of the six icons is scaled to 30x30 pixels with filtering, whatever the size of its
        // resource.
        backDisabledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                loadScaledIcon(R.drawable.icon_back_disabled), 30, 30, true));
        forwardIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                loadScaledIcon(R.drawable.icon_forward), 30, 30, true));
        forwardDisabledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                loadScaledIcon(R.drawable.icon_forward_disabled), 30, 30, true));
        refreshIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                loadScaledIcon(R.drawable.icon_reload), 30, 30, true));
        refreshDisabledIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                loadScaledIcon(R.drawable.icon_reload_disabled), 30, 30, true));
        // get the actions from the menu
        backItem = paramMenu.findItem(R.id.back);
        // Each item starts disabled with its disabled icon until a page finishes; the null checks
        // cover a menu resource without that id.
        if (backItem != null) {
            backItem.setIcon(backDisabledIcon);
            backItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            backItem.setEnabled(false);
        }
        refreshItem = paramMenu.findItem(R.id.refresh);
        if (refreshItem != null) {
            refreshItem.setIcon(refreshDisabledIcon);
            refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refreshItem.setEnabled(false);
        }
        forwardItem = paramMenu.findItem(R.id.forward);
        if (forwardItem != null) {
            forwardItem.setIcon(forwardDisabledIcon);
            forwardItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            forwardItem.setEnabled(false);
        }
        return super.onCreateOptionsMenu(paramMenu);
    }
    // Operations to be performed on selecting the actions in the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the Go back, Go forward and Reload buttons
        int id = item.getItemId();
        // Back and forward do nothing at either end of the history, and refresh reloads the
        // current page.
        if (id == R.id.back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == R.id.refresh) {
            webView.reload();
        } else if (id == R.id.forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
        // Returns the base class's result even for items handled above.
        return super.onOptionsItemSelected(item);
    }
}
