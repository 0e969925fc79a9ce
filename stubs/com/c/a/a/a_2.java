// Stand-in for a language detection profile source: the built-in "af" profile.
package com.c.a.a;

public class a_2 extends al {
    public a_2() {
        super("af");
    }
}
