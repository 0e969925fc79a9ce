// Stand-in for a language detection profile source: the built-in "tl" profile.
package com.c.a.a;

public class bk extends al {
    public bk() {
        super("tl");
    }
}
