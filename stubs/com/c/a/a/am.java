// Stand-in for a language detection profile source: the built-in "mk" profile.
package com.c.a.a;

public class am extends al {
    public am() {
        super("mk");
    }
}
