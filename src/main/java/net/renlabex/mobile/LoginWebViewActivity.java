/*
 * Shows a web login flow in a full-screen WebView loaded from the launch Intent's data URL, and
 * returns what it finds as the activity result. After each page finishes, cookies are persisted
 * and the URL is checked. An oauth_verifier query parameter is returned under "token", and
 * reaching the Facebook OAuth read dialog returns the launch URL's oauth_token under
 * oauthTokenExtra. Cookie syncing stops and starts with pause and resume, which relies on
 * CookieSyncManager.createInstance having run, as MainActivity.onCreate does.
 */
package net.renlabex.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.renlabex.mobile.app.App;

public class LoginWebViewActivity extends RenlabexAppCompatActivity {

    private static final String logTag = LoginWebViewActivity.class.getName();

    /**
     * Name and suffix are joined with no separator, e.g.
     * "net.renlabex.mobile.LoginWebViewActivityOAUTH_TOKEN". LoginActivity checks this key.
     */
    public static String oauthTokenExtra = LoginWebViewActivity.class.getCanonicalName().concat("OAUTH_TOKEN");

    @Override
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "LoginWebViewActivity onCreate");
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.hide();

        WebView wv = new WebView(this);
        setContentView(wv);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new AndroidJsBridge(), "Android");
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebChromeClient reports 0 to 100 while the window progress bar spans 0 to 10000,
                // so 50 becomes 5000.
                setProgress(progress * 100);
            }
        });

        wv.setWebViewClient(new WebViewClient() {

            // Last URL passed to shouldOverrideUrlLoading, and null until the first one. On
            // KitKat, onPageFinished checks this URL instead of the reported one.
            private String currentUrl;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap fav) {
                Log.d(logTag, "setWebViewClient onPageStarted");
                setTitle(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(logTag, "setWebViewClient onPageFinished");
                // Newer releases write cookies with CookieManager.flush and older ones with
                // CookieSyncManager, so cookies set by the login pages are persisted.
                if (App.isPostKitKat)
                    flushCookies();
                else syncCookies();
                if (App.isKitKat && currentUrl != null)
                    url = currentUrl;

                // For example, a URL ending in ?oauth_verifier=abc returns "abc" under the "token"
                // extra and finishes.
                String oAuthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (oAuthVerifier != null) {
                    Intent resultData = new Intent();
                    resultData.putExtra("token", oAuthVerifier);
                    setResult(RESULT_OK, resultData);
                    finish();
                }

                // Both checks run on the same page, so if both match, the second setResult
                // replaces the first.
                if (url.contains("https://m.facebook.com/v2.2/dialog/oauth/read")) {
                    Intent resultData = new Intent();
                    Intent source = getIntent();
                    // The oauth_token comes from the URL this activity was launched with, not from
                    // the page just loaded.
                    Uri sourceUri = Uri.parse(source.getDataString());
                    resultData.putExtra(oauthTokenExtra, sourceUri.getQueryParameter("oauth_token"));
                    setResult(RESULT_OK, resultData);
                    finish();

                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            private void flushCookies() {
                CookieManager.getInstance().flush();
            }

            @SuppressWarnings("deprecation")
            private void syncCookies() {
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                currentUrl = url;
                // Returning true stops the WebView from loading: renlabex: URLs and any URL
                // containing "callback" are never shown.
                if (url.startsWith("renlabex:")) {
                    return true;
                }
                return url.contains("callback");

            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
                Log.d(logTag, "onReceivedSslError");
                // Cancelling stops the load that hit the certificate error. The dialog only
                // informs the user, and the page stays unloaded.
                handler.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        Intent launchIntent = getIntent();
        // Without a data URL the WebView stays blank, and the activity keeps the default cancelled
        // result until it is closed.
        if (launchIntent.getData() != null) {
            wv.loadUrl(launchIntent.getDataString());
        }
    }

    /**
     * Inside the anonymous WebViewClient, this refers to the client, so the dialog builder gets
     * the activity from here.
     */
    private Activity getHostActivity() {

        return LoginWebViewActivity.this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // remove sync
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // add sync
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    private class AndroidJsBridge {

    }

}
