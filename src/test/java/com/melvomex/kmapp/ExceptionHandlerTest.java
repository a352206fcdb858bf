/*
 * Checks the ExceptionHandler Cordova plugin and its ExceptionListener thread under Robolectric.
 * Before each test, three log lines are written, MainActivity is started, the plugin is fetched
 * from the web view's plugin manager, and the test waits for the day's log file to fill. Plugin
 * actions go through execute with a Reply that parses the JSON answer. The listener tests start
 * their own thread against a folder layout that has been broken on purpose.
 */
package com.melvomex.kmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tcc.apps.wdp.np.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    private final String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Root under external storage for the plugin's log and zip folders, and for the moved folder
     * that some tests create.
     */
    private final File app = new File(Environment.getExternalStorageDirectory(), "tcc/app");
    /**
     * substring(0, 7) of a yyyy-MM-dd day keeps yyyy-MM, so each month gets its own folder and
     * each day its own file inside it.
     */
    private final File logFile = new File(app, "log/" + day.substring(0, 7) + "/" + day + ".log");
    private ExceptionHandler plugin;

    /** Logs before the app starts, then waits for the listener's first capture. */
    @Before
    public void startAndCapture() throws Exception {
        // Written before the activity starts; the capture should keep only the info line that
        // carries the app's package text, as captureKeepsTheAppsLinesAtInfoAndAbove checks.
        Log.i("Lesson", "tcc.apps.wdp.np opened a lesson");
        Log.d("Lesson", "tcc.apps.wdp.np debug detail");
        Log.e("Other", "a line of another app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // View id 100 holds the Cordova SystemWebView, and the plugin is looked up by its service
        // name through that view's plugin manager.
        plugin = (ExceptionHandler) ((SystemWebView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin("ExceptionHandler");
        // Each test begins only after the day's file has content, so every read of logFile below
        // sees a first capture.
        awaitCapture();
    }

    /** Waits up to ten seconds for a listener to write the day's log file. */
    private void awaitCapture() throws InterruptedException {
        // Polls 100 times at 100 ms; File.length() is 0 for a missing file too, so this waits for
        // the file to appear and fill, and on timeout it returns quietly and leaves the failure to
        // the assertions.
        for (int wait = 0; wait < 100 && logFile.length() == 0; wait++) {
            Thread.sleep(100);
        }
    }

    /** Reads what the plugin answers, as the JavaScript bridge would. */
    private static class Reply extends CallbackContext {
        /**
         * Parsed answer from the last sendPluginResult; it stays null if the plugin never answers,
         * and reply() then fails on the null.
         */
        JSONObject message;

        Reply() {
            // No web view is passed, and answers sent through sendPluginResult land here instead
            // of going to a page.
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            try {
                // Each answer must be a JSON object string; the tests read its type and message
                // keys.
                message = new JSONObject(result.getMessage());
            } catch (Exception e) {
                // Turns an answer that is not JSON into a test failure, since sendPluginResult
                // cannot throw checked exceptions.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs one action with no arguments, requires execute to report it handled and the answer's
     * type to be the action lowercased, then returns the message; reply("CheckError"), for
     * example, expects type checkerror.
     */
    private String reply(String action) throws Exception {
        Reply reply = new Reply();
        assertTrue(plugin.execute(action, new JSONArray(), reply));
        assertEquals(action.toLowerCase(), reply.message.getString("type"));
        return reply.message.getString("message");
    }

    @Test
    public void captureKeepsTheAppsLinesAtInfoAndAbove() throws Exception {
        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        // Lines are expected in the form I/Lesson: message; the debug line and the line without
        // the app's package text must be dropped.
        assertTrue(log.contains("I/Lesson: tcc.apps.wdp.np opened a lesson"));
        assertFalse(log.contains("debug detail"));
        assertFalse(log.contains("another app"));
    }

    @Test
    public void resetClearsTheErrorFlag() throws Exception {
        // Action names match regardless of case, so CheckError and checkerror reach the same
        // action; the flag reads true after start, reset answers an empty message, and the flag
        // then reads false.
        assertEquals("true", reply("CheckError"));
        assertEquals("", reply("reset"));
        assertEquals("false", reply("checkerror"));
    }

    @Test
    public void packZipsSystemInformationAndTheLogs() throws Exception {
        String path = reply("pack");
        // The zip is named after the day and placed in the zip folder next to log.
        assertEquals(new File(app, "zip/" + day + ".zip").getPath(), path);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
            // SystemInformation.txt must hold the version line and the package line one after the
            // other.
            String info = new String(zip.getInputStream(zip.getEntry("SystemInformation.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(info.contains("App Version: 1.0.0\nPackage Name: tcc.apps.wdp.np\n"));
        }
        // Exactly two entries, in this order: the information file, then the day's log, stored
        // under its file name without the month folder.
        assertEquals(List.of("SystemInformation.txt", day + ".log"), entries);

        // With the log folder moved away, pack answers an empty path instead of a zip path.
        new File(app, "log").renameTo(new File(app, "moved"));
        assertEquals("", reply("pack"));
    }

    @Test
    public void cleanRemovesMonthsOlderThanSix() throws Exception {
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls across year ends, so the folders six and seven months back get
        // correct yyyy-MM names in any month.
        calendar.add(Calendar.MONTH, -6);
        File sixBack = new File(app, "log/" + month.format(calendar.getTime()));
        calendar.add(Calendar.MONTH, -1);
        File sevenBack = new File(app, "log/" + month.format(calendar.getTime()));
        // Each folder gets a file, so clean has content to remove and not only an empty folder.
        assertTrue(sixBack.mkdirs() && new File(sixBack, "old.log").createNewFile());
        assertTrue(sevenBack.mkdirs() && new File(sevenBack, "older.log").createNewFile());

        // Clean answers true; the cut-off lies between six and seven months, so only the older
        // folder goes, and the current day's log stays.
        assertEquals("true", reply("clean"));
        assertFalse(sevenBack.exists());
        assertTrue(sixBack.exists());
        assertTrue(logFile.exists());
    }

    @Test
    public void aListenerThatCannotMakeTheLogFolderQuits() throws Exception {
        // A plain file now sits where the app folder was, so no log folder can be made under it.
        assertTrue(app.renameTo(new File(app.getParentFile(), "moved")) && app.createNewFile());
        ExceptionListener listener = new ExceptionListener();
        listener.start();
        // Bounded wait: a listener that failed to set up should end on its own within ten seconds.
        listener.join(10000);
        assertFalse(listener.isAlive());
        assertTrue(listener.initFailure());
    }

    @Test
    public void aLogFileThatFailsToOpenIsWrittenOnTheNextPass() throws Exception {
        // A directory at the log file's path makes opening the file for writing fail on the
        // listener's first pass.
        assertTrue(logFile.delete() && logFile.mkdir());
        ExceptionListener listener = new ExceptionListener();
        listener.start();
        // TIMED_WAITING shows that the listener survived the failed open and is sleeping before
        // its next pass.
        for (int wait = 0; wait < 100 && listener.getState() != Thread.State.TIMED_WAITING; wait++) {
            Thread.sleep(100);
        }
        assertEquals(Thread.State.TIMED_WAITING, listener.getState());

        // The directory is empty, so delete succeeds and the next pass can create the file.
        assertTrue(logFile.delete());
        Log.i("Lesson", "tcc.apps.wdp.np closed a lesson");
        listener.interrupt(); // ends the three-minute wait
        awaitCapture();
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("closed a lesson"));
    }

    @Test
    public void anUnknownActionIsNotHandled() throws Exception {
        // An action the plugin does not know makes execute return false, which is Cordova's sign
        // for an unhandled action.
        assertFalse(plugin.execute("upload", new JSONArray(), new Reply()));
    }
}
