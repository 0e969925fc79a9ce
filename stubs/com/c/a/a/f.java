// Stand-in for a language detection profile source: the built-in "bg" profile.
package com.c.a.a;

public class f extends al {
    public f() {
        super("bg");
    }
}
