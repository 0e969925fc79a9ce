// Stand-in for a language detection profile source: the built-in "lv" profile.
package com.c.a.a;

public class ak extends al {
    public ak() {
        super("lv");
    }
}
