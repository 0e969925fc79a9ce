// Stand-in for a language detection profile source: the built-in "bn" profile.
package com.c.a.a;

public class g extends al {
    public g() {
        super("bn");
    }
}
