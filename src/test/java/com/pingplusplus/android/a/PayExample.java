package com.pingplusplus.android.a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the payment SDK's part: opens a charge's web channel and prints the URL it loaded. Not a
 * test: run it with mvn -q test -Dtest=PayExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void pay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject charge = new JSONObject("{\"channel\":\"alipay_wap\",\"credential\":{\"alipay_wap\":\"https://pay.example/alipay_wap\"}}");
        System.out.println("Loaded: " + shadowOf(new e(activity, charge).a).getLastLoadedUrl());
    }
}
