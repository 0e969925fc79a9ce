// Stand-in for a language detection profile source: the built-in "da" profile.
package com.c.a.a;

public class l extends al {
    public l() {
        super("da");
    }
}
