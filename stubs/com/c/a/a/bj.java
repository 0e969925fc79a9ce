// Stand-in for a language detection profile source: the built-in "th" profile.
package com.c.a.a;

public class bj extends al {
    public bj() {
        super("th");
    }
}
