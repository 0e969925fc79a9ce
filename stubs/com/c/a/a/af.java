// Stand-in for a language detection profile source: the built-in "it" profile.
package com.c.a.a;

public class af extends al {
    public af() {
        super("it");
    }
}
