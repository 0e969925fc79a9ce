// Stand-in for a language detection profile source: the built-in "is" profile.
package com.c.a.a;

public class ae extends al {
    public ae() {
        super("is");
    }
}
