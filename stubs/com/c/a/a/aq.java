// Stand-in for a language detection profile source: the built-in "mt" profile.
package com.c.a.a;

public class aq extends al {
    public aq() {
        super("mt");
    }
}
