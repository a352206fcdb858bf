/*
 * Plays one video full-screen, using the address and start position from the launching Intent,
 * with the screen kept on. The position is saved on pause and restored on resume. When playback
 * completes, the activity closes. A back press returns the current position in milliseconds to the
 * caller under result code 200.
 */
package tcc.apps.wdp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import tcc.apps.wdp.np.R;

public class VideoPlayer extends Activity {
	private VideoView mVideoView;
	private String video_addr;
	private int video_seek;

	/**
	 * Finishing here sets no result, so the caller gets the default canceled result instead of
	 * 200.
	 */
	MediaPlayer.OnCompletionListener myVideoViewCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer arg0) {
			VideoPlayer.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoview);

		mVideoView = findViewById(R.id.surfacevideoview);
		Intent myIntent = getIntent();
		this.video_addr = myIntent.getStringExtra("video_src");
		// Defaults to 0, the start of the video, when the extra is missing. The value is in
		// milliseconds, which is what seekTo expects.
		this.video_seek = myIntent.getIntExtra("video_seek", 0);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(attrs);
		// The system UI visibility flag exists only from API 14, so older devices skip the
		// dimming.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);

		mVideoView.setOnCompletionListener(myVideoViewCompletionListener);
		mVideoView.setMediaController(mediaController);

		Log.v("DEBUG", "VIDEO SOURCE - " + this.video_addr);

		startVideo(this.video_addr);

	}

	public void startVideo(String videoURI) {
		mVideoView.setVideoURI(Uri.parse(videoURI));
		mVideoView.start();
		// The seek is applied after start. With a seek of 0, playback runs from the beginning.
		mVideoView.seekTo(this.video_seek);
	}

	public int currentPosition() {
		return mVideoView.getCurrentPosition();
	}

	@Override
	public void onBackPressed() {
		// The launching Intent is reused, so its video_src and video_seek extras also travel back
		// with the result.
		Intent returnIntent = getIntent();
		returnIntent.putExtra("Video_Progress", this.currentPosition());
		returnIntent.putExtra("Video_Screen", false);
		setResult(200, returnIntent);
		finish();
		super.onBackPressed();
		Log.v("DEBUG", "video player onBack Position - " + this.currentPosition());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The position is captured before pausing so that onResume can seek back to it.
		this.video_seek = mVideoView.getCurrentPosition();
		mVideoView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mVideoView.resume();
		mVideoView.seekTo(this.video_seek);
		Log.v("DEBUG", "video onresume time - " + this.video_seek);
	}
}
