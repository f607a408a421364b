/*
 * Shows the user agreement or the privacy policy as HTML from a string resource in a full-screen
 * WebView. The boolean extra "agreement" chooses which, and true means privacy.
 */
package com.dortevex.ccds.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.dortevex.ccds.R;

/**
 * 显示用户协议（extra agreement 为 false）或隐私政策（true）。
 */
public class WebActivity extends NavigationBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean privacy = getIntent().getBooleanExtra("agreement", false);
        setTitle(privacy ? R.string.privacy_policy : R.string.user_agreement);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The page comes from a resource string with no base URL, so nothing is fetched from the
        // network to build it.
        webView.loadDataWithBaseURL(null, getString(privacy ? R.string.privacy_page : R.string.agreement_page),
                "text/html", "utf-8", null);
    }
}
