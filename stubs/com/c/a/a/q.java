// Stand-in for a language detection profile source: the built-in "et" profile.
package com.c.a.a;

public class q extends al {
    public q() {
        super("et");
    }
}
