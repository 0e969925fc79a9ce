// Stand-in for a language detection profile source: the built-in "ur" profile.
package com.c.a.a;

public class bn extends al {
    public bn() {
        super("ur");
    }
}
