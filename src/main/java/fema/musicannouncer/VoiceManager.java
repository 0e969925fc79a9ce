/*
 * Chooses and configures the text-to-speech engine's voice or language for a locale, and manages
 * the on-disk audio caches. Engine locales and voices are fetched once into static fields and
 * reused. currentVoice, fallbackLocale, speechRate and pitch record what the engine last accepted,
 * so repeated calls skip redundant engine updates. applyLocale is the central step: it reads the
 * stored language preference, picks a voice on Lollipop and later or sets a language before that,
 * then applies speed and pitch. synthesizeCache renders each fixed text segment to a WAV named by
 * the text's hashCode, areSoundsCached checks for the same names, and trimCache keeps the cache
 * under the configured size.
 */
package fema.musicannouncer;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicannouncer.database.LanguagePreference;
import fema.musicannouncer.settings.AdvancedSettingsFragment;
import fema.musicannouncer.settings.AnnouncerSettings;
import fema.musicannouncer.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Utilities for working with text to speech.
 */
public class VoiceManager {

    /**
     * Language last set successfully on pre-Lollipop engines; null when none has been set or the
     * last attempt failed, in which case getVoiceCacheDir throws there.
     */
    private static Locale fallbackLocale;
    /**
     * Voice last set successfully on Lollipop and later. applyLocale compares it by reference to
     * skip re-selecting, and getVoiceCacheDir builds its path from it.
     */
    private static Voice currentVoice;
    /**
     * Filled on first use and kept while this field is set, so later changes in the engine's
     * languages are not seen.
     */
    private static Set<Locale> availableLocales;
    /**
     * Last values the engine accepted; the initial -1 differs from any real setting, so the first
     * request is always sent.
     */
    private static float speechRate = -1;
    private static float pitch = -1;
    /**
     * Engine voice set, fetched once by getVoices and reused; applyLocale's reference checks
     * depend on these being the same objects each time.
     */
    private static Set<Voice> voices;

    /**
     * On Lollipop and later the engine is asked directly. Earlier, every JVM locale is probed and
     * only those reported as LANG_COUNTRY_AVAILABLE are kept, so locales matched only at language
     * level, or down to the variant, are left out.
     */
    public static Set<Locale> getAvailableLocales(TextToSpeech tts) {
        if (availableLocales == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                availableLocales = tts.getAvailableLanguages();
            } else {
                Locale[] locales = Locale.getAvailableLocales();
                Set<Locale> matchedLocales = new HashSet<>();
                for (Locale locale : locales) {
                    if (checkLanguageAvailable(tts, locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        matchedLocales.add(locale);
                    }
                }
                availableLocales = matchedLocales;
            }
        }
        return availableLocales;
    }

    /**
     * Collapses locales to their language only, so en_US and en_GB yield a single en entry, then
     * sorts by LocaleInfo's ordering.
     */
    public static List<LocaleInfo> getAvailableLanguages(TextToSpeech tts) {
        Set<Locale> locales = getAvailableLocales(tts);
        Set<Locale> simpleLocales = new HashSet<>();
        for (Locale locale : locales) {
            Locale simpleLocale = new Locale(locale.getLanguage());
            simpleLocales.add(simpleLocale);
        }
        List<LocaleInfo> localeInfos = new ArrayList<>(simpleLocales.size());
        for (Locale simpleLocale : simpleLocales) {
            localeInfos.add(new LocaleInfo(simpleLocale));
        }
        Collections.sort(localeInfos);
        return localeInfos;
    }

    public static List<LocaleInfo> getSupportedLanguages(Context context, TextToSpeech tts) {
        // languages supported by TTS
        List<LocaleInfo> availableLanguages = getAvailableLanguages(tts);
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        Set<String> supportedLanguages = myApplication.getAnnouncer().getSupportedLanguages();
        List<LocaleInfo> result = new LinkedList<>();
        for (LocaleInfo localeInfo : availableLanguages) {
            // The announcer's set is matched against upper-case language codes, e.g. locale de is
            // looked up as DE. Locale.US keeps the upper-casing free of locale-specific rules such
            // as Turkish dotted and dotless i.
            if (supportedLanguages.contains(localeInfo.getLocale().getLanguage().toUpperCase(Locale.US))) {
                result.add(localeInfo);
            }
        }
        return result;
    }

    public static File getAudioCacheDir(Context context) {
        return new File(context.getCacheDir(), "audioCache");
    }

    /**
     * The path is audioCache/language[/country] before Lollipop and
     * audioCache/language[/country]/voiceName later; the country level is dropped when blank.
     * applyLocale must have succeeded first, otherwise IllegalStateException. Directories are
     * created as a side effect.
     */
    public static File getVoiceCacheDir(Context context) {
        File localeCacheDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (fallbackLocale == null) {
                throw new IllegalStateException("Cannot determine path");
            }
            localeCacheDir = new File(getAudioCacheDir(context), fallbackLocale.getLanguage());
            if (!fallbackLocale.getCountry().trim().isEmpty()) {
                localeCacheDir = new File(localeCacheDir, fallbackLocale.getCountry());
            }
        } else {
            if (currentVoice == null || currentVoice.getLocale() == null) {
                throw new IllegalStateException("Cannot determine path");
            }
            localeCacheDir = new File(getAudioCacheDir(context), currentVoice.getLocale().getLanguage());
            if (!currentVoice.getLocale().getCountry().trim().isEmpty()) {
                localeCacheDir = new File(localeCacheDir, currentVoice.getLocale().getCountry());
            }
            localeCacheDir = new File(localeCacheDir, currentVoice.getName());
        }
        localeCacheDir.mkdirs();
        return localeCacheDir;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Set<Voice> getVoices(TextToSpeech tts) {
        if (voices == null) {
            voices = tts.getVoices();
        }
        return voices;
    }

    /**
     * Country and language names each fall back from the default locale's wording to US English,
     * then to the locale's own language. The country is appended in parentheses only if non-blank,
     * e.g. German (Austria) for de_AT under an English default.
     */
    public static String getLocaleDisplayName(Locale locale) {
        String displayCountry = locale.getDisplayCountry(Locale.getDefault());
        if (displayCountry == null || displayCountry.trim().isEmpty()) {
            displayCountry = locale.getDisplayCountry(Locale.US);
        }
        if (displayCountry == null || displayCountry.trim().isEmpty()) {
            displayCountry = locale.getDisplayCountry(locale);
        }
        String displayLanguage = locale.getDisplayLanguage(Locale.getDefault());
        if (displayLanguage == null || displayLanguage.trim().isEmpty()) {
            displayLanguage = locale.getDisplayLanguage(Locale.US);
        }
        if (displayLanguage == null || displayLanguage.trim().isEmpty()) {
            displayLanguage = locale.getDisplayLanguage(locale);
        }
        return displayLanguage + (displayCountry != null && !displayCountry.trim().isEmpty() ? " (" + displayCountry + ")" : "");
    }

    /**
     * Scores each installed voice with voiceScore and keeps the highest. On equal score, higher
     * quality wins. At equal quality, a voice without embedded synthesis wins when only one of the
     * two has it. Otherwise lower latency wins, when both match on embedded synthesis or
     * preferOffline is set. The first installed voice is always accepted, because bestVoice starts
     * null. Returns null below Lollipop or when nothing is installed.
     */
    private static Voice pickBestVoice(TextToSpeech tts, Locale locale, Locale fallbackLocale, boolean preferOffline) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int bestScore = -1;
            Voice bestVoice = null;
            Set<Voice> voices = getVoices(tts);
            if (voices != null) {
                for (Voice voice : voices) {
                    // Voices whose data is not installed are never candidates.
                    if (!voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                        int score = voiceScore(voice.getLocale(), locale, fallbackLocale);
                        if (score > bestScore || bestVoice == null || (score == bestScore &&
                                (voice.getQuality() > bestVoice.getQuality() ||
                                        (voice.getQuality() == bestVoice.getQuality() &&
                                                ((voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) != bestVoice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) && !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) ||
                                                        ((preferOffline || voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) == bestVoice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) &&
                                                                voice.getLatency() < bestVoice.getLatency())))))) {
                            bestScore = score;
                            bestVoice = voice;
                        }
                    }
                }
            }
            return bestVoice;
        }
        return null;
    }

    private static int compareFileLengths(File a, File b) {
        // Arguments are reversed to sort by descending length, so trimCache deletes the largest
        // files first.
        return Long.compare(b.length(), a.length());
    }

    /**
     * Deletes the whole language directory, covering every country and voice below it; e.g. any
     * English locale clears audioCache/en. fixedSpeechParts is untouched.
     */
    public static void invalidateLocaleCache(Context context, Locale locale) {
        Log.d("MusicAnnouncer", "Invalidating locale " + locale);
        FileUtils.deleteRecursively(new File(getAudioCacheDir(context), locale.getLanguage()));
    }

    /**
     * Resynthesizes the fixed segments using the configured speak locale, passed as both the
     * display and the actual locale.
     */
    public static void applyDefaultLocale(Context context, TextToSpeech tts) {
        Locale defaultLocale = AnnouncerSettings.getSpeakLocale(context, tts);
        synthesizeCache(context, tts, defaultLocale);
    }

    /**
     * True only if the sounds directory exists, synthesizeCache's sounds_loaded flag is set, and
     * every text segment has a non-empty WAV named by its text's hashCode. Names may start with a
     * minus sign, because hashCode can be negative.
     */
    public static boolean areSoundsCached(Context context) {
        File soundsDir = getSoundsDir(context);
        if (!soundsDir.exists()) {
            return false;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sounds_loaded", false)) {
            return false;
        }
        for (WhatToSayFragment whatToSayFragment : AnnouncerSettings.parseSegments(context)) {
            if (whatToSayFragment.isTextFragment()) {
                File actualFile = new File(soundsDir, whatToSayFragment.getText().hashCode() + ".wav");
                if (!actualFile.exists() || !actualFile.isFile() || actualFile.length() <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the chosen locale's preference while scoring fallback voices against the configured
     * speak locale. Returns true only if the engine's voice or language changed.
     */
    public static boolean selectLocale(Context context, TextToSpeech tts, Locale locale) {
        Locale defaultLocale = AnnouncerSettings.getSpeakLocale(context, tts);
        return applyLocale(context, tts, locale, defaultLocale, false);
    }

    /**
     * Synthesis runs only when the cache check fails, so calls after a complete cache do no engine
     * work.
     */
    public static void loadSoundsIfNeeded(Context context, TextToSpeech tts) {
        if (areSoundsCached(context)) {
            return;
        }
        applyDefaultLocale(context, tts);
    }

    /**
     * Skips the engine call when the rate equals the last accepted one, unless force is set. A
     * rejected rate leaves the stored value unchanged, so the next call tries again.
     */
    public static void applySpeechRate(TextToSpeech tts, float speechRate, boolean force) {
        if ((force || VoiceManager.speechRate != speechRate) && tts.setSpeechRate(speechRate) == TextToSpeech.SUCCESS) {
            Log.d("MusicAnnouncer", "Setting speed: " + speechRate);
            VoiceManager.speechRate = speechRate;
        }
    }

    /**
     * The whole cache directory is measured, but only files under audioCache are deleted. Once
     * over the limit, it deletes largest-first down to half the limit. For example, with a limit
     * of 100 and a size of 150, it deletes until the size is at most 50. It stops early if
     * audioCache runs out of files, and deletes nothing while audioCache does not exist yet.
     */
    public static void trimCache(Context context) {
        long cacheSize = FileUtils.getSize(context.getCacheDir());
        int maxCacheSize = AdvancedSettingsFragment.getCacheSize(context);
        File audioCacheDir = getAudioCacheDir(context);
        if (cacheSize > maxCacheSize && audioCacheDir.isDirectory()) {
            // Listed recursively, so files from every language, country and voice subdirectory are
            // ranked together.
            List<File> cachedFiles = FileUtils.listFiles(audioCacheDir, true);
            // largest files first
            Collections.sort(cachedFiles, (File o1, File o2) -> compareFileLengths(o1, o2));
            while (cacheSize > maxCacheSize / 2 && !cachedFiles.isEmpty()) {
                Log.d("MusicAnnouncer", "Removing " + cachedFiles.get(0));
                cacheSize -= cachedFiles.get(0).length();
                cachedFiles.remove(0).delete();
            }
        }
    }

    /**
     * Sets the locale with preferOffline true, then queues one synthesizeToFile per text segment
     * into fixedSpeechParts. Each file is named by the text's hashCode, the same key
     * areSoundsCached and WhatToSayFragment.getTextHash produce. The sounds_loaded flag is written
     * right after the requests are queued.
     */
    public static void synthesizeCache(Context context, TextToSpeech tts, Locale locale) {
        Log.d("MusicAnnouncer", "locale = " + locale);
        applyLocale(context, tts, locale, locale, true);
        File soundsDir = getSoundsDir(context);
        soundsDir.mkdirs();
        for (WhatToSayFragment fragment : AnnouncerSettings.parseSegments(context)) {
            if (fragment.isTextFragment()) {
                File output = new File(soundsDir, fragment.getText().hashCode() + ".wav");
                tts.synthesizeToFile(fragment.getText(), new HashMap<String, String>(), output.getPath());
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sounds_loaded", true).apply();
    }

    /**
     * Only the active network is considered; with no active network the info is null and the
     * result is false.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds the target locale from displayLocale's language plus the stored country: language pt
     * with stored country BR gives pt_BR, and just pt when none is stored. On Lollipop and later a
     * voice is chosen; earlier the language is set. The preference's speed and pitch are then
     * applied, forced after a change. Returns true only when the voice or language changed.
     */
    private static boolean applyLocale(Context context, TextToSpeech tts, Locale displayLocale, Locale actualLocale, boolean preferOffline) {
        LanguagePreference languagePreference = AnnouncerDatabase.getInstance(context).getLanguagePreference(displayLocale);
        Locale targetLocale;
        if (languagePreference.getCountryVariant() == null) {
            targetLocale = new Locale(displayLocale.getLanguage());
        } else {
            targetLocale = new Locale(displayLocale.getLanguage(), languagePreference.getCountryVariant());
        }
        boolean needSetPitch = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean highQualityVoices = AdvancedSettingsFragment.isHighQualityVoices(context);
            // The offline-first search runs only when the device is online, high-quality voices
            // are off and the caller did not ask to prefer offline. Otherwise pickBestVoice scores
            // all voices.
            if (!preferOffline && isNetworkConnected(context) && !highQualityVoices) {
                // holds at most one element: the best voice that needs no network connection
                List<Voice> supportedVoices = new ArrayList<>();
                for (Voice voice : getVoices(tts)) {
                    // Only the language must match here; the country is ignored, unlike in
                    // pickBestVoice's scoring.
                    if (!voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) && voice.getLocale().getLanguage().equals(targetLocale.getLanguage())) {
                        if (!voice.isNetworkConnectionRequired()) {
                            // only offline voices
                            if (supportedVoices.isEmpty()) {
                                supportedVoices.add(voice);
                            } else {
                                Voice bestVoiceWithoutInternet = supportedVoices.get(0);
                                // Same ordering as pickBestVoice's tie-break: higher quality, then
                                // the voice without embedded synthesis when the two differ, then
                                // lower latency.
                                if (bestVoiceWithoutInternet.getQuality() < voice.getQuality() ||
                                        (bestVoiceWithoutInternet.getQuality() == voice.getQuality() &&
                                                ((voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) != bestVoiceWithoutInternet.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) && !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) ||
                                                        ((preferOffline || voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS) == bestVoiceWithoutInternet.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) &&
                                                                voice.getLatency() < bestVoiceWithoutInternet.getLatency())))) {
                                    supportedVoices.set(0, voice);
                                }
                            }
                        }
                    }
                }
                if (!supportedVoices.isEmpty()) {
                    Voice bestVoiceWithoutInternet = supportedVoices.get(0);
                    Log.d("MusicAnnouncer", "bestVoice w/o internet = " + bestVoiceWithoutInternet);
                    // Reference comparison works because getVoices hands back the same cached
                    // Voice objects, so a repeated choice skips the engine call.
                    if (currentVoice == bestVoiceWithoutInternet) {
                        // already active
                    } else if (tts.setVoice(bestVoiceWithoutInternet) == TextToSpeech.SUCCESS) {
                        currentVoice = bestVoiceWithoutInternet;
                        needSetPitch = true;
                    } else {
                        // A rejected voice clears currentVoice, so getVoiceCacheDir throws until a
                        // later call succeeds.
                        currentVoice = null;
                    }
                } else {
                    // No installed offline voice speaks this language, so every installed voice is
                    // scored instead.
                    Voice bestVoice = pickBestVoice(tts, targetLocale, actualLocale, preferOffline);
                    Log.d("MusicAnnouncer", "bestVoice = " + bestVoice);
                    if (bestVoice == currentVoice || bestVoice == null) {
                        // already active or nothing found
                    } else if (tts.setVoice(bestVoice) == TextToSpeech.SUCCESS) {
                        currentVoice = bestVoice;
                        needSetPitch = true;
                    } else {
                        currentVoice = null;
                    }
                }
            } else {
                Voice bestVoice = pickBestVoice(tts, targetLocale, actualLocale, preferOffline);
                Log.d("MusicAnnouncer", "bestVoice = " + bestVoice);
                if (bestVoice == currentVoice || bestVoice == null) {
                    // already active or nothing found
                } else if (tts.setVoice(bestVoice) == TextToSpeech.SUCCESS) {
                    currentVoice = bestVoice;
                    needSetPitch = true;
                } else {
                    currentVoice = null;
                }
            }
        } else {
            // setLanguage is called only when the target differs from the language last set
            // successfully.
            if ((fallbackLocale == null || !(fallbackLocale.equals(targetLocale))) &&
                (fallbackLocale == null || !(fallbackLocale.equals(targetLocale)))) {
                if (tts.setLanguage(targetLocale) != TextToSpeech.SUCCESS) {
                    fallbackLocale = null;
                } else {
                    fallbackLocale = targetLocale;
                    needSetPitch = true;
                }
            }
        }
        // needSetPitch doubles as the force flag: after a voice or language change, speed and
        // pitch are both resent even if unchanged.
        applySpeechRate(tts, languagePreference.getSpeed(), needSetPitch);
        // A rejected pitch leaves the stored value unchanged, so the next call tries again.
        if ((needSetPitch || pitch != languagePreference.getPitch()) && tts.setPitch(languagePreference.getPitch()) == TextToSpeech.SUCCESS) {
            Log.d("MusicAnnouncer", "Setting pitch: " + languagePreference.getPitch());
            pitch = languagePreference.getPitch();
        }
        return needSetPitch;
    }

    /**
     * Language dominates, because the smallest nonzero language score (300) exceeds the largest
     * country score (200). Example: target en_US, fallback en_US, default de_DE. An en_GB voice
     * scores 1200 + 50 = 1250, while de_DE scores 600 + 100 = 700.
     */
    private static int voiceScore(Locale voiceLocale, Locale bestLocale, Locale fallbackLocale) {
        return languageScore(voiceLocale, bestLocale, fallbackLocale) + countryScore(voiceLocale, bestLocale, fallbackLocale);
    }

    /**
     * The first match wins, in order: target, fallback, device default, English.
     */
    private static int languageScore(Locale voiceLocale, Locale bestLocale, Locale fallbackLocale) {
        Locale defaultLocale = Locale.getDefault();
        if (voiceLocale.getLanguage().equals(bestLocale.getLanguage())) {
            return 1200;
        }
        if (voiceLocale.getLanguage().equals(fallbackLocale.getLanguage())) {
            return 900;
        }
        if (voiceLocale.getLanguage().equals(defaultLocale.getLanguage())) {
            return 600;
        }
        if (voiceLocale.getLanguage().equals("en")) {
            return 300;
        }
        return 0;
    }

    /**
     * Country codes are compared as stored, so a target without a country gives 200 to voices
     * whose country is also empty.
     */
    private static int countryScore(Locale voiceLocale, Locale bestLocale, Locale fallbackLocale) {
        Locale defaultLocale = Locale.getDefault();
        if (voiceLocale.getCountry().equals(bestLocale.getCountry())) {
            return 200;
        }
        if (voiceLocale.getCountry().equals(fallbackLocale.getCountry())) {
            return 150;
        }
        if (voiceLocale.getCountry().equals(defaultLocale.getCountry())) {
            return 100;
        }
        if (voiceLocale.getCountry().toUpperCase(Locale.US).equals("US") || voiceLocale.getCountry().toUpperCase(Locale.US).equals("GB")) {
            return 50;
        }
        return 0;
    }

    /**
     * Groups every engine locale by language and returns the requested language's group sorted,
     * e.g. en_US and en_GB for en. Returns null when the engine has no locale in that language. A
     * new map is built on every call.
     */
    public static List<LocaleInfo> getVoicesForLanguage(TextToSpeech tts, Locale locale) {
        List<LocaleInfo> result;

        getAvailableLocales(tts);
        Map<String, List<LocaleInfo>> map = new HashMap<>();
        for (Locale localeCandidate : getAvailableLocales(tts)) {
            if (!map.containsKey(localeCandidate.getLanguage())) {
                map.put(localeCandidate.getLanguage(), new LinkedList<>());
            }
            map.get(localeCandidate.getLanguage()).add(new LocaleInfo(localeCandidate));
        }

        result = map.get(locale.getLanguage());
        if (result != null) {
            Collections.sort(result);
        }

        return result;
    }

    /*
    * Returns the engine's availability code for the locale, or
    * LANG_NOT_SUPPORTED if the locale's variant contains "OS".
    */
    private static int checkLanguageAvailable(TextToSpeech tts, Locale locale) {
        int ret = TextToSpeech.LANG_NOT_SUPPORTED;
        if (locale.getVariant().contains("OS")) {
            return ret;
        }
        return tts.isLanguageAvailable(locale);
    }

    /**
     * Holds the fixed segments written by synthesizeCache. It lies outside audioCache, so
     * trimCache and invalidateLocaleCache never delete it, yet trimCache counts it toward the
     * measured cache size.
     */
    public static File getSoundsDir(Context context) {
        return new File(context.getCacheDir(), "fixedSpeechParts");
    }
}
