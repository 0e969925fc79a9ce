// Stand-in for a language detection profile source: the built-in "oc" profile.
package com.c.a.a;

public class au extends al {
    public au() {
        super("oc");
    }
}
