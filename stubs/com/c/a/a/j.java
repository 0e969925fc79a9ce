// Stand-in for a language detection profile source: the built-in "cs" profile.
package com.c.a.a;

public class j extends al {
    public j() {
        super("cs");
    }
}
