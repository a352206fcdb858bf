/*
 * Chrome client for an e page. Closing a window destroys that WebView and sends a back press to
 * e's activity b. File-chooser requests go to e's image chooser.
 */
package com.pingplusplus.android.a;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pingplusplus.android.WebViewEx;
import com.pingplusplus.android.y;

class g extends y {

    final e channel;

    g(e owner, WebViewEx webView) {
        super(webView);
        this.channel = owner;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        window.destroy();
        channel.b.onBackPressed();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        channel.openImageChooser(filePathCallback);
        // Returning true tells WebView that the callback will be answered later.
        return true;
    }
}
