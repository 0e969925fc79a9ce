// Stand-in for a language detection profile source: the built-in "gl" profile.
package com.c.a.a;

public class w extends al {
    public w() {
        super("gl");
    }
}
