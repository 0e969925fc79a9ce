// Stand-in for a language detection profile source: the built-in "ja" profile.
package com.c.a.a;

public class ag extends al {
    public ag() {
        super("ja");
    }
}
