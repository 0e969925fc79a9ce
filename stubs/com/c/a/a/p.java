// Stand-in for a language detection profile source: the built-in "es" profile.
package com.c.a.a;

public class p extends al {
    public p() {
        super("es");
    }
}
