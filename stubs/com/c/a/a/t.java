// Stand-in for a language detection profile source: the built-in "fi" profile.
package com.c.a.a;

public class t extends al {
    public t() {
        super("fi");
    }
}
