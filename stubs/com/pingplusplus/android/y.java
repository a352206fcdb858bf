/*
 * Stand-in for the payment SDK's chrome client base (a billing service that no registry serves):
 * a plain WebChromeClient built on the SDK's web view.
 */
package com.pingplusplus.android;

import android.webkit.WebChromeClient;

public class y extends WebChromeClient {

    public y(WebViewEx webView) {
    }
}
