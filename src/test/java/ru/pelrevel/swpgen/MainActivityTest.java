/*
 * Drives MainActivity under Robolectric together with the swpgen_sh process it starts, and checks
 * the screen, the wake lock, the stored settings, the music volume, the permission requests and
 * the commands sent over the Unix socket. setUp grants both permissions, clears the static
 * needRestart, stops any swpgen_sh still listening on REMOTE_SOCKET1 and records the log's length.
 * shLog then sees only lines appended during the current test. launch builds the activity and
 * drains the main looper. waitFor polls a condition for about five seconds before asserting it.
 * The socket check reads /proc/net/unix, so these tests need a Linux host and SWPGEN_SH_LOG set.
 */
package ru.pelrevel.swpgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Log file that swpgen_sh appends to, named by the SWPGEN_SH_LOG environment variable; new
     * File(null) throws NullPointerException, so an unset variable fails the class before any test
     * runs.
     */
    static final File SH_LOG = new File(System.getenv("SWPGEN_SH_LOG"));
    private Application app;
    /**
     * Byte length of SH_LOG when setUp ended; shLog reads only past this offset, so lines left by
     * earlier tests never satisfy waitForShLog.
     */
    private long logStart;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK);
        // needRestart is a static field, so it is reset here rather than trusted to start false;
        // left true, the first resume would shut the activity down.
        MainActivity.needRestart = false;
        // a swpgen_sh left by an earlier test holds the socket name: end it
        if (shUp()) NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1,
                MainActivity.REMOTE_SOCKET_EXID_CMD);
        // Gives the old process up to 50 × 100 ms to drop its socket without asserting that it
        // did; a process that lingers shows up as a failure at resumeStartsSwpgenSh's
        // assertFalse(shUp()).
        for (int i = 0; i < 50 && shUp(); i++) Thread.sleep(100);
        // Taken after the exit command above, so that command's own log line is not counted as
        // this test's.
        logStart = SH_LOG.length();
    }

    /** swpgen_sh listens on its abstract name. */
    static boolean shUp() throws Exception {
        // A substring match on /proc/net/unix, the Linux kernel's table of Unix-domain sockets, so
        // any socket whose name contains REMOTE_SOCKET1 also counts.
        return Files.readString(Path.of("/proc/net/unix")).contains(MainActivity.REMOTE_SOCKET1);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
        // Up to 50 tries at 100 ms, then c is called once more inside assertTrue, so a condition
        // that turns true during the last sleep still passes.
        for (int i = 0; i < 50 && !c.call(); i++) Thread.sleep(100);
        assertTrue(c.call());
    }

    private List<String> shLog() throws Exception {
        // A missing file reads as zero bytes, which matches logStart, because File.length() gives
        // 0 for a missing file; a log that shrank below logStart makes the String constructor
        // throw.
        byte[] all = SH_LOG.exists() ? Files.readAllBytes(SH_LOG.toPath()) : new byte[0];
        String s = new String(all, (int) logStart, all.length - (int) logStart);
        // split drops trailing empty strings, and each element is one whole line, so waitForShLog
        // matches only a line exactly equal to its argument.
        return Arrays.asList(s.split("\n"));
    }

    private void waitForShLog(String line) throws Exception {
        waitFor(() -> shLog().contains(line));
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // setup has run create, start, resume and visible; idling runs what the activity queued on
        // the main looper during those steps, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static String periodLine(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tvPeriod)).getText().toString();
    }

    static boolean abortEnabled(MainActivity a) {
        // A throwaway menu anchored on the period view lets the test call onCreateOptionsMenu
        // directly and read the enabled state the activity gives the abort item.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.tvPeriod)).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_abort_tx).isEnabled();
    }

    @Test
    public void launchShowsTitleAndPeriodHoldsWakeLockAndWritesSettings() {
        MainActivity a = launch().get();

        assertEquals("Sweep Beacon V1.0", a.getActionBar().getTitle());
        assertEquals("Period: manual", periodLine(a));
        assertTrue(a.findViewById(R.id.buttonSendMessage).isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        SharedPreferences ext = app.getSharedPreferences(MainActivity.HFP_PREFERENCES, 0);
        // These values were written by the launch itself: with no stored settings, the activity
        // stores its defaults in HFP_PREFERENCES and the files directory path in INIT_PREFERENCES.
        assertEquals("de XX0XXX", ext.getString("cw_id_message", null));
        assertEquals(1, ext.getInt("ch_counter", -1));
        assertEquals(0, ext.getInt("i_period", -1));
        assertEquals(app.getFilesDir().getAbsolutePath(), app.getSharedPreferences(
                MainActivity.INIT_PREFERENCES, 0).getString("intpath", null));
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Music volume 10 is the default a_volume; SettingsActivityTest shows it as spinner
        // position 9, because the spinner position is a_volume − 1.
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void wakeLockIsReleasedOnRecreateAndOnBack() {
        ActivityController<MainActivity> c = launch();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // recreate destroys the first instance and creates a second, so the first lock must be
        // released while the new instance holds a fresh one; the later destroy releases that one
        // too.
        c.recreate();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void periodReadBackSetsSendAndAbortStates() {
        MainActivity a = launch().get();
        assertTrue(abortEnabled(a));

        // i_period 2 is stored before a second launch; period 0 (manual) left send and abort
        // enabled, while period 2 shows "5 min" and disables both.
        app.getSharedPreferences(MainActivity.HFP_PREFERENCES, 0).edit()
                .putInt(MainActivity.HFP_PREFERENCES_PERIOD, 2).commit();
        a = launch().get();
        assertEquals("Period: 5 min", periodLine(a));
        assertFalse(a.findViewById(R.id.buttonSendMessage).isEnabled());
        assertFalse(abortEnabled(a));
    }

    @Test
    public void volumeIsRescaledWhenMaximumIsNot15() {
        ActivityController<MainActivity> c = launch();
        AudioManager am = (AudioManager) c.get().getSystemService(Context.AUDIO_SERVICE);
        // With the stream maximum raised from 15 to 25, the next resume moves level 10 to 16,
        // consistent with 10 × 25 / 15 = 16.67 cut to an integer.
        shadowOf(am).setStreamMaxVolume(25);
        c.pause().resume();
        assertEquals(16, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void resumeWithoutPermissionsRequestsThemAndGoesNoFurther() {
        shadowOf(app).denyPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK);
        ActivityController<MainActivity> c = launch();

        ShadowActivity.PermissionsRequest rq = shadowOf(c.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK}, rq.requestedPermissions);
        // Without the permissions, resume stops after the request, so the period line is never
        // filled.
        assertEquals("", periodLine(c.get()));

        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK);
        // Once both permissions are granted, the next resume completes the start and the idle lets
        // the period line appear.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Period: manual", periodLine(c.get()));
    }

    @Test
    public void missingLibIsLinkedToNativeLibraryDir() throws Exception {
        File libDir = Files.createTempDirectory("nativeLibraryDir").toFile();
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        Path link = new File(app.getApplicationInfo().dataDir, "lib").toPath();

        launch();

        waitFor(() -> Files.isSymbolicLink(link));
        // The link target must equal the fully resolved temp path; getCanonicalPath also resolves
        // hosts where the temp directory itself sits behind a link.
        assertEquals(libDir.getCanonicalPath(), Files.readSymbolicLink(link).toString());
    }

    @Test
    public void resumeStartsSwpgenSh() throws Exception {
        // Proves that setUp stopped any earlier process, so the socket seen afterwards belongs to
        // this launch.
        assertFalse(shUp());
        launch();
        waitFor(MainActivityTest::shUp);
        waitForShLog("swpgen_sh up");
    }

    @Test
    public void sendButtonStartsTone() throws Exception {
        MainActivity a = launch().get();
        waitFor(MainActivityTest::shUp);
        a.findViewById(R.id.buttonSendMessage).performClick();
        // swpgen_sh writes each command it receives as one log line; that line is the only
        // evidence the click reached the socket.
        waitForShLog(MainActivity.REMOTE_SOCKET_START_TX_CMD);
    }

    @Test
    public void abortMenuSendsAbort() throws Exception {
        MainActivity a = launch().get();
        waitFor(MainActivityTest::shUp);
        shadowOf(a).clickMenuItem(R.id.action_abort_tx);
        // Same check for the abort item, which the default manual period leaves enabled.
        waitForShLog(MainActivity.REMOTE_SOCKET_ABORT_TX_CMD);
    }

    @Test
    public void exitMenuEndsSwpgenShReleasesWakeLockAndFinishes() throws Exception {
        MainActivity a = launch().get();
        waitFor(MainActivityTest::shUp);
        shadowOf(a).clickMenuItem(R.id.action_exit);

        // Exit sends REMOTE_SOCKET_EXID_CMD, releases the wake lock and finishes; the socket then
        // goes away and the activity logs the shell's exit status 0 under LOGTAG.
        waitForShLog(MainActivity.REMOTE_SOCKET_EXID_CMD);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(a.isFinishing());
        waitFor(() -> !shUp());
        waitFor(() -> ShadowLog.getLogsForTag(MainActivity.LOGTAG).stream()
                .anyMatch(l -> l.msg.equals("Shell return: 0")));
    }

    @Test
    public void settingsMenuOpensSettings() {
        MainActivity a = launch().get();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void needRestartShutsDownAndNextLaunchKeepsScreenOn() throws Exception {
        ActivityController<MainActivity> c = launch();
        waitFor(MainActivityTest::shUp);
        // keep_screen is written while this instance is running, so only the launch after the
        // restart can apply it.
        app.getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit()
                .putInt(MainActivity.APP_PREFERENCES_KEEP_SCREEN, 1).commit();
        MainActivity.needRestart = true;
        c.pause().resume();

        // A pending restart on resume shows the reboot toast, ends swpgen_sh and the wake lock as
        // Exit does, finishes and clears needRestart.
        assertEquals(app.getString(R.string.do_reboot_for_settings),
                ShadowToast.getTextOfLatestToast());
        waitForShLog(MainActivity.REMOTE_SOCKET_EXID_CMD);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(c.get().isFinishing());
        assertFalse(MainActivity.needRestart);

        MainActivity next = launch().get();
        // keep_screen 1 makes the new launch set FLAG_KEEP_SCREEN_ON on its window.
        assertNotEquals(0, next.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void fileReadsGiveTextCountsAndErrorCodes() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        File text = new File(dir, "text");
        // getTextFromFile decodes the file as Windows-1251, so these bytes must come back as the
        // same Cyrillic word.
        byte[] cyr = "Привет".getBytes(Charset.forName("WINDOWS-1251"));
        Files.write(text.toPath(), cyr);
        assertEquals("Привет", MainActivity.getTextFromFile(text));
        Files.write(text.toPath(), new byte[600]);
        // 600 zero bytes come back as 512 characters: the cap applies to any content. A directory
        // or a missing file gives an empty string.
        assertEquals(512, MainActivity.getTextFromFile(text).length());
        assertEquals("", MainActivity.getTextFromFile(dir));
        assertEquals("", MainActivity.getTextFromFile(new File(dir, "none")));

        byte[] buf = new byte[1024];
        // getDataFromFile returns the number of bytes read, here all 600 into the 1024-byte
        // buffer; a directory gives -1 and a missing file -2.
        assertEquals(600, MainActivity.getDataFromFile(text, buf));
        assertEquals(-1, MainActivity.getDataFromFile(dir, buf));
        assertEquals(-2, MainActivity.getDataFromFile(new File(dir, "none"), buf));
        File empty = new File(dir, "empty");
        empty.createNewFile();
        // An empty file also gives -1, the same as a directory, not 0.
        assertEquals(-1, MainActivity.getDataFromFile(empty, buf));
    }
}
