// Stand-in for a language detection profile source: the built-in "ml" profile.
package com.c.a.a;

public class an extends al {
    public an() {
        super("ml");
    }
}
