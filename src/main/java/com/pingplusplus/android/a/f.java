package com.pingplusplus.android.a;

import android.webkit.WebViewClient;

import com.pingplusplus.android.WebViewEx;

/**
 * Page client of the web channel: keeps the channel's pages inside the view.
 */
class f extends WebViewClient {

    final e channel;

    f(e owner, WebViewEx webView) {
        this.channel = owner;
    }
}
