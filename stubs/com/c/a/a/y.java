// Stand-in for a language detection profile source: the built-in "he" profile.
package com.c.a.a;

public class y extends al {
    public y() {
        super("he");
    }
}
