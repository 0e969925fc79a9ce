// Stand-in for a language detection profile source: the built-in "eu" profile.
package com.c.a.a;

public class r extends al {
    public r() {
        super("eu");
    }
}
