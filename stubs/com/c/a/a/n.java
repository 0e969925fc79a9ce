// Stand-in for a language detection profile source: the built-in "el" profile.
package com.c.a.a;

public class n extends al {
    public n() {
        super("el");
    }
}
