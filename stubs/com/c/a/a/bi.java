// Stand-in for a language detection profile source: the built-in "te" profile.
package com.c.a.a;

public class bi extends al {
    public bi() {
        super("te");
    }
}
