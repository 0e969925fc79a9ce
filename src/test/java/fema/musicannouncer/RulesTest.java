/*
 * Unit-level checks, inside the app, of the rules behind announcements. They cover splitting the
 * what-to-say template into text and placeholder fragments, cleaning bracketed text, and parsing
 * locale strings. They also cover how a voice is scored and chosen for a language, how
 * SongException sorts, searches and highlights matches, and the AnnouncerDatabase queries for
 * plays, the review order and enabled languages. Settings are changed through setPreference and
 * the database singleton.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.LanguagePreference;
import fema.musicannouncer.database.SongException;
import fema.musicannouncer.settings.AnnouncerSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The rules the announcements rest on.
 */
public class RulesTest extends AppTest {

	private static String describe(List<WhatToSayFragment> fragments) {
		StringBuilder result = new StringBuilder();
		for (WhatToSayFragment fragment : fragments) {
			// Each fragment becomes one bracketed entry; metadata fragments are built with "T",
			// "A" and "B" for track, artist and album, and text fragments show their own text.
			result.append('[').append(fragment.isTextFragment() ? "" : fragment.buildText(RuntimeEnvironment.getApplication(), "T", "A", "B")).append(fragment.isTextFragment() ? fragment.getText() : "").append(']');
		}
		return result.toString();
	}

	@Test
	public void whatToSayParsing() {
		setPreference("what_to_say", "Now playing %track%, by %artist%!  %album%");
		List<WhatToSayFragment> fragments = AnnouncerSettings.parseSegments(app);
		// A mark right after a placeholder joins that fragment, so "%track%," gives "T," and
		// "%artist%!" gives "A!", and the two spaces before the album leave no text fragment.
		assertEquals("[Now playing ][T,][ by ][A!][B]", describe(fragments));
		assertFalse(fragments.get(1).isMetadataFragment());
		assertTrue(fragments.get(3).isMetadataFragment());

		setPreference("what_to_say", "just text");
		assertEquals("[just text]", describe(AnnouncerSettings.parseSegments(app)));
		// Brackets are removed greedily, from the first opening to the last closing one.
		assertEquals("a ", WhatToSayFragment.cleanText(app, "a (b) c (d)"));
		setPreference("ignore_text_in_parenthesis", false);
		// With bracket removal off, the brackets stay and only the outer spaces are trimmed.
		assertEquals("a (b)", WhatToSayFragment.cleanText(app, " a (b) "));
	}

	@Test
	public void parseLocale() {
		// Parts split on underscores give language, country and variant.
		assertEquals(new Locale("en"), LocaleInfo.parseLocale("en"));
		assertEquals(Locale.US, LocaleInfo.parseLocale("en_US"));
		// A trailing part starting with "#" is dropped, leaving the China locale.
		assertEquals(Locale.CHINA, LocaleInfo.parseLocale("zh_CN_#Hans"));
		assertEquals("POSIX", LocaleInfo.parseLocale("en_US_POSIX").getVariant());
		// Four parts are more than a locale can take, so the result is null.
		assertNull(LocaleInfo.parseLocale("a_b_c_d"));
	}

	@Test
	public void voiceScoringPrefersLanguageThenCountry() {
		// Adds a British voice beside the United States English voice that the test expects to
		// find.
		addVoice(Locale.UK);
		initTts(TextToSpeech.SUCCESS);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The speak locale's country breaks the tie between English voices.
		VoiceManager.selectLocale(app, tts, Locale.ENGLISH);
		assertEquals(Locale.US, engine().getCurrentVoice().getLocale());
		// A stored country variant wins.
		LanguagePreference english = AnnouncerDatabase.getInstance(app).getLanguagePreference(Locale.ENGLISH);
		english.setCountryVariant("GB");
		AnnouncerDatabase.getInstance(app).saveLanguagePreference(english);
		// selectLocale returns true when it switches the voice and false when that voice is
		// already in use.
		assertTrue(VoiceManager.selectLocale(app, tts, Locale.ENGLISH));
		assertEquals(Locale.UK, engine().getCurrentVoice().getLocale());
		assertFalse(VoiceManager.selectLocale(app, tts, Locale.ENGLISH));
		// A language with no voice falls back to the speak language.
		VoiceManager.selectLocale(app, tts, Locale.ITALIAN);
		VoiceManager.selectLocale(app, tts, Locale.GERMAN);
		assertEquals(Locale.US, engine().getCurrentVoice().getLocale());
	}

	@Test
	public void songExceptionOrderingAndSearch() {
		List<SongException> songs = new ArrayList<>(Arrays.asList(
				new SongException("b", "x", null, null, null, 0),
				new SongException("c", "x", null, "it", null, 0),
				new SongException("A", "x", null, "en", null, 0)));
		Collections.sort(songs);
		// The two labelled songs sort before the unlabelled one, with "A" ahead of "c".
		assertEquals("[A, c, b]", songs.toString());

		SongException yellow = new SongException("Yellow", "Coldplay", null, "en", null, 0);
		SongException.SearchFilter filter = new SongException.SearchFilter();
		// The search ignores case and also looks at the artist.
		filter.setText("COL");
		assertTrue(yellow.matchesSearch(app, filter));
		filter.addExcluded("en");
		// Excluding the song's language hides it even though the text matches.
		assertFalse(yellow.matchesSearch(app, filter));
		filter.resetExcluded();
		filter.setText("blue");
		assertFalse(yellow.matchesSearch(app, filter));

		SpannableString title = yellow.buildTitle(app, "l");
		List<Integer> starts = new ArrayList<>();
		for (BackgroundColorSpan span : title.getSpans(0, title.length(), BackgroundColorSpan.class)) {
			starts.add(title.getSpanStart(span));
		}
		Collections.sort(starts);
		// "Yellow (Coldplay)": both l of the title, then those of the artist.
		assertEquals(Arrays.asList(2, 3, 10, 13), starts);
	}

	@Test
	public void databaseQueries() throws InterruptedException {
		AnnouncerDatabase database = AnnouncerDatabase.getInstance(app);
		database.recordPlay("One", "U2", "Achtung Baby");
		// The pause makes the first play of "One" strictly older than the play of "Two".
		Thread.sleep(2);
		database.recordPlay("Two", "X", null);
		database.recordPlay("One", "U2", "Live");
		// Playing "One" again from another album updates its exception instead of adding one, so
		// there are 2.
		assertEquals(2, database.getExceptions().size());
		assertEquals("One", database.findNextUnlabeledException().getSongTitle());
		database.incrementReviewWeight("One", "U2");
		// Raising the review weight of "One" puts "Two" ahead of it in the queue.
		assertEquals("Two", database.findNextUnlabeledException().getSongTitle());
		database.updateException("Two", "X", null, "it", false);
		// Labelling "Two" leaves only "One" unlabeled, and the false enabled flag is stored with
		// the label.
		assertEquals(1, database.countUnlabeledExceptions());
		assertEquals(Boolean.FALSE, database.findException("Two", "X").getEnabled());
		assertTrue(database.hasExceptions());

		// No language enabled yet: the defaults are used and stored.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// With no enabled languages stored, the defaults are used, English here, and stored.
		assertEquals(Collections.singleton(Locale.ENGLISH), database.getEnabledLocales(tts));
		database.setEnabledLanguages(new HashSet<>(Arrays.asList("it")));
		assertEquals(Collections.singleton(Locale.ITALIAN), database.getEnabledLocales(tts));
		// A language with no saved voice settings reads back the default speed of 1.
		assertEquals(1f, database.getLanguagePreference(Locale.ITALY).getSpeed(), 0);
	}
}
