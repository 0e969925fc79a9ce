// Stand-in for the language detection library's profile, over a profile of the served
// com.optimaize.languagedetector library.
package com.a.a.a.a;

import com.optimaize.langdetect.profiles.LanguageProfile;

public class a_2 {
    /** The profile's language code. */
    public final String a;
    public final LanguageProfile profile;

    public a_2(LanguageProfile profile) {
        this.profile = profile;
        this.a = profile.getLocale().getLanguage();
    }
}
