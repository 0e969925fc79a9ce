/*
 * Shows the stored song exceptions as two categories, automatic (unassigned) and manual, filtered
 * by search text, status and language through one shared SearchFilter. Each resume runs
 * loadExceptions, which waits for the speech engine, then the language detector, then reads and
 * sorts the exceptions in the background before building the language menu and the list on the
 * main thread. Every filter change calls refreshList, which rebuilds the preference screen from
 * the two cached lists. An activity switch stores in default shared preferences whether exceptions
 * are in use, defaulting to on.
 */
package fema.musicannouncer.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.optimaize.langdetect.LanguageDetector;

import fema.musicannouncer.LocaleInfo;
import fema.musicannouncer.LocaleInfo.LocaleComparator;
import fema.musicannouncer.MainActivity;
import fema.musicannouncer.MyApplication;
import fema.musicannouncer.MyApplication.TtsListener;
import fema.musicannouncer.MyApplication.TtsState;
import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.SongException;
import fema.musicannouncer.util.BasePreferenceFragment;
import fema.musicannouncer.util.Announcer.DetectorCallback;
import fema.musicttsteller.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExceptionsFragment extends BasePreferenceFragment implements SearchView.OnQueryTextListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Shared by the search view, the status items and the language items; refreshList reads it on
	 * every rebuild.
	 */
	private SongException.SearchFilter filter = new SongException.SearchFilter();
	
	private TextToSpeech tts;
	private LanguageDetector detector;
	List<SongException> exceptions;
	List<SongException> autoExceptions;
	List<SongException> manualExceptions;

    private MenuItem allLanguageItem;
	private MenuItem languageMenu;
    private MenuItem searchItem;

    private Menu menu;
	private Set<LocaleInfo> languages;
	private List<LocaleInfo> sortedLanguages;

	private LocaleComparator languageComparator;
    private MainActivity mainActivity;
    /**
     * Works with updateLanguageMenu so the language items are built only once both the detected
     * languages and the options menu exist, whichever comes first.
     */
    private boolean languagesLoaded = false;
	
	/**
	 * Adds one category holding the exceptions of itemList that match the filter, ordered by their
	 * position in the list, and returns how many matched. For example, five exceptions of which
	 * three match give the category title followed by " (3)" and a result of 3; if none match, the
	 * category is removed again and 0 is returned.
	 */
	private int addCategory(String categoryTitle, List<SongException> itemList, boolean shown) {
		int optionsLoaded = 0;
		// An empty list, or a category that the status filter hides, adds nothing and leaves the
		// screen untouched, returning 0.
		if (itemList.isEmpty() || !shown) {
			return optionsLoaded;
		}

        PreferenceCategory category = new PreferenceCategory(getActivity());
        getPreferenceScreen().addPreference(category);

        for (SongException songException : itemList) {
            if (songException.matchesSearch(getActivity(), filter)) {
                Preference preference = songException.getTitlePreference();
                preference.setOrder(optionsLoaded);
                category.addPreference(preference);

                optionsLoaded++;
            }
        }

        if (optionsLoaded == 0) {
            getPreferenceScreen().removePreference(category);
        } else {
            category.setTitle(categoryTitle + " (" + optionsLoaded + ")");
        }
		
		return optionsLoaded;
	}


	public static void setExceptionsEnabled(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("exceptions_enabled", enabled).apply();
	}
	
	/**
	 * Defaults to true, so exceptions are in use until the switch is turned off.
	 */
	public static boolean isExceptionsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("exceptions_enabled", true);
	}

    /**
     * Sets the activity's status text to the hint matching the stored switch state.
     */
    private void updateDetectionHint() {
        mainActivity.setStatusText(getString(isExceptionsEnabled(getActivity()) ?
                R.string.improve_language_detection :
                R.string.improve_language_detection_disabled));
    }
	
	/**
	 * Swaps in a progress view and chains three waits: the speech engine, the language detector,
	 * then a background read of the exceptions. A failure of the engine or the detector shows a
	 * toast and leaves the screen through the back action.
	 */
	public void loadExceptions() {
		setView(getActivity().getLayoutInflater().inflate(R.layout.progress, getContainer(), false));

		((MyApplication) getActivity().getApplication()).addTtsListener(new TtsListener() {
			@Override
			public void onTtsReady(final TextToSpeech tts, TtsState state) {
				// The engine can answer after the user left the screen, with nothing left to show.
				if (getActivity() == null) return;
				if (state == TtsState.INITIALIZED) {
					ExceptionsFragment.this.tts = tts;
					((MyApplication)getActivity().getApplication()).getAnnouncer().getDetector(new DetectorCallback() {
						@Override
						public void onUnavailable() {
							Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                            mainActivity.onBackPressed();
						}
						
						@Override
						public void onReady(final LanguageDetector detector) {
							ExceptionsFragment.this.detector = detector;
							AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
								@Override
								protected Object doInBackground(Object... params) {
									// Sorting before the split keeps both category lists in sorted
									// order.
									exceptions = AnnouncerDatabase.getInstance(getActivity()).getExceptions();
									Collections.sort(exceptions);

                                    autoExceptions = new LinkedList<SongException>();
									manualExceptions = new LinkedList<SongException>();
									for (SongException exception : exceptions) {
										(exception.isUnassigned() ? autoExceptions : manualExceptions).add(exception);
                                        new SongExceptionPreference(ExceptionsFragment.this, exception, detector, tts);
									}
									return null;
								}
								
								@Override
								protected void onPostExecute(Object result) {
									// The language menu is built here, on the main thread; the
									// languages it reads were detected in the background.
									rebuildLanguages();
									refreshList();
								}
							};
							task.execute();
						}
					});
				} else {
					Toast.makeText(getActivity(), R.string.tts_init_error, Toast.LENGTH_SHORT).show();
                    mainActivity.onBackPressed();
				}
			}
		});
	}
	
	/**
	 * Handles the three status items; any other item returns without changing the filter or its
	 * check mark.
	 */
	public void applyStatusFilter(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.allStatus:
			filter.showAll();
			break;
		case R.id.autoOnly:
			filter.showAutoOnly();
			break;
		case R.id.manualOnly:
			filter.showManualOnly();
			break;
		default:
			return;
		}
		// Before the exceptions load, the filter is kept for the list that the load shows.
		if (exceptions != null) {
			refreshList();
		}
		item.setChecked(true);
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Returning false leaves the submit to the search view's default handling; filtering
		// already happens on each change in onQueryTextChange.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		filter.setText(text);
		if (exceptions != null) {
			refreshList();
		}
		return true;
	}
	
	/**
	 * Collects the languages found in the exceptions, using the detected language for unassigned
	 * ones and the stored code for manual ones, then sorts a copy with a comparator created once
	 * and reused. It needs exceptions, detector and tts to be set first, as loadExceptions does
	 * before calling it.
	 */
	public void rebuildLanguages() {
		languages = new HashSet<LocaleInfo>();
		for (SongException exception : exceptions) {
			if (exception.isUnassigned()) {
				String detectedLanguage = exception.getDetectedLanguage(detector);
				// Unassigned exceptions with no detected language add no language to the menu.
				if (detectedLanguage == null) {
					continue;
				}
				languages.add(new LocaleInfo(new Locale(detectedLanguage)));
			} else {
				languages.add(new LocaleInfo(new Locale(exception.getLangCode())));
			}
		}
		
		if (languageComparator == null) {
			languageComparator = new LocaleComparator(getActivity(), tts);
		}
		sortedLanguages = new ArrayList<LocaleInfo>(languages);
		Collections.sort(sortedLanguages, languageComparator);

		languagesLoaded = true;
		updateLanguageMenu();
	}
	
	/**
	 * The items are filled only when the flag is already set on entry. A call that finds it unset,
	 * or finds the menu missing, only sets it and returns, so the later of menu creation and
	 * rebuildLanguages does the work, and a fill clears the flag again.
	 */
	public void updateLanguageMenu() {
		if (languageMenu == null || allLanguageItem == null || !languagesLoaded) {
            languagesLoaded = true;
			return;
		} else {
            languagesLoaded = false;
        }

		final SubMenu menu = languageMenu.getSubMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() != allLanguageItem.getItemId()) {
				menu.removeItem(menu.getItem(i).getItemId());
				// Stepping back keeps the loop on the item that moved into the removed slot, so
				// every item except the all-languages one is removed.
				i--;
			}
		}

		for (LocaleInfo info : sortedLanguages) {
			MenuItem item = menu.add(info.getTag());
			item.setCheckable(true);
			final String language = info.getLocale().getLanguage();
			// Checked means the language is not excluded; each click flips the mark, moves the
			// language into or out of the exclusion set, and refreshes the list.
			item.setChecked(filter.isAllowed(language));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					item.setChecked(!item.isChecked());
					if (!item.isChecked()) {
						filter.addExcluded(language);
					} else {
						filter.removeExcluded(language);
					}

					refreshList();
					// Returning false lets the menu go on with its normal handling of the click.
					return false;
				}
			});
		}

		allLanguageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Nothing happens when nothing is excluded; otherwise the flag is set so the call
				// below refills the items, now all checked.
				if (filter.hasExcluded()) {
					filter.resetExcluded();
                    languagesLoaded = true;
					updateLanguageMenu();
					refreshList();

					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Rebuilds the screen from the cached lists: no exceptions at all shows the empty layout,
	 * exceptions that all fail the filter show the no-match layout, and otherwise the two
	 * categories are shown. The search item is hidden while there are no exceptions, and nothing
	 * runs once the fragment is detached.
	 */
	public void refreshList() {
		if (getActivity() != null) {
			if (exceptions.isEmpty()) {
				setView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_exceptions, getContainer(), false));
			} else {
				getPreferenceScreen().removeAll();
				
				int total = 0;
				total += addCategory(getString(R.string.auto), autoExceptions, filter.isAutoShown());
				total += addCategory(getString(R.string.manual), manualExceptions, filter.isManualShown());

				if (total == 0) {
					setView(LayoutInflater.from(getActivity()).inflate(R.layout.no_songs_query_match, getContainer(), false));
				} else {
                    showDefaultView();
                }
			}

            if (searchItem != null) {
                searchItem.setVisible(!exceptions.isEmpty());
            }
		}
	}


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) getActivity();

        // Shows the stored setting on the activity's switch before this fragment starts listening
        // to it.
        mainActivity.setSwitchChecked(isExceptionsEnabled(getActivity()), false);
        mainActivity.setSwitchListener(this);

        updateDetectionHint();
    }

    // When the switch is checked or unchecked.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setExceptionsEnabled(getActivity(), isChecked);
        updateDetectionHint();
    }
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
        // An empty screen is created here so addCategory and refreshList always have one to fill.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_exceptions, menu);

        this.menu = menu;
		searchItem = menu.findItem(R.id.search);
        languageMenu = menu.findItem(R.id.language);
		allLanguageItem = menu.findItem(R.id.allLanguage);

        // The menu can be created after the load has finished, so the search item's visibility is
        // set here as well as in refreshList.
        if (exceptions != null) {
            searchItem.setVisible(!exceptions.isEmpty());
        }

        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

		updateLanguageMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Status items are matched by their group, so each of them is routed to applyStatusFilter.
		switch (item.getGroupId()) {
		case R.id.statusGroup:
			applyStatusFilter(item);
			return true;
		}
		return false;
	}

    @Override
    public void onResume() {
        super.onResume();

        loadExceptions();
    }
}
