// Stand-in for a language detection profile source: the built-in "hu" profile.
package com.c.a.a;

public class ac extends al {
    public ac() {
        super("hu");
    }
}
