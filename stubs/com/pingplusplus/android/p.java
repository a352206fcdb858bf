/*
 * Stand-in for the payment SDK's channel base (a billing service that no registry serves): it
 * shows the SDK's web view in the activity and lets the channel set its clients and load the
 * charge. Only the members that the project's channel classes use.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public abstract class p {

    public WebViewEx a;
    public Activity b;
    public String c;
    public String h;
    public ValueCallback<Uri[]> l;

    public p(Activity activity, JSONObject charge) {
        this.b = activity;
        this.a = new WebViewEx(activity);
        activity.setContentView(this.a);
        a();
        a(charge);
    }

    protected abstract void a();

    protected abstract void a(JSONObject charge);

    protected void a(String url, String data) {
        this.a.loadUrl(url);
    }
}
