// Stand-in for a language detection profile source: the built-in "so" profile.
package com.c.a.a;

public class bc extends al {
    public bc() {
        super("so");
    }
}
