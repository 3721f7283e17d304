/*
 * Applies a WebView's settings and its first load in setAll rather than in the constructor. The
 * constructor only stores the cache path, the cache flag and the start URL. setAll enables
 * JavaScript, DOM storage and the database, picks the cache mode, installs a client that keeps
 * navigation in this view, and then loads the URL.
 */
package com.garsatro.kusan.shankupersonal.frame.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 带缓存的WebView：缓存放在cacheDirPath下，页面内的链接仍在本WebView中打开
 */
public class CacheWebView extends WebView {
    private String cacheDirPath;
    private boolean useCache;
    private String url;

    public CacheWebView(Context context, String cacheDirPath, boolean useCache, String url) {
        super(context);
        this.cacheDirPath = cacheDirPath;
        this.useCache = useCache;
        this.url = url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setAll() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // If useCache is true, LOAD_DEFAULT applies normal HTTP caching; if false, LOAD_NO_CACHE
        // always fetches from the network.
        settings.setCacheMode(useCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        settings.setDatabasePath(cacheDirPath);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true marks it as handled, so no
                // external app is asked to open it.
                view.loadUrl(url);
                return true;
            }
        });
        loadUrl(url);
    }
}
