/*
 * Stand-in for the payment SDK's web view (a billing service that no registry serves): a plain
 * WebView, with only what the project's channel classes use.
 */
package com.pingplusplus.android;

import android.content.Context;
import android.webkit.WebView;

public class WebViewEx extends WebView {

    public WebViewEx(Context context) {
        super(context);
    }
}
