/*
 * Settings screen that fills its form from stored values in onResume and, when Apply is pressed,
 * validates the values and writes them to two SharedPreferences files before closing. The period,
 * LSB flag, CW ID text, CW ID switch and a change counter go to the HFP_PREFERENCES file. The
 * keep-screen-on flag and the audio volume go to the APP_PREFERENCES file. The fields aVol and
 * iScreenOn hold the values last loaded, so Apply can tell what changed: a different screen flag
 * sets MainActivity.needRestart, and a different volume is also pushed to the system music stream.
 */
package ru.pelrevel.swpgen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class SettingsActivity extends Activity {

	public static final String LOGTAG = "swpgenSettingsActivity";

	private CheckBox cbUseCwId;
	private EditText cwIdMessage;
	private CheckBox cbScreenOn;
	private CheckBox cbLsb;
	private Spinner  spinPeriod;
	private Spinner  spinAvolume;

	/**
	 * Stored volume step, 1-based; it stays -1 until onResume loads it.
	 */
	private int      aVol = -1;		
	/**
	 * Screen flag as loaded, compared with the checkbox on Apply.
	 */
	private int      iScreenOn = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		//  get all ui views 
		cwIdMessage = findViewById(R.id.etCwIdMessage);
		cbUseCwId = findViewById(R.id.checkBoxUseCwId);
		cbScreenOn = findViewById(R.id.checkBoxScreenOn);
		cbLsb = findViewById(R.id.checkBoxLsb);
		spinPeriod = findViewById(R.id.spinnerPeriod);
		spinAvolume = findViewById(R.id.spinnerAvolume);

		//   set on-click listeners for buttons 
		Button buttonAbort = findViewById(R.id.setCancelrButton);
		// Cancel closes without writing anything, so the preferences keep their last saved values.
		buttonAbort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button buttonApply = findViewById(R.id.setApplyButton);
		buttonApply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// read all values from form and write(save) them to preferences

				//  screen
				int iScreenOnNew = cbScreenOn.isChecked() ? 1 : 0;
				
				if (iScreenOnNew != iScreenOn) {
					
					// main app should restart own 
					MainActivity.needRestart = true;
				}
				
				int use_lsb = cbLsb.isChecked() ? 1 : 0;
				
				// The spinner item id is used as the period index and clamped to 0..4, the same
				// range onResume accepts.
				int i_period = (int) spinPeriod.getSelectedItemId();
				if (i_period < 0)
					i_period = 0;
				if (i_period > 4)
					i_period = 4;

				String cwIdMes = cwIdMessage.getText().toString().trim();

				// Cut to 16 characters, then trimmed again because the cut can leave a trailing
				// space; the cleaned text is written back to the field.
				if (cwIdMes.length() > 16)
					cwIdMes = cwIdMes.substring(0, 16);

				cwIdMes = cwIdMes.trim();
				if (cwIdMes.length() < 1)
					cwIdMes = "";
				cwIdMessage.setText(cwIdMes);

				int use_cw_id = cbUseCwId.isChecked() ? 1 : 0;

				//  Save now to preferences         use_cw_id  use_lsb
				SharedPreferences prefs = getSharedPreferences(
						MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(MainActivity.HFP_PREFERENCES_PERIOD, i_period);
				editor.putInt("use_lsb", use_lsb);
				editor.putString("cw_id_message", cwIdMes);
				editor.putInt("use_cw_id", use_cw_id);
				editor.apply();

				// wait to apply
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//  bump the change counter, wrapping after 10000
				int chn = prefs.getInt("ch_counter", 1);
				chn++;
				if (chn > 10000)
					chn = 1;

				SharedPreferences.Editor editor2 = prefs.edit();
				editor2.putInt("ch_counter", chn);
				editor2.apply();

				// save values of screen on and audio volume
				SharedPreferences prefs2 = getSharedPreferences(
						MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
				editor2 = prefs2.edit();
				editor2.putInt(MainActivity.APP_PREFERENCES_KEEP_SCREEN, iScreenOnNew);

				
				int indvol = (int) spinAvolume.getSelectedItemId();
				// Masked to the low 8 bits, then shifted to a 1-based step, so spinner item 9
				// stores 10.
				indvol = (indvol & 0xff);
				// Only a changed volume is stored and applied, so an Apply with an unchanged
				// spinner leaves the system volume alone.
				if (aVol != indvol+1) {
					aVol = indvol + 1;
					editor2.putInt(MainActivity.APP_PREFERENCES_AVOLUME, aVol);
					setVolume(aVol); 
				}

				editor2.apply();

				finish();

			}
		});

	}

	
	@Override
	protected void onResume() {
		super.onResume();
		int useCwId, iVol, lsbFlag;
		String cwIdMes;

		Log.i(LOGTAG, "onResume ..." );
		
		SharedPreferences prefs = getSharedPreferences(
				MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
		// These defaults fill the form when nothing has been saved yet.
		cwIdMes = prefs.getString("cw_id_message", "de XX0XXX");
		
		cwIdMessage.setText(cwIdMes);
		useCwId = prefs.getInt("use_cw_id", 0);
		if (useCwId != 0)
			cbUseCwId.setChecked(true);
		else
			cbUseCwId.setChecked(false);

		int i_period = prefs.getInt(MainActivity.HFP_PREFERENCES_PERIOD, 0);
		if (i_period < 0)
			i_period = 0;
		if (i_period > 4)
			i_period = 4;
		
		lsbFlag = prefs.getInt("use_lsb", 0);
		spinPeriod.setSelection(i_period);

		SharedPreferences prefs2 = getSharedPreferences(
				MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
		// The default of 10 maps to spinner item 9; the 1-based value is clamped to items 0..14.
		aVol = prefs2.getInt(MainActivity.APP_PREFERENCES_AVOLUME, 10);
			
		iVol = aVol - 1;
		if (iVol < 0)
			iVol = 0;
		if (iVol > 14)
			iVol = 14;

		spinAvolume.setSelection(iVol);
				                                             
		iScreenOn = prefs2.getInt(MainActivity.APP_PREFERENCES_KEEP_SCREEN, 0);
		if (iScreenOn != 0)
			cbScreenOn.setChecked(true);
		else
			cbScreenOn.setChecked(false);

		if (lsbFlag != 0)
			cbLsb.setChecked(true);
		else
			cbLsb.setChecked(false);

	}// onResume


	// set volume to system
	public void setVolume(int volume) {

		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// While this activity is in front, the hardware volume keys act on the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		int maxVolume = audiomanager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		Log.i(LOGTAG, "Max audio volume: " + maxVolume);

		// Converts a 1..15 step to the device's range with integer division: with a maximum of 25,
		// step 10 becomes 250/15 = 16.
		if (maxVolume != 15)
			volume = (maxVolume * volume) / 15;
		audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

		int currVolume = audiomanager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		Log.i(LOGTAG, "New volume: " + currVolume);
	}
	
	
}
