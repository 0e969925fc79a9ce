// Stand-in for a language detection profile source: the built-in "ms" profile.
package com.c.a.a;

public class ap extends al {
    public ap() {
        super("ms");
    }
}
