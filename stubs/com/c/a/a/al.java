// Stand-in for the language detection library's profile sources: each subclass reads one
// built-in profile of the served com.optimaize.languagedetector library.
package com.c.a.a;

import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class al {
    private final String code;

    protected al(String code) {
        this.code = code;
    }

    /** Reads the profile. */
    public com.a.a.a.a.a_2 a() {
        try {
            return new com.a.a.a.a.a_2(new LanguageProfileReader().readBuiltIn(LdLocale.fromString(code)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
