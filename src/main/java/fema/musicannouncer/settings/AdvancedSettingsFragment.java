/*
 * Stores the advanced playback options in the default shared preferences and edits two of them
 * through dialogs. Static getters and setters let other classes read and write the cache size in
 * bytes, the voice timeout in milliseconds and two boolean switches without an instance. onCreate
 * inflates the preference screen and attaches click listeners to the voice_timeout and cache_size
 * entries. Each listener opens a dialog that starts from the stored value, converts it to the
 * widget's units, and writes it back only when OK is pressed.
 */
package fema.musicannouncer.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import fema.musicannouncer.VoiceManager;
import fema.musicttsteller.R;

import java.lang.reflect.Method;
import java.text.NumberFormat;

public class AdvancedSettingsFragment extends PreferenceFragment {

	/**
	 * Defaults to 4 MB (4194304 bytes); the cache dialog shows 0 as disabled.
	 */
	public static int getCacheSize(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("cache_size", 1024 * 1024 * 4);
	}
	
	public static void setCacheSize(Context context, int size){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("cache_size", size).apply();
		// Called only after the new size has been written.
		VoiceManager.trimCache(context);
	}
	
	public static int getVoiceTimeout(Context context){
		// Milliseconds; the default of 10000 opens the dialog at 10.0 seconds.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("voice_timeout", 10000);
	}
	
	public static void setVoiceTimeout(Context context, int delay){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("voice_timeout", delay).apply();
	}

	public static boolean isIgnoreTextInParenthesis(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ignore_text_in_parenthesis", true);
	}

	public static boolean isHighQualityVoices(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("always_use_high_quality_voices", true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced_settings);
		findPreference("voice_timeout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				int voiceTimeout = getVoiceTimeout(getActivity());
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.voice_timeout);
				LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.voice_timeout_dialog, null);
				builder.setView(layout);
				SeekBar bar = layout.findViewById(R.id.seekBar);
				TextView valueView = layout.findViewById(R.id.value);
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					// Formats tenths of a second with one decimal and at least two integer digits,
					// so progress 5 shows 00.5 and progress 100 shows 10.0, using the locale's
					// decimal mark.
					private final NumberFormat format = NumberFormat.getInstance();
					{
						format.setMaximumFractionDigits(1);
						format.setMinimumFractionDigits(1);
						format.setMinimumIntegerDigits(2);
					}
					
					public void onStopTrackingTouch(SeekBar seekBar) {}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(seekBar.getProgress() > 0){
							valueView.setText(getString(R.string.x_seconds_abbreviated, format.format(((double)seekBar.getProgress()) / 10.0)));
						}else{
							valueView.setText(R.string.disabled);
						}
					}
				});
				// Progress counts tenths of a second, so 10000 ms gives 100. Integer division
				// drops the rest: 1050 ms opens at 10 and is saved back as 1000 on OK. The
				// listener is attached first so that this call can refresh the label.
				bar.setProgress(voiceTimeout / 100);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Progress 0 is stored as 0 ms, which the label shows as disabled.
						setVoiceTimeout(getActivity(), bar.getProgress() * 100);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
				// Returning true reports the click as handled.
				return true;
			}
		});
		
		findPreference("cache_size").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.cache_size);
				NumberPicker picker = new NumberPicker(getActivity());
				picker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						if(value == 0){
							return getString(R.string.disabled);
						}else{
							// Value n shows 2^n MB, so the range 0 to 7 offers disabled and then 2
							// MB up to 128 MB.
							return ((int)Math.round(Math.pow(2, value))) + " MB";
						}
					}
				});
				// Blocks focus on the picker's inner fields, so the value is chosen by scrolling
				// rather than typed.
				picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				picker.setMinValue(0);
				picker.setMaxValue(7);
				// The stored size is in bytes: 2^n MB opens on n, and 0 on disabled.
				int cacheMegabytes = getCacheSize(getActivity()) / (1024 * 1024);
				// For the 4 MB default, 4194304 / 1048576 = 4, numberOfLeadingZeros(4) = 29, and
				// 31 - 29 = 2. A size that is not a power of two rounds down, and a size under 1
				// MB opens on disabled.
				picker.setValue(cacheMegabytes == 0 ? 0 : 31 - Integer.numberOfLeadingZeros(cacheMegabytes));
				// Calls the picker's private changeValueByOne(true) through reflection; any failure is ignored
				try {
					Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
					method.setAccessible(true);
					method.invoke(picker, true);
				} catch (Throwable e) {}
				builder.setView(picker);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setCacheSize(getActivity(), picker.getValue() == 0 ? 0 : (int)Math.round(Math.pow(2, picker.getValue())) * 1024 * 1024);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
				return true;
			}
		});
	}
}
