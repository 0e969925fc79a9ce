// Stand-in for a language detection profile source: the built-in "no" profile.
package com.c.a.a;

public class at extends al {
    public at() {
        super("no");
    }
}
