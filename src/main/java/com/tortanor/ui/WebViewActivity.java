/*
 * Shows a web page in a WebView. The page URL comes from the WEB_URL intent extra, and the current
 * locale is appended to it as a query parameter. initView sets up a close bar, which is shown only
 * for the terms-of-service flow. initWebView installs two clients: a chrome client that hands
 * file-chooser requests to another activity, and a page client that keeps navigation inside this
 * view and drives the loading and error dialogs. The chooser's pending callback is kept in
 * pathCallback and completed in onActivityResult.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.util.LocaleParams;

public class WebViewActivity extends KandyTitleActivity {
    LinearLayout lnrToolBar;
    ImageView imgClose;
    TextView txtTitle;

    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until onActivityResult
     * delivers the chosen file.
     */
    private ValueCallback<Uri[]> pathCallback;
    /**
     * Request code that onActivityResult matches to recognise the file chooser's result.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initView();
        initWebView();
        setActionBar();
    }

    @Override
    protected void setActionBar() {
        // Home-as-up is enabled before the superclass sets up the action bar. The home item then
        // leads to onBackPressed in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.setActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        imgClose = (ImageView) findViewById(R.id.imgClose);
        // Tints the close icon by drawing its shape in the configured colour (SRC_IN).
        imgClose.getDrawable().setColorFilter(getResources().getColor(R.color.close_icon_color), PorterDuff.Mode.SRC_IN);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.terms_of_services));
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lnrToolBar = (LinearLayout) findViewById(R.id.lnrToolBar);

        // This code only ever shows the toolbar, and only when the register_terms_of_services
        // extra is true. Otherwise it keeps the visibility set in the layout.
        if (getIntent().getBooleanExtra("register_terms_of_services", false))
        {
            lnrToolBar.setVisibility(View.VISIBLE);
        }
    }

    private void initWebView() {
        Bundle extras = getIntent().getExtras();
        // Without a WEB_URL extra the WebView is left unconfigured and loads nothing.
        if (extras == null || !extras.containsKey("WEB_URL"))
            return;

        String loadUrl = extras.getString("WEB_URL");

        if (loadUrl != null) {
            loadUrl = addLocaleAsQueryParam(loadUrl);

            WebView view = (WebView) findViewById(R.id.webview);

            view.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // A later chooser request replaces any callback still waiting for a result.
                    pathCallback = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                    // Returning true means this activity takes over the request and must
                    // eventually call the callback, which onActivityResult does.
                    return true;
                }
            });
            
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(true);
            view.setWebViewClient(new WebViewClient() {

                // Set on the first overridden navigation and never cleared, so from then on
                // onPageStarted no longer shows the loading dialog.
                public boolean isRedirected;

                @Override
                public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                    // Keeps every link inside this WebView instead of opening an external browser.
                    view.loadUrl(url);
                    isRedirected = true;
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LogManager.logger.info("WebViewActivity:initWebView(...) WebViewClient.onPageFinished() url : " + url);
                    dismissTransparentDialog();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    LogManager.logger.info("WebViewActivity:initWebView(...) WebViewClient.onPageStarted() url : " + url);
                    // The loading dialog appears only for loads that start before any link has
                    // been overridden.
                    if (!isRedirected) {
                        showTransparentDialog("");
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    LogManager.logger.warn("WebViewActivity:initWebView(...) WebViewClient.onReceivedSslError()");
                    // Any progress dialog is removed before the error dialog is shown, so the two
                    // never stack.
                    clearProgressDialog();
                    showDialog(6410);
                }

                @Override
                public void onReceivedError(@NonNull WebView view, int errorCode, String description, String failingUri) {
                    LogManager.logger.error("WebViewActivity:initWebView(...) WebViewClient.onReceivedError() errorCode : " + errorCode + " failing uri : " + failingUri + " desc : " + description);
                    clearProgressDialog();

                    // Error codes not listed here show no dialog, but the page is still replaced
                    // with a blank one below.
                    switch (errorCode) {
                        case ERROR_CONNECT:
                        case ERROR_IO:
                            showDialog(1031);
                            break;
                        case ERROR_HOST_LOOKUP:
                            showNoNetworkDialogIfNeeded();
                            break;
                        case ERROR_TIMEOUT:
                            showDialog(408);
                            break;
                        case ERROR_FAILED_SSL_HANDSHAKE:
                            showDialog(6410);
                            break;
                    }
                    // Replaces the WebView's own error page with an empty one.
                    view.loadUrl("about:blank");
                }

            });
            view.loadUrl(loadUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (pathCallback != null) {
                // Only the single URI from the result intent is handed back to the page, or null
                // when the chooser was cancelled or returned no single URI.
                Uri[] pathResult = null;
                if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
                    pathResult = new Uri[] {Uri.parse(data.getDataString())};
                }
                pathCallback.onReceiveValue(pathResult);
                // Clearing the callback makes sure the page gets its result only once. The next
                // chooser request sets a new callback.
                pathCallback = null;
            }
        }
    }

    private String addLocaleAsQueryParam(String loadUrl) {
        // The separator depends on whether the URL already has a query. For example, "page"
        // becomes "page?" plus the locale parameter, while "page?a=1" becomes "page?a=1&" plus the
        // parameter.
        boolean containVariables = loadUrl.contains("?");
        loadUrl += (containVariables ? "&" : "?") + LocaleParams.getLocaleParam();

        return loadUrl;
    }

}
