// Stand-in for the language detection library's detector factory, handing on to the served
// com.optimaize.languagedetector library.
package com.a.a.a;

import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;

import java.util.List;

public class b {
    private final List<com.a.a.a.a.a_2> profiles;
    private long seed;
    private LanguageDetector detector;

    public b(List<com.a.a.a.a.a_2> profiles) {
        this.profiles = profiles;
    }

    /** Sets the seed of the detection's random sampling. */
    public synchronized void a(long seed) {
        this.seed = seed;
        detector = null;
    }

    /** Makes a detector over the profiles. */
    public synchronized a_2 a() {
        if (detector == null) {
            LanguageDetectorBuilder builder = LanguageDetectorBuilder.create(NgramExtractors.standard()).seed(seed);
            for (com.a.a.a.a.a_2 profile : profiles) {
                builder.withProfile(profile.profile);
            }
            detector = builder.build();
        }
        return new a_2(detector);
    }
}
