package by.belbevik.toibikeresearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import studyserver.StudyServer;

/**
 * The app's start, with Robolectric as its Android host; not a test (surefire leaves it out).
 * Robolectric creates the manifest's application, MyApplication (the tests' FreshStartApplication is
 * not used here: a launcher runs once in a fresh JVM); this does the rest of Android's part at
 * launch: builds and starts the services that the app asks for, launches MainActivity, idles the
 * main looper, and prints the app's log. The study server's stand-in listens meanwhile.
 * Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Lines logged while the application was being created are printed first. From here on the
        // log goes straight to System.out.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        // The server is listening before the app starts, so the app's first sends find a listener.
        // It is stopped in finally even if the launch fails.
        StudyServer server = new StudyServer(new File("target/study-server-records"), StudyServer.PORT);
        try {
            // These are the services asked for while the application was created, before any
            // activity exists.
            startRequestedServices();
            Robolectric.buildActivity(MainActivity.class).setup();
            AppTestSupport.idle();
            // This pass picks up the services the activity asked for while it was set up and
            // idled.
            startRequestedServices();
            System.out.println("App started; study server stand-in on 127.0.0.1:" + StudyServer.PORT);
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static void startRequestedServices() throws ClassNotFoundException {
        // The loop drains the queue of started intents. A service started here may ask for more,
        // and this same loop picks those up too.
        for (Intent intent; (intent = shadowOf(AppTestSupport.app()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Android starts " + type.getSimpleName());
            // No flags and start id 1, as for a first start.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            AppTestSupport.idle();
        }
    }
}
