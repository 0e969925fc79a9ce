package fema.musicannouncer.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.syvorix.android.core.AsyncUtils;

import fema.musicannouncer.MyApplication;
import fema.musicannouncer.MyApplication.TtsListener;
import fema.musicannouncer.MyApplication.TtsState;
import fema.musicannouncer.database.AnnouncerDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds and caches a language detector from the language profiles of the locales enabled for the
 * text-to-speech engine.
 */
public class Announcer {
	public interface DetectorCallback {
		/**
		 * Called when the text-to-speech engine did not initialize, so no detector can be built.
		 */
		public void onUnavailable();
		public void onReady(LanguageDetector detector);
	}
	
	private LanguageDetector detector;
	private final Context context;
	
	public Announcer(Context context){
		this.context = context;
	}
	
	// Built-in language profile names for each upper-case language code
	private static final Map<String, String[]> LANGUAGE_PROFILES = new HashMap<String, String[]>(){{
		putProfiles("AF", "af");
		putProfiles("AN", "an");
		putProfiles("AR", "ar");
		putProfiles("AS", "ast");
		putProfiles("BE", "be");
		putProfiles("BG", "bg");
		putProfiles("BN", "bn");
		putProfiles("BR", "br");
		putProfiles("CA", "ca");
		putProfiles("CS", "cs");
		putProfiles("CY", "cy");
		putProfiles("DA", "da");
		putProfiles("DE", "de");
		putProfiles("EL", "el");
		putProfiles("EN", "en");
		putProfiles("ES", "es");
		putProfiles("ET", "et");
		putProfiles("EU", "eu");
		putProfiles("FA", "fa");
		putProfiles("FI", "fi");
		putProfiles("FR", "fr");
		putProfiles("GA", "ga");
		putProfiles("GL", "gl");
		putProfiles("GU", "gu");
		putProfiles("HE", "he");
		putProfiles("HI", "hi");
		putProfiles("HR", "hr");
		putProfiles("HT", "ht");
		putProfiles("HU", "hu");
		putProfiles("ID", "id");
		putProfiles("IS", "is");
		putProfiles("IT", "it");
		putProfiles("JA", "ja");
		putProfiles("KN", "kn");
		putProfiles("KO", "ko");
		putProfiles("LT", "lt");
		putProfiles("LV", "lv");
		putProfiles("MK", "mk");
		putProfiles("ML", "ml");
		putProfiles("MR", "mr");
		putProfiles("MS", "ms");
		putProfiles("MT", "mt");
		putProfiles("NE", "ne");
		putProfiles("NL", "nl");
		putProfiles("NO", "no");
		putProfiles("OC", "oc");
		putProfiles("PA", "pa");
		putProfiles("PL", "pl");
		putProfiles("PT", "pt");
		putProfiles("RO", "ro");
		putProfiles("RU", "ru");
		putProfiles("SK", "sk");
		putProfiles("SL", "sl");
		putProfiles("SO", "so");
		putProfiles("SQ", "sq");
		putProfiles("SR", "sr");
		putProfiles("SV", "sv");
		putProfiles("SW", "sw");
		putProfiles("TA", "ta");
		putProfiles("TE", "te");
		putProfiles("TH", "th");
		putProfiles("TL", "tl");
		putProfiles("TR", "tr");
		putProfiles("UK", "uk");
		putProfiles("UR", "ur");
		putProfiles("VI", "vi");
		putProfiles("YI", "yi");
		// Chinese maps to two profiles, so every entry holds an array of profile names.
		putProfiles("ZH", "zh-CN", "zh-TW");
	}
		
		// Varargs helper so each language can register one or more profiles in a single call.
		public String[] putProfiles(String locale, String... profileNames){
			return super.put(locale, profileNames);
		}
	};
	
	/**
	 * @return the keys of the {@link #LANGUAGE_PROFILES} as a Set<String>.
	 */
	public Set<String> getSupportedLanguages(){
		// This is the live key set of the static map, not a copy.
		return LANGUAGE_PROFILES.keySet();
	}

	/**
	 * The code of the likeliest language of the text, or null when the detector finds none.
	 */
	public static String detectLanguage(LanguageDetector detector, CharSequence text){
		List<DetectedLanguage> languages = detector.getProbabilities(text);
		return languages.isEmpty() ? null : languages.get(0).getLocale().getLanguage();
	}

	/**
	 * Replaces the cached detector; null makes the next getDetector build a new one.
	 */
	public void setDetector(LanguageDetector detector){
		this.detector = detector;
	}

	/**
	 * Reuses the cached detector if one exists. Otherwise it builds one asynchronously and reports
	 * through the callback. The callback may be null.
	 */
	public void getDetector(DetectorCallback callback){
		if(detector == null){
			loadDetector(callback);
		}else if(callback != null){
			callback.onReady(detector);
		}
	}
	
	/**
	 * Always builds a new detector and replaces the cached one once it is ready. It waits for the
	 * text-to-speech engine through an application listener.
	 */
	public void loadDetector(DetectorCallback callback){
		MyApplication app = (MyApplication) context.getApplicationContext();
		app.addTtsListener(new TtsListener() {
			
			/**
			 * Builds the detector from the language profiles of the locales enabled for the given TTS engine.
			 */
			private LanguageDetector buildDetector(TextToSpeech tts){
				Set<Locale> enabledLocales = AnnouncerDatabase.getInstance(context).getEnabledLocales(tts);
				List<LanguageProfile> profiles = new ArrayList<LanguageProfile>();
				for(Locale locale : enabledLocales){
					if(locale != null && locale.getLanguage() != null){
						// Upper-casing uses Locale.US so the result does not depend on the device
						// locale, for example Turkish dotted and dotless i. The language tag gives
						// the current codes (he, id, yi) where getLanguage may give the legacy
						// ones. Languages without an entry are skipped.
						String[] profileNames = LANGUAGE_PROFILES.get(locale.toLanguageTag().split("-")[0].toUpperCase(Locale.US));
						if(profileNames != null){
							for(String profileName : profileNames){
								if(profileName != null){
									try{
										// A profile that fails to load is logged and skipped, so
										// the detector may end up built from fewer profiles, or
										// from none.
										LanguageProfile profile = new LanguageProfileReader().readBuiltIn(LdLocale.fromString(profileName));
										Log.d("MusicAnnouncer", "Using language profile " + profile.getLocale().getLanguage());
										profiles.add(profile);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				// With no profile no detector can be built, and callers get null.
				return profiles.isEmpty() ? null : LanguageDetectorBuilder.create(NgramExtractors.standard()).seed(0L).withProfiles(profiles).build();
			}
			
			private void onDetectorReady(DetectorCallback callback, LanguageDetector detector){
				Announcer.this.detector = detector;
				if(callback != null) callback.onReady(Announcer.this.detector);
			}

			@Override
			public void onTtsReady(TextToSpeech tts, TtsState state) {
				if(state == TtsState.INITIALIZED){
					// Building the detector runs off the calling thread. Only the finished
					// detector is stored and handed to the callback.
					AsyncUtils.runAsync(() -> this.buildDetector(tts), detector -> this.onDetectorReady(callback, detector));
				}else{
					// Any state other than INITIALIZED means no detector is built, and the
					// callback is told it is unavailable.
					if(callback != null) callback.onUnavailable();
				}
			}
		});
	}
}
