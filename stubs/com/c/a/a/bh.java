// Stand-in for a language detection profile source: the built-in "ta" profile.
package com.c.a.a;

public class bh extends al {
    public bh() {
        super("ta");
    }
}
