// Stand-in for a language detection profile source: the built-in "ht" profile.
package com.c.a.a;

public class ab extends al {
    public ab() {
        super("ht");
    }
}
