// Stand-in for a language detection profile source: the built-in "sw" profile.
package com.c.a.a;

public class bg extends al {
    public bg() {
        super("sw");
    }
}
