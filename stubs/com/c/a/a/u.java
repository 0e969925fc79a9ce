// Stand-in for a language detection profile source: the built-in "fr" profile.
package com.c.a.a;

public class u extends al {
    public u() {
        super("fr");
    }
}
