// Stand-in for a language detection profile source: the built-in "ne" profile.
package com.c.a.a;

public class ar extends al {
    public ar() {
        super("ne");
    }
}
