// Stand-in for a language detection profile source: the built-in "pt" profile.
package com.c.a.a;

public class ax extends al {
    public ax() {
        super("pt");
    }
}
