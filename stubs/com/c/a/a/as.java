// Stand-in for a language detection profile source: the built-in "nl" profile.
package com.c.a.a;

public class as extends al {
    public as() {
        super("nl");
    }
}
