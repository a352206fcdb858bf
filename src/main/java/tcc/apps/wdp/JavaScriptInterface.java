/*
 * Bridges page JavaScript to native playback. MainActivity registers this object, and startVideo
 * launches VideoPlayer with request code 201.
 */
package tcc.apps.wdp;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import tcc.apps.wdp.np.MainActivity;

public class JavaScriptInterface {

	private MainActivity activity;
	final AlertDialog.Builder builder;
	private Intent videoPlaybackActivity;

	public void getVideoPosition() {
	}

	public JavaScriptInterface(MainActivity mainActivity) {
		activity = mainActivity;
		builder = new AlertDialog.Builder(activity);
		videoPlaybackActivity = new Intent(activity, VideoPlayer.class);
	}

	@JavascriptInterface
	public void startVideo(String video_src, int video_seek) {
		// One Intent is reused for every call, so each call overwrites the previous source and
		// seek extras.
		videoPlaybackActivity.putExtra("video_src", video_src);
		videoPlaybackActivity.putExtra("video_seek", video_seek);
		activity.startActivityForResult(videoPlaybackActivity, 201);
	}

}
