/*
 * Builds the web channel e on a Robolectric activity from small charge objects. It checks the URL
 * its view loads, the clients set on that view, and how the chrome client opens an image chooser
 * and closes the window.
 */
package com.pingplusplus.android.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebChannelTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A charge holds the channel name and a credential object keyed by that same name; the
     * credential can be a URL string or an object.
     */
    private e open(String channel, Object credential) throws Exception {
        return new e(activity, new JSONObject().put("channel", channel)
                .put("credential", new JSONObject().put(channel, credential)));
    }

    @Test
    public void loadsTheChannelsUrlWithItsClients() throws Exception {
        // For alipay_wap, the string credential is loaded as the URL unchanged.
        ShadowWebView view = shadowOf(open("alipay_wap", "https://pay.example/alipay").a);
        assertEquals("https://pay.example/alipay", view.getLastLoadedUrl());
        assertTrue(view.getWebViewClient() instanceof f);
        assertTrue(view.getWebChromeClient() instanceof g);

        // For qgbc_wap, the credential is an object, and its url field is what gets loaded.
        e qgbc = open("qgbc_wap", new JSONObject().put("url", "https://pay.example/qgbc"));
        assertEquals("https://pay.example/qgbc", shadowOf(qgbc.a).getLastLoadedUrl());
    }

    @Test
    public void chromeClientPicksAnImageAndClosesTheWindow() throws Exception {
        e channel = open("upacp_wap", "https://pay.example/upacp");
        g chrome = (g) shadowOf(channel.a).getWebChromeClient();
        // A callback that does nothing, kept only to be checked by identity.
        ValueCallback<Uri[]> callback = uris -> { };

        // With null chooser params, the chooser must still answer true and keep the callback in l
        // for the later result.
        assertTrue(chrome.onShowFileChooser(channel.a, callback, null));
        assertSame(callback, channel.l);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 tags the chooser's result; the outer intent is a chooser wrapping a
        // GET_CONTENT intent for any image type.
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        // Closing the window must destroy the view and finish the hosting activity.
        chrome.onCloseWindow(channel.a);
        assertTrue(shadowOf(channel.a).wasDestroyCalled());
        assertTrue(activity.isFinishing());
    }
}
