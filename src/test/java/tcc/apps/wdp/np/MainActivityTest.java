/*
 * Checks MainActivity and VideoPlayer under Robolectric. Start must load the bundled page with the
 * jsInterface bridge and the ExceptionHandler plugin, and the orientation listener must log and
 * unregister. A video started from the page runs in VideoPlayer, whose back press reports the
 * position that MainActivity passes on to the page as script calls. Each test builds a fresh
 * activity in start, and the video tests feed VideoPlayer the intent that MainActivity started.
 */
package tcc.apps.wdp.np;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.VideoView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.LOG;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import com.melvomex.kmapp.ExceptionHandler;

import tcc.apps.wdp.JavaScriptInterface;
import tcc.apps.wdp.VideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only this string is compared, so any address works.
     */
    private static final String VIDEO = "https://video.example/lesson.mp4";

    private MainActivity activity;
    private SystemWebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // View id 100 holds the Cordova SystemWebView that every check goes through.
        webView = activity.findViewById(100);
    }

    /** Plays VIDEO from 95500 ms through the page's jsInterface, as the page does. */
    private IntentForResult startVideo() {
        ((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsInterface")).startVideo(VIDEO, 95500);
        // Reads the intent that the jsInterface call started for a result, without running the
        // activity it names.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static ShadowVideoView video(Activity player) {
        return shadowOf((VideoView) player.findViewById(R.id.surfacevideoview));
    }

    @Test
    public void startLoadsThePageWithItsInterfaceAndThePlugin() throws Exception {
        // The page is the bundled index.html from the assets folder, and JavaScript must be on for
        // the page to call jsInterface.
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("jsInterface") instanceof JavaScriptInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        // Reads the private pluginMap instead of calling getPlugin, which would create the plugin
        // on demand, so this proves the plugin was made during start.
        Field created = PluginManager.class.getDeclaredField("pluginMap");
        created.setAccessible(true);
        assertTrue(((Map<?, ?>) created.get(plugins)).get("ExceptionHandler") instanceof ExceptionHandler);

        // The page must hold the startVideo call and the two functions that the activity's later
        // script URLs name.
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("jsInterface.startVideo("));
            assertTrue(html.contains("function setProgress("));
            assertTrue(html.contains("function exitFullScreen("));
        }
    }

    @Test
    public void onlyExactly270DegreesIsLogged() {
        // 269 logs nothing under DEBUG and 270 logs the exact message, so only that one value is
        // reported.
        activity.mOrientationListener.onOrientationChanged(269);
        assertTrue(ShadowLog.getLogsForTag("DEBUG").isEmpty());
        activity.mOrientationListener.onOrientationChanged(270);
        assertEquals("Orientation changed to 270", ShadowLog.getLogsForTag("DEBUG").get(0).msg);
    }

    @Test
    public void destroyStopsTheOrientationListener() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before a second activity is built, so that activity can
        // register its listener; the activity from start was built without the sensor, hence the
        // count of one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void startVideoPlaysTheAddressFromTheGivenPosition() {
        IntentForResult started = startVideo();
        // Request code 201 marks the video request, whose answer returns through the activity's
        // result handling.
        assertEquals(201, started.requestCode);
        assertEquals(VideoPlayer.class.getName(), started.intent.getComponent().getClassName());

        // Calling create alone is enough: playback has started and the 95500 ms seek is applied.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started.intent).create().get();
        assertEquals(VIDEO, video(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        assertEquals(95500, player.currentPosition());

        // Without the seek extra, playback starts from 0.
        Intent withoutSeek = new Intent(activity, VideoPlayer.class).putExtra("video_src", VIDEO);
        VideoPlayer fromStart = Robolectric.buildActivity(VideoPlayer.class, withoutSeek).create().get();
        assertEquals(0, fromStart.currentPosition());
    }

    @Test
    public void backFromTheVideoTellsThePageItsPosition() {
        IntentForResult started = startVideo();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started.intent).setup().get();
        // Back must finish the player with result code 200, the reached position in Video_Progress
        // and false in Video_Screen.
        player.onBackPressed();

        assertTrue(player.isFinishing());
        assertEquals(200, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(95500, result.getIntExtra("Video_Progress", -1));
        assertEquals(false, result.getBooleanExtra("Video_Screen", true));

        // At debug level, Cordova logs every loadUrl, so both scripts can be seen and not only the
        // last one the shadow keeps.
        LOG.setLogLevel(LOG.DEBUG);
        shadowOf(activity).receiveResult(started.intent, 200, result);
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CordovaWebViewImpl")) {
            if (item.msg.startsWith(">>> loadUrl(javascript:")) {
                scripts.add(item.msg);
            }
        }
        // 95500 ms reaches the page as setProgress(95), in whole seconds, and comes before
        // exitFullScreen.
        assertEquals(List.of(">>> loadUrl(javascript:setProgress(95))", ">>> loadUrl(javascript:exitFullScreen())"), scripts);
        assertEquals("javascript:exitFullScreen()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aCompletedVideoGivesNoResult() {
        IntentForResult started = startVideo();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started.intent).setup().get();
        // Completion is fired by hand with a null player argument.
        video(player).getOnCompletionListener().onCompletion(null);

        assertTrue(player.isFinishing());
        // A completed video ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        shadowOf(activity).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        // The last loaded URL is still the page, so a cancelled result loads no script.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pauseKeepsThePositionThatResumeSeeksBackTo() {
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, startVideo().intent).setup();
        VideoView view = controller.get().findViewById(R.id.surfacevideoview);
        // A position past the start, so that a kept position can be told apart from a fresh start.
        view.seekTo(120000);

        controller.pause();
        // Pause must stop playback.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
        // A resumed video view opens the video again from its start.
        view.seekTo(0);
        // Resume must seek back to the 120000 ms kept at pause, even though the view was reset to
        // 0.
        controller.resume();
        assertEquals(120000, view.getCurrentPosition());
    }
}
