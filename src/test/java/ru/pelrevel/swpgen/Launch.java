package ru.pelrevel.swpgen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start on its Robolectric host: `mvn test -Dtest=Launch`. It does the host's part only
 * (log to standard output, the install-time permissions, nativeLibraryDir) and shows what the main
 * screen shows. It asserts nothing; the default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK);
        // the installer's part: where the app's native libraries lie
        app.getApplicationInfo().nativeLibraryDir = "/data/data/ru.pelrevel.swpgen/lib";
        File log = new File(System.getenv("SWPGEN_SH_LOG"));
        long before = log.length();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        for (int i = 0; i < 50 && log.length() == before; i++) Thread.sleep(100);
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Period line: "
                + ((TextView) activity.findViewById(R.id.tvPeriod)).getText());
        System.out.println("swpgen_sh log (" + log + "), this run:");
        byte[] all = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
        System.out.print(new String(all, (int) before, all.length - (int) before));
    }
}
