/*
 * Shows a single web page whose address and title arrive as intent extras, in a CacheWebView given
 * a cache directory inside the app's private files folder. assignViews reads the extras and calls
 * showWebPage, which builds the view full-size inside the container. The back key walks the page's
 * history before leaving the screen, and onDestroy detaches the view and destroys it. The JSON and
 * reload hooks from BaseActivity are left empty because this screen makes no requests of its own.
 */
package com.garsatro.kusan.shankupersonal.frame.widget;

import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.garsatro.kusan.shankupersonal.R;
import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载WebView
 */

public class WebViewActivity extends BaseActivity {

    private CacheWebView cacheWebView;
    public final static String URL = "url";
    public final static String TITLE = "title";
    private String get_url;
    private String get_title;
    private RelativeLayout show_container;

    @Override
    protected void initData() {

    }

    @Override
    protected void assignViews() {
        setContentView(R.layout.activity_web_view);
        show_container = (RelativeLayout) findViewById(R.id.web_containerRL);
        // These literal keys equal the URL and TITLE constants, so callers can use either; a
        // missing extra gives null.
        get_url = getIntent().getStringExtra("url");
        get_title = getIntent().getStringExtra("title");
        setTitle(get_title);
        showWebPage(get_url);

    }

    public void showWebPage(String url) {
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        cacheWebView = new CacheWebView(this, cacheDirPath, true, url);
        cacheWebView.setAll();
        RelativeLayout.LayoutParams cacheParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        cacheWebView.setLayoutParams(cacheParams);
        // Clearing the container first keeps a second call to showWebPage from stacking web views.
        show_container.removeAllViews();
        show_container.addView(cacheWebView);
    }

    @Override
    protected void reloadData() {

    }

    @Override
    protected void analysisJson(JSONObject obj, int action) throws JSONException {

    }

    @Override
    protected void handleNull(String errorMessage, int action) {

    }

    @Override
    protected void handleError(JSONObject obj, int action) throws JSONException {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cacheWebView != null) {
            show_container.removeView(cacheWebView);
            show_container.removeAllViews();
            cacheWebView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when the page has history; otherwise the base class handles
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK && cacheWebView != null && cacheWebView.canGoBack()) {
            cacheWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
