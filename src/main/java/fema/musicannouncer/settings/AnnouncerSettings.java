/*
 * Settings screen for spoken announcements, with static helpers that other code uses to read the
 * same default shared preferences. The what-to-say entry opens a chooser of preset templates plus
 * a custom choice that leads to an editor, where %track%, %artist% and %album% placeholders are
 * kept bold as the user types. The language list stays disabled until the application's TTS
 * listener reports an initialized engine; that callback stores the engine in speechEngine, fills
 * the list and may pick a default value, so handlers that read speechEngine see null before it
 * fires. A try entry plays a sample announcement through SpeakService.
 */
package fema.musicannouncer.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorix.android.utils.DensityUtils;

import fema.musicannouncer.LocaleInfo;
import fema.musicannouncer.MyApplication;
import fema.musicannouncer.SpeakService;
import fema.musicannouncer.VoiceManager;
import fema.musicannouncer.WhatToSayFragment;
import fema.musicttsteller.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnnouncerSettings extends PreferenceFragment {
    /**
     * Kept in a field so the change listener and updateWhenTalkingSummary relabel the same
     * preference.
     */
    private ListPreference whenTalkingPref;
    private ListPreference speakLanguagePref;
    /**
     * Null until the TTS listener in onCreate receives an initialized engine.
     */
    private TextToSpeech speechEngine;
    /**
     * Matches a bare placeholder and is used only to find the ranges to bold, so trailing
     * punctuation stays plain.
     */
    public static final Pattern placeholderPattern = Pattern.compile("\\%((track)|(artist)|(album))\\%");
    /**
     * Like placeholderPattern, but it also takes a run of , . ; : ? ! right after the placeholder,
     * so that punctuation travels with the spoken value instead of becoming its own text fragment.
     */
    private static final Pattern trailingPunctuationPattern = Pattern.compile("%(track|artist|album)%[,\\.;:?!]*");
    /**
     * Splits the stored template into an ordered list of plain-text and placeholder fragments. For
     * "Now playing %track%, by %artist%." it gives plain "Now playing ", TRACK with ",", plain "
     * by ", then ARTIST with "."; the empty tail is dropped. Plain pieces that hold only
     * whitespace are skipped, so "%track% %artist%" yields just the two placeholder fragments.
     */
    public static List<WhatToSayFragment> parseSegments(Context ctx){
        String whatToSay = getWhatToSay(ctx);

        Matcher matcher = trailingPunctuationPattern.matcher(whatToSay);
        List<WhatToSayFragment> result = new LinkedList<>();
        int fromIdx = 0;
        while(matcher.find()){
            // Text between the previous match end and this match start; fromIdx starts at 0, so
            // any prefix before the first placeholder is caught.
            String plainText = whatToSay.substring(fromIdx, matcher.start());
            if(!plainText.trim().isEmpty())
                result.add(new WhatToSayFragment(plainText));

            WhatToSayFragment.FragmentType type;
            String trailingText;
            // For example "%artist%?!": the name's length (7 for %track% and %album%, 8 for
            // %artist%) is cut off, leaving "?!" as the trailing text.
            String placeholderText = whatToSay.substring(matcher.start(), matcher.end());
            if(placeholderText.startsWith("%track%")) {
                type = WhatToSayFragment.FragmentType.TRACK;
                trailingText = placeholderText.substring(7);
            }else if(placeholderText.startsWith("%artist%")) {
                type = WhatToSayFragment.FragmentType.ARTIST;
                trailingText = placeholderText.substring(8);
            }else if(placeholderText.startsWith("%album%")){
                type = WhatToSayFragment.FragmentType.ALBUM;
                trailingText = placeholderText.substring(7);
            }else throw new IllegalStateException();

            result.add(new WhatToSayFragment(type, trailingText));
            fromIdx = matcher.end();
        }
        // Whatever follows the last placeholder, or the whole template when it has none.
        String plainText = whatToSay.substring(fromIdx, whatToSay.length());
        if(!plainText.trim().isEmpty())
            result.add(new WhatToSayFragment(plainText));

        return result;
    }
    /**
     * Prefers the stored speak_language code. Otherwise it asks the engine: the default voice's
     * locale on Lollipop and newer, the default language from Jelly Bean MR2, and Locale.US on
     * older releases. The tts argument is read only when no code is stored or building the Locale
     * fails.
     */
    public static Locale getSpeakLocale(Context context, TextToSpeech tts){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if(settings.getString("speak_language",null)!=null) {
            try {
                return new Locale(settings.getString("speak_language", "en"));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            return tts.getDefaultVoice().getLocale();
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
            return tts.getDefaultLanguage();
        }else return Locale.US;
    }
    /**
     * Falls back to the second preset in what_to_say_values when nothing is stored, so that array
     * needs at least two entries.
     */
    public static String getWhatToSay(Context ctx){
        String[] whatToSayValues = ctx.getResources().getStringArray(R.array.what_to_say_values);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString("what_to_say",whatToSayValues[1]);
    }
    /**
     * "lower_volume" is the mode in use until the user picks another.
     */
    public static String getWhenTalking(Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString("when_talking","lower_volume");
    }
    /**
     * Shows the label of the stored value; when no entry matches, getEntry gives null and the
     * summary is cleared.
     */
    public void updateWhenTalkingSummary(){
        whenTalkingPref.setSummary(whenTalkingPref.getEntry());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.voice_settings);
        // The preferences behind this screen; the dialogs below write what_to_say here directly
        // rather than through a Preference value.
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        //What to say
        Preference whatToSayPref = findPreference("what_to_say");
        whatToSayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final String[] whatToSayValues = getResources().getStringArray(R.array.what_to_say_values);
                // One slot per preset plus a final slot for the custom option.
                final CharSequence[] whatToSay = new CharSequence[whatToSayValues.length+1];
                final String presetValue = prefs.getString("what_to_say", whatToSayValues[1]);
                // Defaults to the custom slot, so a stored template that matches no preset shows
                // Custom as checked.
                int selectedItem = whatToSayValues.length;
                for(int i=0;i<whatToSayValues.length;i++) {
                    if(whatToSayValues[i].equals(presetValue))
                        selectedItem = i;
                    // Each preset label is shown with its placeholders in bold.
                    whatToSay[i] = new BoldPlaceholderStyler().highlightPlaceholders(new SpannableString(whatToSayValues[i]));
                }
                whatToSay[whatToSayValues.length] = getString(R.string.custom_3d);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle(R.string.what_to_say);

                builder1.setSingleChoiceItems(whatToSay, selectedItem, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which >= 0) {
                            // A preset was tapped, so it is stored as written.
                            if (which < whatToSay.length-1) {
                                prefs.edit().putString("what_to_say", whatToSayValues[which]).apply();
                                VoiceManager.applyDefaultLocale(getActivity(),speechEngine);
                            }else if(which==whatToSay.length-1){
                                // The watcher shares this one styler, so each pass removes the
                                // bold spans of the previous pass before rescanning; otherwise
                                // stale bold ranges would stay after a placeholder is edited away.
                                final BoldPlaceholderStyler styler = new BoldPlaceholderStyler();
                                AlertDialog.Builder editorBuilder = new AlertDialog.Builder(getActivity());
                                editorBuilder.setTitle(R.string.what_to_say);
                                LinearLayout layoutAll = new LinearLayout(getActivity());
                                layoutAll.setOrientation(LinearLayout.VERTICAL);
                                int pad = DensityUtils.dpToPx(16);
                                layoutAll.setPadding(pad,pad,pad,pad);

                                final EditText edtText = new EditText(getActivity());
                                edtText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

                                    @Override
                                    public void afterTextChanged(Editable editable) {
                                        Log.d("MusicAnnouncer", "afterTextChanged: "+editable);
                                        // Restyles the live Editable in place after every edit.
                                        styler.highlightPlaceholders(editable);
                                    }
                                });
                                edtText.setText(styler.highlightPlaceholders(new SpannableString(presetValue)));
                                layoutAll.addView(edtText);

                                TextView hintTxt = new TextView(getActivity());
                                hintTxt.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Small);
                                Spannable hintTxtStr = new SpannableString(getString(R.string.what_to_say_custom_hint));
                                // The hint is styled too, so its placeholder names look like the
                                // ones in the editor.
                                hintTxtStr = new BoldPlaceholderStyler().highlightPlaceholders(hintTxtStr);
                                hintTxt.setText(hintTxtStr);
                                layoutAll.addView(hintTxt);

                                editorBuilder.setView(layoutAll);
                                editorBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The text is stored as typed, with no check that it
                                        // contains any placeholder.
                                        prefs.edit().putString("what_to_say", edtText.getText().toString()).apply();
                                        VoiceManager.applyDefaultLocale(getActivity(), speechEngine);
                                    }
                                });
                                editorBuilder.setNegativeButton(android.R.string.cancel,null);
                                editorBuilder.show();
                            }else return;
                            // Closes the chooser on both the preset and the custom path; the
                            // editor is a separate dialog and stays open.
                            dialogInterface.dismiss();
                        }
                    }
                });
                builder1.setNegativeButton(android.R.string.cancel, null);
                builder1.show();
                // Returning true consumes the click, so the default preference handling does not
                // run.
                return true;
            }
        });

        //When talking
        whenTalkingPref = (ListPreference) findPreference("when_talking");
        updateWhenTalkingSummary();
        whenTalkingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is not stored yet, so its entry is looked up.
                whenTalkingPref.setSummary(whenTalkingPref.getEntries()[whenTalkingPref.findIndexOfValue((String) newValue)]);
                return true;
            }
        });
        //Speak Language thing
        speakLanguagePref = (ListPreference) findPreference("speak_language");
        // Stays disabled until the engine is ready, because its entries come from the engine's
        // languages.
        speakLanguagePref.setEnabled(false);
        ((MyApplication) getActivity().getApplication()).addTtsListener(new MyApplication.TtsListener() {
            @Override
            public void onTtsReady(TextToSpeech tts, MyApplication.TtsState status) {
                if(status== MyApplication.TtsState.INITIALIZED){
                    speechEngine=tts;
                    speakLanguagePref.setEnabled(true);
                    // The callback can arrive after the fragment has left its activity, hence the
                    // null check.
                    if(getActivity()!=null)
                        VoiceManager.loadSoundsIfNeeded(getActivity(), tts);
                    //Load locales
                    List<LocaleInfo> availableLanguages = VoiceManager.getAvailableLanguages(tts);

                    String[] localeValues = new String[availableLanguages.size()];
                    String[] localeNames = new String[availableLanguages.size()];
                    int cnt = 0;
                    // Labels come from each LocaleInfo tag and stored values from the bare
                    // language code, for example "en"; the two arrays line up index by index.
                    for(LocaleInfo language : availableLanguages){
                        localeNames[cnt] = language.getTag();
                        localeValues[cnt] = language.getLocale().getLanguage();
                        cnt++;
                    }
                    //Get actual language
                    if(speakLanguagePref.getValue()==null){
                        //Use TTS locale
                        Locale theLocale= getSpeakLocale(speakLanguagePref.getContext(),tts);
                        // First run with no language stored: the engine's default language code is
                        // written as the value, which also persists it.
                        speakLanguagePref.setValue(theLocale.getLanguage());
                    }

                    speakLanguagePref.setEntries(localeNames);
                    speakLanguagePref.setEntryValues(localeValues);
                }else if(getActivity()!=null){
                    // Without a working engine nothing on this screen can be used, so the screen
                    // is left, unless the user already left it.
                    Toast.makeText(getActivity(),R.string.tts_init_error,Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }
        });
        speakLanguagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Prepares cached audio for the chosen locale before the value is saved; returning
                // true then lets the preference store it.
                VoiceManager.synthesizeCache(getActivity(), speechEngine, LocaleInfo.parseLocale((String) newValue));

                return true;
            }
        });

        //Try
        Preference tryPref = findPreference("try");
        tryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A fixed sample track, artist and album, used to hear the current settings.
                SpeakService.launch(getActivity(), "Fix you", "Coldplay", "X&Y");
                return true;
            }
        });
        updateWhenTalkingSummary();
    }
    /** Styles the placeholder text (e.g. %track%) in bold. Not thread-safe */
    private static class BoldPlaceholderStyler{
        /**
         * Spans added by the last call, so the next call removes exactly those and leaves any
         * other spans on the text alone. The capacity of three is only the starting size; the list
         * grows when a text has more placeholders.
         */
        private List<Object> spans = new ArrayList<>(3);
        public Spannable highlightPlaceholders(Spannable spannable){
            System.nanoTime();
            Matcher matcher = placeholderPattern.matcher(spannable);
            for(Object span : spans)
                spannable.removeSpan(span);
            spans.clear();
            while(matcher.find()){
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                spans.add(boldSpan);
                // Inclusive on both ends, so characters typed right at a placeholder's edge join
                // the bold range until the next pass rebuilds it.
                spannable.setSpan(boldSpan, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            return spannable;
        }
    }
}
