package com.tortanor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.sticker.DefaultStickerParams;

import java.util.List;

public class StickersMarketActivity extends BaseWebViewActivity
{
    private static final String INAPP_SCHEME = "inapp";
    private static final String DOWNLOAD_HOST = "download";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_stickers_market);

        setupWebViewSettings(R.id.stickers_market_web_view);

        final String url = buildStoreUrl();
        mWebView.loadUrl(url);

        LogManager.logger.info("StickersMarketActivity:onCreate: market URL: " + url);
    }

    @NonNull
    private String buildStoreUrl()
    {
        DefaultStickerParams params = new DefaultStickerParams();

        // A '?' is always appended, so the configured shop URL is expected to carry no query of
        // its own.
        return new StringBuilder(FeatureConfig.getString("sticker_shop_url"))
                .append("?")
                .append(DefaultStickerParams.toQueryString(params.getParams()))
                .toString();
    }

    @Override
    protected void setActionBar()
    {
        super.setActionBar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(R.string.sticker_store);
    }

    @Override
    protected void setTopMenu()
    {
        super.setTopMenu();
        mTitleFragment.setTitle(R.string.sticker_store);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The settings item opens StickersSettingsActivity and the home item finishes the
        // activity; both count as handled, and any other item goes to the base class.
        boolean handled = false;

        if (item.getItemId() == R.id.action_open_settings) {
            handled = true;
        }

        if (handled) {
            startActivity(new Intent(this, StickersSettingsActivity.class));
        } else {
            if (item.getItemId() == android.R.id.home) {
                handled = true;
            }

            if (handled) {
                finish();
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldHandleUrl(WebView view, String url)
    {
        final Uri uri = Uri.parse(url); // inapp://download/<packageId>/<userKey>
        LogManager.logger.debug("StickersMarketActivity:handleUrl: scheme=" + uri.getScheme() + " host=" + uri.getHost());

        // Any URL with the inapp scheme counts as handled here even when its host or path does not
        // lead to a download.
        final boolean handleUrl = TextUtils.equals(INAPP_SCHEME, uri.getScheme());
        if (handleUrl && TextUtils.equals(DOWNLOAD_HOST, uri.getHost())){
            final List<String> pathSegments = uri.getPathSegments(); // <packageId>/<userKey>
            if (pathSegments != null && pathSegments.size() == 2){
                final String packageId = pathSegments.get(0);
                final String userKey = pathSegments.get(1);

                if(! TextUtils.isEmpty(packageId)){
                    final String localUserKey = com.ixroto.kandy.core.KandyCore.getInstance().getStateManager().getKandyUser().getAccessToken();
                    // The download starts only when the key in the link equals the local user's
                    // access token; otherwise it is logged and dropped.
                    if (TextUtils.equals(localUserKey, userKey)){
                        LogManager.logger.debug("StickersMarketActivity:handleUrl: packageId=" + packageId);
                        KandyApplication.getInstance().getStickers().downloadPackageById(packageId);
                    } else {
                        LogManager.logger.error("StickersMarketActivity:handleUrl:  wrong user key");
                    }
                } else {
                    LogManager.logger.error("StickersMarketActivity:handleUrl:  no package id");
                }
            }
        }

        // Returns true for every URL whose scheme is not inapp and false for every inapp URL,
        // whatever the download outcome.
        return !handleUrl;
    }
}
