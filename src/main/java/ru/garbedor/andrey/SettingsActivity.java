/*
 * Shows the app settings from the private "SettingsActivity" preferences file, sets each control
 * from its stored value or the static default, and writes each checkbox change back as it is
 * clicked. One editor is shared by all listeners, so any apply or commit also saves edits put
 * earlier and not yet written. The sleep and buffer bar values are saved only in onPause. Language
 * radios change the locale and ask for a restart. Without full access, several options are
 * disabled and marked with an asterisk.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class SettingsActivity extends AppCompatActivity {
	
	/**
	 * Fallbacks for keys missing from the preferences file; other code in the package can read
	 * them.
	 */
	static boolean    defaultAutoplayOnStart = false,
					  defaultNowPlayingInStations = false,
					  defaultReorderByUsage = false,
					  defaultBlindMode = false,
					  defaultLowBitrate = true,
					  defaultRememberLast = true,
	  				  defaultRememberVolume = true;
	
	static String     defaultVolumeBarOrientation = "horizontal";
	static String defaultPlayer = "mediaplayer";
	
	/**
	 * With nothing stored, the screen is locked to portrait and the auto-rotate box starts
	 * unchecked.
	 */
	static Integer defaultAutorotate = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
	private SleepBar            sleepBar;
	private BufferBar          bufferBar;
	
	private TextView textViewTimer, starHint,
	                 sleepTimeText, bufferText, bufferLabel;
	
	private CheckBox lowBitrateCheckbox,
					 rememberLastCheckbox,
					 autoplayCheckbox,
					 reorderByUsageCheckbox,
					 rememberVolumeCheckbox,
					 blindModeCheckbox, autoRotateCheckbox, nowPlayingCheckbox;
	
	private RadioButton ruRadio, roRadio, srRadio, elRadio, enRadio;
	private RadioButton horizontalRadio, verticalRadio;
	
	/**
	 * Created once in onCreate and reused by every listener, so puts build up in it until the next
	 * apply or commit.
	 */
	private SharedPreferences       preferences;
	private SharedPreferences.Editor preferencesEditor;
	
	@Override
protected void onCreate(Bundle savedInstanceState) {
		
		 // Preferences are opened before super.onCreate because the stored orientation is
		 // requested before the activity is created.
		 preferences       = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
		 preferencesEditor = preferences.edit();
		
		Integer autorotate = preferences.getInt("autorotate", defaultAutorotate);
		if(autorotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(autorotate == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		sleepBar       = (SleepBar)            findViewById(R.id.sleepBar);
		 sleepTimeText = (TextView)            findViewById(R.id.sleepTimeTxt);
		 textViewTimer = (TextView)            findViewById(R.id.textViewTimer);
		bufferLabel    = (TextView)            findViewById(R.id.textViewBuffer);
		starHint       = (TextView)            findViewById(R.id.starHint);
		
		// Linking the text view also refreshes the label right away from the bar's current value.
		sleepBar.setTextView(sleepTimeText);
				
		lowBitrateCheckbox       = (CheckBox)   findViewById(R.id.lowBitrateCheckbox);
		rememberLastCheckbox     = (CheckBox)   findViewById(R.id.rememberLastCheckbox);
		autoplayCheckbox         = (CheckBox)   findViewById(R.id.autoplayOnStartCheckbox);
		reorderByUsageCheckbox   = (CheckBox)   findViewById(R.id.reorderByUsage);
		rememberVolumeCheckbox   = (CheckBox)   findViewById(R.id.rememberVolumeCheckbox);
		blindModeCheckbox        = (CheckBox)   findViewById(R.id.blindMode);
		autoRotateCheckbox       = (CheckBox)   findViewById(R.id.autoRotateCheckbox);
		nowPlayingCheckbox       = (CheckBox)   findViewById(R.id.nowPlayingInStationsCheckbox);
		
		 ruRadio = (RadioButton) findViewById(R.id.ruLangRadio);
		 roRadio = (RadioButton) findViewById(R.id.roLangRadio);
		 srRadio = (RadioButton) findViewById(R.id.srLangRadio);
		 elRadio = (RadioButton) findViewById(R.id.elLangRadio);
		 enRadio = (RadioButton) findViewById(R.id.enLangRadio);
				
		horizontalRadio = (RadioButton) findViewById(R.id.horizontalRadio);
		verticalRadio   = (RadioButton) findViewById(R.id.verticalRadio);
		
		boolean lowBitrate      = preferences.getBoolean("use_low_bitrate_on_mobile_inet",  defaultLowBitrate),
				rememberLast    = preferences.getBoolean("remember_last",                   defaultRememberLast),
				autoplayOnStart = preferences.getBoolean("autoplay_on_start",               defaultAutoplayOnStart),
				reorderByUsage  = preferences.getBoolean("reorder_by_usage",                defaultReorderByUsage),
				rememberVolume  = preferences.getBoolean("remember_volume",                 defaultRememberVolume),
				blindMode        = preferences.getBoolean("blind_mode",                     defaultBlindMode),
				nowPlaying		= preferences.getBoolean("now_playing_in_stations_list",    defaultNowPlayingInStations);
		
		String locale    = LocaleHelper.getLanguage(this);
		
		// The now-playing option is hidden unless the language is ru, uk, be or kk, ignoring case.
		// The non-short-circuit & evaluates all four tests but gives the same result as &&.
		if(!locale.equalsIgnoreCase("ru") & !locale.equalsIgnoreCase("uk") & !locale.equalsIgnoreCase("be") & !locale.equalsIgnoreCase("kk")) nowPlayingCheckbox.setVisibility(View.GONE);
				
		Integer averageBuffer = preferences.getInt("average_buffer", BufferBar.defaultValue);
		
		bufferBar  = (BufferBar)  findViewById(R.id.bufferBar);
		bufferText = (TextView)   findViewById(R.id.bufferTxt);
		
		bufferBar.setTextView(bufferText);
		
		bufferBar.setValue(averageBuffer);
		
		// The listener is attached after setValue, so loading the stored buffer value does not run
		// it; later changes, by code or by the user, set BufferBar.enabled.
		bufferBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							
						@Override
			            public void onStopTrackingTouch(SeekBar seekBar) {}
			
						@Override
			            public void onStartTrackingTouch(SeekBar seekBar) {}
			
						@Override
			            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
			
								bufferBar.updateLabel();
							
								BufferBar.enabled = true;				
				}
		});
		
		lowBitrateCheckbox.setChecked(lowBitrate);
		rememberLastCheckbox.setChecked(rememberLast);
		autoplayCheckbox.setChecked(autoplayOnStart);
		reorderByUsageCheckbox.setChecked(reorderByUsage);
		rememberVolumeCheckbox.setChecked(rememberVolume);
		blindModeCheckbox.setChecked(blindMode);
		nowPlayingCheckbox.setChecked(nowPlaying);
		// Checked only when SCREEN_ORIENTATION_SENSOR is stored; the portrait default leaves it
		// unchecked.
		autoRotateCheckbox.setChecked(autorotate == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		
		int sleepMinutes = preferences.getInt("time_to_sleep", SleepBar.defaultValue);
		
		sleepBar.setValue(sleepMinutes);
		
		ruRadio.setOnClickListener(languageListener);
		roRadio.setOnClickListener(languageListener);
		srRadio.setOnClickListener(languageListener);
		elRadio.setOnClickListener(languageListener);
		enRadio.setOnClickListener(languageListener);
		
		// These matches are case-sensitive; a language matching none of the five leaves every
		// language radio unchecked.
		if(locale.equals("ru")) ruRadio.setChecked(true);
		if(locale.equals("ro")) roRadio.setChecked(true);
		if(locale.equals("sr")) srRadio.setChecked(true);
		if(locale.equals("el")) elRadio.setChecked(true);
		if(locale.equals("en")) enRadio.setChecked(true);
		
		
		String volumeBarOrientation = preferences.getString("volume_bar_orientation",  defaultVolumeBarOrientation);
		
		// Matched ignoring case; any other stored string leaves both radios unchecked.
		if(volumeBarOrientation.equalsIgnoreCase("horizontal"))  horizontalRadio.setChecked(true);
		if(volumeBarOrientation.equalsIgnoreCase("vertical")  )  verticalRadio.setChecked(true);
		
		horizontalRadio.setOnClickListener(orientationListener);
		verticalRadio.setOnClickListener(orientationListener);
		


		lowBitrateCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				preferencesEditor.putBoolean("use_low_bitrate_on_mobile_inet", lowBitrateCheckbox.isChecked());
				
				// apply writes in the background from Gingerbread on; older systems use the
				// blocking commit.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
				
				// The static flag is updated at once, so Station uses the new choice without the
				// preference being read again.
				Station.fallbackEnabled = lowBitrateCheckbox.isChecked();
				
			}
		});
		
		reorderByUsageCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				preferencesEditor.putBoolean("reorder_by_usage", reorderByUsageCheckbox.isChecked());
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
				
			}
		});
		
		rememberLastCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				preferencesEditor.putBoolean("remember_last", rememberLastCheckbox.isChecked());
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
				
			}
		});


		autoplayCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				preferencesEditor.putBoolean("autoplay_on_start", autoplayCheckbox.isChecked());
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
				
			}
		});
		
		rememberVolumeCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				preferencesEditor.putBoolean("remember_volume", rememberVolumeCheckbox.isChecked());
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
				
			}
		});
		
		nowPlayingCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				preferencesEditor.putBoolean("now_playing_in_stations_list", nowPlayingCheckbox.isChecked());
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
				
			}
		});
		
		blindModeCheckbox.setOnClickListener( new View.OnClickListener() {
			@Override
				
				public void onClick(View view) {
				
				preferencesEditor.putBoolean("blind_mode", blindModeCheckbox.isChecked());
				// Unlike the other boxes, this one always uses the blocking commit, whatever the
				// SDK level.
				preferencesEditor.commit();
			}
		});

		autoRotateCheckbox.setOnClickListener( new View.OnClickListener() {
			@Override
				
				public void onClick(View view) {
				
				// Only the stored value changes; the new orientation is requested the next time
				// onCreate runs, not now.
				preferencesEditor.putInt("autorotate", (autoRotateCheckbox.isChecked())? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
				else preferencesEditor.commit();
			}
		});
		
		
		sleepBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							
						@Override
			            public void onStopTrackingTouch(SeekBar seekBar) {}
			
						@Override
			            public void onStartTrackingTouch(SeekBar seekBar) {}
			
						@Override
			            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
			
								// Only the label changes while dragging; the value is written in
								// onPause.
								sleepBar.updateLabel();
				}
		});
		
// getSupportActionBar can give null, for example with a theme that has no action bar; the
// NullPointerException is caught so onCreate still completes.
try { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
		 catch(NullPointerException e) { e.printStackTrace(); }
		
		// Runs last, so it overrides the checked state that was just loaded, though only on
		// screen, since setChecked does not run the click listeners that write preferences.
		if(!MainActivity.hasFullAccess()) disableRestrictedOptions();
		
	}
	
	@Override
public boolean onOptionsItemSelected(MenuItem item) 
	{
int id = item.getItemId();
		// The Up arrow goes back to the parent activity in the same task rather than through the
		// default handling.
		if(id == android.R.id.home)
		{ NavUtils.navigateUpFromSameTask(this); return true; }
		return super.onOptionsItemSelected(item);	
	}
	
@Override
protected void onPause() {
			
			// Reopens preferences if onCreate did not get that far, so the puts below have an
			// editor.
			if(preferences == null || preferencesEditor == null)
			{
				 preferences       = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
				 preferencesEditor = preferences.edit();
				
			}
			
			// Both bar values are stored as minutes or buffer units from each bar's getValue; the
			// apply also writes any edits still pending in the shared editor, such as the volume
			// bar orientation.
			preferencesEditor.putInt("time_to_sleep",   sleepBar.getValue());
			preferencesEditor.putInt("average_buffer", bufferBar.getValue());
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) preferencesEditor.apply();
			else preferencesEditor.commit();
			
			super.onPause();
			
	}
	
	/**
	 * Maps each language radio to its code and then asks for a restart, as the new locale is not
	 * applied to this screen here.
	 */
	View.OnClickListener languageListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v)
		{
			switch(v.getId()) 
			{
				case R.id.ruLangRadio: LocaleHelper.setLocale(SettingsActivity.this, "ru"); break;
				case R.id.roLangRadio: LocaleHelper.setLocale(SettingsActivity.this, "ro"); break;
				case R.id.srLangRadio: LocaleHelper.setLocale(SettingsActivity.this, "sr"); break;
				case R.id.elLangRadio: LocaleHelper.setLocale(SettingsActivity.this, "el"); break;
				case R.id.enLangRadio: LocaleHelper.setLocale(SettingsActivity.this, "en"); break;
				
			}	
			
			showMessageDialog(R.string.restart_app);
			
		}
		
	};
	
	/**
	 * Only puts the choice in the shared editor without writing it; it is saved by the next
	 * checkbox apply or commit or by onPause.
	 */
	View.OnClickListener orientationListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId())
			{
				case R.id.horizontalRadio: preferencesEditor.putString("volume_bar_orientation", "horizontal");  break;
				case R.id.verticalRadio:   preferencesEditor.putString("volume_bar_orientation", "vertical");    break;
				
			}	
			
		}
		
	};
	
	/**
	 * Shows the given string resource in a dialog whose OK button does nothing but close it.
	 */
	private void showMessageDialog(int msgId) {
		
			String message =       getResources().getString(msgId);
			
		    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		    alertDialog.setMessage(message);
		    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {}});
		    alertDialog.show();
			
	}
	
	/**
	 * Each disabled control gets " *" added to its text, and the star hint is made visible.
	 * setChecked(false) changes only what is shown; stored values stay as they were.
	 */
	void disableRestrictedOptions() {
		
		autoplayCheckbox.setEnabled(false);
		autoplayCheckbox.setChecked(false);
		autoplayCheckbox.append(" *");
			
		rememberVolumeCheckbox.setEnabled(false);
		rememberVolumeCheckbox.setChecked(false);
		rememberVolumeCheckbox.append(" *");
		
		reorderByUsageCheckbox.setEnabled(false);
		reorderByUsageCheckbox.setChecked(false);
		reorderByUsageCheckbox.append(" *");
		
		sleepBar.setEnabled(false);
		textViewTimer.setTextColor(Color.GRAY);
		textViewTimer.append(" *");

		bufferLabel.setTextColor(Color.GRAY);
		bufferLabel.append(" *");
		
		bufferBar.setEnabled(false);	
		starHint.setVisibility(View.VISIBLE);
		
		// This box is unchecked but stays enabled, so clicking it stores the user's new choice as
		// usual.
		rememberLastCheckbox.setChecked(false);
		
		
	}
	
}
