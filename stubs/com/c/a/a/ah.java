// Stand-in for a language detection profile source: the built-in "kn" profile.
package com.c.a.a;

public class ah extends al {
    public ah() {
        super("kn");
    }
}
