// Stand-in for a language detection profile source: the built-in "ga" profile.
package com.c.a.a;

public class v extends al {
    public v() {
        super("ga");
    }
}
