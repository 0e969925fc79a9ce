// Stand-in for a language detection profile source: the built-in "sl" profile.
package com.c.a.a;

public class bb extends al {
    public bb() {
        super("sl");
    }
}
