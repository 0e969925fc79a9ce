// Stand-in for a language detection profile source: the built-in "ca" profile.
package com.c.a.a;

public class i extends al {
    public i() {
        super("ca");
    }
}
