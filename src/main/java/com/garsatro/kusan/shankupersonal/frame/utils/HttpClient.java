/*
 * Wraps one shared AsyncHttpClient, created with a timeout of RUNNING_BACK_TIME, and turns its
 * responses into OnRefresh calls. Each request takes an action code that is handed back unchanged
 * with the decoded body, so one listener can tell its requests apart. post prefixes the base
 * address from CommonValue and starts ShanKuTimer when a cabinet id is set. postUrl and get send
 * to the URL exactly as given. On a failure without a body, the listener receives an empty string
 * rather than null.
 */
package com.garsatro.kusan.shankupersonal.frame.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garsatro.kusan.shankupersonal.ShanKuApplication;
import com.garsatro.kusan.shankupersonal.ShanKuTimer;

import org.apache.http.Header;

public class HttpClient {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static HttpClient client = null;
    /**
     * Static but assigned only in the constructor, so getInstance must have run before any
     * request.
     */
    private static AsyncHttpClient asyncHttpClient = null;

    private HttpClient() {
        asyncHttpClient = new AsyncHttpClient();
        // The value is in milliseconds, so 180000 gives a three-minute timeout.
        asyncHttpClient.setTimeout(CommonValue.RUNNING_BACK_TIME);
    }

    public static HttpClient getInstance() {
        if (client == null) {
            client = new HttpClient();
        }
        return client;
    }

    public void post(String relativeUrl, RequestParams mRequestParams, final OnRefresh onRefresh, final int action) {
        LogUtil.log(getClass().getName(), getAbsoluteUrl(relativeUrl) + "  " + mRequestParams);
        // The timer starts only for requests sent through post, and only when a cabinet id is
        // present; postUrl and get never start it.
        if(ShanKuApplication.getInstance().getCabinetId() != null) {
            ShanKuTimer.getInstance().start();
        }
        asyncHttpClient.post(getAbsoluteUrl(relativeUrl), mRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body bytes are decoded with the platform default charset. With a null
                // listener, the response is ignored.
                if (onRefresh != null)
                    onRefresh.onSuccessMethod(new String(responseBody), action);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // Replacing a missing body with an empty string lets BaseFragment route it to
                // handleNull instead of parsing it.
                if (onRefresh != null && responseBody != null)
                    onRefresh.onFailureMethod(new String(responseBody), action);
                else if (onRefresh != null && responseBody == null)
                    onRefresh.onFailureMethod("", action);
            }
        });
    }

    public void postUrl(String relativeUrl, final OnRefresh onRefresh, final int action) {
        LogUtil.log(getClass().getName(), relativeUrl);
        // A null RequestParams sends the post with no form body.
        asyncHttpClient.post(relativeUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (onRefresh != null)
                    onRefresh.onSuccessMethod(new String(responseBody), action);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (onRefresh != null && responseBody != null)
                    onRefresh.onFailureMethod(new String(responseBody), action);
                else if (onRefresh != null && responseBody == null)
                    onRefresh.onFailureMethod("", action);
            }
        });
    }

    public void get(String relativeUrl,final OnRefresh onRefresh, final int action) {
        LogUtil.log(getClass().getName(), relativeUrl);
        asyncHttpClient.get(relativeUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (onRefresh != null)
                    onRefresh.onSuccessMethod(new String(responseBody), action);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (onRefresh != null && responseBody != null)
                    onRefresh.onFailureMethod(new String(responseBody), action);
                else if (onRefresh != null && responseBody == null)
                    onRefresh.onFailureMethod("", action);
            }
        });
    }

    /**
     * Plain concatenation with no separator handling: a relativeUrl of login yields the base
     * address followed directly by login.
     */
    private static String getAbsoluteUrl(String relativeUrl) {

        return CommonValue.Ip + relativeUrl;

    }

    /**
     * 接口回调
     */
    public interface OnRefresh {
        /**
         * 请求服务器成功处理方法
         */
        void onSuccessMethod(String obj,int action);

        /**
         * 服务器请求失败处理方法
         */
        void onFailureMethod(String obj,int action);
    }
}
