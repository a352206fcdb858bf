/*
 * Loads a page into the inherited web view from a JSON object, and lets that page open an image
 * chooser. The a() override installs an f view client and a g chrome client on that view.
 * a(JSONObject) reads "channel" into h, takes the address from the matching entry under
 * "credential", stores it in c and passes it on to a.
 */
package com.pingplusplus.android.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.pingplusplus.android.p;

import java.util.Objects;

import org.json.JSONObject;

public class e extends p {

    boolean o = true;

    public e(Activity activity, JSONObject charge) {
        super(activity, charge);
    }

    // Keeps the file callback and opens a chooser for picking an image.
    void openImageChooser(ValueCallback<Uri[]> filePathCallback) {
        this.l = filePathCallback;
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        // The callback is stored in l before the chooser starts, so it is already set when the
        // result for request code 2 arrives.
        this.b.startActivityForResult(chooserIntent, 2);
    }

    @Override
    protected void a() {
        // requireNonNull throws at once if the view is absent, so neither client is built around a
        // null view.
        this.a.setWebViewClient(new f(this,Objects.requireNonNull(this.a)));
        this.a.setWebChromeClient(new g(this,Objects.requireNonNull(this.a)));
    }

    @Override
    protected void a(JSONObject charge) {
        this.h = charge.optString("channel");
        JSONObject credentialObj = charge.optJSONObject("credential");
        String url;
        // Only qgbc_wap nests an object under its channel key and reads that object's "url". Every
        // other channel holds the address as a plain string: channel "x" with credential
        // {"x":"addr"} yields "addr".
        if (!"qgbc_wap".equals(h))
            url = credentialObj.optString(this.h);
        else
            url = credentialObj.optJSONObject(this.h).optString("url");
        this.c = url;
        this.a(this.c, null);
    }

}
