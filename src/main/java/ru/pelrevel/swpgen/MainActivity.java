/*
 * Hosts the single screen of a tone-beacon app that controls a native helper program,
 * lib_swpgen_sh, by sending command strings to a local Unix socket. onCreate takes a partial wake
 * lock, writes the stored settings back with their defaults and records the files directory for
 * the helper. onResume repairs the lib link if needed, launches the helper on a background thread
 * through MicroShell, then reads the period and volume settings to set up the screen and audio.
 * The send button, the abort item and the exit item each send one ASCII command string to the
 * socket. The wake lock is static and is released and nulled by whichever of exit, restart or
 * onDestroy runs first.
 */
package ru.pelrevel.swpgen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MainActivity extends Activity {
    // Константы для Preferences
    public static final String APP_PREFERENCES = "swpgen_settings";
    /**
     * APP_PREFERENCES_AVOLUME and APP_PREFERENCES_KEEP_SCREEN are keys in the APP_PREFERENCES
     * file, while HFP_PREFERENCES_PERIOD is a key in the HFP_PREFERENCES file.
     */
    public static final String APP_PREFERENCES_AVOLUME = "a_volume";
    public static final String APP_PREFERENCES_KEEP_SCREEN = "keep_screen";
    public static final String HFP_PREFERENCES_PERIOD = "i_period";
    public static final String HFP_PREFERENCES = "hfp_ext_set";
    public static final String INIT_PREFERENCES = "init_ext_set";
    /**
     * These command strings are sent to REMOTE_SOCKET1 through NativeLib.sendAsciizToUnixSocket,
     * so these exact texts are what the helper receives.
     */
    public static final String REMOTE_SOCKET_START_TX_CMD = "ru.pelrevel.swpgen.txstart";
    public static final String REMOTE_SOCKET_ABORT_TX_CMD = "ru.pelrevel.swpgen.txabort";
    public static final String REMOTE_SOCKET_EXID_CMD = "ru.pelrevel.swpgen.exit";

    public static final String REMOTE_SOCKET1 = "@ru.pelrevel.swpgen.rx.in";
    public static final String LOGTAG = "swpgenMainActivity";

    // BEACON Constants from swpgen_sh
    public static final byte RX_FLAG_HEADER_MSG = 0x01;
    public static final byte RX_FLAG_HEADER_BEACON = 0x02;
    public static final byte RX_FLAG_HEADER_ACK = 0x03;
    public static final byte RX_FLAG_BODY_BEACON = 0x04;
    public static final byte RX_FLAG_BODY_MSG_GOOD = 0x05;
    public static final byte RX_FLAG_BODY_MSG_BAD = 0x06;

    public static final int RX_LAMP_GRAY = 0;
    public static final int RX_LAMP_BUSY = 1;
    public static final int RX_LAMP_YELLOW = 2;
    public static final int RX_LAMP_GREEN = 3;
    public static final int RX_LAMP_RED = 4;
    public static final int RX_LAMP_GREEN_AT_GRAY = 5;

    /**
     * Public and static, so it is shared across the process and stays null until onCreate has run.
     */
    public static File fWorkDir;
    /**
     * onResume checks this first; when it is true the activity shows a notice, stops the helper
     * and finishes instead of starting it. Because the field is volatile, a write made on another
     * thread is visible here.
     */
    public static volatile boolean needRestart = false;
    public static String[] strMessages = {" ", " "};

    private SharedPreferences spSettings, spSettingsExt;
    private TextView tvPeriod;
    private Button enterMsgButton = null;
    /**
     * iPeriod caches the period read and clamped in onResume, from 0 to 4, and onCreateOptionsMenu
     * reads it to enable or disable the abort item. soundVol is not read or written in this class.
     */
    private int iPeriod = 0, soundVol = -1;
    /**
     * The lock is static, so the null check before each release stops a second release when exit,
     * restart and onDestroy run one after another.
     */
    private static PowerManager.WakeLock wakeLock;
    final Handler myHandler = new Handler();
    ListView mList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreate ...");
        setContentView(R.layout.activity_main);

        // вывод версии в название окна приложения
        try {
            String versionName = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName;
            getActionBar().setTitle("Sweep Beacon V" + versionName);
        } catch (PackageManager.NameNotFoundException ex) {
        }

        // power manager wake_lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off. Because acquire() has
        // no timeout, the lock is held until one of the release sites runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOGTAG);
        wakeLock.acquire(); //PARTIAL_WAKE_LOCK
        Log.i(LOGTAG, "Display width: " + getWindowManager().getDefaultDisplay().getWidth());

        tvPeriod = findViewById(R.id.tvPeriod);

        // Создаем объект SharedPreferences
        spSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // set FLAG_KEEP_SCREEN if it need in preferences
        if (spSettings.getInt(APP_PREFERENCES_KEEP_SCREEN, 0) != 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        spSettingsExt = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);

        //  использование существующих настроек - запись их в этот класс
        int chCounter = spSettingsExt.getInt("ch_counter", 1);
        int use_lsb = spSettingsExt.getInt("use_lsb", 0);
        int period = spSettingsExt.getInt(HFP_PREFERENCES_PERIOD, 0);
        String cwIdMsg = spSettingsExt.getString("cw_id_message", "de XX0XXX");
        int useCwId = spSettingsExt.getInt("use_cw_id", 0);

        SharedPreferences.Editor spEdPrefs = spSettingsExt.edit();
        spEdPrefs.putInt("use_lsb", use_lsb);
        spEdPrefs.putInt(HFP_PREFERENCES_PERIOD, period);
        spEdPrefs.putString("cw_id_message", cwIdMsg);
        spEdPrefs.putInt("use_cw_id", useCwId);
        spEdPrefs.putInt("ch_counter", chCounter);

        spEdPrefs.apply();

        // Создание для передачи путей файлов от старта приложения в swpgen_sh
        spEdPrefs = getSharedPreferences(INIT_PREFERENCES, Context.MODE_PRIVATE).edit();

        // рабочий каталог файлов приложения
        fWorkDir = getFilesDir();

        // The return value is ignored, since mkdirs() also returns false when the directory
        // already exists.
        fWorkDir.mkdirs(); // folder maybe already exist

        // path string for lib
        spEdPrefs.putString("intpath", fWorkDir.getAbsolutePath());
        // The INIT_PREFERENCES file stores the absolute path of the files directory under the key
        // intpath for the helper. apply() writes it asynchronously.
        spEdPrefs.apply();

        // Enter Button handler
        enterMsgButton = findViewById(R.id.buttonSendMessage);
        // Pressing the button only sends the start command. onResume enables the button only when
        // the period is 0.
        enterMsgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStartTone(); // start Tone transmitting
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item;

        // The abort item is enabled only when iPeriod is 0. invalidateOptionsMenu() in onResume
        // rebuilds the menu, so the item follows the latest stored period.
        item = menu.findItem(R.id.action_abort_tx);
        if (item != null) {
            if (iPeriod == 0) item.setEnabled(true);
            else item.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOGTAG, "onOptionsItemSelected ...");
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent in = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(in);
            return true;
        } else if (id == R.id.action_abort_tx) { // прервать передачу сигнала - отправить команду в локальный сервер сокетов
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_ABORT_TX_CMD);
            return true;
        } else if (id == R.id.action_exit) { // Выход - отправить команду в локальный сервер сокетов и ждать завершения процесса
            // The order matters here: the exit command is sent first, then the wake lock is
            // dropped, then a 100 ms pause on the UI thread gives the helper time to close before
            // finish().
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXID_CMD);
            // отключить power wake_lock
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            Sleep(100); // wait for Exti Server in swpgen_sh finish
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOGTAG, "onPause ...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOGTAG, "onStop ...");
    }

    @Override
    protected void onResume() {
        /**
         * onResume: запуск swpgen_sh через MicroShell,
         * чтение Preferences и занесение их в переменные
         */
        super.onResume();
        Log.i(LOGTAG, "onResume ...");

        // A pending restart comes before everything else, including the permission check and the
        // helper launch.
        if (needRestart) {
            onNeedRestart();
            return;
        }

        // проверить и если надо получить разрешения
        int mask = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: " + mask);
        // A non-zero mask means a permission request was started, so the rest of the setup is
        // skipped. The next onResume, which runs after the request dialog closes, checks again.
        if (mask != 0) return; // если нет разрешений, то на запрос может быть
        // реакция с установкой этих флагов

        CheckAndFixLib(); // Fix incorrect symlink on lib catalog

        // старт
        final String StartCmd;
        // CheckAndFixLib above runs first so that the lib link under the data directory is in
        // place before this path is executed. Below JELLY_BEAN (API 16) the lib_swpgen_sh14.so
        // build is started; otherwise lib_swpgen_sh.so is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            StartCmd = "/data/data/ru.pelrevel.swpgen/lib/lib_swpgen_sh14.so";
        else // >= 16
            StartCmd = "/data/data/ru.pelrevel.swpgen/lib/lib_swpgen_sh.so";

        // запустить microshell
        final MicroShell mcrshell =
                new MicroShell(null, null, false, false, false, false, false, false, false);
        // Every MicroShell option is off, so the helper's output is drained and thrown away. Exec
        // blocks until the helper exits, so it runs on its own thread and onResume does not wait
        // for it. Each onResume that gets this far starts a new helper.
        Thread threadRunBinShell = new Thread() {
            @Override
            public void run() {
                try {
                    int irst = mcrshell.Exec(StartCmd);
                    Log.i(LOGTAG, "Shell return: " + irst);
                    Sleep(100);
                } catch (Exception e) {
                    Log.e(LOGTAG, "swpgen_sh start exception! ");
                }
            }
        };
        threadRunBinShell.start();

        // Чтение Preferences для получения текущих параметров.
        int nVol = spSettings.getInt(APP_PREFERENCES_AVOLUME, 10); // 10 default
        iPeriod = spSettingsExt.getInt(HFP_PREFERENCES_PERIOD, 0); // HFP_PREFERENCES - общий файл настроек
        // Clamps the period to the 0..4 range used to index R.array.periods. For example, a stored
        // 7 becomes 4, and -2 becomes 1, not 0.
        if (iPeriod < 0) iPeriod = 1;
        if (iPeriod > 4) iPeriod = 4;
        invalidateOptionsMenu();

        // Sending is allowed only for period 0; any other period disables the button, the same
        // rule as for the abort item.
        if (iPeriod < 1) enterMsgButton.setEnabled(true);
        else enterMsgButton.setEnabled(false);

        String arrPeriod[];
        arrPeriod = getResources().getStringArray(R.array.periods);
        String strPeriod = getString(R.string.period);
        // R.array.periods must hold at least five entries, because iPeriod can be 4.
        strPeriod += " " + arrPeriod[iPeriod];
        SetTextView(tvPeriod, strPeriod);

        // set audio volume section
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The stored volume is on a 0..15 scale with a default of 10; setVolume rescales it to the
        // device's maximum for the music stream.
        setVolume(nVol);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOGTAG, "onDestroy ...");
        // отключить power wake_lock
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Called by the send button. It sends the start command without checking iPeriod itself.
     */
    public void onStartTone() {
        // отправить команду на запуск передатчика
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_START_TX_CMD);
    }

    /**
     * Reads at most 512 bytes with a single read() and decodes them as WINDOWS-1251, so a longer
     * file is cut to whatever that one call returned. Returns "" for a directory, an unreadable
     * file, a failure to open or read, or zero bytes read. Returns the fixed question-mark string
     * if decoding throws.
     */
    public static String getTextFromFile(File file) {
        if (file.isDirectory()) return "";
        if (!file.canRead()) return "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (Exception ex) {
        }

        if (fis == null) return "";
        int len = 0;
        byte[] buffer = new byte[512];

        try {
            len = fis.read(buffer);
            fis.close();
        } catch (Exception ex) {
            len = 0;
        }
        if (len < 1) return "";
        String str;
        try {
            str = new String(buffer, 0, len, "WINDOWS-1251");
        } catch (Exception ex) {
            str = "????????";
        }

        return str;
    }

    /**
     * Fills the buffer with a single read() and returns the number of bytes read. It returns -1
     * for a directory, -2 for an unreadable file, -3 when the file cannot be opened and -4 when
     * the read fails. An empty file makes read() return -1, the same code as a directory, and a
     * zero-length buffer gives 0.
     */
    public static int getDataFromFile(File file, byte[] buffer) {
        if (file.isDirectory()) return -1;
        if (!file.canRead()) return -2;
        FileInputStream fis = null;
        int len = 0;

        try {
            fis = new FileInputStream(file);
        } catch (Exception ex) {
        }

        if (fis == null) return -3;
        try {
            len = fis.read(buffer);
            fis.close();
        } catch (Exception ex) {
            return -4;
        }
        return len;
    }

    /**
     * Rescales nNewLevel from a 0..15 scale to the stream's maximum using integer division. For
     * example, level 10 with a maximum of 7 gives 10*7/15 = 4. When the maximum is 15, the level
     * is used unchanged. Flags of 0 mean no volume UI is shown.
     */
    public void setVolume(int nNewLevel) {
        AudioManager audioManager;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int nMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "Max audio volume: " + nMaxVol);

        if (nMaxVol != 15) nNewLevel = ((nNewLevel * audioManager.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC) / 15));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nNewLevel, 0);
        Log.i(LOGTAG, "New volume: " +
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Clears needRestart first so the next onResume starts normally. It then shows the notice,
     * waits 300 ms, sends the exit command, drops the wake lock and finishes after the same 100 ms
     * pause as the exit menu item.
     */
    public void onNeedRestart() {
        Log.i(LOGTAG, "onNeedReboot ");
        needRestart = false;
        Context context = getApplicationContext();
        CharSequence text = getString(R.string.do_reboot_for_settings);
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        Sleep(300); // waiting for Toast timeout
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXID_CMD);

        // отключить power wake_lock
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        Sleep(100); // wait for Exti Server in swpgen_sh finish
        finish();
    }

    /**
     * An interruption is logged and swallowed, so the pause can end early without the caller
     * knowing, and the thread's interrupt flag stays cleared.
     */
    private void Sleep(int iTimeMs) {
        try {
            Thread.sleep(iTimeMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * post() runs the update on the view's UI thread, so both text helpers can be called from any
     * thread.
     */
    private void AppendStringToTextView(final TextView tv, final String s) {
        tv.post(new Runnable() {
            public void run() {
                tv.append(s);
            }
        });
    }

    private void SetTextView(final TextView tv, final String s) {
        tv.post(new Runnable() {
            public void run() {
                tv.setText(s);
            }
        });
    }

    /**
     * Repairs dataDir/lib when the helper binary cannot be found through it: it removes whatever
     * has that name, then creates a symlink to the canonical nativeLibraryDir. Canonical paths
     * resolve existing links first, so the check looks at the real location.
     */
    private void CheckAndFixLib() {
        Log.i(LOGTAG, "CheckAndFixLib");

        try {
            ApplicationInfo appInfo = getApplicationInfo();
            String dataDir = appInfo.dataDir;
            dataDir = new File(dataDir).getCanonicalPath(); // apply canonical path rule
            Log.i(LOGTAG, "dataDir(canonical): " + dataDir);
            String check = dataDir + "/lib/lib_swpgen_sh.so";
            File ch = new File(check);
            if (ch.exists()) {
                Log.i(LOGTAG, check + " exists");
                return;
            }

            String libraryDir = appInfo.nativeLibraryDir;
            libraryDir = new File(libraryDir).getCanonicalPath(); // apply canonical path rule
            Log.i(LOGTAG, "libraryDir(canonical): " + libraryDir);

            String linkName = dataDir + "/lib";
            // prepare new symlink
            String cmdRmSimlink = "rm " + linkName;
            final MicroShell mcrshellRm =
                    new MicroShell(null, null, false, false, false, false, false, false, false);
            // Each command runs on its own thread through MicroShell. The threads are not joined,
            // so the rm-before-ln order depends only on the 300 ms pause below.
            Thread threadRmSimlink = new Thread() {
                @Override
                public void run() {
                    try {
                        mcrshellRm.Exec(cmdRmSimlink);
                        Sleep(100);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "rm exception: " + e.toString());
                    } catch (Throwable e) {
                        Log.e(LOGTAG, "rm more exception: " + e.toString());
                    }
                }
            };

            threadRmSimlink.start();

            Sleep(300);

            // The command is built as one string, and Runtime.exec splits it on whitespace, so
            // neither path may contain spaces.
            String cmdMkSimlink = "ln -s " + libraryDir + " " + linkName;
            final MicroShell mcrshellLn =
                    new MicroShell(null, null, false, false, false, false, false, false, false);
            Thread threadMkSimlink = new Thread() {
                @Override
                public void run() {
                    try {
                        mcrshellLn.Exec(cmdMkSimlink);
                        Sleep(100);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "ln -s exception: " + e.toString());
                    } catch (Throwable e) {
                        Log.e(LOGTAG, "ln -s more exception: " + e.toString());
                    }
                }
            };

            threadMkSimlink.start();

            // Gives the ln thread 200 ms before onResume goes on to launch the helper through the
            // link.
            Sleep(200);
        } catch (IOException ex) {
            Log.i(LOGTAG, "IO Exception: " + ex.toString());
            return;
        } catch (Exception e) {
            Log.i(LOGTAG, "Exception: " + e.toString());
            return;
        }
    }

    /**
     * Returns a bit mask of missing permissions: 8 for MODIFY_AUDIO_SETTINGS and 256 for
     * WAKE_LOCK, so 264 when both are missing and 0 when both are granted. If any bit is set, both
     * permissions are requested together under the fixed request code, and onResume checks again
     * on its next run.
     */
    private int checkAndSetPermissions() {
        int irq = 0;
        // need permissions for MODIFY_AUDIO_SETTINGS, WAKE_LOCK
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) irq |= 8; // bit for
        // request permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED) irq |= 256;

        if (irq != 0) ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest
                        .permission.WAKE_LOCK}, 1504424775);
        else return 0;
        return irq;
    }


} // MainActivity class end
