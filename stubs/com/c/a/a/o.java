// Stand-in for a language detection profile source: the built-in "en" profile.
package com.c.a.a;

public class o extends al {
    public o() {
        super("en");
    }
}
