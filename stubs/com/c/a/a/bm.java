// Stand-in for a language detection profile source: the built-in "uk" profile.
package com.c.a.a;

public class bm extends al {
    public bm() {
        super("uk");
    }
}
