/*
 * Extends WebView so each loadUrl is normalized and, when SafeWebViewer.filteringEnabled is set,
 * posted to the URL-check API through HttpFeeder instead of loaded at once. The page is then
 * loaded only from onSuccess, when the reply allows or rewrites it. Refusals and errors show a
 * toast and hide the progress bar given through setProgressBar. The constructor also enables
 * JavaScript, sets a fixed user agent and, for the GPS app types, starts GPSUpdater.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.web.feeder.base.HttpFeeder;
import com.peldaro.android.web.feeder.base.HttpFeederListener;
import com.peldaro.android.web.feeder.base.HttpQueueItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RangerWebView extends WebView implements HttpFeederListener {
    private String mURL;

    private ProgressBar mLoadingBar;

    public void setProgressBar(ProgressBar mLoadingBar) {
        this.mLoadingBar = mLoadingBar;
    }

    public RangerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getSettings().setJavaScriptEnabled(true);
        setFocusableInTouchMode(true);
        getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        if (RangerApp.APP.mAppType == RangerApp.APP_TYPE.APP_GPS || RangerApp.APP.mAppType == RangerApp.APP_TYPE.TABLET_APP_GPS) {
            // The cast requires the view to be created with an Activity context when the app type
            // is a GPS one.
            GPSUpdater.init((Activity) context);

            GPSUpdater.UPDATER.start();
        }

    }

    /**
     * Calls WebView's own loadUrl directly and skips normalizing and filtering.
     */
    public void parentLoadUrl(String url) {
        super.loadUrl(url);
    }


    @Override
    public void loadUrl(String url) {
        // A null or empty URL is ignored: no request, no progress bar, no toast.
        if (url == null || url.equals(""))
            return;

        URI uri;
        try {
            if (!url.contains("://"))
                url = "http://" + url;
            uri = new URI(url).normalize();

        } catch (URISyntaxException e) {
            return;
        }
        url = uri.toString();
        mURL = url;

        if (SafeWebViewer.filteringEnabled == false)
            parentLoadUrl(mURL);
        else {
            // Ask the filtering server whether the URL may be shown
            try {
                ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
                parms.add(new BasicNameValuePair("userId", RangerApp.APP.getProfile().childID + ""));
                parms.add(new BasicNameValuePair("page", "urlcheck"));
                parms.add(new BasicNameValuePair("URL", uri.toString()));
                // The URL travels as the request's tag, so each filter reply loads the URL it checked.
                HttpFeeder.FEEDER.getResponseStrForPostMethod(new URL(Constant.WEB_URLCHECK_API_URL), parms, this, url, false, false);
            } catch (Exception ex) {
            }
            // The bar stays visible until one of the onFailed overloads hides it.
            mLoadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(HttpQueueItem result) {
        String jsonStr = ((StringBuffer) result.result).toString();
        // msg starts empty, so a reply that fails before responseMessage is read shows an empty
        // toast.
        String msg = "";
        try {
            JSONObject root = new JSONObject(jsonStr);
            String responseCode = root.getString("responseCode");
            msg = root.getString("responseMessage");
            String responseValue = root.getString("responseValue");

            // Only "ok" with "allowed" or "rewrite" loads a page; "blocked", any other value, or a
            // code other than ok throws into the catch and shows the server's message.
            if (responseCode.equals("ok")) {
                if (responseValue.equals("allowed")) {
                    super.loadUrl((String) result.tag);
                } else if (responseValue.equals("blocked")) {
                    throw new Exception();
                } else if (responseValue.equals("rewrite")) {
                    // The rewritten URL replaces mURL and is loaded through super, so it is not
                    // sent back for another check.
                    mURL = root.getString("URL");
                    super.loadUrl(mURL);
                } else
                    throw new Exception();
            } else
                throw new Exception();
        } catch (Exception ex) {
            onFailed(msg);
        }
    }

    public void onFailed(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        mLoadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onFailed(HttpQueueItem result) {
        // Used for transport failures: a fixed connection-failed string instead of a server
        // message.
        Toast.makeText(getContext(), R.string.connection_failed, Toast.LENGTH_LONG).show();
        mLoadingBar.setVisibility(View.GONE);
    }
}
