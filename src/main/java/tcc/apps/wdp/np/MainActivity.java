/*
 * Hosts the Cordova web app and exposes a JavaScriptInterface to the page as jsInterface, so page
 * script can start VideoPlayer. On result code 200, the returned position is converted from
 * milliseconds to seconds for the page's setProgress, then exitFullScreen is called. The
 * orientation listener is enabled in onCreate and disabled in onDestroy, and it logs only at
 * exactly 270 degrees.
 */
package tcc.apps.wdp.np;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import tcc.apps.wdp.JavaScriptInterface;

public class MainActivity extends CordovaActivity {
	OrientationEventListener mOrientationListener;
	private int videoProgress = 0;
	private boolean video_FullScreen = false;
	CordovaWebView cwv;
	JavaScriptInterface _jsHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init creates appView, which must exist before its engine's WebView is fetched below.
		super.init();

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		/** Logs when the device is turned to 270 degrees. */
		mOrientationListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == 270) {
					Log.v("DEBUG",
							"Orientation changed to " + orientation);
				}
			}
		};

		mOrientationListener.enable();
		WebView wV = (WebView) appView.getEngine().getView();
		_jsHandler = new JavaScriptInterface(this);
		wV.getSettings().setJavaScriptEnabled(true);
		// JavaScript must be on for the page to reach jsInterface. The bridge is added before
		// loadUrl so it is present on the page that loads.
		wV.addJavascriptInterface(_jsHandler, "jsInterface");
		loadUrl(launchUrl);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		mOrientationListener.disable();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches on the result code, not the request code, so any activity returning 200 is
		// handled. Other codes, including a canceled player, are ignored.
		switch (resultCode) {
		case 200:
			videoProgress = data.getIntExtra("Video_Progress", 0);
			video_FullScreen = data.getBooleanExtra("Video_Screen", false);
			Log.v("DEBUG", "requestCode - " + requestCode + ", resultCode - " + resultCode + ", Video Progress = " + videoProgress);
			// Integer division truncates, so 65432 ms becomes setProgress(65).
			appView.loadUrl("javascript:setProgress(" + (videoProgress/1000) + ")");
			appView.loadUrl("javascript:exitFullScreen()");
			break;
		}
	}

}
