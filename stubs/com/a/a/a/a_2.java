// Stand-in for the language detection library's detector, handing on to the served
// com.optimaize.languagedetector library.
package com.a.a.a;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;

import java.util.List;

public class a_2 {
    private final LanguageDetector detector;
    private final StringBuilder text = new StringBuilder();

    a_2(LanguageDetector detector) {
        this.detector = detector;
    }

    /** Appends text to detect. */
    public void a(String more) {
        text.append(more);
    }

    /** The code of the likeliest language. */
    public String a() throws d {
        List<DetectedLanguage> languages = detector.getProbabilities(text);
        if (languages.isEmpty()) {
            throw new d("No language detected");
        }
        return languages.get(0).getLocale().getLanguage();
    }
}
