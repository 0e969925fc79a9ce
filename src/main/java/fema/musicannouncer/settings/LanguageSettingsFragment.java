/*
 * Builds the speech language settings once the speech engine is ready: a multi-select of the
 * languages the announcer supports, a link to the exceptions screen, and a row per installed voice
 * language, with enabled ones listed first and the rest behind a more-languages row. loadLanguages
 * gathers everything on a background thread and fills the screen from XML on the main thread;
 * changing the enabled set saves it, drops the announcer's detector and reloads. A language row
 * opens LanguageSettingsDialog, which loads the stored preference and that language's country
 * voices behind a progress dialog, then shows speed, pitch and country controls that OK stores and
 * reset deletes.
 */
package fema.musicannouncer.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fema.musicannouncer.LocaleInfo;
import fema.musicannouncer.LocaleInfo.LocaleComparator;
import fema.musicannouncer.MainActivity;
import fema.musicannouncer.MyApplication;
import fema.musicannouncer.MyApplication.TtsListener;
import fema.musicannouncer.MyApplication.TtsState;
import fema.musicannouncer.VoiceManager;
import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.LanguagePreference;
import fema.musicannouncer.util.BasePreferenceFragment;
import fema.musicttsteller.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageSettingsFragment extends BasePreferenceFragment {
	private TextToSpeech tts;
	private View progressView;
	
	/**
	 * Builder for the per-language dialog. loadCountries must run first, because buildContent
	 * reads languageSettings, countryNames, countryLocales and selectedCountry, which it fills.
	 */
	private static class LanguageSettingsDialog extends AlertDialog.Builder {
		private final LocaleInfo language;
		private final TextToSpeech tts;
		private LanguagePreference languageSettings;
		
		private List<LocaleInfo> countryLocales;
		private List<String> countryNames;
		/**
		 * Index into both countryNames and countryLocales; -1 until loadCountries finds the stored
		 * variant, then clamped to at least 0.
		 */
		private int selectedCountry = -1;
		
		/**
		 * Shows values with exactly one fractional digit and at least one integer digit, so 0.5
		 * appears as "0.5" rather than ".5", with the default locale's separator.
		 */
		private static final NumberFormat speedFormat = NumberFormat.getInstance();
		
		static {
			speedFormat.setMaximumFractionDigits(1);
			speedFormat.setMinimumFractionDigits(1);
			speedFormat.setMinimumIntegerDigits(1);
		}
		
		public LanguageSettingsDialog(Context context, LocaleInfo language, TextToSpeech tts) {
			super(context);
			this.language = language;
			this.tts = tts;
		}
		
		private void buildContent() {
			long start = System.nanoTime();
			setTitle(getContext().getString(R.string.x_settings, language.getTag()));

			LayoutInflater inflater = LayoutInflater.from(getContext());
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.language_settings, null);
			setView(layout);
			
			final TextView speedText = layout.findViewById(R.id.speedText);
			final SeekBar speedSeeker = layout.findViewById(R.id.speedSeeker);
			final TextView pitchText = layout.findViewById(R.id.pitchText);
			final SeekBar pitchSeeker = layout.findViewById(R.id.pitchSeeker);

			SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
				// Progress p stands for speed (p + 1) / 10 and pitch (p + 2) / 10, so progress 0
				// reads 0.1 and 0.2, and progress 9 on speed and 8 on pitch both read 1.0.
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					(seekBar == pitchSeeker ? pitchText : speedText).
							setText(getContext().getString(R.string.x_x, speedFormat.
									format((progress + (seekBar == pitchSeeker ? 2 : 1)) / 10.0)));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			};
			
			// The inverse mapping truncates: a stored speed of 1.25 gives 12 - 1 = 11, which is
			// shown and saved back as 1.2.
			speedSeeker.setProgress((int) (languageSettings.getSpeed() * 10) - 1);
			pitchSeeker.setProgress((int) (languageSettings.getPitch() * 10) - 2);
			speedSeeker.setOnSeekBarChangeListener(changeListener);
			pitchSeeker.setOnSeekBarChangeListener(changeListener);
			// Fills both labels once, since setProgress ran before the listener was attached.
			changeListener.onProgressChanged(speedSeeker, speedSeeker.getProgress(), false);
			changeListener.onProgressChanged(pitchSeeker, pitchSeeker.getProgress(), false);
			
			final Spinner countrySpinner = layout.findViewById(R.id.countrySpinner);

			// With no usable country voices the spinner is hidden and its tag stays null, so OK
			// clears the country variant.
			if (countryNames.isEmpty()) {
				layout.findViewById(R.id.countryVariantText).setVisibility(View.GONE);
				countrySpinner.setVisibility(View.GONE);
			} else {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
						android.R.layout.simple_spinner_item,
						countryNames);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				countrySpinner.setAdapter(adapter);
				countrySpinner.setSelection(selectedCountry);
				// The spinner's tag carries the chosen LocaleInfo, which is null for the leading
				// automatic entry; OK reads it back.
				countrySpinner.setTag(countryLocales.get(selectedCountry));
				countrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						countrySpinner.setTag(countryLocales.get(position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
			
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LocaleInfo selectedLocale = (LocaleInfo) countrySpinner.getTag();
					if (selectedLocale == null) {
						languageSettings.setCountryVariant(null);
					} else {
						languageSettings.setCountryVariant(selectedLocale.getLocale().getCountry());
					}
					// The same mapping as the labels, e.g. speed progress 9 and pitch progress 8
					// both store 1.0f.
					languageSettings.setSpeed((speedSeeker.getProgress() + 1) / 10f);
					languageSettings.setPitch((pitchSeeker.getProgress() + 2) / 10f);
					languageSettings.applyPreference(getContext(), tts);
				}
			});
			setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reset removes the stored preference for this language instead of saving the
					// shown values.
					languageSettings.deletePreference(getContext());
				}
			});
			setNegativeButton(android.R.string.cancel, null);
			
			Log.d("MusicAnnouncer", "Setting things took " + ((System.nanoTime() - start) / 1000000d) + "ms");
		}

		/**
		 * Shows a non-cancelable progress dialog while the stored preference and the country
		 * voices load off the main thread, then builds and shows this dialog and dismisses the
		 * progress.
		 */
		public void loadCountries() {
			final ProgressDialog dialog = new ProgressDialog(getContext());
			dialog.setMessage(getContext().getString(R.string.loading_3d));
			dialog.setCancelable(false);
			dialog.show();

			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					languageSettings = AnnouncerDatabase.getInstance(getContext()).getLanguagePreference(language.getLocale());

					countryLocales = VoiceManager.getVoicesForLanguage(tts, language.getLocale());
					countryNames = new ArrayList<String>(countryLocales.size());
					if (countryLocales != null) {
						int realIndex = 0;
						selectedCountry = -1;
						for (Iterator<LocaleInfo> iterator = countryLocales.iterator(); iterator.hasNext(); ) {
							LocaleInfo country = iterator.next();
							// Locales whose country name is blank, in either the default or the
							// locale's own display form, are left out of the spinner, and out of
							// the locales so that both keep the same indexes.
							if ((country.getLocale().getDisplayCountry(Locale.getDefault()).trim().isEmpty()) ||
									country.getLocale().getDisplayCountry().trim().isEmpty()) {
								iterator.remove();
								continue;
							}
							
							countryNames.add(country.getLocale().getDisplayCountry(Locale.getDefault()));
							// The stored variant is matched, ignoring case, against each kept
							// locale's country; realIndex counts only kept entries, so it stays a
							// valid index into both lists.
							if (languageSettings.getCountryVariant() != null &&
									languageSettings.getCountryVariant().equalsIgnoreCase(country.getLocale().getCountry())) {
								selectedCountry = realIndex;
							}
							realIndex++;
						}

                        // With two or more countries, an automatic entry with a null locale goes
                        // first and the match shifts by one, so no match (-1) lands on it. For
                        // example, kept countries US and GB with stored variant "gb" give index 1,
                        // then 2 after the shift.
                        if (countryNames.size() > 1) {
                            countryNames.add(0, getContext().getString(R.string.auto));
                            countryLocales.add(0, null);
                            selectedCountry++;
                        }

						// With a single country and no stored match this selects that country,
						// since no automatic entry exists then.
						selectedCountry = Math.max(0, selectedCountry);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					buildContent();

					dialog.dismiss();
					show();
				}
			};
			task.execute();
		}
	}

	
	/**
	 * Each language row is a PremiumPreference titled with the language tag; a click opens the
	 * dialog for that locale with the current engine.
	 */
	private Preference createLanguagePreference(final LocaleInfo languageLocale) {
		Preference storePreference = new PremiumPreference(getActivity());
		storePreference.setTitle(languageLocale.getTag());
		storePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new LanguageSettingsDialog(getActivity(), languageLocale, tts).loadCountries();
				return true;
			}
		});
		
		return storePreference;
	}

	/**
	 * Read from default shared preferences, defaulting to on when never set.
	 */
	public static boolean isLanguageDetectionEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_language_detection", true);
	}
	
	/**
	 * Shows the progress view, collects the data for the screen on a background thread, then
	 * rebuilds every preference from the XML resource on the main thread. It runs when the engine
	 * is ready and again after each change to the enabled languages.
	 */
	public void loadLanguages() {
		setView(progressView);
		
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			private Set<Locale> supportedLocales;
			private String[] entries, entryValues;
			private List<LocaleInfo> enabledLanguages;
			private List<LocaleInfo> otherLanguages;
			
			@Override
			protected Object doInBackground(Object... params) {
				supportedLocales = AnnouncerDatabase.getInstance(getActivity()).
						getEnabledLocales(tts);
				
				LocaleComparator comparator = new LocaleComparator(
						supportedLocales,
						getActivity(), tts);
				
				Set<String> allLanguageCodes = ((MyApplication) getActivity().getApplication()).
						getAnnouncer().getSupportedLanguages();
				
				List<LocaleInfo> allLanguages = new ArrayList<LocaleInfo>(allLanguageCodes.size());
				for (String languageCode : allLanguageCodes) {
					allLanguages.add(new LocaleInfo(new Locale(languageCode)));
				}

				Collections.sort(allLanguages, comparator);
				// entries and entryValues are parallel: display tag and language code sit at the
				// same index, in the comparator's order.
				entries = new String[allLanguages.size()];
				entryValues = new String[entries.length];
				int index = 0;
				for (LocaleInfo language : allLanguages) {
					entries[index] = language.getTag();
					entryValues[index] = language.getLocale().getLanguage();
					index++;
				}

				List<LocaleInfo> installedLanguages = VoiceManager.getAvailableLanguages(tts);
				enabledLanguages = new LinkedList<LocaleInfo>();
				otherLanguages = new LinkedList<LocaleInfo>();

				for (LocaleInfo language : installedLanguages) {
					// Installed voice languages whose locale is among the comparator's preferred
					// locales are listed as enabled; all others wait behind the more-languages
					// row.
					if (comparator.getPreferredLocales().contains(language.getLocale())) {
						enabledLanguages.add(language);
					} else {
						otherLanguages.add(language);
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// Clearing first keeps a reload from adding the XML preferences twice; any
				// exception here is ignored so the load goes on.
				try {
					PreferenceScreen screen = getPreferenceScreen();
					screen.removeAll();
				} catch (Exception e) {}

				try {
					addPreferencesFromResource(R.xml.language_settings);
					findPreference("exceptions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							((MainActivity) getActivity()).setSection(MainActivity.SettingsSection.EXCEPTION_QUEUE);
							return true;
						}
					});
					MultiSelectListPreference enabledLanguages = (MultiSelectListPreference) findPreference("enabled_languages");
					enabledLanguages.setEnabled(false);
					final PreferenceCategory languagesCategory = (PreferenceCategory) findPreference("languages_category");
					
					enabledLanguages.setEnabled(true);
					// The stored enabled locales are reduced to language codes, the form used by
					// entryValues, so the matching boxes appear checked.
					Set<String> supportedLanguageCodes = new HashSet<String>(supportedLocales.size());
					for (Locale locale : supportedLocales) {
						supportedLanguageCodes.add(locale.getLanguage());
					}
					enabledLanguages.setValues(supportedLanguageCodes);
					enabledLanguages.setEntries(entries);
					enabledLanguages.setEntryValues(entryValues);
					enabledLanguages.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Set<String> newLanguages = (Set<String>) newValue;
							// Returning false rejects the change, so at least one language always
							// stays enabled.
							if (newLanguages.isEmpty()) {
								Toast.makeText(getActivity(), R.string.select_at_least_one_language, Toast.LENGTH_SHORT).show();
								return false;
							}
							// The new set is saved, the announcer's current detector is dropped,
							// and the whole screen reloads to show the new split.
							AnnouncerDatabase.getInstance(getActivity()).setEnabledLanguages(newLanguages);

                            ((MyApplication) getActivity().getApplication()).getAnnouncer().setDetector(null);
							
							loadLanguages();
							return true;
						}
					});

					languagesCategory.removeAll();
					// this.enabledLanguages is the task's list of enabled voices, not the
					// multi-select preference of the same name declared above.
					for (final LocaleInfo languageLocale : this.enabledLanguages) {
						languagesCategory.addPreference(createLanguagePreference(languageLocale));
					}
					
					final Preference moreLanguages = new Preference(getActivity());
					moreLanguages.setTitle(R.string.more_languages_3d);
					moreLanguages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The row removes itself on its first click, so the other languages
							// are appended only once.
							languagesCategory.removePreference(moreLanguages);
							for (final LocaleInfo languageLocale : otherLanguages) {
								languagesCategory.addPreference(createLanguagePreference(languageLocale));
							}
							return true;
						}
					});
					languagesCategory.addPreference(moreLanguages);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs even when filling failed, so the progress view is always replaced.
				showDefaultView();
			}
		};
		
		task.execute();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflated once and reused by every loadLanguages call.
		progressView = getActivity().getLayoutInflater().inflate(R.layout.progress, getContainer(), false);
		setView(progressView);
		
		((MyApplication) getActivity().getApplication()).addTtsListener(new TtsListener() {
			@Override
			public void onTtsReady(TextToSpeech tts, TtsState state) {
				// The engine can answer after the user left the screen, with nothing left to show.
				if (getActivity() == null) return;
				// Only an initialized engine loads the languages; any other state shows the
				// default view and a toast, then leaves through the back action.
				if (state == TtsState.INITIALIZED) {
					LanguageSettingsFragment.this.tts = tts;
					loadLanguages();
				} else {
					showDefaultView();
					Toast.makeText(getActivity(), R.string.tts_init_error, Toast.LENGTH_SHORT).show();
					getActivity().onBackPressed();
				}
			}
		});
	}
}
