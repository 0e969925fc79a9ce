/*
 * Builds one song's row for the exceptions list and holds the language dialog that this row and
 * ApproveQueueFragment both open. The summary is the stored language or, for an unassigned song,
 * the detector's guess. A click opens showLanguageDialog, whose OK saves the exception and then
 * has the list fragment reload.
 */
package fema.musicannouncer.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;

import com.optimaize.langdetect.LanguageDetector;

import fema.musicannouncer.LocaleInfo;
import fema.musicannouncer.VoiceManager;
import fema.musicannouncer.database.SongException;
import fema.musicttsteller.R;

import java.util.List;
import java.util.Locale;

/**
 * The row of one song in the exceptions list: its title and its language, assigned or detected.
 * A click lets the user choose the language.
 */
public class SongExceptionPreference extends Preference {

	public SongExceptionPreference(final ExceptionsFragment fragment, final SongException exception, LanguageDetector detector, final TextToSpeech tts) {
		super(fragment.getActivity());
		exception.setTitlePreference(this);
		setTitle(exception.buildTitle(getContext(), null));
		// An unassigned song detected as "it" shows the display name of new Locale("it"); an
		// assigned one shows its stored code's name; null from either leaves no summary.
		String language = exception.isUnassigned() ? exception.getDetectedLanguage(detector) : exception.getLangCode();
		if (language != null) {
			setSummary(VoiceManager.getLocaleDisplayName(new Locale(language)));
		}
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showLanguageDialog(getContext(), tts, exception, new Runnable() {
					@Override
					public void run() {
						// Reloads the whole list so the saved language appears in this row.
						fragment.loadExceptions();
					}
				});
				return true;
			}
		});
	}

	public static int getSecondaryTextColor(Context context) {
		TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		// Gray is used when the theme defines no secondary text color; recycle releases the
		// attribute array.
		int color = attributes.getColor(0, Color.GRAY);
		attributes.recycle();
		return color;
	}

	/**
	 * Offers automatic detection and every language that both the detector and the engine know.
	 * OK stores the choice and then runs onSaved.
	 */
	static void showLanguageDialog(final Context context, TextToSpeech tts, final SongException exception, final Runnable onSaved) {
		final List<LocaleInfo> languages = VoiceManager.getSupportedLanguages(context, tts);
		// One extra slot: item 0 is automatic detection and language i sits at item i + 1.
		CharSequence[] items = new CharSequence[languages.size() + 1];
		items[0] = context.getString(R.string.auto);
		int checked = 0;
		for (int i = 0; i < languages.size(); i++) {
			items[i + 1] = languages.get(i).getTag();
			// Compares language codes only; with no stored code nothing matches and Auto stays
			// checked. Example: stored "it" with Italian at list index 1 checks item 2.
			if (languages.get(i).getLocale().getLanguage().equals(exception.getLangCode())) {
				checked = i + 1;
			}
		}
		// An array so the click listener can change it; clicks only move the selection, saving
		// waits for OK.
		final int[] choice = {checked};
		new AlertDialog.Builder(context)
				.setTitle(exception.getSongTitle())
				.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choice[0] = which;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Row 0 is automatic detection, which clears the assigned language.
						exception.setLangCode(choice[0] == 0 ? null : languages.get(choice[0] - 1).getLocale().getLanguage());
						// Saved before onSaved runs, so a reload reads the new value.
						exception.saveToDatabase(context);
						onSaved.run();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
