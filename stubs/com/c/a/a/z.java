// Stand-in for a language detection profile source: the built-in "hi" profile.
package com.c.a.a;

public class z extends al {
    public z() {
        super("hi");
    }
}
