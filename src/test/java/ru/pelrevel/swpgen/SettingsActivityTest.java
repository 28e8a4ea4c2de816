/*
 * Drives SettingsActivity's form. It fills an EditText, three CheckBoxes and two Spinners from
 * HFP_PREFERENCES and APP_PREFERENCES. Apply writes the values back and finishes; Cancel finishes
 * without writing. setUp clears the static MainActivity.needRestart, so each test sees only the
 * flag its own Apply sets. One test also relaunches MainActivity through MainActivityTest's
 * helpers to show a saved period reaching the main screen on resume.
 */
package ru.pelrevel.swpgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.needRestart = false;
    }

    /**
     * Holds cw_id_message, use_cw_id, use_lsb, i_period and ch_counter.
     */
    private SharedPreferences ext() {
        return app.getSharedPreferences(MainActivity.HFP_PREFERENCES, 0);
    }

    /**
     * Holds keep_screen and a_volume.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences(MainActivity.APP_PREFERENCES, 0);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static boolean checked(SettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    private static int selected(SettingsActivity s, int id) {
        return ((Spinner) s.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void formShowsDefaultsThenStoredValues() {
        SettingsActivity s = open();
        assertEquals("de XX0XXX", ((EditText) s.findViewById(R.id.etCwIdMessage)).getText().toString());
        assertFalse(checked(s, R.id.checkBoxUseCwId));
        assertFalse(checked(s, R.id.checkBoxScreenOn));
        assertFalse(checked(s, R.id.checkBoxLsb));
        assertEquals(0, selected(s, R.id.spinnerPeriod));
        // The volume spinner has 15 positions and shows a_volume − 1: the default position 9
        // stands for volume 10, and a stored 15 selects position 14.
        assertEquals(9, selected(s, R.id.spinnerAvolume));
        assertEquals(15, ((Spinner) s.findViewById(R.id.spinnerAvolume)).getCount());

        // Flags stored as 1 must check their boxes, and i_period 3 must select spinner position 3
        // directly.
        ext().edit().putString("cw_id_message", "de UA3ABC").putInt("use_cw_id", 1)
                .putInt("use_lsb", 1).putInt("i_period", 3).commit();
        settings().edit().putInt("keep_screen", 1).putInt("a_volume", 15).commit();
        s = open();
        assertEquals("de UA3ABC", ((EditText) s.findViewById(R.id.etCwIdMessage)).getText().toString());
        assertTrue(checked(s, R.id.checkBoxUseCwId));
        assertTrue(checked(s, R.id.checkBoxScreenOn));
        assertTrue(checked(s, R.id.checkBoxLsb));
        assertEquals(3, selected(s, R.id.spinnerPeriod));
        assertEquals(14, selected(s, R.id.spinnerAvolume));
    }

    @Test
    public void applySavesAndMainScreenShowsNewPeriod() {
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WAKE_LOCK);
        // The main screen is started first so that its default settings, including ch_counter 1,
        // exist before Apply runs.
        ActivityController<MainActivity> main = MainActivityTest.launch();
        assertTrue(MainActivityTest.abortEnabled(main.get()));

        SettingsActivity s = open();
        ((EditText) s.findViewById(R.id.etCwIdMessage)).setText("  de UA3ABC ");
        ((CheckBox) s.findViewById(R.id.checkBoxUseCwId)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.checkBoxLsb)).setChecked(true);
        ((Spinner) s.findViewById(R.id.spinnerPeriod)).setSelection(2);
        ((Spinner) s.findViewById(R.id.spinnerAvolume)).setSelection(4);
        s.findViewById(R.id.setApplyButton).performClick();

        assertTrue(s.isFinishing());
        assertEquals(2, ext().getInt("i_period", -1));
        assertEquals(1, ext().getInt("use_lsb", -1));
        assertEquals("de UA3ABC", ext().getString("cw_id_message", null));
        assertEquals(1, ext().getInt("use_cw_id", -1));
        // Apply stores the period as its position and the volume as position + 1 (4 → 5), and
        // applies that volume to the music stream at once. It also raises ch_counter from 1 to 2.
        assertEquals(2, ext().getInt("ch_counter", -1));
        assertEquals(0, settings().getInt("keep_screen", -1));
        assertEquals(5, settings().getInt("a_volume", -1));
        AudioManager am = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // keep_screen stays 0, unchanged, so no restart is flagged.
        assertFalse(MainActivity.needRestart);

        // The main screen rereads i_period on resume: 2 shows "5 min" and disables both send and
        // abort.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Period: 5 min", MainActivityTest.periodLine(main.get()));
        assertFalse(main.get().findViewById(R.id.buttonSendMessage).isEnabled());
        assertFalse(MainActivityTest.abortEnabled(main.get()));
    }

    @Test
    public void applyWrapsCounterCapsCwIdAndFlagsRestartOnKeepScreenChange() {
        // A stored ch_counter of 10000 comes back as 1 after Apply.
        ext().edit().putInt("ch_counter", 10000).commit();
        SettingsActivity s = open();
        ((EditText) s.findViewById(R.id.etCwIdMessage)).setText("de UA3ABC QTH55 KO85");
        ((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).setChecked(true);
        s.findViewById(R.id.setApplyButton).performClick();

        assertEquals(1, ext().getInt("ch_counter", -1));
        // The 20-character message keeps its first 15 characters.
        assertEquals("de UA3ABC QTH55", ext().getString("cw_id_message", null));
        assertEquals(1, settings().getInt("keep_screen", -1));
        // Changing keep_screen from 0 to 1 sets needRestart, since the screen flag only takes
        // effect on the next launch.
        assertTrue(MainActivity.needRestart);
    }

    @Test
    public void cancelClosesWithoutSaving() {
        SettingsActivity s = open();
        ((Spinner) s.findViewById(R.id.spinnerPeriod)).setSelection(4);
        ((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).setChecked(true);
        s.findViewById(R.id.setCancelrButton).performClick();

        assertTrue(s.isFinishing());
        // Neither file gains the keys Apply would write, although the period and screen-on
        // controls were changed.
        assertFalse(ext().contains("i_period"));
        assertFalse(settings().contains("keep_screen"));
        assertFalse(MainActivity.needRestart);
    }
}
