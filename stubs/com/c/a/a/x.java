// Stand-in for a language detection profile source: the built-in "gu" profile.
package com.c.a.a;

public class x extends al {
    public x() {
        super("gu");
    }
}
