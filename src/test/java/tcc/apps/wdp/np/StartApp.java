package tcc.apps.wdp.np;

import java.lang.reflect.Field;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the phone does and prints what it loaded. Not a test: run it
 * with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = activity.findViewById(100);
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        Field created = PluginManager.class.getDeclaredField("pluginMap");
        created.setAccessible(true);
        System.out.println("Page: " + webView.getUrl());
        System.out.println("Plugins created at start: " + created.get(plugins));
    }
}
