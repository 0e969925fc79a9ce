// Stand-in for a language detection profile source: the built-in "de" profile.
package com.c.a.a;

public class m extends al {
    public m() {
        super("de");
    }
}
